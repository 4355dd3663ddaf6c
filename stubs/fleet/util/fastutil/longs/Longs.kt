// Stand-in for the host's fleet.util.fastutil.longs package: a hash set of longs.
package fleet.util.fastutil.longs

/**
 * Holds boxed Long values in a java.util.HashSet, unlike fastutil's LongOpenHashSet, which stores
 * primitive longs.
 */
class LongOpenHashSet() : java.util.HashSet<Long>() {
  constructor(elements: Collection<Long>) : this() {
    addAll(elements)
  }
}
