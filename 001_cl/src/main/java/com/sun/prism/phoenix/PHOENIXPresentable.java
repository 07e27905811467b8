/*
 * Presents frames rendered into an off-screen PHOENIXRTTexture by copying its int framebuffer into
 * Glass Pixels taken from a QueuedPixelSource, then handing that source to the PresentableState
 * for upload. Callers run prepare, which fills an unused pixel buffer, then present, which
 * enqueues it; preparedPixels carries the buffer between the two calls. Each prepare bumps a frame
 * generation and records a clamped dirty rectangle in an eight-entry ring, and up to four recycled
 * pixel buffers each remember the generation they last received, so a buffer a few frames behind
 * gets only the union of the missed rectangles instead of the whole frame. The class also fits the
 * frame into the screen's visible bounds and publishes the resulting scale, size and centring
 * offset through getters.
 */
package com.sun.prism.phoenix;

import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.Screen;
import com.sun.javafx.geom.Rectangle;
import com.sun.prism.Graphics;
import com.sun.prism.GraphicsResource;
import com.sun.prism.Presentable;
import com.sun.prism.PresentableState;
import com.sun.prism.ResourceFactory;
import com.sun.prism.Texture;
import com.sun.prism.impl.QueuedPixelSource;

import java.nio.IntBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Phoenix presentation surface for JavaFX Prism.
 *
 * <p>This presentable owns an off-screen {@link PHOENIXRTTexture} and uses
 * JavaFX's Glass {@link QueuedPixelSource} handoff to pass rendered frames
 * on for upload.</p>
 */
public final class PHOENIXPresentable implements Presentable, GraphicsResource {

    private static final Logger LOGGER = Logger.getLogger(PHOENIXPresentable.class.getName());

    private final PHOENIXResourceFactory resourceFactory;
    private final PresentableState presentableState;
    private final QueuedPixelSource pixelSource;

    private PHOENIXRTTexture renderTarget;
    private Pixels preparedPixels;

    /**
     * Dirty rectangles are kept for the last eight generations; a buffer that has missed more
     * frames than that gets a full copy.
     */
    private static final int DIRTY_HISTORY_SIZE = 8;
    /**
     * Up to four distinct Glass pixel buffers are tracked; a fifth one evicts the slot with the
     * lowest generation.
     */
    private static final int TRACKED_PIXEL_BUFFER_COUNT = 4;

    /**
     * Set phoenix.javafx.dirtyPresent to any value other than true, ignoring case, to always copy
     * full frames.
     */
    private static final boolean DIRTY_COPY_ENABLED =
            Boolean.parseBoolean(System.getProperty("phoenix.javafx.dirtyPresent", "true"));
    /**
     * Read once when the class loads; changing the property afterwards has no effect.
     */
    private static final double DIRTY_COPY_MAX_RATIO = readDirtyCopyMaxRatio();

    /**
     * Parallel arrays: slot i holds a buffer, compared by identity, and the generation last copied
     * into it; generation 0 means its contents are unknown.
     */
    private final IntBuffer[] trackedPixelBuffers = new IntBuffer[TRACKED_PIXEL_BUFFER_COUNT];
    private final long[] trackedPixelBufferGenerations = new long[TRACKED_PIXEL_BUFFER_COUNT];
    /**
     * Ring indexed by generation modulo DIRTY_HISTORY_SIZE; the stored generation lets a reader
     * tell a live entry from one that has since been overwritten.
     */
    private final long[] dirtyHistoryGeneration = new long[DIRTY_HISTORY_SIZE];
    private final int[] dirtyHistoryX = new int[DIRTY_HISTORY_SIZE];
    private final int[] dirtyHistoryY = new int[DIRTY_HISTORY_SIZE];
    private final int[] dirtyHistoryWidth = new int[DIRTY_HISTORY_SIZE];
    private final int[] dirtyHistoryHeight = new int[DIRTY_HISTORY_SIZE];
    private final boolean[] dirtyHistoryFull = new boolean[DIRTY_HISTORY_SIZE];
    /**
     * Pre-incremented in prepare, so the first frame is generation 1 and 0 stays free as the
     * never-copied marker.
     */
    private long frameGeneration;

