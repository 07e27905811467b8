/*
 * Acts as a Glass window without a native window: _createWindow returns numbers from a counter
 * that all instances share. Geometry, state and focus requests become superclass notifications
 * instead of being applied to a real surface. _setBounds merges the requested position and size
 * with the current fields and notifies only what changed, and minimize and maximize report the
 * matching window events. Close drops the attached view and sends a destroy notification once.
 * Many setters return true or do nothing, and the view attached through _setView is kept only for
 * getPhoenixView.
 */
package com.sun.glass.ui.phoenix;

import com.sun.glass.ui.Cursor;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.Screen;
import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Minimal Glass Window for PhoenixFX.
 *
 * <p>This class does not create a native window; it hands out logical
 * handles.</p>
 */
public final class PhoenixWindow extends Window {

    private static final String TAG = "[PhoenixFX] ";
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private volatile boolean closed;
    private volatile View phoenixView;

    public PhoenixWindow(final Window owner, final Screen screen, final int styleMask) {
        super(owner, screen, styleMask);
        System.out.println(TAG + "PhoenixWindow created handle=" + getRawHandle()
                + " owner=" + owner + " screen=" + screen + " styleMask=" + styleMask);
    }

    @Override
    protected long _createWindow(final long ownerPtr, final long screenPtr, final int styleMask) {
        long handle = NEXT_HANDLE.getAndIncrement();
        // Zero is skipped; if the counter yields zero, the next value is used, so a returned
        // handle is never zero.
        if (handle == 0L) {
            handle = NEXT_HANDLE.getAndIncrement();
        }

        System.out.println(TAG + "PhoenixWindow._createWindow() handle=" + handle
                + " ownerPtr=" + ownerPtr + " screenPtr=" + screenPtr
                + " mask=" + styleMask);

        return handle;
    }

    @Override
    protected boolean _close(final long ptr) {
        // Close is idempotent: later calls return true without sending another destroy
        // notification.
        if (closed) {
            return true;
        }
        closed = true;
        // Drops only the reference to the attached view; the view itself is not closed here.
        phoenixView = null;
        System.out.println(TAG + "PhoenixWindow._close() handle=" + ptr);
        notifyDestroy();
        return true;
    }

    @Override
    protected boolean _setView(final long ptr, final View view) {
        // A later call replaces the stored view, and passing null detaches it.
        phoenixView = view;
        System.out.println(TAG + "PhoenixWindow._setView() handle=" + ptr + " view=" + view);
        return true;
    }

    @Override
    protected void _updateViewSize(final long ptr) {
        // Only logs the current width and height; no view is resized.
        System.out.println(TAG + "PhoenixWindow._updateViewSize() handle=" + ptr
                + " size=" + width + "x" + height);
    }

    @Override
    protected boolean _setMenubar(final long ptr, final long menubarPtr) {
        return true;
    }

    @Override
    protected boolean _minimize(final long ptr, final boolean minimize) {
        if (minimize) {
            // Minimize and restore both report the current size unchanged.
            notifyResize(com.sun.glass.events.WindowEvent.MINIMIZE, width, height);
        } else {
            notifyResize(com.sun.glass.events.WindowEvent.RESTORE, width, height);
        }
        return true;
    }

    @Override
    protected boolean _maximize(final long ptr, final boolean maximize, final boolean wasMaximized) {
        if (maximize) {
            final Screen currentScreen = getScreen();
            // Maximizing reports the screen's full size, for example 1920×1080, as the new size.
            // With no screen, the current size is reported, and the position is not changed.
            final int targetWidth = currentScreen != null ? currentScreen.getWidth() : width;
            final int targetHeight = currentScreen != null ? currentScreen.getHeight() : height;
            notifyResize(com.sun.glass.events.WindowEvent.MAXIMIZE, targetWidth, targetHeight);
        } else {
            notifyResize(com.sun.glass.events.WindowEvent.RESTORE, width, height);
        }
        return true;
    }

