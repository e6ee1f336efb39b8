/*
 * Tracks which chunks of one segment have arrived, keeping still-missing slot indices in a doubly
 * linked list threaded through an array so a received slot drops out in constant time. Incoming
 * ids are global and are mapped onto the window by subtracting segment times 32768, so one window
 * covers one segment. A caller resets the window per segment, marks ids as they arrive, and can
 * walk missing slots with rewind and next while getCount reports how many remain.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;

public final class ChunkWindow {

    /**
     * Link node: prev and next hold slot indices, with -1 meaning no previous slot and -2 meaning
     * no next slot.
     */
    final class Slot {
        public boolean received;
        public int next;
        public int prev;

        public Slot() {
            received = false;
            next = 0;
            prev = 0;
        }
    }

    /**
     * Allocated once in the constructor and reused by reset, so the constructor's max bounds every
     * later window size.
     */
    private Slot[] slots = null;
    private int size = 0;
    /**
     * head and tail are the first and last still-missing slots, current is the walk cursor, and
     * count is the number still missing.
     */
    private int head = 0, tail = 0, current = 0, count = 0, segment=0;

    /**
     * Initialize ChunkWindow by allocating slots
     *
     * @param max max number of slots
     */
    public ChunkWindow(int segment,int max) {
        slots = new Slot[max];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }
        init(segment,max);
    }

    /**
     * Reset/initialize slots with new window size
     *
     * @param size The new size
     */
    public synchronized void reset(int segment, int size) {
        // Throws instead of reallocating because the slot array length is fixed.
        if (size <= slots.length) init(segment, size);
        else throw new ArrayIndexOutOfBoundsException("The new size must be less or equal to the initialized one");
    }

    private synchronized void init(int segment, int size) {
        this.segment = segment;
        head = 0;
        tail = size - 1;
        current = 0;
        count = size;
        this.size = size;

        // A lone slot is both head and tail, so it gets both end markers.
        if (size == 1) {
            slots[0].prev = -1;
            slots[0].next = -2;
            slots[0].received = false;
        } else {
            for (int i = 0; i < size; i++) {
                slots[i].received = false;
                if (i == head) {
                    slots[i].prev = -1;
                    slots[i].next = i + 1;
                } else if (i == tail) {
                    slots[i].prev = i - 1;
                    slots[i].next = -2;
                } else {
                    slots[i].prev = i - 1;
                    slots[i].next = i + 1;
                }
            }
        }
    }

    /**
     * Flags the slot identified by id as received by setting it's status to true.
     *
     * @param id The slot id
     * @throws ArrayIndexOutOfBoundsException if Id is not in range of possible slot ids
     */
    public synchronized void markReceived(int id) {
        // Segment n owns ids n*32768 to n*32768+32767; for example, in segment 1, id 32770 maps to
        // slot 2.
        int oldSegment = id / 32768;
        // Late arrivals from an earlier segment are ignored.
        if (oldSegment < segment) {
            Log.d("Mkhan", "SequenceId from old segment so returning. The id :" + id);
            return;
        }
        int newId = id - (segment * 32768);

        if (newId < 0 || newId >= getSize()) {
            Log.d("Mkhan", "SequenceId out of window range so returning. The id :" + id);
            return;
        }
        // Repeat arrivals return here so count drops only once per slot.
        if (slots[newId].received) {
            return;
        }

        count--;
        slots[newId].received = true;

        // The last missing slot has no neighbours to relink, so head and tail stay as they are.
        if (newId == head && newId == tail) return;

        // Removing the head promotes its successor, removing the tail promotes its predecessor,
        // and otherwise the two neighbours are joined.
        if (newId == head) {
            slots[slots[newId].next].prev = -1;
            head = slots[newId].next;
        } else if (newId == tail) {
            slots[slots[newId].prev].next = -2;
            tail = slots[newId].prev;
        } else if (newId > head || newId < tail) {
            slots[slots[newId].next].prev = slots[newId].prev;
            slots[slots[newId].prev].next = slots[newId].next;
        }
    }

    public synchronized int getHead() {
        return head;
    }

    public synchronized void rewind() {
        current = head;
    }

    /**
     * Returns -2 once past the tail, and the cursor is left at -2.
     */
    public synchronized int next() {
        current = slots[current].next;
        return current;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized boolean isReceived(int id) {
        int oldSegment = id / 32768;
        if (oldSegment < segment) {
            Log.d("Mkhan", "SequenceId from old segment so returning. The id :" + id);
            // Ids from earlier segments count as received.
            return true;
        }
        int newId = id - (segment * 32768);

        if (newId >= 0 && newId < getSize()) {
            return slots[newId].received;
        }

        Log.d("Mkhan", "This sequenceId should not yet been received :| ");
        // Ids outside the window are also reported as received.
        return true;
    }

    private synchronized int getSize() {
        return size;
    }
}
