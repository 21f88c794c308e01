/*
 * Update result for a running version below the block threshold; it carries the recommended
 * version string.
 */
package update

data class HardBlock(val recommended: String) : LoginAction
