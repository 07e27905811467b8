/*
 * Glass Application backend that runs all work on one event thread fed from a blocking queue, and
 * reports one screen sized from system properties. It creates PhoenixWindow, PhoenixView,
 * PhoenixPixels and PhoenixTimer. runLoop starts the thread and queues the launch task,
 * _invokeLater and _invokeAndWait add tasks to the queue, and finishTerminating clears running and
 * interrupts the thread. The running flag, the queue and the set of waiting latches are shared
 * between callers and the event thread. The loop counts the latches down when it ends, so an
 * _invokeAndWait caller is not left blocked when the loop stops before running its task. Cursors,
 * file and folder choosers, robots and nested event loops are refused with exceptions or null.
 */
package com.sun.glass.ui.phoenix;

import com.sun.glass.events.KeyEvent;
import com.sun.glass.ui.Application;
import com.sun.glass.ui.CommonDialogs;
import com.sun.glass.ui.Cursor;
import com.sun.glass.ui.GlassRobot;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.Screen;
import com.sun.glass.ui.Size;
import com.sun.glass.ui.Timer;
import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class PhoenixApplication extends Application {
    private static final String TAG = "[PhoenixFX] ";
    /**
     * Unbounded, so offer always succeeds and posting a task never blocks the caller.
     */
    private final BlockingQueue<Runnable> eventQueue = new LinkedBlockingQueue<Runnable>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Latches of _invokeAndWait calls still in progress; eventLoop counts each one down on exit.
     */
    private final Set<CountDownLatch> waiters = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because runLoop and finishTerminating write it while other threads read it.
     */
    private volatile Thread eventThread;

    private static int screenWidth() {
        // Integer.getInteger falls back to the default when the property is absent or not a valid
        // int; for example a value of "abc" gives 1280. The property is read on every call.
        return Integer.getInteger("phoenix.javafx.screen.width", 1280);
    }

    private static int screenHeight() {
        return Integer.getInteger("phoenix.javafx.screen.height", 720);
    }

    private static int screenDpi() {
        return Integer.getInteger("phoenix.javafx.screen.dpi", 160);
    }

    public PhoenixApplication() {
        System.out.println(TAG + "PhoenixApplication created");
    }

    @Override
    protected void runLoop(final Runnable launchable) {
        // A second call while the loop is running throws. After finishTerminating sets running to
        // false, the flag would let runLoop start again.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Phoenix Glass event loop already running");
        }

        // Queued before the thread starts, so the launch task runs ahead of anything posted
        // afterwards.
        eventQueue.offer(launchable);
        eventThread = new Thread(this::eventLoop, "PhoenixFX Application Thread");
        // Registered before start(), so isEventThread already answers true for the first task on
        // the new thread.
        setEventThread(eventThread);
        eventThread.start();
        System.out.println(TAG + "Glass event loop started");
    }

    private void eventLoop() {
        // A task that throws is reported and the loop keeps going. An interrupt ends the loop only
        // once running is false. Tasks still queued at shutdown are never run; their waiters are woken.
        while (running.get()) {
            try {
                // take blocks until a task arrives; the interrupt sent by finishTerminating is
                // what wakes it when the queue is empty.
                final Runnable runnable = eventQueue.take();
                try {
                    runnable.run();
                } catch (final Throwable throwable) {
                    reportException(throwable);
                }
            } catch (final InterruptedException interruptedException) {
                // An interrupt while running is still true is dropped and the loop keeps waiting.
                // When a task returns after running was cleared, the while check ends the loop
                // without another take.
                if (!running.get()) {
                    break;
                }
            }
        }

        // Wakes callers whose tasks will never run. They then find ran false and throw.
        for (final CountDownLatch waiter : waiters) {
            waiter.countDown();
        }

        System.out.println(TAG + "Glass event loop terminated");
    }

    /**
     * A null task is ignored. Posting after the loop has stopped throws instead of queuing a task
     * that would never run.
     */
    protected void _invokeLater(final Runnable runnable) {
        if (runnable == null) {
            return;
        }

        if (!running.get()) {
            throw new IllegalStateException("PhoenixFX event loop is not running");
        }

        eventQueue.offer(runnable);
    }

    protected void _invokeAndWait(final Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // On the event thread the task runs inline, because a queued task would wait behind the
        // current one forever. Its exceptions then propagate without being wrapped.
        if (isEventThread()) {
            runnable.run();
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        final AtomicBoolean ran = new AtomicBoolean(false);

        // Registered before the running check, so a loop that stops afterwards still wakes it.
        waiters.add(latch);
        if (!running.get()) {
            waiters.remove(latch);
            throw new IllegalStateException("PhoenixFX event loop is not running");
        }

        // The wrapper stores any Throwable and counts the latch down in finally, so the waiting
        // caller wakes even when the task fails.
        eventQueue.offer(() -> {
            try {
                runnable.run();
            } catch (final Throwable throwable) {
                error.set(throwable);
            } finally {
                ran.set(true);
                latch.countDown();
            }
        });

        try {
            // Waits with no timeout, until either the task finishes or eventLoop releases all
            // waiters on exit.
            latch.await();
        } catch (final InterruptedException interruptedException) {
            // The interrupt flag is restored before throwing, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted waiting for PhoenixFX event thread", interruptedException);
        } finally {
            waiters.remove(latch);
        }

        // The latch was released by loop shutdown rather than by the task, so the task never ran.
        if (!ran.get()) {
            throw new IllegalStateException("PhoenixFX event loop is not running");
        }

        final Throwable throwable = error.get();
        if (throwable != null) {
            // RuntimeException and Error are rethrown as they are; any other Throwable is wrapped
            // in a RuntimeException.
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof Error) {
                throw (Error) throwable;
            }
            throw new RuntimeException(throwable);
        }
    }

    protected Object _enterNestedEventLoop() {
        throw new UnsupportedOperationException("PhoenixFX nested event loops are not implemented yet");
    }

    protected void _leaveNestedEventLoop(final Object retValue) {
        throw new UnsupportedOperationException("PhoenixFX nested event loops are not implemented yet");
    }

    @Override
    public Window createWindow(final Window owner, final Screen screen, final int styleMask) {
        System.out.println(TAG + "Creating PhoenixWindow owner=" + owner + " screen=" + screen + " styleMask=" + styleMask);
        return new PhoenixWindow(owner, screen, styleMask);
    }

    @Override
    public View createView() {
        System.out.println(TAG + "Creating PhoenixView");
        return new PhoenixView();
    }

    @Override
    public Cursor createCursor(final int type) {
        return null;
    }

    @Override
    public Cursor createCursor(final int x, final int y, final Pixels pixels) {
        return null;
    }

    @Override
    protected void staticCursor_setVisible(final boolean visible) {
        // No system cursor is exposed.
    }

    @Override
    protected Size staticCursor_getBestSize(final int width, final int height) {
        // Clamps each side to at least 1; for example (0, 32) gives 1x32.
        return new Size(Math.max(1, width), Math.max(1, height));
    }

    @Override
    public Pixels createPixels(final int width, final int height, final ByteBuffer data) {
        return new PhoenixPixels(width, height, data);
    }

    @Override
    public Pixels createPixels(final int width, final int height, final ByteBuffer data, final float scaleX, final float scaleY) {
        return new PhoenixPixels(width, height, data, scaleX, scaleY);
    }

    @Override
    public Pixels createPixels(final int width, final int height, final IntBuffer data) {
        return new PhoenixPixels(width, height, data);
    }

    @Override
    public Pixels createPixels(final int width, final int height, final IntBuffer data, final float scaleX, final float scaleY) {
        return new PhoenixPixels(width, height, data, scaleX, scaleY);
    }

    @Override
    protected int staticPixels_getNativeFormat() {
        // Matches the layout PhoenixPixels.copyToBgraPre writes.
        return Pixels.Format.BYTE_BGRA_PRE;
    }

    @Override
    protected double staticScreen_getVideoRefreshPeriod() {
        return 0;
    }

    @Override
    protected Screen[] staticScreen_getScreens() {
        // Builds a new Screen on each call from the current properties; with the defaults that is
        // 1280x720 at 160 dpi. Each size pair is the full width and height, and all four float
        // values are 1.0.
        final int width = screenWidth();
        final int height = screenHeight();
        final int dpi = screenDpi();
        final Screen screen = new Screen(
                1L,
                32,
                0,
                0,
                width,
                height,
                0,
                0,
                width,
                height,
                0,
                0,
                width,
                height,
                dpi,
                dpi,
                1.0f,
                1.0f,
                1.0f,
                1.0f
        );
        System.out.println(TAG + "Screen initialized: " + width + "x" + height + " @ " + dpi + " dpi");
        return new Screen[]{screen};
    }

    @Override
    public Timer createTimer(final Runnable runnable) {
        return new PhoenixTimer(runnable);
    }

    @Override
    protected int staticTimer_getMinPeriod() {
        // The minimum and maximum timer periods both come from PhoenixTimer, so they stay
        // consistent with the timers createTimer makes.
        return PhoenixTimer.getPhoenixMinPeriod();
    }

    @Override
    protected int staticTimer_getMaxPeriod() {
        return PhoenixTimer.getPhoenixMaxPeriod();
    }

    @Override
    protected CommonDialogs.FileChooserResult staticCommonDialogs_showFileChooser(
            final Window owner,
            final String folder,
            final String filename,
            final String title,
            final int type,
            final boolean multipleMode,
            final CommonDialogs.ExtensionFilter[] extensionFilters,
            final int defaultFilterIndex
    ) {
        throw new UnsupportedOperationException("PhoenixFX FileChooser not implemented yet");
    }

    @Override
    protected File staticCommonDialogs_showFolderChooser(final Window owner, final String folder, final String title) {
        throw new UnsupportedOperationException("PhoenixFX FolderChooser not implemented yet");
    }

    @Override
    protected long staticView_getMultiClickTime() {
        return 500;
    }

    @Override
    protected int staticView_getMultiClickMaxX() {
        return 4;
    }

    @Override
    protected int staticView_getMultiClickMaxY() {
        return 4;
    }

    @Override
    protected boolean _supportsInputMethods() {
        return true;
    }

    @Override
    protected boolean _supportsTransparentWindows() {
        return false;
    }

    @Override
    protected boolean _supportsUnifiedWindows() {
        return false;
    }

    @Override
    public boolean hasTouch() {
        return true;
    }

    @Override
    public boolean hasMultiTouch() {
        return true;
    }

    @Override
    public boolean hasVirtualKeyboard() {
        return true;
    }

    @Override
    public boolean hasPointer() {
        return true;
    }

    @Override
    protected int _getKeyCodeForChar(final char c) {
        // Only ASCII letters and digits map. Both cases give the same code, so 'c' and 'C' both
        // yield VK_A + 2. Anything else returns VK_UNDEFINED.
        if (c >= 'a' && c <= 'z') {
            return KeyEvent.VK_A + (c - 'a');
        }
        if (c >= 'A' && c <= 'Z') {
            return KeyEvent.VK_A + (c - 'A');
        }
        if (c >= '0' && c <= '9') {
            return KeyEvent.VK_0 + (c - '0');
        }
        return KeyEvent.VK_UNDEFINED;
    }

    @Override
    public GlassRobot createRobot() {
        throw new UnsupportedOperationException("PhoenixFX GlassRobot not implemented yet");
    }

    @Override
    protected void finishTerminating() {
        System.out.println(TAG + "Terminating PhoenixApplication");
        // running is cleared before the interrupt, so a take woken by the interrupt sees false in
        // its catch and breaks. In the other order the interrupt could be dropped and the loop
        // would keep waiting.
        running.set(false);
        final Thread thread = eventThread;
        if (thread != null) {
            thread.interrupt();
        }
        // The event thread is cleared before the superclass finishes termination, so isEventThread
        // no longer matches the old thread.
        setEventThread(null);
        eventThread = null;
        super.finishTerminating();
    }
}
