package fleet.git.frontend

import andel.text.Text

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.api.name
import fleet.common.document.EditorEntity
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.compose.theme.components.ItemCellColors
import fleet.diff.common.ijDiff
import fleet.diff.frontend.ChangedDirectoryItem
import fleet.diff.frontend.ChangedFileItem
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangedItemDisplayOpts
import fleet.diff.frontend.ChangesTreeBuilder
import fleet.diff.frontend.ChangesTreeModel
import fleet.diff.frontend.DeltasView
import fleet.diff.frontend.DeltasViewModel
import fleet.diff.frontend.DeltasViewStateData
import fleet.diff.frontend.DeltasViewStateEntity
import fleet.diff.frontend.DiffEditorEntity
import fleet.diff.frontend.asDeltasViewsState
import fleet.diff.frontend.createDiffEditorEntity
import fleet.diff.frontend.patchEntry
import fleet.frontend.VcsStatus
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.ViewTypeId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.viewType
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.Oid
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope

import kotlinx.serialization.Serializable

import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.model.ThemeKey
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts

/** What a revision diff compares the worktree's files with. */
@Serializable
sealed class GitDiffTarget {
  /** The changes of commit [id] against its first parent. */
  @Serializable
  data class Commit(val id: Oid) : GitDiffTarget()

  /** The changes from commit [from] to commit [to], or to the working tree when [to] is null. */
  @Serializable
  data class Between(val from: Oid, val to: Oid?) : GitDiffTarget()
}

/** A file changed by a commit; [oldPath] is its path before a move. */
data class GitCommitDelta(
  override val repository: RepositoryEntity,
  override val path: FileAddress,
  override val oldPath: FileAddress?,
  override val status: GitFileStatus,
) : GitDelta {
  /**
   * newPath is path under another name: a moved file's new location is path, and its old one is
   * oldPath.
   */
  val newPath: FileAddress get() = path
}

/** The revision editor of one side of a commit's file diff; [revision] is null for a side without the file. */
data class DiffEditorWithRevision(val revision: Oid?, val editor: EditorEntity, val diffEditor: DiffEditorEntity?)

/** A file row of a commit's changes tree. */
class GitCommitFile(override val delta: GitCommitDelta) : ChangedFileItem {
  /**
   * The path is the row's key here and in toTreeItem, so two deltas with the same path share a
   * key.
   */
  override val key: Any get() = delta.path
  override val name: String get() = delta.path.name
  override val icon: ThemeKey<String>? get() = null
  override val status: VcsStatus get() = delta.vcsStatus
  override val fileAddress: FileAddress get() = delta.path
  /**
   * The workspace root is the repository's worktree, not the directory a tab is limited to.
   */
  override val workspaceRoot: FileAddress get() = delta.repository.worktree

  override fun toTreeItem(offset: (ClosureContext, Int) -> Dp, showHint: Boolean): TreeItem<ChangedItem> =
    TreeItem(
      key = delta.path,
      value = this,
      type = "file",
      isLeaf = true,
      offset = offset,
      name = name,
      customContent = { treePath, treeItemOpts ->
        ChangedItem(treePath, treeItemOpts, this@GitCommitFile, ChangedItemDisplayOpts(hint = showHint))
      },
    )

  @Composable
  override fun RowScope.render(showHint: Boolean, colors: ItemCellColors, opts: TreeItemOpts) =
    renderNameAndHint(name, null, colors, opts)
}

/** The child rows of a tree row. */
internal fun List<TreeItem<ChangedItem>>.toTreeItemChildren(): List<TreeItem<*>> = this

/** Builds a commit's changes tree, its directories as [GitCommitDirectory] rows. */
class GitCommitChangesTreeBuilder(offset: (ClosureContext, Int) -> Dp = ChangesTreeBuilder().offset) : ChangesTreeBuilder(offset) {
  /**
   * Only the directory rows change. File rows and the layout come from ChangesTreeBuilder.
   */
  override fun makeDirectoryItem(address: FileAddress, worktree: FileAddress, path: String, size: Int, children: List<ChangedItem>): ChangedDirectoryItem =
    GitCommitDirectory(address, worktree, path, size, children)
}

/** An editor showing a file at commit [commit], whose blame the commit tab can show. */
data class GitBlameableEditor(override val eid: EID) : Entity {
  companion object : EntityType<GitBlameableEditor>(GitBlameableEditor::class, ::GitBlameableEditor) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    /**
     * UNIQUE allows one entry per editor, which lets byEditor look it up directly. Both refs
     * cascade, so the entry is deleted with its repository or with its editor.
     */
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val commitAttr = requiredValue("commit", Oid.serializer())

