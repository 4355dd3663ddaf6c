// Stand-in for the host's fleet.frontend.util package: a validation message shown under an input.
package fleet.frontend.util

data class ValidationError(val message: String)
