// Stand-in for the host's fleet.frontend.ui.layout.window package: the composition locals naming the
// window (and its layout) a view is rendered in; without a provided value, the last focused window.
package fleet.frontend.ui.layout.window

import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import noria.Local
import noria.localOf

val LocalWindowEntity: Local<WindowEntity> = localOf { lastFocusedWindow() }

val LocalWindowLayoutEntity: Local<LayoutEntity> = localOf { lastFocusedWindow().layout() }