    fun byEditor(editor: EditorEntity): GitBlameableEditor? = entity(editorAttr, editor)
  }

  val repository: RepositoryEntity by repositoryAttr
  val editor: EditorEntity by editorAttr
  val commit: Oid by commitAttr
}

/** The focus data of a commit tab: the revision editor shown last. */
data class CurrentCommitFocusData(val editor: GitBlameableEditor)

/** Where a revision diff tab (a commit tab or a directory diff) points. */
@Serializable
data class GitRevisionDiffTabLocation(
  val title: String,
  val tooltip: String,
  @Serializable(with = FileAddressAsText::class) val repository: FileAddress?,
  @Serializable(with = FileAddressAsText::class) val directory: FileAddress,
  val target: GitDiffTarget,
  val expand: Expand,
)

/**
 * Both view types share GitRevisionDiffTabLocation; only the id tells a commit tab from a
 * directory diff.
 */
val gitRevisionDiffTabViewType: ViewTypeId<GitRevisionDiffTabLocation> = ViewTypeId("git.commit")

val gitDirectoryDiffTabViewType: ViewTypeId<GitRevisionDiffTabLocation> = ViewTypeId("git.directory.diff")

/** Whether [address] is [directory] or lies inside it. */
private fun isUnder(address: FileAddress, directory: FileAddress): Boolean =
  address.hostId == directory.hostId && address.path.take(directory.path.size) == directory.path.toList()

/**
 * An exact worktree match on repository (or on directory when repository is null) is tried first.
 * Only then is a worktree containing the directory accepted, the first one all() yields. isUnder
 * compares path segments: with worktree /r, /r/src is under it and /rx is not. Throws when no
 * repository matches.
 */
private fun GitRevisionDiffTabLocation.findRepository(): RepositoryEntity =
  RepositoryEntity.all().firstOrNull { it.worktree == (repository ?: directory) }
  ?: RepositoryEntity.all().firstOrNull { isUnder(directory, it.worktree) }
  ?: error("No git repository for $directory")

private fun Expand.asDeltasViewState(): DeltasViewStateData = when (this) {
  is Expand.Items -> DeltasViewStateData(items)
  is Expand.State -> DeltasViewStateData(state)
}

/** Registers the commit tab: the changed files of a commit, each with its diff. */
internal fun ContributionScope.registerGitCommitTabViewType(pluginScope: PluginScope) {
  // The changes are loaded before the tab entity is created, so a failing load leaves no entity
  // behind.
  viewType(gitRevisionDiffTabViewType, GitRevisionDiffTabLocation.serializer()) {
    displayName = "Commit"
    Open { location ->
      val repository = location.findRepository()
      // Changes are loaded for the whole worktree; the directory limit is applied only when
      // filtering.
      val changes = pluginScope.loadRevisionChanges(repository, repository.worktree, location.target)
      val tab = change {
        new(GitRevisionDiffTabEntity) {
          it[GitRevisionDiffTabEntity.RepositoryAttr] = repository
          it[GitRevisionDiffTabEntity.DirectoryAttr] = location.directory
          it[GitRevisionDiffTabEntity.TargetAttr] = location.target
          it[DeltasViewStateEntity.deltasViewStateAttr] = location.expand.asDeltasViewState()
        }
      }
      View(tab) {
        location { location }
        closingPolicy {
          // Commit tabs may be closed automatically.
          canBeAutomaticallyClosed { true }
        }
        Renderer {
          // The model is rebuilt on every render, keeping only deltas under location.directory,
          // while changes still holds the worktree's full set.
          gitCommitView(DeltasViewModel(changes.changes.filter { isUnder(it.path, location.directory) }, asDeltasViewsState(pluginScope, tab)), changes, pluginScope, tab)
        }
      }
    }
  }
}

