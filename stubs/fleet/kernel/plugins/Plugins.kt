// Stand-in for the host's fleet.kernel.plugins package: plugins, the scope they register their
// contributions in (a transaction that records every registration) and the coroutine scope they keep.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import fleet.kernel.withEntities
import fleet.kernel.EntityDeletedException

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

/**
 * The scope `Plugin.load` runs in: a transaction (so it can create entities) that also records the
 * plugin's registrations. Registration functions of other packages call [register] with their kind
 * (e.g. "viewType", "dialogRenderer", "settings") and a value describing the registration; the host
 * reads them back with [Contributions.of].
 */
interface ContributionScope : ChangeScope {
  /** Every registration so far, by kind, in order; shared by all plugin loads. */
  val registrations: Map<String, List<Any>>
    get() = Contributions.registrations

  fun register(kind: String, registration: Any) {
    Contributions.record(kind, registration)
  }
}

/** The host-wide record of what plugins registered. */
object Contributions {
  private val byKind = LinkedHashMap<String, MutableList<Any>>()

  val registrations: Map<String, List<Any>>
    get() = synchronized(byKind) { byKind.mapValues { it.value.toList() } }

  fun record(kind: String, registration: Any) {
    synchronized(byKind) { byKind.getOrPut(kind) { ArrayList() }.add(registration) }
  }

  /** Forgets every registration (a new host, e.g. for the next test). */
  fun clear() {
    synchronized(byKind) { byKind.clear() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> of(kind: String): List<T> = synchronized(byKind) { byKind[kind].orEmpty().toList() as List<T> }
}

/** The host's shell: performs host actions. [handler] is how the host decides what an action does. */
class Shell {
  /** By default an action aimed at an entity (e.g. hiding a dialog) deletes that entity. */
  @Volatile
  var handler: (action: Any?, destination: Any?) -> Unit = { _, destination ->
    if (destination is Entity) {
      Db.transact { scope -> if (scope.exists(destination)) scope.delete(destination) }
    }
  }

  fun doAction(action: Any?, destination: Any? = null) {
    handler(action, destination)
  }
}

/** The coroutine scope the host keeps for a plugin. */
interface PluginScope : CoroutineScope {
  val shell: Shell

  /** This scope with [context] added (e.g. a cancellation token). */
  operator fun plus(context: CoroutineContext): CoroutineScope = CoroutineScope(coroutineContext + context)

  /** Schedules a transaction in this scope; it runs even when the caller is cancelled. */
  fun changeAsync(f: ChangeScope.() -> Unit): Deferred<Change> = async { Db.transactWithChange { it.f() }.second }

  /** Launches [block], cancelled when [window] (an entity) is deleted. */
  fun launchAndStoreUntilWindowClose(window: Entity, block: suspend CoroutineScope.() -> Unit): Job = launch {
    try {
      withEntities(window) { block() }
    }
    catch (_: EntityDeletedException) {
    }
  }
}

private class PluginScopeImpl(scope: CoroutineScope) : PluginScope, CoroutineScope by scope {
  override val shell = Shell()
}

/** The scope of the plugin loaded last: the host renders the contributions of its one plugin in it. */
@Volatile
var lastLoadedPluginScope: PluginScope? = null
  private set

/**
 * Loads [plugin] as the host does: creates its [PluginScope] as a child of [parent] and runs
 * `load` in one transaction that records its registrations.
 */
fun loadPlugin(plugin: Plugin<*>, parent: CoroutineScope): PluginScope {
  val pluginScope = PluginScopeImpl(CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job])))
  lastLoadedPluginScope = pluginScope
  noria.model.ActionRegistry.register(fleet.frontend.editor.undoAction)
  noria.model.ActionRegistry.register(fleet.frontend.editor.saveAction)
  noria.model.ActionRegistry.register(fleet.supervisor.api.cloneAction)
  com.jetbrains.rhizomedb.impl.EntityTypeProviders.load(plugin.javaClass.classLoader)
  Db.transact { tx ->
    val scope = object : ContributionScope, ChangeScope by tx {}
    with(plugin) { scope.load(pluginScope) }
  }
  pluginScope.launch { fleet.frontend.navigation.openPanelViews() }
  return pluginScope
}
