/*
 * Holds a texture's pixels in plain Java arrays and copies image or buffer regions into them row
 * by row. The pixel memory lives in a reference-counted Storage, and getSharedTexture can hand it
 * to a second texture with a different wrap mode so that both views see the same array. Each
 * texture also keeps its own lock count, starting at one, plus flags for disposal, permanence and
 * usefulness. Every buffer update first checks validity, then validateUpdate checks format, bounds
 * and buffer length, and only then does a copy method chosen by the data type write the rows.
 * Disposing either the texture or its shared storage makes later pixel access throw.
 */
package com.sun.prism.phoenix;

import com.sun.prism.Image;
import com.sun.prism.MediaFrame;
import com.sun.prism.PixelFormat;
import com.sun.prism.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The content origin and maximum content size are fixed at construction; only the content width
 * and height change afterwards, and only within 0..max.
 */
public class PHOENIXTexture implements Texture {
    protected final PHOENIXResourceFactory resourceFactory;
    /**
     * Shared with any texture built by getSharedTexture; each holder drops its reference once, in
     * dispose.
     */
    protected final Storage storage;

    private final PixelFormat pixelFormat;
    private final WrapMode wrapMode;
    private final boolean useMipmap;
    private final int physicalWidth;
    private final int physicalHeight;
    private final int contentX;
    private final int contentY;
    private final int maxContentWidth;
    private final int maxContentHeight;
    private volatile int contentWidth;
    private volatile int contentHeight;

    /**
     * Allocates one flat array of width * height * elements per pixel unit, using the array type
     * that matches the format's data type, and leaves the other two arrays null. The reference
     * count starts at one for the texture that creates it.
     */
    protected static final class Storage {
        final PixelFormat format;
        final int width;
        final int height;
        final byte[] bytePixels;
        final int[] intPixels;
        final float[] floatPixels;
        final AtomicInteger references = new AtomicInteger(1);
        volatile boolean disposed;

        Storage(PixelFormat format, int width, int height) {
            this.format = format;
            this.width = width;
            this.height = height;
            // Sizes are widened to long so the product cannot wrap. For example, 50000 x 50000
            // with 4 elements per pixel unit gives 10,000,000,000, which exceeds Integer.MAX_VALUE
            // and is rejected rather than allocating a truncated array; a zero count is rejected
            // as well.
            long pixelSlots = (long) width * (long) height;
            long elementCount = pixelSlots * (long) format.getElemsPerPixelUnit();
            if (elementCount <= 0 || elementCount > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Phoenix texture too large: " + width + "x" + height + " format=" + format);
            }
            int elements = (int) elementCount;
            switch (format.getDataType()) {
                case BYTE:
                    bytePixels = new byte[elements];
                    intPixels = null;
                    floatPixels = null;
                    break;
                case INT:
                    bytePixels = null;
                    intPixels = new int[elements];
                    floatPixels = null;
                    break;
                case FLOAT:
                    bytePixels = null;
                    intPixels = null;
                    floatPixels = new float[elements];
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported Phoenix PixelFormat data type: " + format.getDataType());
            }
        }

        /**
         * Refuses to revive storage whose count already reached zero, so a released array is not
         * handed to a new texture.
         */
        void retain() {
            if (disposed) {
                throw new IllegalStateException("Phoenix texture storage already disposed");
            }
            references.incrementAndGet();
        }

        /**
         * Marks the storage disposed once the last reference is dropped; every texture sharing it
         * then reports a lost surface and fails ensureValid.
         */
        void release() {
            int current = references.decrementAndGet();
            if (current <= 0) {
                disposed = true;
            }
        }
    }

    private volatile boolean linearFiltering = true;
    private volatile int lastImageSerial;
    /**
     * Starts at one, so a newly built texture, including one returned by getSharedTexture, already
     * counts as locked by whoever created it.
     */
    private final AtomicInteger lockCount = new AtomicInteger(1);
    private volatile boolean permanent;
    private volatile int usefulness;
    private volatile boolean disposed;

