/*
 * Stand-in for the host platform's id service: fresh ids, unique in this process.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 10);

    private ID() {
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT.incrementAndGet();
        }
        return ids;
    }
}
