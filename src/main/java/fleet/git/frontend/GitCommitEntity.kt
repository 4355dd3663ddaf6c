package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsCommitMeta
import kotlinx.serialization.builtins.serializer

/**
 * A commit of a repository. [meta] is null while only the id is known (a branch tip seen by the branch
 * watcher); [parentsLoaded] is true once the whole commit came from git (see [upsertCommit]).
 */
data class GitCommitEntity(override val eid: EID) : GitRefEntity {
  val id: Oid by idAttr
  val short: String by shortAttr
  val meta: VcsCommitMeta? by metaAttr
  val parentsLoaded: Boolean by parentsLoadedAttr

  override fun commit(): GitCommitEntity = this

  override fun asRef(): GitRef = GitRef.Commit(id)

  override fun presentable(): String = short

  companion object : EntityType<GitCommitEntity>(GitCommitEntity::class, ::GitCommitEntity, GitRefEntity) {
    /**
     * Indexed but not unique: the same commit may belong to several repositories.
     */
    val idAttr = requiredValue("id", Oid.serializer(), Indexing.INDEXED)
    val shortAttr = requiredValue("short", String.serializer())
    val metaAttr = optionalValue("meta", VcsCommitMeta.serializer())
    val parentsLoadedAttr = requiredValue("parentsLoaded", Boolean.serializer())
  }
}

/**
 * The id index alone can return the same commit for other repositories, so the repository filter
 * picks this repository's entity. Null when there is none.
 */
private fun findCommitEntity(repository: RepositoryEntity, oid: Oid): GitCommitEntity? =
  entities(GitCommitEntity.idAttr, oid).firstOrNull { it.repository == repository }

/**
 * The entity of [commit] in [repository], created or completed with the commit's message and author.
 */
fun ChangeScope.upsertCommit(repository: RepositoryEntity, commit: VcsCommit): GitCommitEntity {
  val existing = findCommitEntity(repository, commit.oid)
  if (existing != null) {
    // Only attributes that differ are written, so upserting an unchanged commit makes no writes.
    if (existing.meta != commit.meta) existing[GitCommitEntity.metaAttr] = commit.meta
    // This turns an id-only entity made by the oid overload into a loaded one. Neither function
    // ever sets parentsLoaded back to false.
    if (!existing.parentsLoaded) existing[GitCommitEntity.parentsLoadedAttr] = true
    return existing
  }
  return new(GitCommitEntity) {
    it[GitRefEntity.repositoryAttr] = repository
    it[GitCommitEntity.idAttr] = commit.oid
    it[GitCommitEntity.shortAttr] = commit.short
    it[GitCommitEntity.metaAttr] = commit.meta
    it[GitCommitEntity.parentsLoadedAttr] = true
  }
}

/**
 * The entity of the commit [oid] in [repository]; a new one knows only its id.
 */
fun ChangeScope.upsertCommit(repository: RepositoryEntity, oid: Oid, shortOid: String): GitCommitEntity =
  findCommitEntity(repository, oid) ?: new(GitCommitEntity) {
    it[GitRefEntity.repositoryAttr] = repository
    it[GitCommitEntity.idAttr] = oid
    it[GitCommitEntity.shortAttr] = shortOid
    // metaAttr is left unset, so meta reads null until the VcsCommit overload fills it in. An
    // existing entity is returned untouched, keeping its short and meta.
    it[GitCommitEntity.parentsLoadedAttr] = false
  }
