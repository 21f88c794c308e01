/*
 * Returns AppConstants.zirconConfig as an untyped value each time it is invoked.
 */
package R

object ConstantProvider : () -> Any? {

	override fun invoke(): Any? = AppConstants.zirconConfig

}
