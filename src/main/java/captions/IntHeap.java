/*
 * offer sifts a new value up and poll sifts the replacement root down, both working in place on
 * the single elements list, so a list passed to the constructor is reordered under its owner. The
 * d_2 methods describe exactly one event at time 0 whose cues are the whole list.
 * parseCaptionTracks walks a byte array of descriptors and returns the elements list unchanged
 * unless it meets a tag-134 descriptor, in which case it returns a fresh list of track entries.
 */
package captions;

import app.dispatch2.ChatActionConstants;
import app.dispatch2.ReactionAction;
import app.hash.ViewHolderState;
import app.state.ComposeUtils;
import app.util.order.JoinHelper;
import O2.d_2;

import V1.CompleteChunkedRequest;
import V1.ForwardAction;
import V1.MessagesLoadedAction;

import encoding.DataValueResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Max-heap of ints kept in a list. The same list also serves as a single-event cue list
 * and as the result of caption track parsing.
 */
public final class IntHeap implements d_2 {
    /**
     * Stored in array order: the children of slot i are at 2i+1 and 2i+2, and slot 0 holds the
     * largest value.
     */
    public final List elements;

    public IntHeap() {
        ArrayList heap = new ArrayList();
        this.elements = heap;
    }

    /**
     * Keeps a reference to the given list, so every heap operation mutates the caller's list.
     */
    public IntHeap(List list) {
        this.elements = list;
    }

    @Override
    public final int v() {
        // Reports one event, whose time i(0) gives as 0.
        return 1;
    }

    @Override
    public final int g(long time) {
        // Only negative times map to index 0, matching the single event at time 0.
        return time < 0 ? 0 : -1;
    }

    @Override
    public final List p(long time) {
        List list = this.elements;
        // From time 0 onward every element is active; any earlier time gets an empty list.
        return time >= 0 ? list : Collections.emptyList();
    }

    @Override
    public final long i(int index) {
        // Index 0 is the only valid argument; any other index makes checkArgument receive false.
        ChatActionConstants.checkArgument(index == 0);
        return 0L;
    }

    /** Adds a value unless it already sits at the first or last slot. */
    public final void offer(int value) {
        List list = this.elements;
        if (!list.isEmpty()) {
            // Only the two ends are compared, so a duplicate in the middle still goes in: offering
            // 5 to [9,5,7] appends it, its parent slot 1 also holds 5, the loop stops, and the
            // list becomes [9,5,7,5].
            if (((Number) list.get(0)).intValue() == value || ((Number) list.get(list.size() - 1)).intValue() == value) {
                return;
            }
        }
        int size = list.size();
        list.add(Integer.valueOf(value));
        while (size > 0) {
            // ((size+1)>>>1)-1 equals (size-1)/2, the parent slot; slot 4 gives (5>>>1)-1 = 1.
            int parent = ((size + 1) >>> 1) - 1;
            int parentValue = ((Number) list.get(parent)).intValue();
            if (value <= parentValue) {
                break;
            }
            // The parent moves down into the hole instead of being swapped, and value is written
            // once at its final slot after the loop.
            list.set(size, Integer.valueOf(parentValue));
            size = parent;
        }
        list.set(size, Integer.valueOf(value));
    }

    /** Reads caption service descriptors (tag 134) and builds one track entry per service. */
    public final List parseCaptionTracks(ViewHolderState viewHolderState) {
        ReactionAction reactionAction = new ReactionAction((byte[]) viewHolderState.extra);
        List list = this.elements;
        while (reactionAction.bytesLeft() > 0) {
            int descriptorTag = reactionAction.readUnsignedByte();
            // The length byte counts the bytes after itself, and position is read after that byte
            // is consumed, so the sum is the start of the next descriptor.
            int nextPosition = reactionAction.readUnsignedByte() + reactionAction.position;
            if (descriptorTag == 134) {
                // Each tag-134 descriptor starts a new list, so only the last one's tracks are
                // returned and the elements list itself is never changed here.
                list = new ArrayList();
                // Only the low five bits of this byte count the services that follow.
                int serviceCount = reactionAction.readUnsignedByte() & 31;
                for (int i = 0; i < serviceCount; i++) {
                    String language = reactionAction.readString(3, DataValueResult.CHARSET);
                    int flags = reactionAction.readUnsignedByte();
                    // When bit 7 of flags is set, the low six bits give the channel; otherwise the
                    // channel stays at 1.
                    boolean isCea708 = (flags & 128) != 0;
                    int channel = 1;
                    String mimeType = "application/cea-608";
                    if (isCea708) {
                        channel = flags & 63;
                        mimeType = "application/cea-708";
                    }
                    // One more byte is read and the next skipped; only bit 6 of the read byte is
                    // used, becoming a one-byte initialization entry for the CEA-708 case alone.
                    byte optionsByte = (byte) reactionAction.readUnsignedByte();
                    reactionAction.skipBytes(1);
                    List initializationData = isCea708 ? Collections.singletonList((optionsByte & 64) != 0 ? new byte[]{1} : new byte[]{0}) : null;
                    ForwardAction forwardAction = new ForwardAction();
                    forwardAction.mimeType = CompleteChunkedRequest.normalizeMimeType(mimeType);
                    forwardAction.language = language;
                    forwardAction.channel = channel;
                    forwardAction.initializationData = initializationData;
                    list.add(new MessagesLoadedAction(forwardAction));
                }
            }
            // Jumping to nextPosition skips unknown descriptors and any unread bytes of a tag-134
            // one.
            reactionAction.setPosition(nextPosition);
        }
        return list;
    }

    /** Removes and returns the largest value, dropping all of its copies at the top. */
    public final int poll() {
        List list = this.elements;
        if (!(list.size() > 0)) {
            // If fail returns normally, throw null raises a NullPointerException, so an empty heap
            // never reaches the read below.
            ComposeUtils.fail("Set is empty");
            throw null;
        }
        int max = ((Number) list.get(0)).intValue();
        // Example: from [9,9,3] the first pass leaves [9,3], the second leaves [3], and 3 no
        // longer equals 9, so 9 is returned.
        while (!list.isEmpty() && ((Number) list.get(0)).intValue() == max) {
            // Moving the last element into the root before cutting the tail keeps the list
            // contiguous; with one element left it is copied onto itself and then removed.
            list.set(0, JoinHelper.last(list));
            list.remove(list.size() - 1);
            int size = list.size();
            // Only slots below half have a left child, so the sift ends once index reaches a leaf.
            int half = list.size() >>> 1;
            int index = 0;
            while (index < half) {
                int parentValue = ((Number) list.get(index)).intValue();
                int rightIndex = (index + 1) * 2;
                int leftIndex = rightIndex - 1;
                int leftValue = ((Number) list.get(leftIndex)).intValue();
                // The left child is chosen when there is no right child or the right one is not
                // larger, so ties go left.
                if (rightIndex >= size || ((Number) list.get(rightIndex)).intValue() <= leftValue) {
                    if (leftValue <= parentValue) {
                        break;
                    }
                    list.set(index, Integer.valueOf(leftValue));
                    list.set(leftIndex, Integer.valueOf(parentValue));
                    index = leftIndex;
                } else {
                    if (((Number) list.get(rightIndex)).intValue() <= parentValue) {
                        break;
                    }
                    list.set(index, Integer.valueOf(((Number) list.get(rightIndex)).intValue()));
                    list.set(rightIndex, Integer.valueOf(parentValue));
                    index = rightIndex;
                }
            }
        }
        return max;
    }
}
