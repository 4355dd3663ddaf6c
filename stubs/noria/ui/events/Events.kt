// Stand-in for the host's noria.ui.events package: the scope UI event handlers run in.
package noria.ui.events

import noria.model.ActionContext

/** Receiver of every UI handler: the action context of the control the event reached. */
interface HandlerScope {
  val actionContext: ActionContext

  companion object {
    fun of(actionContext: ActionContext): HandlerScope = object : HandlerScope {
      override val actionContext: ActionContext = actionContext
    }
  }
}
