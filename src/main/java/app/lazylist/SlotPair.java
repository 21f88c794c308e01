/*
 * Mutable pair of W.k0_2 slots, start and end, with no behaviour of its own.
 */
package app.lazylist;

import W.k0_2;

public final class SlotPair {
    public k0_2 start;
    public k0_2 end;
}
