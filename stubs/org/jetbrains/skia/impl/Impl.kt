// Stand-in for the host's org.jetbrains.skia.impl package: closeable native handles. Headless, closing
// releases nothing.
package org.jetbrains.skia.impl

abstract class Managed : AutoCloseable {
  var isClosed: Boolean = false
    private set

  override fun close() {
    isClosed = true
  }
}

inline fun <T : Managed, R> T.use(block: (T) -> R): R {
  try {
    return block(this)
  }
  finally {
    close()
  }
}
