/*
 * Acts as a Glass view with no native surface: it hands out numeric handles from a counter that
 * all instances share and keeps the most recently uploaded frame in a byte array. _uploadPixels
 * sizes that array to width × height × 4, copies the frame into it and reports a resize only when
 * the dimensions change. The public getters then expose the array, its size and the flags set by
 * the parent, close, IME and begin/end calls. Closing clears the buffer, after which uploads,
 * repaints and fullscreen requests return without effect.
 */
package com.sun.glass.ui.phoenix;

import com.sun.glass.events.ViewEvent;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.View;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Minimal Glass View for PhoenixFX.
 *
 * <p>Frames arriving through {@code _uploadPixels(...)} are kept in a pixel
 * buffer that can be read through the getters below.</p>
 */
public final class PhoenixView extends View {

    private static final String TAG = "[PhoenixFX] ";
    /**
     * Shared by all instances; each _create takes the next value.
     */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private volatile long phoenixHandle;

    private volatile long parentHandle;
    private volatile byte[] pixelBuffer;
    private volatile int pixelWidth;
    private volatile int pixelHeight;

    private volatile int viewX;
    private volatile int viewY;

    private volatile boolean locked;
    private volatile boolean closed;
    private volatile boolean inputMethodEnabled;

    public PhoenixView() {
        System.out.println(TAG + "PhoenixView created handle=" + phoenixHandle);
    }

    @Override
    protected long _create(final Map capabilities) {
        long handle = NEXT_HANDLE.getAndIncrement();
        // Zero is skipped because _setParent treats a zero handle as no parent.
        if (handle == 0L) {
            handle = NEXT_HANDLE.getAndIncrement();
        }

        phoenixHandle = handle;

        System.out.println(TAG + "PhoenixView._create() handle=" + handle + " capabilities=" + capabilities);

        return handle;
    }

    @Override
    protected long _getNativeView(final long ptr) {
        // Return the logical handle.
        return ptr;
    }

    @Override
    protected int _getX(final long ptr) {
        return viewX;
    }

    @Override
    protected int _getY(final long ptr) {
        return viewY;
    }

    @Override
    protected void _setParent(final long ptr, final long parentPtr) {
        final long previousParent = parentHandle;
        parentHandle = parentPtr;
        System.out.println(TAG + "PhoenixView._setParent() view=" + ptr + " parent=" + parentPtr);

        // Events fire only on a change between zero and non-zero. Attaching from none sends ADD
        // and detaching sends REMOVE, while moving from one non-zero parent to another sends
        // neither.
        if (parentPtr != 0L && previousParent == 0L) {
            notifyView(ViewEvent.ADD);
        } else if (parentPtr == 0L && previousParent != 0L) {
            notifyView(ViewEvent.REMOVE);
        }
    }

    @Override
    protected boolean _close(final long ptr) {
        // Repeated close calls return true without clearing or logging again.
        if (closed) {
            return true;
        }

        closed = true;
        parentHandle = 0L;
        pixelBuffer = null;
        pixelWidth = 0;
        pixelHeight = 0;
        inputMethodEnabled = false;

        System.out.println(TAG + "PhoenixView._close() handle=" + ptr);
        return true;
    }

    @Override
    protected void _enableInputMethodEvents(final long ptr, final boolean enable) {
        inputMethodEnabled = enable;
        System.out.println(TAG + "PhoenixView IME " + (enable ? "enabled" : "disabled"));
    }

    @Override
    protected void _scheduleRepaint(final long ptr) {
        // A closed view requests nothing. Otherwise negative sizes are clamped to zero before the
        // full-area repaint request.
        if (closed) {
            return;
        }

        // Repaint the full view.
        notifyRepaint(0, 0, Math.max(0, getWidth()), Math.max(0, getHeight()));
    }

    @Override
    protected void _begin(final long ptr) {
        // Only records the flag exposed by isPhoenixLocked.
        locked = true;
    }

    @Override
    protected void _end(final long ptr) {
        locked = false;
    }

    @Override
    protected int _getNativeFrameBuffer(final long ptr) {
        // Returns zero; this view receives frames only through _uploadPixels.
        return 0;
    }

