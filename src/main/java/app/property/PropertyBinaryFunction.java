/*
 * KProperty that can also be called as a two-argument Function2.
 */
package app.property;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KProperty;

public interface PropertyBinaryFunction extends KProperty, Function2 {
}