    @Override
    protected void _setBounds(final long ptr, final int x, final int y, final boolean xSet, final boolean ySet,
                              final int width, final int height, final int clientWidth, final int clientHeight,
                              final float xGravity, final float yGravity) {
        final int oldX = this.x;
        final int oldY = this.y;
        final int oldWidth = this.width;
        final int oldHeight = this.height;

        int newX = oldX;
        int newY = oldY;
        int newWidth = oldWidth;
        int newHeight = oldHeight;

        // An unset coordinate keeps its current value.
        if (xSet) {
            newX = x;
        }
        if (ySet) {
            newY = y;
        }

        // Client size wins over window size, and a non-positive value means unchanged. Width 800
        // with clientWidth 640 gives 640, width 800 with clientWidth 0 gives 800, and both 0 keeps
        // the current width.
        if (clientWidth > 0) {
            newWidth = clientWidth;
        } else if (width > 0) {
            newWidth = width;
        }

        if (clientHeight > 0) {
            newHeight = clientHeight;
        } else if (height > 0) {
            newHeight = height;
        }

        // Computed against the values saved before any notification, so move and resize are each
        // sent at most once and only for a real change.
        final boolean moved = newX != oldX || newY != oldY;
        final boolean resized = newWidth != oldWidth || newHeight != oldHeight;

        if (moved) {
            notifyMove(newX, newY);
        }

        if (resized) {
            notifyResize(com.sun.glass.events.WindowEvent.RESIZE, newWidth, newHeight);
        }

        // Assign the fields directly where no notification was sent.
        if (!moved) {
            this.x = newX;
            this.y = newY;
        }

        if (!resized) {
            this.width = newWidth;
            this.height = newHeight;
        }

        System.out.println(TAG + "PhoenixWindow._setBounds() handle=" + ptr
                + " x=" + newX + " y=" + newY
                + " width=" + newWidth + " height=" + newHeight);
    }

    @Override
    protected boolean _setVisible(final long ptr, final boolean visible) {
        System.out.println(TAG + "PhoenixWindow._setVisible() handle=" + ptr + " visible=" + visible);
        // Returns the requested visibility as the result.
        return visible;
    }

    @Override
    protected boolean _setResizable(final long ptr, final boolean resizable) {
        return true;
    }

    @Override
    protected boolean _requestFocus(final long ptr, final int focusEvent) {
        // Focus is granted without any check, and the event code is passed unchanged to
        // notifyFocus.
        notifyFocus(focusEvent);
        return true;
    }

    @Override
    protected void _setFocusable(final long ptr, final boolean focusable) {
    }

    @Override
    protected boolean _grabFocus(final long ptr) {
        return true;
    }

    @Override
    protected void _ungrabFocus(final long ptr) {
        // The ungrab is only reported; _grabFocus returns true without recording a grab.
        notifyFocusUngrab();
    }

    @Override
    protected boolean _setTitle(final long ptr, final String title) {
        System.out.println(TAG + "PhoenixWindow title: " + title);
        return true;
    }

    @Override
    protected void _setLevel(final long ptr, final int level) {
        // The level is reported as changed without validation.
        notifyLevelChanged(level);
    }

    @Override
    protected void _setAlpha(final long ptr, final float alpha) {
        // Alpha is ignored.
    }

    @Override
    protected boolean _setBackground(final long ptr, final float r, final float g, final float b) {
        return true;
    }

    @Override
    protected void _setEnabled(final long ptr, final boolean enabled) {
    }

    @Override
    protected boolean _setMinimumSize(final long ptr, final int width, final int height) {
        return true;
    }

    @Override
    protected boolean _setMaximumSize(final long ptr, final int width, final int height) {
        return true;
    }

    @Override
    protected void _setIcon(final long ptr, final Pixels pixels) {
    }

    @Override
    protected void _setCursor(final long ptr, final Cursor cursor) {
    }

    @Override
    protected void _toFront(final long ptr) {
    }

    @Override
    protected void _toBack(final long ptr) {
    }

    @Override
    protected void _enterModal(final long ptr) {
    }

    @Override
    protected void _enterModalWithWindow(final long dialogPtr, final long windowPtr) {
    }

    @Override
    protected void _exitModal(final long ptr) {
    }

    @Override
    protected void _requestInput(final long ptr, final String text, final int type, final double width, final double height,
                                 final double Mxx, final double Mxy, final double Mxz, final double Mxt,
                                 final double Myx, final double Myy, final double Myz, final double Myt,
                                 final double Mzx, final double Mzy, final double Mzz, final double Mzt) {
    }

    @Override
    protected void _releaseInput(final long ptr) {
    }

    /**
     * Returns the view from the last _setView call, or null after close.
     */
    public View getPhoenixView() {
        return phoenixView;
    }

    public boolean isPhoenixClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return "PhoenixWindow[handle=" + getRawHandle()
                + ", x=" + x
                + ", y=" + y
                + ", width=" + width
                + ", height=" + height + "]";
    }
}
