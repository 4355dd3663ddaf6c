// Stand-in for the host's fleet.frontend.filetree.extension.internal package: plugins add items to the
// file tree's context menu through a FilesTreeMenuExtender kept in a FilesTreeMenuExtenderEntity; and the
// file tree itself, headless.
package fleet.frontend.filetree.extension.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.compose.theme.components.MenuItem
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.compose.theme.components.Menu
import fleet.frontend.VcsStatusProviderEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.ContextFile
import noria.ReadScope
import noria.View
import noria.model.ActionContext
import noria.node
import noria.state
import java.nio.file.Files

/** Adds items to the file tree's context menu; [actionContext] carries the selected files. */
interface FilesTreeMenuExtender {
  fun ReadScope.menuItems(actionContext: ActionContext): List<MenuItem>
}

/** A registered [FilesTreeMenuExtender]; the file tree's menu shows the items of every such entity. */
data class FilesTreeMenuExtenderEntity(override val eid: EID) : Entity {
  companion object : EntityType<FilesTreeMenuExtenderEntity>(FilesTreeMenuExtenderEntity::class, ::FilesTreeMenuExtenderEntity) {
    val extenderAttr = requiredTransient<FilesTreeMenuExtender>("extender")
  }

  val extender: FilesTreeMenuExtender by extenderAttr
}

/**
 * The host's file tree: the files of the workspace roots (no git internals), a "treeItem" each with the
 * status the first registered VCS status provider that knows the file gives; the chosen file shows the
 * context menu that the registered extenders give for it.
 */
fun fileTreeView(): View = View("Files") {
  val chosen = state { null as FileAddress? }
  for (root in SharedWorkspaceRootEntity.all()) {
    val rootPath = root.fileAddress.path.toNioPath()
    val files = Files.walk(rootPath).use { paths ->
      paths.filter { Files.isRegularFile(it) && rootPath.relativize(it).none { part -> part.toString() == ".git" } }.sorted().toList()
    }
    for (file in files) {
      val address = FileAddress(root.fileAddress.hostId, ProtocolPath.of(file))
      val context = ActionContext.EMPTY.put(FleetDataKeys.files, listOf(ContextFile(address)))
      val isChosen = read(chosen) == address
      val status = VcsStatusProviderEntity.all().firstNotNullOfOrNull { it.provider.status(address) }
      node("treeItem", rootPath.relativize(file).toString(), checked = isChosen.takeIf { it }, value = status?.name, actionContext = context,
           onClick = { chosen.value = address }) {
        if (isChosen) Menu(FilesTreeMenuExtenderEntity.all().flatMap { with(it.extender) { menuItems(context) } })
      }
    }
  }
}
