// Stand-in for the host's fleet.common package: the mixin through which entities publish their running
// tasks to the host's progress list.
package fleet.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.get
import fleet.api.BackendProgress

/** An entity whose [progresses] the host shows in its progress list. */
interface GlobalProgressProvider : Entity {
  val progresses: List<BackendProgress>?
    get() = this[progressesAttr]

  companion object : Mixin<GlobalProgressProvider>(GlobalProgressProvider::class) {
    val progressesAttr = optionalTransient<List<BackendProgress>>("progresses")
  }
}
