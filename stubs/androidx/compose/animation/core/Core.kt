// Stand-in for the host's androidx.compose.animation.core package: animations jump straight to their
// target value (headless).
package androidx.compose.animation.core

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import noria.NoriaContext

class AnimationSpec<T>(val durationMillis: Int)

fun <T> tween(durationMillis: Int = 300): AnimationSpec<T> = AnimationSpec(durationMillis)

fun NoriaContext.animateDpAsState(targetValue: Dp, animationSpec: AnimationSpec<Dp> = tween()): State<Dp> =
  object : State<Dp> {
    /**
     * Compose animates toward targetValue; this stub returns it at once and ignores animationSpec.
     */
    override val value: Dp = targetValue
  }
