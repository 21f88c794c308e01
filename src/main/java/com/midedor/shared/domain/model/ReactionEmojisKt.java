/*
 * Supplies two fixed lists of emoji strings for reactions: a short quick set and a much larger
 * full set. Each list is built once at class load, and its getter returns that same instance on
 * every call. Every entry of the quick set also appears in the full set, so a reaction chosen from
 * the quick list is always present in the full one.
 */
package com.midedor.shared.domain.model;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ReactionEmojisKt {
    /**
     * Seven entries; listOf keeps this order, so callers that display the list see the emoji in
     * this sequence.
     */
    private static final List<String> REACTION_QUICK_SET = CollectionsKt.listOf(new String[]{"\u2764\ufe0f", "\ud83d\udc4d",
            "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\udd25", "\ud83e\udd70"});

    /**
     * Each entry is a whole string rather than a single char. Many entries span two UTF-16 units
     * as a surrogate pair, some add a variation selector, and one joins two emoji with a
     * zero-width joiner, making that entry 5 chars long. Character counts therefore do not equal
     * emoji counts.
     */
    private static final List<String> REACTION_EMOJI_SET = CollectionsKt.listOf(new String[]{"\u2764\ufe0f", "\ud83d\udc4d",
            "\ud83d\udc4e", "\ud83d\ude02", "\ud83e\udd23", "\ud83d\ude2d", "\ud83d\ude2e", "\ud83d\ude31",
            "\ud83d\ude22", "\ud83d\ude0d", "\ud83e\udd70", "\ud83d\ude18", "\ud83d\ude0a", "\ud83d\ude42",
            "\ud83d\ude09", "\ud83d\ude0e", "\ud83e\udd14", "\ud83d\ude34", "\ud83e\udd71", "\ud83e\udd17",
            "\ud83e\udd2d", "\ud83e\udd2b", "\ud83e\udd25", "\ud83d\ude2c", "\ud83d\ude44", "\ud83d\ude0f",
            "\ud83e\udd28", "\ud83e\udd7a", "\ud83d\ude24", "\ud83d\ude21", "\ud83e\udd2c", "\ud83e\udd2f",
            "\ud83d\ude33", "\ud83d\ude36", "\ud83d\ude43", "\ud83d\ude07", "\ud83d\ude4f", "\ud83d\udc4f",
            "\ud83d\ude4c", "\ud83e\udd1d", "\ud83d\udcaa", "\ud83e\udd1e", "\u270c\ufe0f", "\ud83e\udd1f",
            "\ud83e\udd18", "\ud83d\udc4c", "\ud83e\udd0c", "\ud83d\udc40", "\ud83d\udc8b", "\ud83d\udc94",
            "\u2764\ufe0f\u200d\ud83d\udd25", "\ud83d\udcaf", "\u2728", "\u2b50", "\ud83c\udf1f", "\ud83d\udcab",
            "\ud83c\udf89", "\ud83c\udf8a", "\ud83c\udf81", "\ud83c\udf82", "\ud83d\udc36", "\ud83d\udc31",
            "\ud83d\udc30", "\ud83d\udc3b", "\ud83d\udc3c", "\ud83e\udd81", "\ud83d\udc2f", "\ud83e\udd8a",
            "\ud83d\udc38", "\ud83d\udc35", "\ud83d\udc12", "\ud83e\udd84", "\ud83c\udf38", "\ud83c\udf39",
            "\ud83c\udf3b", "\ud83c\udf37", "\ud83c\udf3c", "\ud83c\udf3a", "\ud83c\udf40", "\ud83c\udf3f",
            "\ud83c\udf33", "\ud83c\udf32", "\ud83c\udf1e", "\ud83c\udf19", "\u2615", "\ud83c\udf75", "\ud83c\udf6b",
            "\ud83c\udf70", "\ud83c\udf6a", "\ud83c\udf54", "\ud83c\udf55", "\ud83c\udf63", "\ud83c\udf53",
            "\ud83c\udf4e", "\ud83c\udf4c", "\ud83c\udf47", "\ud83d\ude80", "\ud83d\udd25", "\u26a1", "\ud83d\udca5",
            "\ud83d\udc8e", "\ud83c\udfb5", "\ud83c\udfb6", "\ud83d\udcda", "\u270f\ufe0f", "\ud83d\udca1",
            "\ud83c\udfaf", "\ud83c\udfc6", "\u2705", "\u274c", "\u2753", "\u2757", "\ud83d\udca4", "\ud83d\udcad",
            "\ud83d\udcac", "\ud83e\udd0d", "\ud83d\udc9b", "\ud83d\udc9a", "\ud83d\udc99", "\ud83d\udc9c"});

    /**
     * Returns the stored list itself rather than a copy, so every caller shares one instance.
     */
    public static final List<String> getREACTION_EMOJI_SET() {
        return REACTION_EMOJI_SET;
    }

    public static final List<String> getREACTION_QUICK_SET() {
        return REACTION_QUICK_SET;
    }
}