    /**
     * Inputs of the last transform computation, -1 until the first run, so
     * updatePresentationTransform can return early when nothing changed.
     */
    private int lastTransformLogicalWidth = -1;
    private int lastTransformLogicalHeight = -1;
    private int lastTransformAvailableWidth = -1;
    private int lastTransformAvailableHeight = -1;

    private volatile boolean opaque;
    private volatile boolean disposed;

    /**
     * Volatile so getters called from another thread see recent values; the fields are written one
     * by one, so a reader may see a mix of two updates.
     */
    private volatile double presentationScale = 1.0;
    private volatile int presentationWidth;
    private volatile int presentationHeight;
    private volatile int presentationOffsetX;
    private volatile int presentationOffsetY;
    private volatile int presentationAvailableWidth;
    private volatile int presentationAvailableHeight;

    private volatile String lastPresentationLog;

    public PHOENIXPresentable(PHOENIXResourceFactory resourceFactory,
                              PresentableState presentableState) {
        this.pixelSource = new QueuedPixelSource(false);
        if (resourceFactory == null) {
            throw new NullPointerException("resourceFactory");
        }
        if (presentableState == null) {
            throw new NullPointerException("presentableState");
        }

        this.resourceFactory = resourceFactory;
        this.presentableState = presentableState;

        // Render size is preferred over the logical size, with 1 as the floor so the texture is
        // never zero-sized; for example a render width of 0 and a width of 800 give 800.
        int width = normalizeDimension(presentableState.getRenderWidth(), presentableState.getWidth());
        int height = normalizeDimension(presentableState.getRenderHeight(), presentableState.getHeight());
        this.renderTarget = new PHOENIXRTTexture(
                resourceFactory,
                width,
                height,
                Texture.WrapMode.CLAMP_NOT_NEEDED,
                presentableState.isMSAA());

        this.presentationWidth = width;
        this.presentationHeight = height;
        this.presentationAvailableWidth = width;
        this.presentationAvailableHeight = height;
        // The presentation fields start unscaled at the texture size and are then refined against
        // the screen's visible bounds if a screen can be found.
        updatePresentationTransform();

        LOGGER.info("Phoenix JavaFX Presentable created: " + width + "x" + height);
    }

    @Override
    public boolean lockResources(PresentableState newState) {
        // A true result reports this presentable as unusable for the new state: disposed, no state
        // given, surface lost, or a render size that differs from the texture, such as an 800x600
        // texture against a 1600x1200 render size.
        if (disposed) {
            return true;
        }

        if (newState == null) {
            return true;
        }

        int newWidth = normalizeDimension(newState.getRenderWidth(), newState.getWidth());
        int newHeight = normalizeDimension(newState.getRenderHeight(), newState.getHeight());

        return renderTarget == null
                || renderTarget.isSurfaceLost()
                || renderTarget.getPhysicalWidth()  != newWidth
                || renderTarget.getPhysicalHeight() != newHeight;
    }

