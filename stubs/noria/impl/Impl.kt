// Stand-in for the host's noria.impl package: the calls that lowered composable code makes to open and
// close positional scopes and to give closures a stable identity.
package noria.impl

import noria.NoriaContext

object Runtime {
  /** Opens a child scope keyed by [key]; must be paired with [exitScope] on the same context. */
  fun enterScope(ctx: NoriaContext, key: Int) {
    ctx.composer.enter(key)
  }

  fun exitScope(ctx: NoriaContext) {
    ctx.composer.exit()
  }

  /** Returns [fn]; [captured] are the values that make up its identity. */
  fun <F> closure(captured: Array<Any?>, fn: F): F = fn
}
