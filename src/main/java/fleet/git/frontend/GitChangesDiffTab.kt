package fleet.git.frontend

import fleet.api.FileAddress
import fleet.frontend.navigation.ViewTypeId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Serializes a file address as its "host:/path" text. */
object FileAddressAsText : KSerializer<FileAddress> by FileAddress.serializer()

/** Which files a diff tab of the working copy changes expands. */
@Serializable
sealed class Expand {
  /** Expands [items], keeping what else is expanded. */
  @Serializable
  data class Items(val items: List<@Serializable(with = FileAddressAsText::class) FileAddress>) : Expand()

  /** Expands exactly what [state] marks as expanded. */
  @Serializable
  data class State(val state: Map<@Serializable(with = FileAddressAsText::class) FileAddress, Boolean>) : Expand()
}

/** Where the diff tab of the working copy changes points: what it expands. */
@Serializable
data class GitChangesDiffTabLocation(val expand: Expand)

/**
 * Identifies this view type; its locations are [GitChangesDiffTabLocation] values, whose addresses
 * serialize through [FileAddressAsText].
 */
val gitChangesDiffTabViewType: ViewTypeId<GitChangesDiffTabLocation> = ViewTypeId("git.changes.diff")

/** A diff tab opens once a repository is known, so that it has changes to show. */
fun diffTabWaitCondition(): Boolean = RepositoryEntity.all().isNotEmpty()
