package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.common.topology.Service
import fleet.git.common.GitBinary
import fleet.git.common.LocalGitHostApi
import fleet.git.common.RepositoryDiscoveryState
import fleet.git.protocol.GitHostApi
import fleet.git.protocol.Oid
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/** The background workers that keep the repositories of the workspace current (see [watchGit]). */
object GitWatcher {
  val logger: KLogger = KLoggers.logger(GitWatcher::class)

  /** The git of this machine, looked up once; null when there is none. */
  val git: GitBinary? by lazy { GitBinary.find() }

  /** The host side of the plugin on this machine, or null without git. */
  val hostApi: LocalGitHostApi? by lazy { git?.let { LocalGitHostApi(it) } }

  /**
   * Built once, on first use, around the same host API instance; null whenever git was not found.
   */
  val hostService: Service<GitHostApi>? by lazy { hostApi?.let { Service<GitHostApi>(it) } }
}

/**
 * Starts the workers of [watchGitSupervisorBlock] in [pluginScope]: a failing worker leaves the others
 * running.
 */
fun ContributionScope.watchGit(pluginScope: PluginScope) {
  // Created only when absent; setDiscoveryStatus changes nothing without this entity.
  if (RepositoryDiscoveryState.singleOrNull() == null) {
    new(RepositoryDiscoveryState) {
      it[RepositoryDiscoveryState.repositoryStatusAttr] = emptyMap()
    }
  }
  pluginScope.launch {
    supervisorScope {
      watchGitSupervisorBlock(pluginScope)
    }
  }
}

/**
 * Creates the entities of the repository at [worktree]: the repository with its HEAD, its command
 * executor, status updater and branches state.
 */
internal fun ChangeScope.createRepository(
  worktree: FileAddress,
  gitDir: GitDir,
  indexPath: FileAddress,
  headRefname: String?,
  headOid: Oid?,
): RepositoryEntity {
  // The worktree is how other code finds the entity, so discovery never creates two for one
  // worktree.
  val repository = new(RepositoryEntity) {
    it[RepositoryEntity.worktreeAttr] = worktree
    it[RepositoryEntity.gitDirAttr] = gitDir
    it[RepositoryEntity.indexPathAttr] = indexPath
    it[RepositoryEntity.remotesAttr] = emptyList()
    it[RepositoryEntity.authorsAttr] = persistentSetOf()
    it[RepositoryEntity.sharedAttr] = RepositoryShared(worktree)
  }
  // Needs the repository entity, so it follows its creation.
  updateHead(repository, headRefname, headOid, null)
  new(RepositoryCommandsExecutor) {
    it[RepositoryCommandsExecutor.repositoryAttr] = repository
    it[RepositoryCommandsExecutor.locksAttr] = persistentSetOf()
    it[RepositoryCommandsExecutor.cancellationTokensAttr] = persistentMapOf()
    // Unlimited, so queueing a command never suspends the change that sends it.
    it[RepositoryCommandsExecutor.commandsQueueAttr] = Channel(Channel.UNLIMITED)
  }
  // Called for its effect within this change; the result is not kept.
  repositoryStatusUpdaterLookup(this, repository)
  new(GitBranchesState) {
    it[GitBranchesState.repositoryAttr] = repository
    it[GitBranchesState.localBranchesAttr] = GitBranchesState.GitBranchesWithIndex()
    it[GitBranchesState.remoteBranchesAttr] = GitBranchesState.GitBranchesWithIndex()
  }
  return repository
}

/** Deletes [repository] and what belongs to it (the status updater is not deleted with it on its own). */
internal fun ChangeScope.deleteRepository(repository: RepositoryEntity) {
  // Read before the repository goes, since the updater is reached through it.
  repository.statusUpdater?.let { delete(it) }
  delete(repository)
}
