/*
 * Passes texture memory limits to BaseResourcePool's constructor and answers its size queries for
 * Phoenix textures. Target and maximum come from system properties given in megabytes, with a 16
 * MB floor on the target and a maximum never below the target. Each resource is charged zero
 * bytes. Estimates use saturating arithmetic so that huge sizes clamp to Long.MAX_VALUE instead of
 * wrapping.
 */
package com.sun.prism.phoenix;

import com.sun.prism.PixelFormat;
import com.sun.prism.impl.BaseResourcePool;
import com.sun.prism.impl.TextureResourcePool;

import java.util.logging.Logger;

public final class PHOENIXTextureResourcePool extends BaseResourcePool<Object> implements TextureResourcePool<Object> {
    private static final Logger LOGGER = Logger.getLogger(PHOENIXTextureResourcePool.class.getName());

    private static final long DEFAULT_TARGET_BYTES = 64L * 1024L * 1024L;
    private static final long DEFAULT_MAX_BYTES = 256L * 1024L * 1024L;

    public PHOENIXTextureResourcePool() {
        super(getConfiguredTarget(), getConfiguredMaximum());
        LOGGER.info("Phoenix JavaFX TextureResourcePool created. target=" + target() + " max=" + max());
    }

    @Override
    public long size(Object resource) {
        if (resource == null) {
            return 0L;
        }
        // No resource is charged against this pool.
        return 0L;
    }

    @Override
    public long estimateTextureSize(int width, int height, PixelFormat format) {
        if (width <= 0 || height <= 0) {
            return 0L;
        }
        if (format == null) {
            return safeMultiply(safeMultiply(width, height), 4L);
        }
        int bytesPerUnit;
        try {
            bytesPerUnit = format.getBytesPerPixelUnit();
        } catch (Throwable ignored) {
            bytesPerUnit = 4;
        }
        if (bytesPerUnit <= 0) {
            bytesPerUnit = 4;
        }
        long bytes = safeMultiply(width, height);
        return safeMultiply(bytes, bytesPerUnit);
    }

    @Override
    public long estimateRTTextureSize(int width, int height, boolean hasDepth) {
        if (width <= 0 || height <= 0) {
            return 0L;
        }
        long pixelCount = safeMultiply(width, height);
        long colorBytes = safeMultiply(pixelCount, 4L);
        if (!hasDepth) {
            return colorBytes;
        }
        // Depth buffer is estimated at 4 bytes per pixel.
        long depthBytes = safeMultiply(pixelCount, 4L);
        return safeAdd(colorBytes, depthBytes);
    }

    /**
     * Returns 0 when either factor is zero or negative, and Long.MAX_VALUE when the product would
     * overflow, so estimates stay non-negative.
     */
    private static long safeMultiply(long a, long b) {
        if (a <= 0L || b <= 0L) {
            return 0L;
        }
        if (a > Long.MAX_VALUE / b) {
            return Long.MAX_VALUE;
        }
        return a * b;
    }

    /**
     * Negative inputs and overflowing sums both saturate to Long.MAX_VALUE.
     */
    private static long safeAdd(long a, long b) {
        if (a < 0L || b < 0L) {
            return Long.MAX_VALUE;
        }
        if (Long.MAX_VALUE - a < b) {
            return Long.MAX_VALUE;
        }
        return a + b;
    }

    /**
     * A configured value below 16 MB is raised to 16 MB; a setting of 8 yields 16,777,216 bytes.
     */
    private static long getConfiguredTarget() {
        long configured = getConfiguredMegabytes("phoenix.javafx.texture.target.mb", DEFAULT_TARGET_BYTES);
        return Math.max(16L * 1024L * 1024L, configured);
    }

    /**
     * Reads the target again so that the maximum is never smaller than it; a maximum of 32 with a
     * target of 64 gives a 64 MB maximum.
     */
    private static long getConfiguredMaximum() {
        long configured = getConfiguredMegabytes("phoenix.javafx.texture.max.mb", DEFAULT_MAX_BYTES);
        long target = getConfiguredTarget();
        return Math.max(target, configured);
    }

    /**
     * Blank, zero or negative values fall back to the default, and an unparsable value does too
     * after logging a warning. Valid values are megabytes converted to bytes.
     */
    private static long getConfiguredMegabytes(String property, long defaultBytes) {
        try {
            String raw = System.getProperty(property, "");
            if (raw == null || raw.trim().isEmpty()) {
                return defaultBytes;
            }
            long megabytes = Long.parseLong(raw.trim());
            if (megabytes <= 0L) {
                return defaultBytes;
            }
            return safeMultiply(megabytes, 1024L * 1024L);
        } catch (Throwable t) {
            LOGGER.warning("Invalid Phoenix JavaFX texture pool property " + property + "; using default");
            return defaultBytes;
        }
    }

    @Override
    public String toString() {
        return "PHOENIXTextureResourcePool[managed=" + managed() + ", target=" + target() + ", max=" + max() + "]";
    }
}
