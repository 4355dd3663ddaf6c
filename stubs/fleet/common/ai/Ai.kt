// Stand-in for the host's fleet.common.ai package: whether an AI assistant is available (never, here).
package fleet.common.ai

fun aiPresent(): Boolean = false
