// Stand-in for the host's fleet.compose.foundation.layout package: how a dialog takes the focus.
package fleet.compose.foundation.layout

enum class DialogFocusPolicy { MODAL }
