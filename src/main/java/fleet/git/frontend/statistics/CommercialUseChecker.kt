package fleet.git.frontend.statistics

import fleet.kernel.plugins.ContributionScope

/**
 * Started by the plugin once everything else is registered. Usage statistics are not collected
 * here and nothing is sent off this machine, so there is nothing to check: the checker does nothing.
 */
@Suppress("UnusedReceiverParameter")
fun ContributionScope.startCommercialUseChecker() {
}
