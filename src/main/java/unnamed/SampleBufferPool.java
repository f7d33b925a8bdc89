/*
 * Hands out one shared short buffer, grown to 600 entries on the first acquire, and marks it as in
 * use with bit 0 of flags until release clears that bit.
 */
package unnamed;

import java.util.Vector;

public final class SampleBufferPool {
    private static SampleBufferPool[] pool = new SampleBufferPool[4];
    private short[] buffer = new short[10];
    private int flags;

    public final short[] acquireBuffer(int minSize) {
        // The buffer starts at 10 entries and is replaced only once; later calls return the same
        // array, so its contents persist between acquires.
        if (this.buffer.length < 600) {
            this.buffer = new short[600];
        }
        this.flags |= 1;

        return this.buffer;
    }

    public final void release() {
        this.flags &= -2;
    }

    // Always hands out the shared instance kept in slot 1.
    public static SampleBufferPool getInstance(int index) {
        SampleBufferPool instance = pool[1];
        if (instance == null) {
            instance = new SampleBufferPool();
            pool[1] = instance;
        }
        return instance;
    }

    private SampleBufferPool() {
        new Vector(10);
        this.flags = 0;
    }
}
