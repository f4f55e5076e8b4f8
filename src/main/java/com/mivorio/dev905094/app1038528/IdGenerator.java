package com.mivorio.dev905094.app1038528;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within the process.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return NEXT.getAndIncrement();
    }
}
