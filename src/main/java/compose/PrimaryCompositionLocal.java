/*
 * Holds one composition local built once at class load from MutationPolicy.defaultPolicy and
 * ActionCallback.primaryDefault.
 */
package compose;

import state.MutationPolicy;
import state.ProvidableLocal;

public abstract class PrimaryCompositionLocal {
    public static final ProvidableLocal local;

    static {
        local = new ProvidableLocal(MutationPolicy.defaultPolicy, ActionCallback.primaryDefault);
    }
}
