// Stand-in for the host's fleet.navigation.common.api package: a place to navigate to, in a view.
package fleet.navigation.common.api

/** The [location] (of the view's own location type) inside the view type [viewTypeId]. */
data class ViewLocation<T>(val viewTypeId: String, val location: T)
