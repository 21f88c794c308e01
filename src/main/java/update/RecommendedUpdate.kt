/*
 * Update result for a version below the recommended one; it carries that recommended version.
 */
package update

data class RecommendedUpdate(val recommended: String) : LoginAction
