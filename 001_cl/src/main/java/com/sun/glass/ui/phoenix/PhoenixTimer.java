/*
 * Runs one callback repeatedly with fixed-rate scheduling on a single daemon thread that every
 * instance of this class shares. Starting records the callback and a clamped period, sets the
 * running flag and schedules a task. Pausing cancels the task but keeps the flag and callback, so
 * resuming can schedule it again. Stopping clears the flag, the task and the callback. The
 * scheduling methods lock on the instance, and the volatile fields let the scheduler thread see
 * the latest running flag.
 */
package com.sun.glass.ui.phoenix;

import com.sun.glass.ui.Timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timer implementation for PhoenixFX.
 *
 * <p>The callback runs periodically on a dedicated daemon scheduler thread.</p>
 */
public final class PhoenixTimer extends Timer {

    private static final int MIN_PERIOD_MS = 1;
    private static final int MAX_PERIOD_MS = 1_000_000;

    private static final int VSYNC_PERIOD_MS = 16;

    /**
     * One thread serves all timers, so a slow callback in one timer delays the ticks of the
     * others. As a daemon thread it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "PhoenixFX Timer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AtomicBoolean running = new AtomicBoolean(false);

    private volatile ScheduledFuture<?> future;
    private volatile Runnable lastRunnable;
    private volatile int lastPeriod = VSYNC_PERIOD_MS;

    public PhoenixTimer(final Runnable r) {
        super(r);
    }

    @Override
    protected synchronized long _start(final Runnable runnable) {
        return startPeriodic(runnable, VSYNC_PERIOD_MS);
    }

    @Override
    protected synchronized long _start(final Runnable runnable, final int period) {
        final int safePeriod = normalizePeriod(period);
        return startPeriodic(runnable, safePeriod);
    }

    private long startPeriodic(final Runnable runnable, final int period) {
        if (runnable == null) {
            throw new NullPointerException("runnable");
        }

        // Cancels the task from an earlier start so a restart replaces the callback instead of
        // adding a second one; otherwise schedule would see a non-null future and keep the old
        // task.
        cancelFuture();

        lastRunnable = runnable;
        lastPeriod = normalizePeriod(period);
        running.set(true);
        schedule();

        return 1L;
    }

    private synchronized void schedule() {
        if (!running.get()) {
            return;
        }
        if (future != null) {
            return;
        }

        final Runnable runnable = lastRunnable;
        if (runnable == null) {
            return;
        }

        final int period = normalizePeriod(lastPeriod);
        future = SCHEDULER.scheduleAtFixedRate(() -> {
            if (!running.get()) {
                return;
            }
            try {
                runnable.run();
            } catch (final Throwable t) {
                System.err.println("[PhoenixFX] Timer callback failed: " + t);
                t.printStackTrace(System.err);
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    protected synchronized void _stop(final long timer) {
        running.set(false);
        cancelFuture();
        lastRunnable = null;
    }

    @Override
    protected synchronized void _pause(final long timer) {
        // Stop the low-level scheduler, but keep the last runnable.
        cancelFuture();
    }

    @Override
    protected synchronized void _resume(final long timer) {
        // After a stop, resume does nothing. After a pause, running is still true and future is
        // null, so schedule restarts the same callback with the same period.
        if (!running.get()) {
            return;
        }
        if (future != null) {
            return;
        }
        schedule();
    }

    private synchronized void cancelFuture() {
        final ScheduledFuture<?> current = future;
        future = null;
        if (current != null) {
            current.cancel(false);
        }
    }

    /**
     * Clamps into [1, 1_000_000]: 0 or a negative value becomes 1, 5_000_000 becomes 1_000_000,
     * and 16 stays 16.
     */
    private static int normalizePeriod(final int period) {
        return Math.max(MIN_PERIOD_MS, Math.min(period, MAX_PERIOD_MS));
    }

    public static int getPhoenixMinPeriod() {
        return MIN_PERIOD_MS;
    }

    public static int getPhoenixMaxPeriod() {
        return MAX_PERIOD_MS;
    }
}