    @Override
    public boolean prepare(Rectangle dirtyRegion) {
        if (disposed) {
            return false;
        }

        // prepare only works on a live, non-lost texture for an open view; false tells the caller
        // to skip this frame.
        if (renderTarget == null || renderTarget.isSurfaceLost()) {
            return false;
        }

        if (presentableState.isViewClosed()) {
            return false;
        }

        try {
            // Refreshed each frame so a screen change is noticed; it returns early when its inputs
            // are unchanged.
            updatePresentationTransform();
            int width = renderTarget.getPhysicalWidth();
            int height = renderTarget.getPhysicalHeight();

            int[] framebuffer = renderTarget.getFramebuffer();
            if (framebuffer == null) {
                return false;
            }

            // multiplyExact stops a width times height that overflows int from wrapping into a
            // small value that would pass the size checks below.
            final int required;
            try {
                required = Math.multiplyExact(width, height);
            } catch (ArithmeticException ex) {
                LOGGER.log(Level.WARNING, "Invalid Phoenix framebuffer dimensions: " + width + "x" + height, ex);
                preparedPixels = null;
                return false;
            }

            if (framebuffer.length < required) {
                LOGGER.warning("Phoenix framebuffer too small. required=" + required
                                + " available=" + framebuffer.length);
                preparedPixels = null;
                return false;
            }

            // The source recycles a small set of buffers, which is why a later copy can be
            // partial; null means none is available and the frame is skipped.
            preparedPixels = pixelSource.getUnusedPixels(
                    width,
                    height,
                    getPixelScaleFactorX(),
                    getPixelScaleFactorY());
            if (preparedPixels == null) {
                return false;
            }

            Object pixelsBuffer = preparedPixels.getPixels();
            if (!(pixelsBuffer instanceof IntBuffer)) {
                LOGGER.warning("Phoenix Presentable received non-IntBuffer Glass Pixels");
                preparedPixels = null;
                return false;
            }

            IntBuffer destination = (IntBuffer) pixelsBuffer;
            // clear resets position and limit to full capacity so remaining() measures the whole
            // buffer, whatever an earlier use left behind.
            destination.clear();
            if (destination.remaining() < required) {
                LOGGER.warning("Phoenix Glass Pixels buffer too small. required=" + required
                                + " remaining=" + destination.remaining());
                preparedPixels = null;
                return false;
            }
            // The dirty rectangle must be recorded before the copy, because the copy walks history
            // up to and including this generation.
            long generation = ++frameGeneration;
            rememberNormalizedDirtyRegion(generation, dirtyRegion, width, height);
            copyFrameForPixelBuffer(destination, framebuffer, width, height, required, generation);
            // Rewound so the consumer reads the pixels from index 0.
            destination.rewind();
            return true;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Phoenix Presentable.prepare() failed", t);
            preparedPixels = null;
            return false;
        }
    }

    @Override
    public boolean present() {
        if (disposed) {
            return false;
        }

        // Only a buffer left by a successful prepare can be presented; nulling the field before
        // enqueueing means a buffer is enqueued at most once even if upload throws.
        if (preparedPixels == null) {
            return false;
        }

        if (presentableState.isViewClosed()) {
            preparedPixels = null;
            return false;
        }

        try {
            Pixels pixels = preparedPixels;
            preparedPixels = null;

            // The buffer is queued before uploadPixels is called so the upload can find it in the
            // source.
            pixelSource.enqueuePixels(pixels);
            presentableState.uploadPixels(pixelSource);
            return true;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Phoenix Presentable.present() failed", t);
            preparedPixels = null;
            return false;
        }
    }

    @Override
    public float getPixelScaleFactorX() {
        float scale = presentableState.getRenderScaleX();
        // A non-positive render scale is treated as 1.
        return scale > 0 ? scale : 1.0f;
    }

    @Override
    public float getPixelScaleFactorY() {
        float scale = presentableState.getRenderScaleY();
        return scale > 0 ? scale : 1.0f;
    }

