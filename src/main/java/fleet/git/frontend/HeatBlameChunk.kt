package fleet.git.frontend

/**
 * Heats each chunk with the heat map of [blame].
 */
internal fun HeatBlameChunk(blame: GitBlameEntity): (BlameChunk) -> HeatedBlameChunk = { chunk ->
  HeatedBlameChunk.heat(chunk, blame.heatMap)
}
