package app.log;

import kotlin.jvm.functions.Function0;

public final class NullStringProvider implements Function0 {
    // Used as the default contextProvider in ColdStartReporter.
    public static final NullStringProvider INSTANCE = new NullStringProvider();

    /**
     * Returns null, which ColdStartReporter casts to String and sends as the context.
     */
    @Override
    public final Object invoke() {
        return null;
    }
}
