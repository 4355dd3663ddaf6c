/*
 * Pairs a DiffPair with the FileStatusEntity at its address, or returns null.
 */
package fleet.git.frontend

internal object HeadDiffPairFileStatusMapper : (DiffPair) -> Pair<DiffPair, FileStatusEntity>? {
  override fun invoke(pair: DiffPair): Pair<DiffPair, FileStatusEntity>? {
    return FileStatusEntity.of(pair.address)?.let { pair to it }
  }
}
