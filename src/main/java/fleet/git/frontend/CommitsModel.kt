package fleet.git.frontend

import androidx.compose.ui.graphics.Color

import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.MenuItem
import fleet.git.common.GitBinary
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsGraphNode
import fleet.git.protocol.VcsGraphQuery
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListState

/** Function objects of the views: a value that is called like a lambda. */
interface NoriaFunction0<R> {
  fun invoke(): R
}

/** A function object called on a [NoriaContext] with one argument. */
interface NoriaFunction1<P, R> {
  fun NoriaContext.invoke(p: P): R
}

/** A function object called on an [A] with one argument. */
interface NoriaFunction2<A, B, R> {
  fun A.invoke(b: B): R
}

/** Where a commit sits in the linear graph of a commit list; decides the lines drawn above and below its node. */
enum class CommitNodeOrder {
  /** The one commit of the list: no line above or below. */
  Only,

  /** The newest commit: a line below only. */
  First,

  /** The oldest commit (a root, or the end of the loaded history): a line above only. */
  Last,

  Regular,
}

/** How a commit row draws its graph node. */
data class CommitNodePresentation(val kind: CommitNodeOrder, val merge: Boolean)

/**
 * How commit rows are drawn: [subjectColor] colours the graph; [resettable] enables the reset
 * actions of the context menu; [contextMenuProvider] replaces the context menu when given.
 */
data class CommitViewOptions(
  val subjectColor: Color,
  val compact: Boolean = false,
  val contextMenuProvider: ((GitCommitEntity) -> List<MenuItem>)? = null,
  val resettable: Boolean = true,
)

/** A commit list as shown: the list entity, the list model of its rows and its selection state. */
data class CommitsModel(
  val commitsList: GitCommitListEntity,
  val commits: ListModel,
  val listState: StateCell<ListState<Oid>>,
)

/** The first list state of a commit list: [selection] selected, if given. */
internal fun listState(selection: Oid?): ListState<Oid> = CommitListInitialState(selection).invoke()

/** The context menu of one commit row. */
internal fun NoriaContext.commitMenu(
  actionContextCollector: ActionContextCollector,
  commit: GitCommitEntity,
  pluginScope: PluginScope,
  viewOptions: CommitViewOptions,
): List<MenuItem> =
  viewOptions.contextMenuProvider?.invoke(commit)
  ?: with(CommitContextMenuBuilder(actionContextCollector, commit, pluginScope, viewOptions)) {
    /**
     * The default menu is built only when the options give no provider.
     */
    invoke(actionContextCollector.collectActionContext())
  }

/** Starts [fetch] once when the row becomes visible, marking [fetching] so that it is not started twice. */
internal class VisibilityChangeHandler(
  private val fetching: StateCell<Boolean>,
  private val fetch: () -> Unit,
) : (Boolean) -> Unit {
  override fun invoke(visible: Boolean) {
    // fetching is never reset here, so each cell starts its fetch at most once.
    if (visible && !fetching.value) {
      fetching.value = true
      fetch()
    }
  }
}

/**
 * The log query of a page of [list]: the commits reachable from [commit], limited by the list's
 * author, path and text filters, after the commits already loaded.
 */
internal class GitLogModelCallback(
  private val list: GitCommitListEntity,
  private val commit: GitCommitEntity,
) : () -> VcsGraphQuery {
  override fun invoke(): VcsGraphQuery {
    // a load begun before the list switched repository ends here instead of asking the new one for this commit
    if (commit.repository != list.repository) throw CancellationException("the list shows another repository")
    val authorArgs = when (val author = list.authorFilter) {
      GitAuthorFilter.All -> emptyList()
      is GitAuthorFilter.Me -> listOf("--author=${author.email}")
      is GitAuthorFilter.Author -> listOf("--author=${author.email}")
    }
    val pathArgs = when (val path = list.pathFilter) {
      GitPathFilter.All -> emptyList()
      is GitPathFilter.Path -> listOf("--", path.shortName(list.repository.worktree))
    }
    val presentation = list.presentation
    return VcsGraphQuery(
      ref = GitRef.Commit(commit.id),
      trailingArgs = authorArgs + pathArgs,
      text = list.textFilter,
      fromOffset = if (presentation.result.isEmpty()) 0L else presentation.maxLogOffset + 1,
    )
  }
}

/**
 * Loads the commits of [list] from [ref]: the first page at once, then one more page for each
 * request received on [receive]. The list starts again from an empty graph.
 */
internal suspend fun loadCommits(ref: GitRefEntity, receive: ReceiveChannel<Unit>, list: GitCommitListEntity) {
  // A ref without a commit leaves the list as it was.
  val commit = ref.commit() ?: return
  change {
    // The graph is reset before the first page, so offsets restart at 0.
    list[GitCommitListEntity.presentationAttr] = CommitGraphLinearPresentation.empty()
  }
  flow {
    // The first page loads without waiting for a request.
    emit(Unit)
    // Loading ends when the request channel closes.
    emitAll(receive.receiveAsFlow())
  }.collect(GitLogModelCollector(list, commit))
}

/** Turns each commit of a `git log` run into a graph node at the next log offset, counting them in [emitted]. */
internal class GitLogRecordCollector(
  private val flowCollector: FlowCollector<VcsGraphNode>,
  private val offset: Ref.LongRef,
  private val emitted: Ref.IntRef,
) : FlowCollector<VcsCommit> {
  override suspend fun emit(value: VcsCommit) {
    // Each commit takes the current offset: starting at 50, three commits get 50, 51 and 52,
    // leaving 53.
    flowCollector.emit(VcsGraphNode(value, offset.element))
    offset.element++
    emitted.element++
  }
}

/** The commits of the lines of a `git log` run in the format ParseRevListCollector reads. */
internal fun parseRevList(stdout: Flow<String>): Flow<VcsCommit> = flow {
  val messageBuilder = Ref.ObjectRef<StringBuilder?>()
  // The parse state outlives single lines, because one commit spans several lines.
  val commitInfo = Ref.ObjectRef<CommitInfo>().apply { element = CommitInfo() }
  stdout.collect(ParseRevListCollector<String>(this, messageBuilder, commitInfo))
}

/** Runs [block] with the git of [repo], trying up to three times when git fails. */
internal suspend fun <T> withGitRetrying(repo: RepositoryEntity, block: suspend (GitBinary) -> T): T {
  var attempt = 0
  while (true) {
    try {
      return repo.withGit { block(this) }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown at once, never retried.
      throw e
    }
    catch (e: Exception) {
      attempt++
      if (attempt >= 3) throw e
    }
  }
}
