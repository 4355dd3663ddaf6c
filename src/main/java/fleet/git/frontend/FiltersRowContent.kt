package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment

import noria.NoriaContext

object FiltersRowContent : (BoxScope) -> Unit {

  override fun invoke(boxScope: BoxScope) {
    (boxScope as NoriaContext).Row(verticalAlignment = Alignment.CenterVertically) { FiltersRepositoryLabel(this) }
  }
}
