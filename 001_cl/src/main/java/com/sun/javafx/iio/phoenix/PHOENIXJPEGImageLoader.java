/*
 * Reads the whole input into memory at construction and rejects it unless the first two bytes are
 * the JPEG SOI marker, then on load decodes those bytes with android.graphics.BitmapFactory found
 * by reflection. The decoded ARGB pixels are fetched through Bitmap.getPixels, packed into 3-byte
 * RGB with alpha dropped, scaled when the requested size differs, and returned as a single
 * ImageFrame. Load and dispose are synchronized and share the disposed and loadStarted flags, so a
 * loader decodes at most once and refuses to load after dispose. Any bitmap that decoding returned
 * is recycled before load exits, whether it succeeds or fails.
 */
package com.sun.javafx.iio.phoenix;

import com.sun.javafx.iio.ImageFrame;
import com.sun.javafx.iio.ImageMetadata;
import com.sun.javafx.iio.ImageStorage;
import com.sun.javafx.iio.common.ImageLoaderImpl;
import com.sun.javafx.iio.common.ImageTools;
import com.sun.javafx.iio.jpeg.JPEGDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Phoenix JPEG image loader.
 *
 * - Checks only the SOI marker; decoding is done by Android's BitmapFactory,
 *   which is looked up reflectively.
 * - Converts decoded 32-bit ARGB pixels into JavaFX 3-byte RGB image storage.
 */
public final class PHOENIXJPEGImageLoader extends ImageLoaderImpl {

    private static final Logger LOGGER = Logger.getLogger(PHOENIXJPEGImageLoader.class.getName());

    /**
     * The complete encoded stream, kept for the single decode and cleared on dispose.
     */
    private byte[] encodedJpeg;
    private boolean disposed;
    /**
     * Set before decoding and never cleared, so a second load of frame 0 throws even if the first
     * one failed.
     */
    private boolean loadStarted;

