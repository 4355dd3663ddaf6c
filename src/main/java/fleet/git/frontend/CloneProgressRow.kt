package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.git.common.GitCancellationToken
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.StateCell

internal fun RowScope.CloneProgressRow(
  cancellationTokenState: StateCell<GitCancellationToken?>,
  pluginScope: PluginScope,
  progress: StateCell<String>,
) {
  UiText("Cloning repository…")
  // Cancels the running clone. Emptying progress hides the progress block in
  // CloneFromGitDetailColumn, which renders only while progress is non-empty.
  GhostButton(ThemeKeys.closeSmallIcon) {
    cancellationTokenState.update { token -> token?.cancel(); null }
    pluginScope.launch {
      progress.v = ""
    }
  }
}
