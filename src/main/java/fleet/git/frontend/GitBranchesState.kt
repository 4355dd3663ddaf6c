/*
 * Holds a repository's local and remote branches as entity attributes. Each set keeps a sorted map
 * and a refname lookup that upsert and remove update together. The sort key pairs refname with
 * update time, and the comparator orders keys by main-branch status, then newest update, then
 * name.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsBranch
import fleet.util.bifurcan.SortedMap
import java.util.Comparator
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

data class GitBranchesState(override val eid: Int) : Entity {
  val repository: RepositoryEntity by repositoryAttr

  val localBranches: GitBranchesWithIndex by localBranchesAttr

  val remoteBranches: GitBranchesWithIndex by remoteBranchesAttr

  /**
   * Scans local branches before remote ones and returns the first whose oid matches, in lookup
   * iteration order; null when neither set has the commit.
   */
  fun findBranch(commit: Oid): VcsBranch? = localBranches.lookup.values.firstOrNull { b ->
    b.oid == commit
  } ?: remoteBranches.lookup.values.firstOrNull { b ->
    b.oid == commit
  }
  companion object : EntityType<GitBranchesState>(GitBranchesState::class, ::GitBranchesState) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

    val localBranchesAttr = requiredTransient<GitBranchesWithIndex>("localBranches")

    val remoteBranchesAttr = requiredTransient<GitBranchesWithIndex>("remoteBranches")
  }
  /**
   * Invariant: each lookup entry has exactly one sorted entry keyed by its refname and updateSec.
   */
  data class GitBranchesWithIndex(val sorted: SortedMap<Pair<String, Long>, VcsBranch> = SortedMap(Companion), val lookup: PersistentMap<String, VcsBranch> = persistentMapOf()) {
    /**
     * The old entry is removed first because its updateSec may differ: updating "dev" from 100 to
     * 200 drops ("dev",100) before inserting ("dev",200), so no stale key is left behind.
     */
    fun upsert(branch: VcsBranch): GitBranchesWithIndex = remove(branch.refname).let {
      it.copy(sorted = it.sorted.put(branch.refname to branch.updateSec, branch), lookup = it.lookup.put(branch.refname, branch))
    }

    /**
     * An unknown refname returns this same instance unchanged.
     */
    fun remove(refname: String): GitBranchesWithIndex = lookup[refname].let { old ->
      if (old != null) {
        copy(sorted.remove(old.refname to old.updateSec), lookup.remove(old.refname))
      } else {
        this
      }
    }
    // Main branches first, then the most recently updated, then by name.
    private companion object : Comparator<Pair<String, Long>> {
      override fun compare(l: Pair<String, Long>, r: Pair<String, Long>): Int = when {
        // Example with neither key a main branch: ("a",100) against ("b",200) gives 200 compared
        // to 100, which is positive, so "b" sorts first; equal times fall back to name order.
        GitRefNames.isMainBranch(l.first) == GitRefNames.isMainBranch(r.first) -> if (l.second != r.second) {
          r.second.compareTo(l.second)
        } else {
          l.first.compareTo(r.first)
        }
        GitRefNames.isMainBranch(l.first) -> -1
        else -> 1
      }
    }
  }
}
