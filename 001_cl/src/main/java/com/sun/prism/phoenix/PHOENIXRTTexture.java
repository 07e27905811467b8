/*
 * Provides a render-target texture whose pixels live in a premultiplied ARGB int array inherited
 * from PHOENIXTexture, with the content area at an origin inside a wider physical buffer.
 * PHOENIXGraphics objects from createGraphics draw into it, reaching the array through
 * getFramebuffer, getFramebufferStride and clearFramebuffer. readPixels copies a content-relative
 * rectangle into an IntBuffer or ByteBuffer. Each successful copy bumps a static counter shared by
 * all instances, which throttles debug tracing. getPixels hands back null.
 */
package com.sun.prism.phoenix;

import com.sun.glass.ui.Screen;
import com.sun.prism.Graphics;
import com.sun.prism.PixelFormat;
import com.sun.prism.RTTexture;
import com.sun.prism.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class PHOENIXRTTexture extends PHOENIXTexture implements RTTexture {

    /**
     * Main Glass screen if it could be fetched at construction, otherwise null;
     * getAssociatedScreen returns it as is.
     */
    private final Screen associatedScreen;
    private final boolean msaa;
    /**
     * Volatile, so a value set by setOpaque on one thread is seen by isOpaque on another; it
     * starts false.
     */
    private volatile boolean opaque;

    public PHOENIXRTTexture(PHOENIXResourceFactory resourceFactory,
                            int width,
                            int height,
                            Texture.WrapMode wrapMode) {
        this(resourceFactory, width, height, wrapMode, false);
    }

    public PHOENIXRTTexture(PHOENIXResourceFactory resourceFactory,
                            int width,
                            int height,
                            Texture.WrapMode wrapMode,
                            boolean msaa) {
        // The format is fixed to INT_ARGB_PRE, which is what lets readPixels and clearFramebuffer
        // treat the storage as premultiplied ARGB ints, and mipmapping is off.
        super(resourceFactory, PixelFormat.INT_ARGB_PRE, wrapMode, width, height, false);
        this.msaa = msaa;
        Screen screen = null;
        // Any Throwable from the lookup is swallowed, so construction never fails because of it.
        try {
            screen = Screen.getMainScreen();
        } catch (Throwable ignored) {
            // No Glass main screen available; leave the associated screen unset.
        }
        this.associatedScreen = screen;
        if (DEBUG) {
            System.out.println("[PhoenixFX] PHOENIXRTTexture created"
                    + " content=" + getContentWidth() + "x" + getContentHeight()
                    + " physical=" + getPhysicalWidth() + "x" + getPhysicalHeight()
                    + " contentOrigin=" + getContentX() + "," + getContentY()
                    + " msaa=" + msaa);
        }
    }

    @Override
    public int[] getPixels() {
        ensureValid();
        if (DEBUG) {
            long count = READBACK_COUNT.get();
            if (count == 0L) {
                System.out.println("[PhoenixFX] PHOENIXRTTexture.getPixels(): forcing OpenJFX readPixels() path");
            }
        }
        return null;
    }

    @Override
    public boolean readPixels(Buffer dst) {
        // Reads the whole content area, not the physical buffer with its padding.
        return readPixels(dst, 0, 0, getContentWidth(), getContentHeight());
    }

    @Override
    public boolean readPixels(Buffer dst, int x, int y, int w, int h) {
        ensureValid();
        // Coordinates are relative to the content area: with content 100x50, x=90,w=10 passes but
        // x=91,w=10 gives false, as do zero sizes and a null buffer.
        if (dst == null || x < 0 || y < 0 || w <= 0 || h <= 0
                || x + w > getContentWidth() || y + h > getContentHeight()) {
            return false;
        }

        int[] src = getIntPixels();
        if (src == null) {
            return false;
        }
        int stride = getPhysicalWidth();
        int contentX = getContentX();
        int contentY = getContentY();
        // One past the last int the final row touches, computed in long. For stride 100, content
        // origin 2,3, x=1, y=1, w=10, h=5 it is (3+1+5-1)*100 + 2+1+10 = 813, which must not
        // exceed src.length.
        long lastExclusive = (long) (contentY + y + h - 1) * stride + contentX + x + w;
        if (lastExclusive < 0 || lastExclusive > src.length) {
            if (DEBUG) {
                System.out.println("[PhoenixFX] PHOENIXRTTexture.readPixels(): invalid storage bounds"
                        + " source.length=" + src.length + " lastExclusive=" + lastExclusive);
            }
            return false;
        }

        // Rows are copied unchanged as premultiplied ARGB ints. If fewer than w*h ints remain, the
        // result is false and the buffer is untouched. The copy goes through a duplicate, so the
        // caller's position stays where it was and the same buffer can be uploaded next.
        if (dst instanceof IntBuffer) {
            IntBuffer out = ((IntBuffer) dst).duplicate();
            long required = (long) w * h;
            if (out.remaining() < required) {
                return false;
            }
            for (int row = 0; row < h; row++) {
                // Rows are stride ints apart, and the content origin shifts both axes.
                int sourceOffset = (contentY + y + row) * stride + contentX + x;
                out.put(src, sourceOffset, w);
            }
            traceReadback(src, stride, contentX + x, contentY + y, w, h);
            return true;
        }

        if (dst instanceof ByteBuffer) {
            ByteBuffer out = ((ByteBuffer) dst).duplicate();
            long required = (long) w * h * 4L;
            if (out.remaining() < required) {
                return false;
            }
            for (int row = 0; row < h; row++) {
                int sourceOffset = (contentY + y + row) * stride + contentX + x;
                for (int col = 0; col < w; col++) {
                    int pixel = src[sourceOffset + col];
                    // Each pixel becomes the bytes A, R, G, B, so 0x80FF0000 gives 0x80, 0xFF,
                    // 0x00, 0x00. Single-byte puts make the order independent of the buffer's byte
                    // order.
                    out.put((byte) ((pixel >>> 24) & 0xFF));
                    out.put((byte) ((pixel >>> 16) & 0xFF));
                    out.put((byte) ((pixel >>> 8) & 0xFF));
                    out.put((byte) (pixel & 0xFF));
                }
            }
            traceReadback(src, stride, contentX + x, contentY + y, w, h);
            return true;
        }
        return false;
    }

    private static void traceReadback(int[] src, int stride, int rx, int ry, int w, int h) {
        // The counter advances on every successful read even with debug off, so it works as a
        // frame number; output appears for reads 1 to 5 and then every 120th.
        long readCount = READBACK_COUNT.incrementAndGet();
        if (!DEBUG || (readCount > 5L && readCount % 120L != 0L)) {
            return;
        }

        int samples = 0;
        int nonZero = 0;
        int nonTransparent = 0;
        // Samples roughly a 16 by 16 grid; an axis shorter than 16 gets step 1 and is sampled
        // fully.
        int stepX = Math.max(1, w / 16);
        int stepY = Math.max(1, h / 16);
        for (int yy = 0; yy < h; yy += stepY) {
            int row = (ry + yy) * stride + rx;
            for (int xx = 0; xx < w; xx += stepX) {
                int index = row + xx;
                if (index < 0 || index >= src.length) {
                    continue;
                }
                int pixel = src[index];
                samples++;
                if (pixel != 0) {
                    nonZero++;
                }
                // Alpha is the top byte, so this counts pixels that are not fully transparent,
                // while nonZero also counts 0x00000001.
                if ((pixel >>> 24) != 0) {
                    nonTransparent++;
                }
            }
        }
        System.out.println("[PhoenixFX] PHOENIXRTTexture.readPixels"
                + " frame=" + readCount
                + " region=" + w + "x" + h
                + " stride=" + stride
                + " origin=" + rx + "," + ry
                + " samples=" + samples
                + " nonZero=" + nonZero
                + " nonTransparent=" + nonTransparent);
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    public Screen getAssociatedScreen() {
        return associatedScreen;
    }

    @Override
    public Graphics createGraphics() {
        ensureValid();
        return new PHOENIXGraphics(this);
    }

    @Override
    public boolean isOpaque() {
        return opaque;
    }

    @Override
    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    @Override
    public boolean isMSAA() {
        return msaa;
    }

    /**
     * Rows are getFramebufferStride ints long, and content starts at getContentX, getContentY.
     */
    int[] getFramebuffer() {
        ensureValid();
        return getIntPixels();
    }

    void clearFramebuffer(int argbPre) {
        ensureValid();
        int[] framebuffer = getIntPixels();
        if (framebuffer == null) {
            return;
        }
        // Fills the whole physical array, padding included; the value is premultiplied, such as
        // 0xFF000000 for opaque black.
        Arrays.fill(framebuffer, argbPre);
    }

    int getFramebufferStride() {
        return getPhysicalWidth();
    }

    @Override
    public String toString() {
        return "PHOENIXRTTexture[" + getPhysicalWidth() + "x" + getPhysicalHeight()
                + ", content=" + getContentWidth() + "x" + getContentHeight()
                + ", origin=" + getContentX() + "," + getContentY()
                + ", opaque=" + opaque
                + ", msaa=" + msaa + "]";
    }

    /**
     * Read once at class load; when false, tracing is skipped, but the counter still counts.
     */
    private static final boolean DEBUG =
            Boolean.getBoolean("phoenix.javafx.render.debug");

    /**
     * Being shared, the first-read note in getPixels and the trace throttling depend on reads
     * across all render targets.
     */
    private static final AtomicLong READBACK_COUNT =
            new AtomicLong();
}
