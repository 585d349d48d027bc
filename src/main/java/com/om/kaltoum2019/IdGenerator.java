/*
 * Gives out increasing ints starting at 1; the atomic counter means concurrent callers never
 * receive the same id.
 */
package com.om.kaltoum2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
