package fleet.git.frontend

/**
 * Converts the blame's heat map to a Map once per returned function, not per chunk.
 */
internal fun HeatBlameChunk(blame: GitBlameEntity): (BlameChunk) -> HeatedBlameChunk = { chunk ->
  HeatedBlameChunk.heat(chunk, blame.heatMap.toMap())
}
