// Stand-in for the host's fleet.frontend.settings package: the settings the plugin registers (with their
// UI description) and the current value of every settings key, kept in memory; reads in a view subscribe it.
package fleet.frontend.settings

import fleet.common.settings.SettingsKey
import fleet.kernel.plugins.ContributionScope
import noria.StateCell
import java.util.concurrent.ConcurrentHashMap

/** A group of the settings UI. */
data class SettingsGroup(val id: String)

object SettingsGroups {
  val git: SettingsGroup = SettingsGroup("git")
}

enum class SettingsUnits { MINUTES }

enum class SettingsDependencyAlignment { FROM_CHECKBOX_TO_TEXT_INPUT }

/** The setting is editable only while [predicate] holds for the value of [key]. */
class SettingsDependency<T>(
  val key: SettingsKey<T>,
  val predicate: (T) -> Boolean,
  val alignment: SettingsDependencyAlignment,
)

class SettingUiBuilder {
  var presentableName: String? = null
  var group: SettingsGroup? = null
  var units: SettingsUnits? = null
  var dependency: SettingsDependency<*>? = null
}

class SettingBuilder {
  val presentation: SettingUiBuilder = SettingUiBuilder()

  fun ui(block: SettingUiBuilder.() -> Unit) {
    presentation.block()
  }
}

/** A registered setting (recorded under "setting"). */
class RegisteredSetting(val key: SettingsKey<*>, val ui: SettingUiBuilder) {
  override fun toString(): String = "${key.jsonKey}${ui.presentableName?.let { " ($it)" } ?: ""}"
}

class SettingsRegistrar internal constructor(private val scope: ContributionScope) {
  fun setting(key: SettingsKey<*>, builder: SettingBuilder.() -> Unit = {}) {
    scope.register("setting", RegisteredSetting(key, SettingBuilder().apply(builder).presentation))
  }
}

fun ContributionScope.settings(block: SettingsRegistrar.() -> Unit) {
  SettingsRegistrar(this).block()
}

/** The current settings values by key; a key never set has its default. */
object FrontendSettings {
  private val cells = ConcurrentHashMap<String, StateCell<Any?>>()

  private fun cell(key: SettingsKey<*>): StateCell<Any?> = cells.computeIfAbsent(key.jsonKey) { StateCell(key.default) }

  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: SettingsKey<T>): T = cell(key).value as T

  fun <T> set(key: SettingsKey<T>, value: T) {
    cell(key).value = value
  }

  /** Every key that was read or set, with its value. */
  fun snapshot(): Map<String, Any?> = cells.mapValues { it.value.peek() }
}

fun <T> queryFrontendSettings(key: SettingsKey<T>): T = FrontendSettings.get(key)
