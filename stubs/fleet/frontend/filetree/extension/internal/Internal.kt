// Stand-in for the host's fleet.frontend.filetree.extension.internal package: plugins add items to the
// file tree's context menu through a FilesTreeMenuExtender kept in a FilesTreeMenuExtenderEntity.
package fleet.frontend.filetree.extension.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.compose.theme.components.MenuItem
import noria.ReadScope
import noria.model.ActionContext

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
