package app.storage;

/**
 * Array-backed FIFO queue that does not wrap: live items occupy [head, tail) with 0 <= head <=
 * tail <= items.length. head == tail means empty, and both are then reset to 0.
 */
public class RingBuffer<T> {
    private int capacity;
    private int growth;
    private T[] items;
    private int head;
    private int tail;

    public RingBuffer() {
        this(5, 5);
    }

    /**
     * capacity and growth must both be at least 1; with 0, add throws
     * ArrayIndexOutOfBoundsException.
     */
    public RingBuffer(int capacity, int growth) {
        this.capacity = capacity;
        this.growth = growth;
        //noinspection unchecked
        items = (T[]) new Object[capacity];
        head = 0;
        tail = 0;
    }

    public synchronized void clear() {
        //noinspection unchecked
        items = (T[]) new Object[capacity];
        head = 0;
        tail = 0;
    }

    /**
     * Add an object to the ringBuffer
     *
     * @param member T
     */
    public synchronized void add(T member) {
        // If head equals tail, it means we are adding an initial object, reset
        // pointers, so that the head is ctr 0 and the tail is ctr 1
        if (head == tail) {
            head = 0;
            tail = 1;
            items[head] = member;
        } else {
            // Otherwise we check if the tail is at end of buffer array
            if (tail == items.length) {
                // If so, then we check if there is free space before the head
                int copyLength = size();
                // A size below the length means head > 0. Example: length 5, head 2, tail 5: three
                // items move to 0..2 and tail becomes 3. With head 0 and tail 5 the array grows to
                // 5 + growth.
                if (copyLength < items.length) {
                    // Empty space is available at beginning
                    System.arraycopy(items, head, items, 0, copyLength);
                } else {
                    // No space at beginning, need to grow array
                    T[] newItems = (T[]) new Object[items.length + growth];
                    System.arraycopy(items, head, newItems, 0, copyLength);
                    items = newItems;
                }
                // Reset head + tail
                head = 0;
                tail = copyLength;
            }

            items[tail] = member;
            tail++;
        }
    }

    /**
     * Return whether ring buffer has items
     *
     * @return boolean
     */
    public synchronized boolean hasItems() {
        return head < tail;
    }

    /**
     * Get/remove object from Ringbuffer
     *
     * @return T
     */
    public synchronized T take() {
        // If no items, return null
        if (head == tail) {
            // A stored null item also comes back as null; hasItems tells the cases apart.
            return null;
        }

        // Get value
        T value = items[head];
        // Clears the slot so the buffer no longer holds the taken item.
        items[head] = null;
        head++;

        // IF at tail, reset head + tail
        if (head == tail) {
            head = 0;
            tail = 0;
        }

        return value;
    }

    /**
     * Get size of ring buffer
     *
     * @return int
     */
    public synchronized int size() {
        return (tail - head);
    }
}
