package fleet.git.common

/**
 * The last percentage on the line counts. For example, "Receiving objects:  42% (420/1000)" gives
 * 0.42, and 150% gives null.
 */
private val progressPattern = Regex("""(\d{1,3})%""")

/**
 * The fraction (0..1) of a git progress line such as "Receiving objects:  42% (420/1000)", or null
 * when the line shows no percentage.
 */
fun String.matchProgress(): Double? =
  progressPattern.findAll(this).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()
    ?.takeIf { it in 0..100 }
    ?.let { it / 100.0 }
