/*
 * Box content that lays out one vertically centred row holding the repository label.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment

internal object SyncViewBoxContent : (BoxScope) -> Unit {
  override fun invoke(box: BoxScope) {
    box.Row(verticalAlignment = Alignment.CenterVertically, ui = SyncViewRepositoryLabel)
  }
}
