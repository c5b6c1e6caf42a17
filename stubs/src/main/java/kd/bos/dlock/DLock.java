/*
 * Stand-in for the host platform API (not the platform itself): a lock by key, one in-process lock
 * per key, released on close.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> locks = new ConcurrentHashMap<>();
    private final Semaphore lock;
    private boolean held;

    private DLock(Semaphore lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(locks.computeIfAbsent(key, k -> new Semaphore(1)));
    }

    public boolean tryLock(long millis) {
        try {
            held = lock.tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    @Override
    public void close() {
        if (held) {
            held = false;
            lock.release();
        }
    }
}
