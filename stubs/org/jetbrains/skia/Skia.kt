// Stand-in for the host's org.jetbrains.skia package: the native paint object, as a plain value holder.
package org.jetbrains.skia

import org.jetbrains.skia.impl.Managed

class Paint : Managed() {
  /** ARGB colour. */
  var color: Int = 0xFF000000.toInt()
  var strokeWidth: Float = 0f
  var isStroke: Boolean = false
    private set

  fun setStroke(value: Boolean): Paint {
    isStroke = value
    return this
  }
}
