/*
 * Mutable property with no receiver, adding a PropertySetter and set to PropertyGetter.
 */
package app.property;

import kotlin.reflect.KProperty;

public interface PropertyAccessor extends PropertyGetter, KProperty {
    PropertySetter getSetter();
    void set(Object value);
}