    /**
     * The content area starts as the whole physical size at origin 0,0, and the maximum content
     * size equals it, so setContentWidth and setContentHeight can only narrow the writable region.
     */
    public PHOENIXTexture(PHOENIXResourceFactory resourceFactory,
                          PixelFormat pixelFormat,
                          WrapMode wrapMode,
                          int width,
                          int height,
                          boolean useMipmap) {
        if (resourceFactory == null) {
            throw new NullPointerException("resourceFactory");
        }
        if (pixelFormat == null) {
            throw new NullPointerException("pixelFormat");
        }
        if (wrapMode == null) {
            throw new NullPointerException("wrapMode");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid Phoenix texture size: " + width + "x" + height);
        }
        this.resourceFactory = resourceFactory;
        this.pixelFormat = pixelFormat;
        this.wrapMode = wrapMode;
        this.useMipmap = useMipmap;
        this.physicalWidth = width;
        this.physicalHeight = height;
        this.contentX = 0;
        this.contentY = 0;
        this.contentWidth = width;
        this.contentHeight = height;
        this.maxContentWidth = width;
        this.maxContentHeight = height;
        this.storage = new Storage(pixelFormat, width, height);
    }

    /**
     * Builds a second view over the same Storage with another wrap mode, copying geometry,
     * filtering and image serial. The lock count restarts at one, while permanence and usefulness
     * start at their defaults. Validity is checked before retain, so storage that has already been
     * disposed is not shared.
     */
    protected PHOENIXTexture(PHOENIXTexture original, WrapMode newWrapMode) {
        if (original == null) {
            throw new NullPointerException("original");
        }
        original.ensureValid();
        this.resourceFactory = original.resourceFactory;
        this.pixelFormat = original.pixelFormat;
        this.wrapMode = newWrapMode;
        this.useMipmap = original.useMipmap;
        this.physicalWidth = original.physicalWidth;
        this.physicalHeight = original.physicalHeight;
        this.contentX = original.contentX;
        this.contentY = original.contentY;
        this.contentWidth = original.contentWidth;
        this.contentHeight = original.contentHeight;
        this.maxContentWidth = original.maxContentWidth;
        this.maxContentHeight = original.maxContentHeight;
        this.linearFiltering = original.linearFiltering;
        this.lastImageSerial = original.lastImageSerial;
        this.storage = original.storage;
        this.storage.retain();
    }

    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    @Override
    public int getPhysicalWidth() {
        return physicalWidth;
    }

    @Override
    public int getPhysicalHeight() {
        return physicalHeight;
    }

    public int getContentX() {
        return contentX;
    }

    public int getContentY() {
        return contentY;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getMaxContentWidth() {
        return maxContentWidth;
    }

    public int getMaxContentHeight() {
        return maxContentHeight;
    }

    /**
     * Capping at the maximum content width keeps validateUpdate's later check against contentWidth
     * within the allocated row length.
     */
    public void setContentWidth(int value) {
        if (value < 0 || value > maxContentWidth) {
            throw new IllegalArgumentException("contentWidth must be between 0 and " + maxContentWidth + ": " + value);
        }
        contentWidth = value;
    }

    public void setContentHeight(int value) {
        if (value < 0 || value > maxContentHeight) {
            throw new IllegalArgumentException("contentHeight must be between 0 and " + maxContentHeight + ": " + value);
        }
        contentHeight = value;
    }

    public int getLastImageSerial() {
        return lastImageSerial;
    }

    public void setLastImageSerial(int serial) {
        lastImageSerial = serial;
    }

    public void update(Image image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        update(image, 0, 0, image.getWidth(), image.getHeight(), false);
    }

    public void update(Image image, int dstx, int dsty) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        update(image, dstx, dsty, image.getWidth(), image.getHeight(), false);
    }

