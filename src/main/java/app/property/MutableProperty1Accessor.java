/*
 * One-receiver Kotlin property view that adds a typed setter and set, which writes a value on the
 * given receiver.
 */
package app.property;

import kotlin.reflect.KMutableProperty1$Setter;
import kotlin.reflect.KProperty;
import kotlin.reflect.KProperty1;

public interface MutableProperty1Accessor extends KProperty1, KProperty {
    KMutableProperty1$Setter getSetter();
    void set(Object receiver, Object value);
}
