package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ThemedAnnotatedString
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.clipboard
import fleet.git.protocol.VcsCommitMeta
import fleet.git.protocol.timestamp
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

import java.awt.datatransfer.StringSelection

import kotlinx.coroutines.launch

import noria.StateCell
import noria.model.ActionContext
import noria.model.Theme
import noria.ui.events.HandlerScope

/** The click of the expand button of the commit info: writes the opposite of [expanded]. */
internal class CommitInfoExpandToggle(
  private val expandedState: StateCell<Boolean>,
  private val expanded: Boolean,
) : (HandlerScope) -> Unit {
  override fun invoke(scope: HandlerScope) {
    // This writes the opposite of the value captured at composition, so two clicks before a
    // recomposition both write the same value.
    expandedState.value = !expanded
  }
}

/** The subject of the commit info, followed by the expand button placed at [iconButtonTagId]. */
internal class CommitInfoTextBuilder(
  private val meta: VcsCommitMeta,
  private val iconButtonTagId: String,
) : (ThemedAnnotatedString.Builder) -> Unit {
  override fun invoke(builder: ThemedAnnotatedString.Builder) {
    // Trimmed so that stray whitespace does not widen the gap before the button.
    builder.append(meta.oneLiner.trim())
    builder.append(" ")
    builder.appendInlineContent(iconButtonTagId)
  }
}

/** The header line of a commit: author, date and short hash, separated by the gap [gapId]. */
internal fun ThemedAnnotatedString.Builder.commitInfoText(commit: GitCommitEntity, theme: Theme, gapId: String, meta: VcsCommitMeta) {
  append(meta.author.name, style = TextStyleKeys.defaultSemiBold)
  // Each inline gap placeholder is resolved by the inline content registered under gapId.
  appendInlineContent(gapId)
  append(meta.timestamp, color = theme[ThemeKeys.textSecondary])
  appendInlineContent(gapId)
  append(commit.short, color = theme[ThemeKeys.textSecondary])
}

/** The details of the selected commit: its header row and its message. */
@Composable
internal fun ColumnScope.commitInfoContent(
  commit: GitCommitEntity,
  meta: VcsCommitMeta,
  settings: GitCommitListSettingsEntity,
  pluginScope: PluginScope,
  expanded: Boolean,
  expandedState: StateCell<Boolean>,
) {
  CommitInfoColumnContent(commit, meta, settings, pluginScope, expanded, expandedState)(this)
}

/** Action ids of the AI assistant that the git views offer. */
object GitAiActionIds {
  const val explainCommit: String = "ai.git.explain.commit"
}

/** Copies the full hash of [commit] to the host's clipboard. */
internal class CopyRevisionNumberHandler(
  private val pluginScope: PluginScope,
  private val commit: GitCommitEntity,
) : (ActionContext) -> Unit {
  override fun invoke(actionContext: ActionContext) {
    // The full object id is copied, unlike the short hash shown in the header.
    val revision = commit.id.oid
    // The clipboard is set in a coroutine, so the handler returns before the copy is done.
    pluginScope.launch {
      clipboard.setContents(StringSelection(revision), null)
    }
  }
}

/** The "Group by Directory" menu action: flips the grouping of [settings]. */
internal fun groupByToggleAction(pluginScope: PluginScope, settings: GitCommitListSettingsEntity): (ActionContext) -> Unit = {
  pluginScope.launch {
    change(ToggleGroupByDirectoryLambda(settings))
  }
}

/** How `git reset` treats the index and the working tree; [cli] is its option. */
enum class GitResetMode(val cli: String) {
  /**
   * Resets the index but keeps working tree changes.
   */
  Mixed("--mixed"),
  /**
   * Keeps local changes, and git refuses the reset if they would be overwritten.
   */
  Keep("--keep"),
  /**
   * Discards index and working tree changes.
   */
  Hard("--hard"),
}

/** Checks out [commit] (a detached HEAD) through the repository's command queue. */
internal suspend fun checkoutActionSaga(commit: GitCommitEntity) {
  // Checking out an object id rather than a branch name leaves HEAD detached.
  commit.repository.submit(GitCommand.Checkout(fleet.util.UID.random(), commit.id.oid))
}
