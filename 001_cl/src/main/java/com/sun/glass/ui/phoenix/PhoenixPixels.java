/*
 * Glass Pixels whose data sits in either a byte buffer or an int buffer kept by the base class,
 * with copy-out routines for a byte array (copyToBgraPre) and a direct ByteBuffer
 * (_fillDirectByteBuffer). Both size the copy as width times height pixels at 4 bytes each, with
 * overflow checks. Both read the source from index 0 through a duplicate, so the stored buffer's
 * position and limit never change. Bytes are copied as they are. Ints are written in little-endian
 * order, so the int 0x11223344 becomes the bytes 44 33 22 11. The attach hooks do nothing.
 */
package com.sun.glass.ui.phoenix;

import com.sun.glass.ui.Pixels;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class PhoenixPixels extends Pixels {
    public PhoenixPixels(final int width, final int height, final ByteBuffer data) {
        super(width, height, data);
    }

    public PhoenixPixels(final int width, final int height, final ByteBuffer data, final float scaleX, final float scaleY) {
        super(width, height, data, scaleX, scaleY);
    }

    public PhoenixPixels(final int width, final int height, final IntBuffer data) {
        super(width, height, data);
    }

    public PhoenixPixels(final int width, final int height, final IntBuffer data, final float scaleX, final float scaleY) {
        super(width, height, data, scaleX, scaleY);
    }

    @Override
    protected void _attachInt(final long ptr, final int width, final int height, final IntBuffer direct, final int[] array, final int offset) {
        // No native cached pixel buffer is used.
    }

    @Override
    protected void _attachByte(final long ptr, final int width, final int height, final ByteBuffer direct, final byte[] array, final int offset) {
        // No native cached pixel buffer is used.
    }

    /**
     * Copies the current pixels to a byte[] in BYTE_BGRA_PRE layout.
     */
    void copyToBgraPre(final byte[] destination) {
        if (destination == null) {
            throw new NullPointerException("destination");
        }

        // For example 1280x720 gives 921600 pixels and 3686400 bytes. A larger destination keeps
        // its extra bytes untouched.
        final int pixelCount = checkedPixelCount();
        final int requiredBytes = checkedByteCount(pixelCount);
        if (destination.length < requiredBytes) {
            throw new IllegalArgumentException("PhoenixFX destination byte[] too small. required=" + requiredBytes + " available=" + destination.length);
        }

        // The byte buffer is checked first, so the int buffer is used only when no byte buffer is
        // set.
        if (bytes != null) {
            // The duplicate shares content but has its own position and limit, and rewind starts
            // reading at index 0 whatever position the stored buffer holds.
            final ByteBuffer source = bytes.duplicate();
            source.rewind();
            if (source.remaining() < requiredBytes) {
                throw new IllegalStateException("Invalid PhoenixFX byte pixel buffer");
            }
            source.limit(source.position() + requiredBytes);
            source.get(destination, 0, requiredBytes);
            return;
        }

        if (ints != null) {
            final IntBuffer source = normalizedIntSource(pixelCount);
            // The int view covers exactly requiredBytes from index 0, that is pixelCount ints, and
            // its writes land directly in the destination array in little-endian order.
            final ByteBuffer byteDestination = ByteBuffer.wrap(destination, 0, requiredBytes)
                    .order(ByteOrder.LITTLE_ENDIAN);
            final IntBuffer intDestination = byteDestination.asIntBuffer();
            intDestination.put(source);
            return;
        }

        throw new IllegalStateException("PhoenixPixels has no backing pixel buffer");
    }

    @Override
    protected void _fillDirectByteBuffer(final ByteBuffer target) {
        if (target == null) {
            throw new NullPointerException("target");
        }

        final int pixelCount = checkedPixelCount();
        final int requiredBytes = checkedByteCount(pixelCount);
        if (target.remaining() < requiredBytes) {
            throw new IllegalStateException("PhoenixFX target ByteBuffer too small. required=" + requiredBytes + " remaining=" + target.remaining());
        }

        if (bytes != null) {
            final ByteBuffer source = bytes.duplicate();
            source.rewind();
            if (source.remaining() < requiredBytes) {
                throw new IllegalStateException("Invalid PhoenixFX byte pixel buffer");
            }
            // The limit matters here because put(ByteBuffer) copies everything remaining; it makes
            // exactly requiredBytes move, and the target position advances by that amount.
            source.limit(source.position() + requiredBytes);
            target.put(source);
            return;
        }

        if (ints != null) {
            final IntBuffer source = normalizedIntSource(pixelCount);
            // slice starts at the target's current position and its byte order resets to
            // big-endian, so little-endian is set again explicitly. Writes through the int view do
            // not move the target, so its position is advanced by hand below.
            final int initialPosition = target.position();
            final ByteBuffer destinationBytes = target.slice().order(ByteOrder.LITTLE_ENDIAN);
            // Caps the view so the int buffer holds exactly pixelCount ints and extra target space
            // beyond the pixels stays untouched.
            destinationBytes.limit(requiredBytes);
            final IntBuffer destinationInts = destinationBytes.asIntBuffer();
            destinationInts.put(source);
            target.position(initialPosition + requiredBytes);
            return;
        }

        throw new IllegalStateException("PhoenixPixels has no backing pixel buffer");
    }

    /**
     * Shared by both copy paths: a rewound duplicate whose limit is cut to pixelCount ints, so put
     * copies exactly one frame. A buffer shorter than that throws.
     */
    private IntBuffer normalizedIntSource(final int pixelCount) {
        final IntBuffer source = ints.duplicate();
        source.rewind();
        if (source.remaining() < pixelCount) {
            throw new IllegalStateException("Invalid PhoenixFX int pixel buffer. required=" + pixelCount + " remaining=" + source.remaining());
        }
        source.limit(source.position() + pixelCount);
        return source;
    }

    private int checkedPixelCount() {
        try {
            // multiplyExact throws on int overflow; for example 65536x65536 exceeds
            // Integer.MAX_VALUE and becomes an IllegalStateException.
            return Math.multiplyExact(width, height);
        } catch (final ArithmeticException ex) {
            throw new IllegalStateException("Invalid PhoenixFX pixel dimensions: " + width + "x" + height, ex);
        }
    }

    private static int checkedByteCount(final int pixelCount) {
        try {
            // For example 600000000 pixels times 4 is 2400000000, above Integer.MAX_VALUE
            // (2147483647), so it throws.
            return Math.multiplyExact(pixelCount, 4);
        } catch (final ArithmeticException ex) {
            throw new IllegalStateException("PhoenixFX byte pixel count overflow: " + pixelCount, ex);
        }
    }
}