/** Registers the directory diff tab: the changed files of a directory as a tree. */
internal fun ContributionScope.registerGitDirectoryViewType(pluginScope: PluginScope) {
  viewType(gitDirectoryDiffTabViewType, GitRevisionDiffTabLocation.serializer()) {
    displayName = "Directory Diff"
    Open { location ->
      val repository = location.findRepository()
      val changes = pluginScope.loadRevisionChanges(repository, repository.worktree, location.target)
      // Unlike the commit tab, this entity stores the tooltip and no deltas view state.
      val tab = change {
        new(GitDirectoryDiffTabEntity) {
          it[GitDirectoryDiffTabEntity.RepositoryAttr] = repository
          it[GitDirectoryDiffTabEntity.TooltipAttr] = location.tooltip
          it[GitDirectoryDiffTabEntity.DirectoryAttr] = location.directory
          it[GitDirectoryDiffTabEntity.TargetAttr] = location.target
        }
      }
      // The files and the tree are built once when the tab opens, not in the Renderer, so the tab
      // shows the changes as loaded at that moment.
      val files = changes.changes.filter { isUnder(it.path, location.directory) }.map { GitCommitFile(it) }
      val tree = GitCommitChangesTreeBuilder().build(repository.worktree, files, true)
      View(tab) {
        location { location }
        Renderer {
          // An empty tree, meaning no changes under the directory, gets the empty view.
          if (tree.isEmpty()) emptyDirectoryDiffView(tab) else gitDirectoryDiffView(pluginScope, tab, tree)
        }
      }
    }
  }
}

/** Opens the commit tab of [commit], with [fileAddress] expanded unless it is the whole worktree. */
suspend fun showCommitTab(commit: GitCommitEntity, fileAddress: FileAddress, opts: ShowOpts) {
  val worktree = commit.repository.worktree
  // The worktree is both repository and directory, so every change of the commit is shown. Passing
  // the worktree itself as fileAddress expands nothing, and the tooltip falls back to the short
  // hash while meta is unknown.
  navigate(
    gitRevisionDiffTabViewType,
    GitRevisionDiffTabLocation(
      title = commit.short,
      tooltip = commit.meta?.oneLiner ?: commit.short,
      repository = worktree,
      directory = worktree,
      target = GitDiffTarget.Commit(commit.id),
      expand = Expand.Items(if (fileAddress == worktree) emptyList() else listOf(fileAddress)),
    ),
    opts,
  )
}

/**
 * An extension compiles to a static method taking the receiver first, which would clash on the JVM
 * with showCommitTab(commit, address, opts) in this file without another name.
 */
@JvmName("showCommitTabOf")
suspend fun GitCommitEntity.showCommitTab(address: FileAddress, opts: ShowOpts) = showCommitTab(this, address, opts)

/** Opens the commit tab of [commit] for the chosen files of its changes tree. */
internal suspend fun commitFilesSaga(items: List<ChangedItem>, parent: LayoutEntity?, window: WindowEntity, commit: GitCommitEntity, preview: Boolean) {
  showCommitFiles(preview, parent, window, commit, items)
}

/** Opens the diff of the chosen files of the changes view. */
internal suspend fun commitFilesSaga(items: List<ChangedItem>, window: WindowEntity, isPreview: Boolean, navigationSource: LayoutEntity?) {
  // Chosen items without a file address are dropped.
  showDiffView(window, items.mapNotNull { it.fileAddress }, isPreview, navigationSource)
}

/** The changes tree of the selected commit. */
@Composable
internal fun NoriaContext.commitFilesView(model: ChangesTreeModel) {
  CommitDeltasViewLambda(model)(this)
}

/**
 * The deltas of a commit with their diffs; the contents of a file are loaded when it is first
 * expanded, and the last left-side editor shown goes to [blameableEditorCell].
 */
@Composable
internal fun NoriaContext.GitCommitBoxContent(
  deltasModel: DeltasViewModel<GitCommitDelta>,
  changes: GitRevisionChanges,
  pluginScope: PluginScope,
  tab: GitRevisionDiffTabEntity?,
  blameableEditorCell: StateCell<GitBlameableEditor?>,
) {
  // When tab is null, the repository comes from the loaded changes.
  val repository = tab?.repository ?: changes.repository
  Box {
    DeltasView(
      deltasModel,
      { delta, colors -> plaque(delta, colors) },
      { change ->
        when (val diffPair = changes.contents[change.path]) {
          // The contents are not loaded yet. A background load starts and the entry renders
          // nothing for now.
          null -> {
            LaunchedBackgroundEffect {
              loadDiffPair(pluginScope, repository, change)
            }
            null
          }
          else -> {
            val (left, right, diff) = diffPair
            // left.revision is the parent commit (or the Between target's from). It is null only
            // when the commit has no parent.
            if (left.revision != null) {
              LaunchedBackgroundEffect {
                val blameableEditor = getOrCreateBlameableEditor(repository, left.editor, left.revision)
                // The cell holds whichever editor was handled last, across all deltas.
                blameableEditorCell.update { blameableEditor }
              }
            }
            patchEntry(pluginScope, left.diffEditor, right.diffEditor, diff)
          }
        }
      }
    )
  }
}

