/*
 * Mutable holder for an index, a scroll offset, a dirty flag and a slots object whose type depends
 * on the constructor. The two-argument constructor sets scrollOffset to -1, and type 1 also makes
 * slots a Y.d_2 with 16 entries. A casts slots to HashMap, so it needs a map there.
 */
package app.lazylist;

import F.N_2;

import a3.O;

import java.util.HashMap;

public final class ItemPlacementState implements s2.p_2 {
    public boolean dirty;
    public int index;
    public int scrollOffset;
    public Object slots; // Map<Integer, O> or Y.d_2

    public ItemPlacementState(int initialCount, int type) {
        if (type != 1) {
            this.index = initialCount;
            this.scrollOffset = -1;
        } else {
            this.index = initialCount;
            this.scrollOffset = -1;
            this.slots = new Y.d_2(new N_2[16]);
        }
    }

    public ItemPlacementState() {
    }

    @Override
    public s2.E_2 A(int count, int refKind) {
        if (refKind == 2) {
            this.index = count;
        } else if (refKind == 1) {
            this.scrollOffset = count;
        }

        HashMap map = (HashMap) this.slots;
        Integer key = refKind;
        O existing = (O) map.get(key);

        if (existing == null) {
            existing = new O();
            map.put(key, existing);
        }
        return existing;
    }

    @Override
    public void h(s2.z_2 event) {
        this.dirty = true;
    }

    @Override
    public void w() {
    }
}
