// Stand-in for the host's fleet.frontend.fsd package: the icon of a file, chosen by its extension.
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.api.name
import noria.model.ThemeKey

/** The icon key of the file at [address]: `icons.file.<extension>`, or `icons.file` without one. */
fun fileIcon(address: FileAddress): ThemeKey<String> {
  val extension = address.name.substringAfterLast('.', "").lowercase()
  return ThemeKey(if (extension.isEmpty()) "icons.file" else "icons.file.$extension")
}
