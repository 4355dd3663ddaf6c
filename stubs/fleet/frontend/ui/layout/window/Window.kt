// Stand-in for the host's fleet.frontend.ui.layout.window package: the composition locals naming the
// window (and its layout) a view is rendered in; without a provided value, the last focused window.
// Also closing a window and opening a folder as a project of the workspace.
package fleet.frontend.ui.layout.window

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import noria.Local
import noria.StateCell
import noria.localOf
import java.nio.file.Files
import java.nio.file.Paths

val LocalWindowEntity: Local<WindowEntity> = localOf { lastFocusedWindow() }

val LocalWindowLayoutEntity: Local<LayoutEntity> = localOf { lastFocusedWindow().layout() }

/** Closes [window] (deletes it with its layout, tabs and dialogs). */
fun close(window: WindowEntity) {
  Db.transact { it.delete(window) }
}

/**
 * Opens the folder [path] (absolute, or relative to the home directory of [fs]) as a project: writes
 * its full path back into [location] and adds it to the workspace as a root (the one workspace of
 * this host serves every window, [window] included). A non-null result says why it could not.
 */
@Suppress("UNUSED_PARAMETER")
fun resolveAndAddNewProject(fs: Filesystem, path: String, location: StateCell<String>, window: WindowEntity): String? {
  val folder = Paths.get(fs.homeDirectory).resolve(path.trim()).toAbsolutePath().normalize()
  if (path.isBlank() || !Files.isDirectory(folder)) {
    return "The folder $folder does not exist"
  }
  location.v = folder.toString()
  val address = FileAddress(fs.hostId, ProtocolPath.of(folder))
  Db.transact { tx ->
    if (SharedWorkspaceRootEntity.fileAddressAttr.entity(address) == null) {
      tx.new(SharedWorkspaceRootEntity) { it[SharedWorkspaceRootEntity.fileAddressAttr] = address }
    }
  }
  return null
}
