/*
 * Text helpers for splitting content: a separator pattern, a list of bullet emojis, and
 * splitNonEmpty, which cuts text on a given separator and drops blank pieces.
 */
package app.feed;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

public abstract class TextSplitter {
    /**
     * Matches three runs of '-' or '—' separated by optional whitespace, such as "---" or "- — -".
     */
    public static final Regex separatorRegex = new Regex("[-—]+\\s*[-—]+\\s*[-—]+");
    public static final List bulletEmojis = j6.m_2.i0(new String[]{"🔹", "✅", "📖", "💎", "✕", "✨", "💚"});

    // Splits the text by the separator and keeps the trimmed, non-empty parts.
    public static final List splitNonEmpty(String separator, String text) {
        if (!E6.l_2.P0(text, separator, false)) {
            return j6.t_2.o;
        }
        Iterable parts = j6.l_2.A0(E6.l_2.u1(text, new String[]{separator}, 0, 6));
        ArrayList trimmed = new ArrayList(j6.n_2.n0(parts, 10));
        for (String part : (Iterable<String>) parts) {
            trimmed.add(E6.l_2.H1(part).toString());
        }
        // Filtering after trimming also drops parts that held only whitespace: a part "  " becomes
        // "" and is skipped.
        ArrayList nonEmpty = new ArrayList();
        for (Object next : trimmed) {
            if (((String) next).length() > 0) {
                nonEmpty.add(next);
            }
        }
        return nonEmpty;
    }
}
