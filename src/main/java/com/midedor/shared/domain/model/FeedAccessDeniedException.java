/*
 * Checked exception whose message is always FEED_ACCESS_DENIED, so callers can match on either the
 * type or the message.
 */
package com.midedor.shared.domain.model;

public final class FeedAccessDeniedException extends Exception {
    public FeedAccessDeniedException() {
        super("FEED_ACCESS_DENIED");
    }
}
