/*
 * Collects lazy list intervals by running the given block against the new scope in its
 * constructor. Because intervals is a field initializer, it exists before the block's add calls
 * append to it. Each add appends one LazyItemSpec with its item count, and C exposes the result.
 */
package app.lazylist;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class LazyListIntervalScope extends k7.h_2 {
    public final A0.E_2 intervals = new A0.E_2(1, (byte) 0);

    public LazyListIntervalScope(Function1 block) {
        block.invoke(this);
    }

    @Override
    public final A0.E_2 C() {
        return this.intervals;
    }

    public final void addItemWithKeys(Object key, Object contentType, Function3 content) {
        int count = 1;
        // A null key leaves the key provider null, but a content-type provider is always made,
        // even for a null type. The content is wrapped in MessageListEntry and then e0.f_2.
        ItemValueProvider keyProvider = key != null ? new ItemValueProvider(0, key) : null;
        ItemValueProvider contentTypeProvider = new ItemValueProvider(1, contentType);
        MessageListEntry lambda = new MessageListEntry(0, content);
        e0.f_2 composableLambda = new e0.f_2(true, -1010194746, lambda);
        LazyItemSpec spec = new LazyItemSpec(keyProvider, contentTypeProvider, composableLambda);
        this.intervals.c(count, spec);
    }

    public final void addItemRange(int count, Function1 keyProvider, Function1 contentTypeProvider,
                                    e0.f_2 itemContent) {
        LazyItemSpec spec = new LazyItemSpec(keyProvider, contentTypeProvider, itemContent);
        this.intervals.c(count, spec);
    }

    public static void addItem(LazyListIntervalScope scope, Function3 content) {
        scope.addItemWithKeys(null, null, content);
    }
}
