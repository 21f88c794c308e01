package app.log;

import kotlin.jvm.functions.Function0;

public final class NullStringProvider implements Function0<String> {
    // Used as the default networkTypeProvider in ColdStartReporter.
    public static final NullStringProvider INSTANCE = new NullStringProvider();

    /**
     * Returns null, which ColdStartReporter sends as the network class.
     */
    @Override
    public final String invoke() {
        return null;
    }
}