/**
 * Loads the two sides of [change] (the file in the commit's first parent and in the commit, or on
 * the two sides of a comparison) into read-only diff editors and stores them, with their diff, in the contents of the loaded changes
 * that hold [change]. An added file has an empty left side, a removed one an empty right side.
 */
internal suspend fun loadDiffPair(pluginScope: PluginScope, repository: RepositoryEntity, change: GitCommitDelta) {
  // equal deltas can belong to the changes of several targets: each of them gets its own contents
  for (changes in entities(GitRevisionChanges.RepositoryAttr, repository).filter { change in it.changes && change.path !in it.contents }) {
    // Only sets of changes that hold this delta and still lack its contents are loaded, so calling
    // again after a load does nothing for them.
    loadDiffPair(pluginScope, repository, change, changes)
  }
}

private suspend fun loadDiffPair(pluginScope: PluginScope, repository: RepositoryEntity, change: GitCommitDelta, changes: GitRevisionChanges) {
  // the right side is the file at [revision], or in the working tree when it is null
  val revision = when (val target = changes.target) {
    is GitDiffTarget.Commit -> target.id
    is GitDiffTarget.Between -> target.to
  }
  // from is set only for Between. For a Commit target it is null, and the left side becomes the
  // first parent of revision.
  val from = (changes.target as? GitDiffTarget.Between)?.from
  val worktree = repository.worktree
  fun relative(address: FileAddress): String = address.path.relativeSegmentsTo(worktree.path).joinToString("/")

  // revision!! cannot fail: from is null only for a Commit target, whose id is never null.
  // `rev-parse --verify -q <oid>^` prints the first parent's id; on a root commit it exits
  // non-zero, so parent and the left side stay empty.
  val (leftRevision, leftText, rightText) = withGitRetrying(repository) { git ->
    val parent = from ?: git.exec("rev-parse", listOf("--verify", "-q", "${revision!!.oid}^"), worktree)
      .takeIf { it.exitCode == 0 }?.stdout?.trim()?.let(::Oid)
    // An added file gets no left text, and a moved file is read at oldPath. `git show
    // <oid>:<path>` needs a worktree-relative path, e.g. /r/src/A.kt in worktree /r becomes
    // src/A.kt.
    val left = parent?.takeIf { change.status != GitFileStatus.Added }?.let {
      git.exec("show", listOf("${it.oid}:${relative(change.oldPath ?: change.path)}"), worktree).takeIf { out -> out.exitCode == 0 }?.stdout
    }
    // A removed file has an empty right side. With no revision the file is read from disk, and an
    // unreadable file, like a failing git show, gives null.
    val right = if (change.status == GitFileStatus.Removed) null
    else if (revision == null) runCatching { java.nio.file.Files.readString(change.path.path.toNioPath()) }.getOrNull()
    else git.exec("show", listOf("${revision.oid}:${relative(change.path)}"), worktree).takeIf { it.exitCode == 0 }?.stdout
    // Missing sides become "", so a failed read is diffed as an empty file instead of failing the
    // load.
    Triple(parent, left ?: "", right ?: "")
  }
  // The diff is computed before the transaction, keeping the change block short.
  val diff = ijDiff(Text.fromString(leftText), Text.fromString(rightText))

  change {
    // The changes may have been deleted during the load; then nothing is stored.
    if (!changes.exists()) return@change
    // The "left:" and "right:" prefixes keep the two editors of one file apart under the same
    // changes.
    val left = createDiffEditorEntity(pluginScope, changes, "left:${change.path}", change.oldPath ?: change.path, Text.fromString(leftText), readOnly = true)
    val right = createDiffEditorEntity(pluginScope, changes, "right:${change.path}", change.path, Text.fromString(rightText), readOnly = true)
    // A new map with this path added replaces the old one; entries of other paths are kept.
    changes[GitRevisionChanges.ContentsAttr] = changes.contents + (change.path to Triple(
      DiffEditorWithRevision(leftRevision, left.editor, left),
      DiffEditorWithRevision(revision, right.editor, right),
      diff,
    ))
  }
}
