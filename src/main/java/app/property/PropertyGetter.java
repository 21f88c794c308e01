/*
 * Property with no receiver, read through get and callable as Function0, that exposes its delegate
 * and getter.
 */
package app.property;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

public interface PropertyGetter extends KProperty, Function0 {
    Object get();
    Object getDelegate();
    kotlin.reflect.a_2 getGetter();
}
