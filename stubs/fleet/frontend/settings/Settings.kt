// Stand-in for the host's fleet.frontend.settings package: the settings the plugin registers (with their
// UI description), the current value of every settings key, kept in memory (those set in the settings view
// also in a file); reads in a view subscribe it; and the settings view.
package fleet.frontend.settings

import fleet.common.settings.SettingsKey
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Contributions
import fleet.plugins.misc.frontend.settings.propertiesOrders
import fleet.schema.common.api.ExactValueValidator
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import noria.StateCell
import noria.View
import noria.node
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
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
) {
  fun holds(): Boolean = predicate(FrontendSettings.get(key))
}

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

/** The current settings values by key; a key never set has its default, or the value kept in [file]. */
object FrontendSettings {
  private val cells = ConcurrentHashMap<String, StateCell<Any?>>()
  private val kept = Properties()

  /** The file that keeps the values set with [setText] across starts (none: they are not kept). */
  var file: Path? = null
    set(value) {
      field = value
      if (value != null && Files.exists(value)) Files.newBufferedReader(value).use(kept::load)
    }

  private fun cell(key: SettingsKey<*>): StateCell<Any?> =
    cells.computeIfAbsent(key.jsonKey) { StateCell(kept.getProperty(key.jsonKey)?.let { read(key, it) } ?: key.default) }

  private fun read(key: SettingsKey<*>, text: String): Any? = key.serializer.deserialize(TextDecoder(text))

  /** Sets [key] to [text] read as the key's type, and keeps it in [file]. */
  fun setText(key: SettingsKey<*>, text: String) {
    cell(key).value = read(key, text)
    file?.let { f ->
      kept.setProperty(key.jsonKey, text)
      Files.newBufferedWriter(f).use { kept.store(it, null) }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: SettingsKey<T>): T = cell(key).value as T

  fun <T> set(key: SettingsKey<T>, value: T) {
    cell(key).value = value
  }

  /** Every key that was read or set, with its value. */
  fun snapshot(): Map<String, Any?> = cells.mapValues { it.value.peek() }
}

fun <T> queryFrontendSettings(key: SettingsKey<T>): T = FrontendSettings.get(key)

/** Reads a value of a primitive or enum type from the text of a settings control. */
@OptIn(ExperimentalSerializationApi::class)
private class TextDecoder(private val text: String) : AbstractDecoder() {
  override val serializersModule = EmptySerializersModule()

  override fun decodeElementIndex(descriptor: SerialDescriptor): Int = error("a ${descriptor.serialName} is not read from text")

  override fun decodeValue(): Any = text

  override fun decodeBoolean(): Boolean = text.toBooleanStrict()

  override fun decodeDouble(): Double = text.toDouble()

  override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = enumDescriptor.getElementIndex(text)
}

/**
 * The host's settings view: each registered setting (in its group's order) with its name and current value
 * and a control: a checkbox for a Boolean, the choices of its config schema for a policy, else a text input
 * read as the key's type. A setting whose dependency does not hold is disabled.
 */
fun settingsView(): View = View("Settings") {
  val order = propertiesOrders.values.flatten()
  val settings = Contributions.of<RegisteredSetting>("setting").filter { !it.key.hidden }
  for (setting in settings.sortedBy { order.indexOf(it.key).takeIf { i -> i >= 0 } ?: order.size }) {
    val key = setting.key
    val value = FrontendSettings.get(key)
    val enabled = setting.ui.dependency?.holds() ?: true
    val choices = Contributions.of<Triple<*, *, ExactValueValidator>>("configSchema").firstOrNull { it.first == key.configSchemaKind }?.third?.values
    node("setting", setting.ui.presentableName ?: key.jsonKey, value = "$value") {
      when {
        value is Boolean -> node("checkbox", enabled = enabled, checked = value, onToggle = { FrontendSettings.setText(key, "$it") })
        choices != null -> choices.forEach { choice -> node("menuItem", choice, enabled, checked = choice == value, onClick = { FrontendSettings.setText(key, choice) }) }
        else -> node("textInput", enabled = enabled, value = "$value", onConfirm = { FrontendSettings.setText(key, it) })
      }
    }
  }
}
