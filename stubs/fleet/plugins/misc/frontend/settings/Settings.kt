// Stand-in for the host's fleet.plugins.misc.frontend.settings package: the order in which the
// settings of a group are shown.
package fleet.plugins.misc.frontend.settings

import fleet.common.settings.SettingsKey
import fleet.frontend.settings.SettingsGroup
import fleet.frontend.settings.SettingsRegistrar
import java.util.concurrent.ConcurrentHashMap

/** The display order of the settings of each group that has one. */
val propertiesOrders: MutableMap<SettingsGroup, List<SettingsKey<*>>> = ConcurrentHashMap()

/** Shows the settings [keys] of [group] in this order. */
@Suppress("UnusedReceiverParameter")
fun SettingsRegistrar.propertiesOrderForGroup(group: SettingsGroup, keys: List<SettingsKey<*>>) {
  propertiesOrders[group] = keys
}
