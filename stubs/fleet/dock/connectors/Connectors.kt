// Stand-in for the host's fleet.dock.connectors package: keys of the welcome screen's items.
package fleet.dock.connectors

object CommonWelcomeScreenItemKeys {
  const val git: String = "git"
}
