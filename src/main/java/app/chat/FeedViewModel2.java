/*
 * Declares a final subclass of g0_2 that adds no members.
 */
package app.chat;

import androidx.lifecycle.g0_2;

public final class FeedViewModel2 extends g0_2 {
}
