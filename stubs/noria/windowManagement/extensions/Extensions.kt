// Stand-in for the host's noria.windowManagement.extensions package: the window manager and its UI
// thread check. Headless every thread counts as the UI thread.
package noria.windowManagement.extensions

interface WindowManager

private object HeadlessWindowManager : WindowManager

fun windowManager(): WindowManager = HeadlessWindowManager

val WindowManager.isDispatchThread: Boolean
  get() = true
