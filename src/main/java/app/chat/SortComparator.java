/*
 * Comparator whose mode field picks one of eight orderings; each casts its arguments to the type
 * that mode expects, so a wrong type throws ClassCastException. Modes 0 to 3 order Post values and
 * mode 4 orders AfterVersion values. Mode 5 orders Map entries by their String key, which is how
 * the log helpers sort event fields. Mode 6 orders ItemInfo items, and any other mode orders
 * SortKey values.
 */
package app.chat;

import androidx.recyclerview.widget.RecyclerView;

import app.cash.sqldelight.db.AfterVersion;

import com.midedor.shared.domain.model.Post;

import layout.ItemInfo;

import sorting.SortKey;

import admin.AdminPanel;

import java.util.Comparator;
import java.util.Map;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return AdminPanel.compareValues(((Post) obj).getPublishedAt(), ((Post) obj2).getPublishedAt());
            case 1:
                // Uses the same key as mode 0 with the arguments swapped, so the order is
                // reversed; modes 2 and 3 swap their arguments the same way.
                return AdminPanel.compareValues(((Post) obj2).getPublishedAt(), ((Post) obj).getPublishedAt());
            case 2:
                return AdminPanel.compareValues(((Post) obj2).getLikesCount(), ((Post) obj).getLikesCount());
            case 3:
                return AdminPanel.compareValues(((Post) obj2).getPinned(), ((Post) obj).getPinned());
            case 4:
                return AdminPanel.compareValues(((AfterVersion) obj).getAfterVersion(), ((AfterVersion) obj2).getAfterVersion());
            case 5:
                return AdminPanel.compareValues((String) ((Map.Entry) obj).getKey(), (String) ((Map.Entry) obj2).getKey());
            case 6:
                // Items with a view first, then headers, then by section descending and index ascending.
                ItemInfo itemInfo = (ItemInfo) obj;
                ItemInfo itemInfo2 = (ItemInfo) obj2;
                RecyclerView recyclerView = itemInfo.view;
                if ((recyclerView == null) != (itemInfo2.view == null)) {
                    return recyclerView == null ? 1 : -1;
                }
                boolean z7 = itemInfo.isHeader;
                // Example: two non-header items with views in sections 2 and 5 give 5 - 2 = 3, so
                // the section 5 item comes first. Within one section, indexes 3 and 7 give -4, so
                // index 3 comes first.
                return z7 != itemInfo2.isHeader ? !z7 ? 1 : -1 : itemInfo2.section != itemInfo.section ? itemInfo2.section - itemInfo.section : itemInfo.index - itemInfo2.index;
            default:
                return AdminPanel.compareValues(((SortKey) obj).key, ((SortKey) obj2).key);
        }
    }
}
