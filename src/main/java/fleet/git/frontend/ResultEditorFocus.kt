package fleet.git.frontend

/**
 * Focus of the result editor of a conflict view: [focused] once it had the focus, [needsFocus] while
 * it should take it (after "Accept Non-Conflicting Changes").
 */
data class ResultEditorFocus(
  val focused: Boolean = false,
  val needsFocus: Boolean = false,
)
