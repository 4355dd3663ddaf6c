// Stand-in for the host's androidx.compose.ui.focus package: focus requesters and properties. Headless,
// there is no focus to move.
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier

class FocusRequester

interface FocusProperties {
  var canFocus: Boolean
}

/**
 * Unchanged chain. Compose attaches the requester.
 */
fun Modifier.focusRequester(focusRequester: FocusRequester): Modifier = this

fun Modifier.focusProperties(scope: FocusProperties.() -> Unit): Modifier = this
