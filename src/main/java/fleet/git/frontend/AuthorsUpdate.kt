/*
 * Adds the new authors to the repository's existing authors through a builder, then writes that
 * collection and the git user in the caller's change.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.git.protocol.VcsAuthor

fun authorsUpdate(repository: RepositoryEntity, newAuthors: List<VcsAuthor>, user: VcsAuthor, change: ChangeScope) {
  val authors = newAuthors.fold(repository.authors.builder()) { s, i -> s.add(i); s }.build()
  change[repository, RepositoryEntity.authorsAttr] = authors
  change[repository, RepositoryEntity.gitUserAttr] = user
}