    public void update(Image image, int dstx, int dsty, int srcw, int srch) {
        update(image, dstx, dsty, srcw, srch, false);
    }

    /**
     * The image buffer's position is saved and restored in finally, so the caller's buffer ends
     * where it started whether or not the upload throws. The source origin comes from the image's
     * min X/Y, and the stride comes from its scanline stride.
     */
    public void update(Image image, int dstx, int dsty, int srcw, int srch, boolean skipFlush) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        Buffer pixels = image.getPixelBuffer();
        int pos = pixels.position();
        try {
            update(pixels, image.getPixelFormat(), dstx, dsty,
                   image.getMinX(), image.getMinY(), srcw, srch, image.getScanlineStride(), skipFlush);
        } finally {
            pixels.position(pos);
        }
    }

    /**
     * srcscan is the source row stride in bytes, and dstx/dsty are relative to the content origin.
     * All validation runs before any copying starts, so a request rejected there leaves the pixel
     * array untouched.
     */
    public void update(Buffer pixels, PixelFormat format, int dstx, int dsty,
                       int srcx, int srcy, int srcw, int srch, int srcscan, boolean skipFlush) {
        ensureValid();
        validateUpdate(pixels, format, dstx, dsty, srcx, srcy, srcw, srch, srcscan);

        // Dispatch follows this texture's own data type; validateUpdate has already required the
        // supplied format to be the very same object.
        switch (pixelFormat.getDataType()) {
            case BYTE:
                copyBytes(pixels, dstx, dsty, srcx, srcy, srcw, srch, srcscan);
                break;
            case INT:
                copyInts(pixels, dstx, dsty, srcx, srcy, srcw, srch, srcscan);
                break;
            case FLOAT:
                copyFloats(pixels, dstx, dsty, srcx, srcy, srcw, srch, srcscan);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported Phoenix texture format: " + pixelFormat);
        }
    }

    /**
     * Copies srch rows of srcw pixels, each row with one bulk get from a duplicate of the buffer
     * so the caller's position does not move. Positions are in bytes. With physicalWidth 10, 4
     * bytes per pixel, content origin 0,0, dstx 2 and dsty 1, the first row lands at (1 * 10 + 2)
     * * 4 = 48.
     */
    private void copyBytes(Buffer pixels, int dstx, int dsty, int srcx, int srcy,
                           int srcw, int srch, int srcscan) {
        if (!(pixels instanceof ByteBuffer)) {
            throw new IllegalArgumentException("Expected ByteBuffer for " + pixelFormat);
        }
        ByteBuffer src = ((ByteBuffer) pixels).duplicate();
        int srcElems = pixelFormat.getBytesPerPixelUnit();
        int rowElems = srcw * srcElems;
        int basePos = pixels.position();
        for (int y = 0; y < srch; y++) {
            int srcPos = basePos + (srcy + y) * srcscan + srcx * srcElems;
            int dstPos = ((contentY + dsty + y) * physicalWidth + (contentX + dstx)) * srcElems;
            src.position(srcPos);
            src.get(storage.bytePixels, dstPos, rowElems);
        }
    }

    /**
     * Works in int elements: the byte stride is divided by 4, so srcscan 40 gives 10 ints per row.
     * Each pixel is counted as one int, so srcx, dstx and srcw are used without scaling.
     */
    private void copyInts(Buffer pixels, int dstx, int dsty, int srcx, int srcy,
                          int srcw, int srch, int srcscan) {
        if (!(pixels instanceof IntBuffer)) {
            throw new IllegalArgumentException("Expected IntBuffer for " + pixelFormat);
        }
        IntBuffer src = ((IntBuffer) pixels).duplicate();
        int srcScanInts = srcscan / 4;
        int basePos = pixels.position();
        for (int y = 0; y < srch; y++) {
            int srcPos = basePos + (srcy + y) * srcScanInts + srcx;
            int dstPos = (contentY + dsty + y) * physicalWidth + contentX + dstx;
            src.position(srcPos);
            src.get(storage.intPixels, dstPos, srcw);
        }
    }

    /**
     * Follows the same row walk in float elements. The byte stride is divided by 4, the size of a
     * float, and pixel offsets are scaled by the format's elements per pixel unit in both the
     * source buffer and the destination array.
     */
    private void copyFloats(Buffer pixels, int dstx, int dsty, int srcx, int srcy,
                            int srcw, int srch, int srcscan) {
        if (!(pixels instanceof FloatBuffer)) {
            throw new IllegalArgumentException("Expected FloatBuffer for " + pixelFormat);
        }
        FloatBuffer src = ((FloatBuffer) pixels).duplicate();
        int elems = pixelFormat.getElemsPerPixelUnit();
        int srcScanFloats = srcscan / 4;
        int rowElems = srcw * elems;
        int basePos = pixels.position();
        for (int y = 0; y < srch; y++) {
            int srcPos = basePos + (srcy + y) * srcScanFloats + srcx * elems;
            int dstPos = ((contentY + dsty + y) * physicalWidth + (contentX + dstx)) * elems;
            src.position(srcPos);
            src.get(storage.floatPixels, dstPos, rowElems);
        }
    }

    /**
     * Rejects the request unless the destination rectangle fits inside the current content size
     * and the buffer holds enough data from its current position.
     */
    private void validateUpdate(Buffer pixels, PixelFormat format, int dstx, int dsty,
                                int srcx, int srcy, int srcw, int srch, int srcscan) {
        if (pixels == null) {
            throw new IllegalArgumentException("Pixel buffer must be non-null");
        }
        if (format == null) {
            throw new IllegalArgumentException("Pixel format must be non-null");
        }
        if (format != pixelFormat) {
            throw new IllegalArgumentException("Image format " + format + " must match Phoenix texture format " + pixelFormat);
        }
        if (dstx < 0 || dsty < 0) {
            throw new IllegalArgumentException("Destination coordinates must be >= 0");
        }
        if (srcx < 0 || srcy < 0) {
            throw new IllegalArgumentException("Source coordinates must be >= 0");
        }
        if (srcw <= 0 || srch <= 0) {
            throw new IllegalArgumentException("Source width and height must be > 0");
        }
        if (dstx + srcw > contentWidth || dsty + srch > contentHeight) {
            throw new IllegalArgumentException("Destination region does not fit Phoenix texture: "
                    + dstx + "," + dsty + " " + srcw + "x" + srch
                    + " texture=" + contentWidth + "x" + contentHeight);
        }
        // The stride must be a positive multiple of the pixel size so that every source row begins
        // on a pixel boundary.
        int bytesPerPixel = format.getBytesPerPixelUnit();
        if (srcscan <= 0 || srcscan % bytesPerPixel != 0) {
            throw new IllegalArgumentException("Invalid source scanline stride: " + srcscan);
        }
        // Byte offset just past the last pixel read: the first row's start, plus srch - 1 further
        // strides, plus one row of pixels. For srcx 2, srcy 1, srcw 3, srch 2, 4 bytes per pixel
        // and stride 40, this is 8 + 40 + 40 + 12 = 100 bytes, which for int data becomes 25
        // elements to compare with the buffer's remaining count.
        long needed = (long) srcx * bytesPerPixel
                + (long) srcy * srcscan
                + ((long) srch - 1L) * srcscan
                + (long) srcw * bytesPerPixel;
        long elementsNeeded = needed / format.getDataType().getSizeInBytes();
        if (elementsNeeded > pixels.remaining()) {
            throw new IllegalArgumentException("Upload requires " + elementsNeeded
                    + " elements but buffer has " + pixels.remaining());
        }
    }

    public void update(MediaFrame frame, boolean skipFlush) {
        throw new UnsupportedOperationException("Phoenix JavaFX MediaFrame texture update is not implemented yet");
    }

    public WrapMode getWrapMode() {
        return wrapMode;
    }

    public boolean getUseMipmap() {
        return useMipmap;
    }

    /**
     * The caller must already hold a lock. Asking for the same mode returns this texture with one
     * more lock. Only a switch between CLAMP_TO_EDGE and REPEAT yields a new texture sharing the
     * pixels; any other pair, or a null mode, yields null.
     */
    public Texture getSharedTexture(WrapMode alternativeMode) {
        ensureValid();
        assertLocked();
        if (alternativeMode == null) {
            return null;
        }
        if (alternativeMode == wrapMode) {
            lock();
            return this;
        }
        boolean expandClampToRepeat = wrapMode == WrapMode.CLAMP_TO_EDGE && alternativeMode == WrapMode.REPEAT;
        boolean shrinkRepeatToClamp = wrapMode == WrapMode.REPEAT && alternativeMode == WrapMode.CLAMP_TO_EDGE;
        if (!expandClampToRepeat && !shrinkRepeatToClamp) {
            return null;
        }
        return new PHOENIXTexture(this, alternativeMode);
    }

    @Override
    public boolean getLinearFiltering() {
        return linearFiltering;
    }

    public void setLinearFiltering(boolean linear) {
        this.linearFiltering = linear;
    }

    public void lock() {
        ensureValid();
        lockCount.incrementAndGet();
    }

    /**
     * An unmatched unlock is undone before throwing, so the count stays at zero: 0 becomes -1, is
     * put back to 0, and then the exception is thrown.
     */
    public void unlock() {
        int current = lockCount.decrementAndGet();
        if (current < 0) {
            lockCount.incrementAndGet();
            throw new IllegalStateException("Phoenix Texture lock count became negative");
        }
    }

    public boolean isLocked() {
        return lockCount.get() > 0;
    }

    public int getLockCount() {
        return lockCount.get();
    }

    public void assertLocked() {
        if (!isLocked()) {
            throw new IllegalStateException("Phoenix Texture is not locked");
        }
    }

    public void makePermanent() {
        permanent = true;
    }

    public void contentsUseful() {
        usefulness++;
    }

    /**
     * Usefulness is kept at zero or above.
     */
    public void contentsNotUseful() {
        if (usefulness > 0) {
            usefulness--;
        }
    }

    /**
     * True once this texture is disposed, or once the shared storage has lost its last reference
     * through any holder.
     */
    public boolean isSurfaceLost() {
        return disposed || storage.disposed;
    }

    /**
     * Idempotent: a second call returns early, so each texture releases its storage reference only
     * once. Clearing the lock count leaves isLocked false, and afterwards ensureValid fails in
     * lock, getSharedTexture, update and the pixel getters.
     */
    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        storage.release();
        lockCount.set(0);
    }

    public PHOENIXResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public int getUsefulness() {
        return usefulness;
    }

    /**
     * Based on the physical size, not the content size; 256 x 256 at 4 bytes per pixel unit gives
     * 262,144.
     */
    public long getEstimatedSize() {
        return (long) physicalWidth * (long) physicalHeight * (long) pixelFormat.getBytesPerPixelUnit();
    }

    /**
     * Only the getter matching the format's data type returns an array; the other two return null
     * because Storage leaves those arrays unset.
     */
    byte[] getBytePixels() {
        ensureValid();
        return storage.bytePixels;
    }

    int[] getIntPixels() {
        ensureValid();
        return storage.intPixels;
    }

    float[] getFloatPixels() {
        ensureValid();
        return storage.floatPixels;
    }

    protected final void ensureValid() {
        if (disposed || storage.disposed) {
            throw new IllegalStateException("Phoenix Texture has been disposed");
        }
    }

    @Override
    public String toString() {
        return "PHOENIXTexture[" + physicalWidth + "x" + physicalHeight
                + ", format=" + pixelFormat
                + ", wrap=" + wrapMode
                + ", mipmap=" + useMipmap
                + ", locks=" + lockCount.get() + "]";
    }
}
