/*
 * Fixed bundle of an interval's key function, content-type function and content lambda, read back
 * through F.s. keyProvider is null when addItemWithKeys gets a null key.
 */
package app.lazylist;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class LazyItemSpec implements F.s {
    public final Function1 keyProvider;
    public final Function1 contentTypeProvider;
    public final Function4 itemContent;

    public LazyItemSpec(Function1 keyProvider, Function1 contentTypeProvider,
                        e0.f_2 itemContent) {
        this.keyProvider = keyProvider;
        this.contentTypeProvider = contentTypeProvider;
        this.itemContent = itemContent;
    }

    @Override
    public final Function1 a() {
        return this.contentTypeProvider;
    }

    @Override
    public final Function1 getKey() {
        return this.keyProvider;
    }
}
