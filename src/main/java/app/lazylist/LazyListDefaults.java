/*
 * Holds a spacing of 1 and one empty MessageWindow built at class load. rememberState gets a
 * RootFrame through a saveable remember backed by the composer.
 */
package app.lazylist;

import kotlin.jvm.functions.Function0;

import z.X_2;

public abstract class LazyListDefaults {
    public static final float DefaultSpacing;
    public static final MessageWindow DefaultState;

    static {
        DefaultSpacing = 1;
        // The default window has no anchor, zero sizes and offsets, a ZeroSizeLayout as measure
        // result, vertical orientation, a scope on an empty context and constraints built from
        // zero bounds.
        ZeroSizeLayout measurable = new ZeroSizeLayout(0);
        int constraints = 0;
        j6.t_2 metaList = j6.t_2.o;
        X_2 vertical = X_2.Vertical;
        kotlin.coroutines.i_2 emptyContext = kotlin.coroutines.i_2.o;
        M6.c_2 scope = G6.x_2.a(emptyContext);
        b1.c_2 density = y0.c_2.c();
        long defaultConstraints = x6.a_2.b(constraints, constraints, 15);
        MessageWindow initial = new MessageWindow(null, 0, false, 0.0f, measurable, 0.0f,
                false, scope, density, defaultConstraints, metaList, 0, 0, 0, vertical, 0, 0);
        DefaultState = initial;
    }

    public static final RootFrame rememberState(W.n_2 composer) {
        Object[] inputs = new Object[0];
        V0.j saver = RootFrame.SAVER;
        boolean changed = ((W.s) composer).e(0) | ((W.s) composer).e(0);
        W.s impl = (W.s) composer;
        Object current = impl.O();
        // The SelectionAction factory is cached in the composer slot. It is replaced when a change
        // check fires or the slot is still the empty marker. It then goes with SAVER and no inputs
        // to a.a_2.H.
        if (changed || current == W.m_2.a) {
            current = new SelectionAction(0, 0, 0);
            impl.j0(current);
        }
        return (RootFrame) a.a_2.H(inputs, saver, (Function0) current, impl, 0, 4);
    }
}
