// Stand-in for the host's com.intellij.openapi.util.text package: English string helpers.
package com.intellij.openapi.util.text

object Strings {
  /** The plural of an English noun: "file" -> "files", "branch" -> "branches", "entry" -> "entries". */
  fun pluralize(word: String): String = when {
    word.isEmpty() -> word
    word.endsWith("y") && word.length > 1 && word[word.length - 2] !in "aeiou" -> word.dropLast(1) + "ies"
    word.endsWith("s") || word.endsWith("x") || word.endsWith("z") || word.endsWith("ch") || word.endsWith("sh") -> word + "es"
    else -> word + "s"
  }
}