    @Override
    protected void _uploadPixels(final long ptr, final Pixels pixels) {
        if (closed || pixels == null) {
            return;
        }

        final int width = pixels.getWidth();
        final int height = pixels.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        final int required;
        try {
            // Four bytes per pixel, so 1920×1080 needs 8,294,400 bytes. multiplyExact turns an int
            // overflow, for example 50,000×50,000, into an IllegalArgumentException instead of a
            // wrong and possibly negative size.
            required = Math.multiplyExact(Math.multiplyExact(width, height), 4);
        } catch (final ArithmeticException ex) {
            throw new IllegalArgumentException("Invalid PhoenixView pixel dimensions: " + width + "x" + height, ex);
        }

        byte[] destination = pixelBuffer;
        // The array is reused whenever its length matches, so 100×200 and 200×100 frames share one
        // array. A new array is allocated for any other size.
        if (destination == null || destination.length != required) {
            destination = new byte[required];
            pixelBuffer = destination;
        }

        if (pixels instanceof PhoenixPixels) {
            ((PhoenixPixels) pixels).copyToBgraPre(destination);
        } else {
            final ByteBuffer source = pixels.asByteBuffer();
            if (source == null) {
                throw new IllegalStateException("PhoenixView received Pixels without pixel data");
            }

            // Duplicating leaves the caller's buffer position untouched, and rewind makes the copy
            // start at index 0 even if the source position was advanced.
            final ByteBuffer data = source.duplicate();
            data.rewind();
            // A buffer holding fewer than width × height × 4 bytes from its start is rejected
            // instead of partly copied.
            if (data.remaining() < required) {
                throw new IllegalStateException("Invalid PhoenixView pixel buffer. Expected " + required
                        + " bytes but received " + data.remaining());
            }

            data.get(destination, 0, required);
        }

        // Compared before the fields are overwritten. The first upload after creation or after
        // close always counts as a change, because both fields are then 0 and the frame size is
        // positive.
        final boolean sizeChanged = pixelWidth != width || pixelHeight != height;
        pixelWidth = width;
        pixelHeight = height;

        if (sizeChanged) {
            notifyResize(width, height);
        }

        // Hook called after each upload.
        frameUploaded(destination, width, height);
    }

    private void frameUploaded(final byte[] pixels, final int pixelWidth, final int pixelHeight) {
        // Intentionally empty.
    }

    @Override
    protected boolean _enterFullscreen(final long ptr, final boolean animate, final boolean keepRatio, final boolean hideCursor) {
        if (closed) {
            return false;
        }
        System.out.println(TAG + "PhoenixView entering fullscreen");
        notifyView(ViewEvent.FULLSCREEN_ENTER);
        return true;
    }

    @Override
    protected void _exitFullscreen(final long ptr, final boolean animate) {
        if (closed) {
            return;
        }
        System.out.println(TAG + "PhoenixView leaving fullscreen");
        notifyView(ViewEvent.FULLSCREEN_EXIT);
    }

    /**
     * Returns a copy, so later uploads do not change it. The result is null before the first
     * upload and after close.
     */
    public byte[] getPhoenixPixels() {
        final byte[] source = pixelBuffer;
        return source == null ? null : source.clone();
    }

    /**
     * Returns the live array, which later uploads of the same size overwrite in place.
     */
    public byte[] getPhoenixPixelsUnsafe() {
        return pixelBuffer;
    }

    public int getPhoenixPixelWidth() {
        return pixelWidth;
    }

    public int getPhoenixPixelHeight() {
        return pixelHeight;
    }

    public long getPhoenixHandle() {
        return phoenixHandle;
    }

    public long getPhoenixParentHandle() {
        return parentHandle;
    }

    public boolean isPhoenixLocked() {
        return locked;
    }

    public boolean isPhoenixClosed() {
        return closed;
    }

    public boolean isPhoenixInputMethodEnabled() {
        return inputMethodEnabled;
    }

    @Override
    public String toString() {
        return "PhoenixView[handle=" + phoenixHandle
                + ", parent=" + parentHandle
                + ", size=" + pixelWidth + "x" + pixelHeight
                + ", closed=" + closed + "]";
    }
}
