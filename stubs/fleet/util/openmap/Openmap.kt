// Stand-in for the host's fleet.util.openmap package: typed maps whose keys carry their value type and
// the domain (owner) they may be used in.
package fleet.util.openmap

import kotlinx.collections.immutable.PersistentMap

/** A key of a [BoundedOpenMap]: its values are of type [V], it may be used in maps of [Domain]. */
interface Key<V : Any, in Domain>

/** An immutable typed map. */
interface BoundedOpenMap<out Domain, out V : Any> {
  operator fun <T : @UnsafeVariance V> get(key: Key<T, Domain>): T?
}

/** A mutable typed map; [persistent] takes an immutable snapshot. */
class MutableBoundedOpenMap<Domain, V : Any>(private var map: PersistentMap<Key<*, *>, Any>) : BoundedOpenMap<Domain, V> {
  @Suppress("UNCHECKED_CAST")
  override operator fun <T : V> get(key: Key<T, Domain>): T? = map[key] as T?

  operator fun <T : V> set(key: Key<T, Domain>, value: T) {
    map = map.put(key, value)
  }

  fun persistent(): BoundedOpenMap<Domain, V> = Snapshot(map)

  private class Snapshot<Domain, V : Any>(private val map: PersistentMap<Key<*, *>, Any>) : BoundedOpenMap<Domain, V> {
    @Suppress("UNCHECKED_CAST")
    override fun <T : V> get(key: Key<T, Domain>): T? = map[key] as T?
  }

  companion object {
    /** A mutable map starting from [map]; it accepts keys of any domain. */
    fun from(map: PersistentMap<Key<*, *>, Any>): MutableBoundedOpenMap<Nothing, Any> = MutableBoundedOpenMap(map)
  }
}