    @Override
    public Screen getAssociatedScreen() {
        // The texture's own screen is tried first, then the window's; any failure reading the
        // window gives null.
        if (renderTarget != null) {
            Screen screen = renderTarget.getAssociatedScreen();
            if (screen != null) {
                return screen;
            }
        }

        try {
            if (presentableState.getWindow() == null) {
                return null;
            }
            return presentableState.getWindow().getScreen();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public Graphics createGraphics() {
        ensureValid();
        return renderTarget.createGraphics();
    }

    @Override
    public boolean isOpaque() {
        return opaque;
    }

    @Override
    public void setOpaque(boolean opaque) {
        // The flag is stored even without a texture so isOpaque still reports it.
        this.opaque = opaque;
        if (renderTarget != null) {
            renderTarget.setOpaque(opaque);
        }
    }

    @Override
    public boolean isMSAA() {
        return renderTarget != null && renderTarget.isMSAA();
    }

    @Override
    public int getPhysicalWidth() {
        return renderTarget != null ? renderTarget.getPhysicalWidth() : 0;
    }

    @Override
    public int getPhysicalHeight() {
        return renderTarget != null ? renderTarget.getPhysicalHeight() : 0;
    }

    @Override
    public int getContentX() {
        return renderTarget != null ? renderTarget.getContentX() : 0;
    }

    @Override
    public int getContentY() {
        return renderTarget != null ? renderTarget.getContentY() : 0;
    }

    @Override
    public int getContentWidth() {
        // The state's output size wins over the texture's content size when it is positive.
        int width = presentableState.getOutputWidth();
        if (width > 0) {
            return width;
        }
        return renderTarget != null ? renderTarget.getContentWidth() : 0;
    }

    @Override
    public int getContentHeight() {
        int height = presentableState.getOutputHeight();
        if (height > 0) {
            return height;
        }
        return renderTarget != null ? renderTarget.getContentHeight() : 0;
    }

    /**
     * A null region is stored as a full frame. Otherwise the edges are clamped to 0..width and
     * 0..height, with long sums so x plus width cannot overflow. Example on 800x600: x=-10, y=500,
     * w=100, h=200 becomes x=0, y=500, w=90, h=100, not full.
     */
    private void rememberNormalizedDirtyRegion(long generation, Rectangle dirtyRegion, int width, int height) {
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;
        boolean full = true;

        if (dirtyRegion != null) {
            int x1 = clampCoordinate(dirtyRegion.x, width);
            int y1 = clampCoordinate(dirtyRegion.y, height);
            int x2 = clampCoordinate((long) dirtyRegion.x + (long) dirtyRegion.width, width);
            int y2 = clampCoordinate((long) dirtyRegion.y + (long) dirtyRegion.height, height);

            // A negative width or height puts the far edge before the near one; collapsing it
            // gives an empty rectangle rather than a negative size.
            if (x2 < x1) {
                x2 = x1;
            }
            if (y2 < y1) {
                y2 = y1;
            }

            x = x1;
            y = y1;
            w = x2 - x1;
            h = y2 - y1;
            full = x == 0 && y == 0 && w == width && h == height;
        }

        // The slot is overwritten unconditionally; the generation stored alongside marks which
        // frame it now describes.
        int index = (int) (generation % DIRTY_HISTORY_SIZE);
        dirtyHistoryGeneration[index] = generation;
        dirtyHistoryX[index] = x;
        dirtyHistoryY[index] = y;
        dirtyHistoryWidth[index] = w;
        dirtyHistoryHeight[index] = h;
        dirtyHistoryFull[index] = full;
    }

    /**
     * Clamps into 0..maximum inclusive, so a right or bottom edge may equal the frame size.
     */
    private static int clampCoordinate(long value, int maximum) {
        if (value <= 0) {
            return 0;
        }
        if (value >= maximum) {
            return maximum;
        }
        return (int) value;
    }

    /**
     * A partial copy is tried only when this buffer last received an earlier generation no more
     * than eight frames back. Example: the buffer holds generation 5 and this is 7, so the
     * rectangles of 6 and 7 are merged and copied; if any of them is full or has been overwritten,
     * the whole frame is copied instead.
     */
    private void copyFrameForPixelBuffer(IntBuffer destination, int[] framebuffer, int width, int height, int required, long generation) {
        int bufferSlot = findOrAllocateTrackedBufferSlot(destination);
        long previousGeneration = trackedPixelBufferGenerations[bufferSlot];
        boolean useDirtyCopy = DIRTY_COPY_ENABLED
                && previousGeneration > 0L
                && generation > previousGeneration
                && (generation - previousGeneration) <= DIRTY_HISTORY_SIZE;

        int unionX1 = width;
        int unionY1 = height;
        int unionX2 = 0;
        int unionY2 = 0;
        boolean hasDirtyPixels = false;

        if (useDirtyCopy) {
            for (long g = previousGeneration + 1L; g <= generation; g++) {
                int historyIndex = (int) (g % DIRTY_HISTORY_SIZE);
                // An overwritten entry or a full-frame entry means the missed changes cannot be
                // bounded, so the code falls back to a full copy.
                if (dirtyHistoryGeneration[historyIndex] != g || dirtyHistoryFull[historyIndex]) {
                    useDirtyCopy = false;
                    break;
                }

                int w = dirtyHistoryWidth[historyIndex];
                int h = dirtyHistoryHeight[historyIndex];
                // Empty rectangles add nothing to the union.
                if (w <= 0 || h <= 0) {
                    continue;
                }

                int x = dirtyHistoryX[historyIndex];
                int y = dirtyHistoryY[historyIndex];
                unionX1 = Math.min(unionX1, x);
                unionY1 = Math.min(unionY1, y);
                unionX2 = Math.max(unionX2, x + w);
                unionY2 = Math.max(unionY2, y + h);
                hasDirtyPixels = true;
            }
        }

        // If every missed frame had an empty region, nothing is copied and the buffer keeps its
        // earlier pixels.
        if (useDirtyCopy && hasDirtyPixels) {
            int unionWidth = unionX2 - unionX1;
            int unionHeight = unionY2 - unionY1;
            long dirtyArea = (long) unionWidth * (long) unionHeight;
            long fullArea = (long) width * (long) height;
            // Example: union 400x300 on an 800x600 frame is 120000/480000 = 0.25, under the 0.70
            // default, so only the rectangle is copied; past the ratio a full copy is used.
            if (fullArea <= 0L || ((double) dirtyArea / (double) fullArea) > DIRTY_COPY_MAX_RATIO) {
                useDirtyCopy = false;
            } else {
                copyRectangle(destination, framebuffer, width, unionX1, unionY1, unionWidth, unionHeight);
            }
        }

        if (!useDirtyCopy) {
            // A full copy writes all width times height pixels from index 0.
            destination.position(0);
            destination.put(framebuffer, 0, required);
        }

        // Recorded after either path so the next use of this buffer knows which frame it holds.
        trackedPixelBufferGenerations[bufferSlot] = generation;
    }

    /**
     * The destination uses the same row stride as the framebuffer, so each pixel sits at the same
     * index in both.
     */
    private static void copyRectangle(IntBuffer destination, int[] framebuffer, int framebufferWidth,
                                      int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // Fast path for full-width bands: a single contiguous put().
        if (x == 0 && width == framebufferWidth) {
            // With x at 0 and full width, the rows are contiguous, so one put covers the whole
            // band.
            int offset = y * framebufferWidth;
            int length = width * height;
            destination.position(offset);
            destination.put(framebuffer, offset, length);
            return;
        }

        // Otherwise each row is copied separately, moving down one stride per row.
        int sourceOffset = y * framebufferWidth + x;
        for (int row = 0; row < height; row++) {
            destination.position(sourceOffset);
            destination.put(framebuffer, sourceOffset, width);
            sourceOffset += framebufferWidth;
        }
    }

    /**
     * Returns the slot already holding this buffer; otherwise it takes the first empty slot or
     * evicts the lowest generation. A newly taken slot gets generation 0, so that buffer's first
     * copy is always full.
     */
    private int findOrAllocateTrackedBufferSlot(IntBuffer buffer) {
        int emptySlot = -1;
        int oldestSlot = 0;
        long oldestGeneration = Long.MAX_VALUE;

        for (int i = 0; i < trackedPixelBuffers.length; i++) {
            if (trackedPixelBuffers[i] == buffer) {
                return i;
            }
            if (trackedPixelBuffers[i] == null && emptySlot < 0) {
                emptySlot = i;
            }
            // Empty slots carry generation 0 and would also win here, but an empty slot is
            // preferred anyway.
            if (trackedPixelBufferGenerations[i] < oldestGeneration) {
                oldestGeneration = trackedPixelBufferGenerations[i];
                oldestSlot = i;
            }
        }

        int slot = emptySlot >= 0 ? emptySlot : oldestSlot;
        trackedPixelBuffers[slot] = buffer;
        trackedPixelBufferGenerations[slot] = 0L;
        return slot;
    }

    private static double readDirtyCopyMaxRatio() {
        // Defaults to 0.70; a blank, unparsable or non-finite value falls back to it, and any
        // other value is clamped to 0.05..1.0, so 2 becomes 1.0.
        double value = 0.70;
        try {
            String configured = System.getProperty("phoenix.javafx.dirtyCopyMaxRatio");
            if (configured != null && configured.trim().length() > 0) {
                value = Double.parseDouble(configured.trim());
            }
        } catch (Throwable ignored) {
            value = 0.70;
        }

        if (!Double.isFinite(value)) {
            return 0.70;
        }
        return Math.max(0.05, Math.min(1.0, value));
    }

    /**
     * Fits the texture into the screen's visible area without ever scaling up, and centres it.
     * Example: a 1920x1080 texture on a 1280x800 visible area gives scale min(1, 0.667, 0.741) =
     * 0.667, fitted 1280x720, offset 0,40.
     */
    private void updatePresentationTransform() {
        PHOENIXRTTexture target = renderTarget;
        if (target == null || target.isSurfaceLost()) {
            return;
        }

        int logicalWidth = Math.max(1, target.getPhysicalWidth());
        int logicalHeight = Math.max(1, target.getPhysicalHeight());
        int availableWidth = logicalWidth;
        int availableHeight = logicalHeight;

        try {
            Screen screen = getAssociatedScreen();
            if (screen != null) {
                // Non-positive visible sizes are ignored and the texture size is kept; with no
                // screen the result is scale 1 with no offset.
                int visibleWidth = screen.getVisibleWidth();
                int visibleHeight = screen.getVisibleHeight();
                if (visibleWidth > 0) {
                    availableWidth = visibleWidth;
                }
                if (visibleHeight > 0) {
                    availableHeight = visibleHeight;
                }
            }
        } catch (Throwable t) {
            LOGGER.log(Level.FINE, "Phoenix Presentable could not read Screen visible bounds", t);
        }

        if (logicalWidth == lastTransformLogicalWidth
                && logicalHeight == lastTransformLogicalHeight
                && availableWidth == lastTransformAvailableWidth
                && availableHeight == lastTransformAvailableHeight) {
            return;
        }
        lastTransformLogicalWidth = logicalWidth;
        lastTransformLogicalHeight = logicalHeight;
        lastTransformAvailableWidth = availableWidth;
        lastTransformAvailableHeight = availableHeight;

        double scale = Math.min(
                1.0,
                Math.min(
                        (double) availableWidth / (double) logicalWidth,
                        (double) availableHeight / (double) logicalHeight));
        // Guards against a NaN or non-positive ratio reaching the fitted size.
        if (!Double.isFinite(scale) || scale <= 0.0) {
            scale = 1.0;
        }

        // Rounding is capped at the available size and floored at 1 so the fitted frame never
        // overflows the host or vanishes.
        int fittedWidth = Math.max(1, Math.min(availableWidth, (int) Math.round(logicalWidth * scale)));
        int fittedHeight = Math.max(1, Math.min(availableHeight, (int) Math.round(logicalHeight * scale)));
        int offsetX = Math.max(0, (availableWidth - fittedWidth) / 2);
        int offsetY = Math.max(0, (availableHeight - fittedHeight) / 2);

        presentationScale = scale;
        presentationWidth = fittedWidth;
        presentationHeight = fittedHeight;
        presentationOffsetX = offsetX;
        presentationOffsetY = offsetY;
        presentationAvailableWidth = availableWidth;
        presentationAvailableHeight = availableHeight;

        String log = logicalWidth + "x" + logicalHeight
                + " -> " + fittedWidth + "x" + fittedHeight
                + " host=" + availableWidth + "x" + availableHeight
                + " scale=" + scale
                + " offset=" + offsetX + "," + offsetY;
        // Logged only when the text changes, so repeated identical transforms stay quiet.
        if (!log.equals(lastPresentationLog)) {
            lastPresentationLog = log;
            LOGGER.info("Phoenix JavaFX presentation: " + log);
        }
    }

    public ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    /**
     * Package-level accessors throw IllegalStateException once disposed or when the surface is
     * lost.
     */
    PHOENIXRTTexture getRenderTargetTexture() {
        ensureValid();
        return renderTarget;
    }

    int[] getFramebuffer() {
        ensureValid();
        return renderTarget.getFramebuffer();
    }

    public double getPresentationScale() {
        return presentationScale;
    }

    public int getPresentationWidth() {
        return presentationWidth;
    }

    public int getPresentationHeight() {
        return presentationHeight;
    }

    public int getPresentationOffsetX() {
        return presentationOffsetX;
    }

    public int getPresentationOffsetY() {
        return presentationOffsetY;
    }

    public int getPresentationAvailableWidth() {
        return presentationAvailableWidth;
    }

    public int getPresentationAvailableHeight() {
        return presentationAvailableHeight;
    }

    public boolean isPresentationScaled() {
        // The small tolerance treats a scale that is 1 apart from rounding as unscaled.
        return presentationScale < 0.999999;
    }

    /**
     * Synchronized and idempotent; it drops the prepared and tracked buffers so later prepare or
     * present calls return false and ensureValid throws.
     */
    public synchronized void dispose() {
        if (disposed) {
            return;
        }

        disposed = true;
        preparedPixels = null;
        for (int i = 0; i < trackedPixelBuffers.length; i++) {
            trackedPixelBuffers[i] = null;
            trackedPixelBufferGenerations[i] = 0L;
        }

        if (renderTarget != null) {
            try {
                renderTarget.dispose();
            } catch (Throwable t) {
                LOGGER.log(Level.FINE, "Error disposing Phoenix Presentable RTTexture", t);
            }
            renderTarget = null;
        }

        LOGGER.info("Phoenix JavaFX Presentable disposed");
    }

    /**
     * Guards accessors that dereference renderTarget.
     */
    private void ensureValid() {
        if (disposed) {
            throw new IllegalStateException("Phoenix Presentable is disposed");
        }
        if (renderTarget == null || renderTarget.isSurfaceLost()) {
            throw new IllegalStateException("Phoenix Presentable render target is unavailable");
        }
    }

    /**
     * Picks the first positive value, otherwise 1.
     */
    private static int normalizeDimension(int preferred, int fallback) {
        if (preferred > 0) {
            return preferred;
        }
        if (fallback > 0) {
            return fallback;
        }
        return 1;
    }

    @Override
    public String toString() {
        // Built only from getters that tolerate a null texture, so it is usable after dispose.
        return "PHOENIXPresentable["
                + getPhysicalWidth() + "x" + getPhysicalHeight()
                + ", output=" + getContentWidth() + "x" + getContentHeight()
                + ", renderScale=" + getPixelScaleFactorX() + "x" + getPixelScaleFactorY()
                + ", presentation=" + presentationWidth + "x" + presentationHeight
                + "@" + presentationScale + "+" + presentationOffsetX + "," + presentationOffsetY
                + ", disposed=" + disposed
                + "]";
    }
}