    public PHOENIXJPEGImageLoader(InputStream input) throws IOException {
        super(JPEGDescriptor.getInstance());

        if (input == null) {
            throw new IllegalArgumentException("input == null!");
        }

        // Reads to end of stream; the stream is not closed here.
        encodedJpeg = readAllBytes(input);

        // Only the 0xFF 0xD8 start marker is checked, so a truncated or corrupt file passes here
        // and fails later during decoding.
        if (encodedJpeg.length < 2
                || (encodedJpeg[0] & 0xFF) != 0xFF
                || (encodedJpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("Invalid JPEG stream: SOI marker not found");
        }

        LOGGER.info("PHOENIXJPEGImageLoader initialized. encodedBytes="
                + encodedJpeg.length);
    }

    @Override
    public synchronized ImageFrame load(int imageIndex,
                                        int width,
                                        int height,
                                        boolean preserveAspectRatio,
                                        boolean smooth) throws IOException {
        // Only frame 0 exists; other indices return null without touching any state.
        if (imageIndex != 0) {
            return null;
        }

        if (disposed) {
            throw new IOException("PHOENIXJPEGImageLoader is disposed");
        }

        if (loadStarted) {
            throw new IllegalStateException("Recursive/repeated JPEG loading is not allowed");
        }
        // Set before decoding so that a failing decode still uses up the single allowed load.
        loadStarted = true;

        Object bitmap = null;
        try {
            bitmap = decodeAndroidBitmap(encodedJpeg);
            if (bitmap == null) {
                throw new IOException("Android BitmapFactory could not decode JPEG stream");
            }

            int sourceWidth = invokeInt(bitmap, "getWidth");
            int sourceHeight = invokeInt(bitmap, "getHeight");
            if (sourceWidth <= 0 || sourceHeight <= 0) {
                throw new IOException("Invalid decoded JPEG dimensions: "
                        + sourceWidth + "x" + sourceHeight);
            }

            int pixelCount;
            try {
                // Guards the int[] allocation: for example 50000x50000 gives 2.5e9, which
                // overflows int and becomes an IOException instead of a negative array size.
                pixelCount = Math.multiplyExact(sourceWidth, sourceHeight);
            } catch (ArithmeticException e) {
                throw new IOException("JPEG dimensions are too large: "
                        + sourceWidth + "x" + sourceHeight, e);
            }

            int[] argb = new int[pixelCount];
            copyBitmapPixels(bitmap, argb, sourceWidth, sourceHeight);
            // toRgb multiplies by 3 as well: 30000x30000 gives 9e8 pixels, which fits in an int,
            // but 2.7e9 bytes does not, so that case fails there.
            byte[] rgb = toRgb(argb, sourceWidth, sourceHeight);

            // Combines the requested width and height with the source size and the aspect flag;
            // the result must be positive in both dimensions.
            int[] targetDimensions = ImageTools.computeDimensions(sourceWidth, sourceHeight,
                    width, height, preserveAspectRatio);
            int targetWidth = targetDimensions[0];
            int targetHeight = targetDimensions[1];
            if (targetWidth <= 0 || targetHeight <= 0) {
                throw new IOException("Invalid target JPEG dimensions: "
                        + targetWidth + "x" + targetHeight);
            }

            ImageMetadata metadata = new ImageMetadata(null, Boolean.TRUE,
                    null, null, null, null, null,
                    targetWidth, targetHeight,
                    null, null, null);
            // Reports the target size to listeners before the pixels are returned.
            updateImageMetadata(metadata);

            // Wraps the RGB array without copying; scaling, when it happens, treats the buffer as
            // 3 bytes per pixel.
            ByteBuffer imageBuffer = ByteBuffer.wrap(rgb);
            if (targetWidth != sourceWidth || targetHeight != sourceHeight) {
                imageBuffer = ImageTools.scaleImage(imageBuffer,
                        sourceWidth, sourceHeight,
                        3,
                        targetWidth, targetHeight,
                        smooth);
            }

            updateImageProgress(100.0F);
            LOGGER.info("Phoenix JPEG decoded " + sourceWidth + "x" + sourceHeight
                    + " -> " + targetWidth + "x" + targetHeight
                    + " smooth=" + smooth
                    + " preserveAspectRatio=" + preserveAspectRatio);
            // The stride is targetWidth*3 because rows are packed with no padding.
            return new ImageFrame(ImageStorage.ImageType.RGB,
                    imageBuffer,
                    targetWidth,
                    targetHeight,
                    Math.multiplyExact(targetWidth, 3),
                    null,
                    metadata);
        } catch (IOException e) {
            // IOExceptions pass through unchanged; anything else, Errors included, is wrapped
            // below with reflection wrappers removed.
            throw e;
        } catch (Throwable t) {
            throw new IOException("Phoenix Android JPEG decoding failed", unwrap(t));
        } finally {
            // bitmap is still null when decoding threw or returned nothing, and
            // recycleBitmapQuietly skips that case.
            recycleBitmapQuietly(bitmap);
        }
    }

    @Override
    public synchronized void dispose() {
        // Calling dispose twice has no further effect.
        if (disposed) {
            return;
        }
        disposed = true;
        // Frees the encoded bytes; load checks disposed before it could use them.
        encodedJpeg = null;
        LOGGER.info("PHOENIXJPEGImageLoader disposed");
    }

    private static Object decodeAndroidBitmap(byte[] jpeg) throws Exception {
        // Looked up on every call; off Android this throws ClassNotFoundException, which load
        // turns into an IOException.
        Class<?> bitmapFactoryClass = Class.forName("android.graphics.BitmapFactory");
        Method decodeStream = bitmapFactoryClass.getMethod("decodeStream", InputStream.class);

        ByteArrayInputStream input = new ByteArrayInputStream(jpeg);
        try {
            // A static invocation; BitmapFactory returns null for data it cannot decode, and load
            // turns that into an IOException.
            return decodeStream.invoke(null, input);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception so callers see the real cause instead of the
            // reflection wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw e;
        } finally {
            try {
                input.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void copyBitmapPixels(Object bitmap, int[] destination, int width, int height)
            throws Exception {
        Method getPixels = bitmap.getClass().getMethod("getPixels",
                int[].class, int.class, int.class, int.class, int.class, int.class, int.class);
        try {
            // Offset 0, stride width, origin (0,0) and the full size fill destination row by row
            // with no gaps, which is the layout toRgb reads.
            getPixels.invoke(bitmap, destination, 0, width, 0, 0, width, height);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw e;
        }
    }

    private static int invokeInt(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        try {
            Object value = method.invoke(target);
            // getWidth and getHeight return int, which reflection boxes as Integer, so this check
            // only rejects an unexpected return type.
            if (!(value instanceof Number)) {
                throw new IllegalStateException(methodName + "() did not return a numeric value");
            }
            return ((Number)value).intValue();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw e;
        }
    }

    private static byte[] toRgb(int[] argb, int width, int height) throws IOException {
        int pixels;
        int required;
        try {
            pixels = Math.multiplyExact(width, height);
            required = Math.multiplyExact(pixels, 3);
        } catch (ArithmeticException e) {
            throw new IOException("JPEG RGB buffer is too large", e);
        }

        // Rejects a pixel array shorter than width*height before any indexing.
        if (argb == null || argb.length < pixels) {
            throw new IOException("Invalid Android JPEG pixel buffer");
        }

        byte[] rgb = new byte[required];
        int src = 0;
        int dst = 0;
        for (int i = 0; i < pixels; i++) {
            int pixel = argb[src++];
            // Worked example: pixel 0x80FF4020 becomes the bytes FF 40 20 and its alpha 0x80 is
            // discarded.
            rgb[dst++] = (byte)((pixel >>> 16) & 0xFF);
            rgb[dst++] = (byte)((pixel >>> 8) & 0xFF);
            rgb[dst++] = (byte)(pixel & 0xFF);
        }
        return rgb;
    }

    private static byte[] readAllBytes(InputStream input) throws IOException {
        // The starting sizes only set buffer capacity; streams of any length are read.
        ByteArrayOutputStream output = new ByteArrayOutputStream(32 * 1024);
        byte[] buffer = new byte[16 * 1024];
        int read;
        // Stops only at -1; zero-length reads are skipped instead of ending the loop.
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void recycleBitmapQuietly(Object bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            Method recycle = bitmap.getClass().getMethod("recycle");
            recycle.invoke(bitmap);
        } catch (Throwable t) {
            // Failures are logged at FINE and never rethrown, so cleanup cannot replace the result
            // or exception of load.
            LOGGER.log(Level.FINE, "Phoenix JPEG bitmap recycle ignored: " + t, t);
        }
    }

    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Follows nested InvocationTargetExceptions until it reaches a different type or one whose
        // cause is null.
        while (current instanceof InvocationTargetException
                && ((InvocationTargetException)current).getCause() != null) {
            current = ((InvocationTargetException)current).getCause();
        }
        return current;
    }
}
