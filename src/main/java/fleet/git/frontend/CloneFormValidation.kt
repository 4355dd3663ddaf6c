package fleet.git.frontend

import noria.StateCell

/**
 * The failure marks of the clone form: the source field's flag and the location field's message.
 * The form is valid while neither is set.
 */
internal class OneOf(private val flag: StateCell<Boolean>, private val message: StateCell<String?>) {
  /**
   * A set flag or any non-null message, even an empty one, marks the form as failed.
   */
  val failed: Boolean get() = flag.v || message.v != null
}

/** The value of [state], or null when it is blank or one of the [failures] is set. */
internal fun getIfValid(state: StateCell<String>, failures: OneOf): String? =
  state.v.takeIf { it.isNotBlank() && !failures.failed }
