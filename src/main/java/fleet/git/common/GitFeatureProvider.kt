package fleet.git.common

/** The contract the git plugin puts in the host's index: the workspace has git support. */
object GitFeatureProvider
