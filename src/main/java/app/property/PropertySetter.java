/*
 * Property setter view that is also callable as a one-argument function.
 */
package app.property;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KMutableProperty$Setter;

public interface PropertySetter extends KMutableProperty$Setter, Function1 {
}
