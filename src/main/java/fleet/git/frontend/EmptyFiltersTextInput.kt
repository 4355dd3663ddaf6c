/*
 * Each call returns createTextInputData() built with all its default arguments.
 */
package fleet.git.frontend

import noria.model.components.TextInputData
import noria.ui.components.createTextInputData

object EmptyFiltersTextInput : () -> TextInputData {

  override fun invoke(): TextInputData {
    return createTextInputData()
  }
}
