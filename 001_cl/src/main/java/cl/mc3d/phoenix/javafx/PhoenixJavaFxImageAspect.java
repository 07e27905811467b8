/*
 * Intercepts calls that construct a JavaFX Image from an InputStream and, on Phoenix/Android
 * runtimes, decodes JPEG data through AWT instead of JavaFX's own loader. Each advice reads the
 * whole stream into memory and sniffs the first bytes. It then either hands the buffered bytes
 * back to the original constructor or passes them to createPhoenixFxImage. That path decodes with
 * the AWT Toolkit, forces the pixels out with a PixelGrabber, and optionally rescales. It then
 * copies the ARGB pixels into a WritableImage built reflectively through the JavaFX class loader,
 * which is returned in place of the constructed Image.
 */
package cl.mc3d.phoenix.javafx;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public final class PhoenixJavaFxImageAspect {

    private static final Logger LOGGER = Logger.getLogger(PhoenixJavaFxImageAspect.class.getName());

    /**
     * A call pointcut, so only constructor calls in woven code are affected; null streams and
     * non-Phoenix runtimes go straight to the original constructor.
     */
    @Around("call(javafx.scene.image.Image.new(java.io.InputStream)) && args(inputStream)")
    public Object aroundImageInputStream(
            final ProceedingJoinPoint joinPoint,
            final InputStream inputStream
    ) throws Throwable {

        if (!isPhoenixAndroidRuntime()) {
            return joinPoint.proceed();
        }

        if (inputStream == null) {
            return joinPoint.proceed();
        }

        // The stream is consumed completely here, so the original constructor could no longer read
        // it; the non-JPEG path therefore passes a new ByteArrayInputStream over the same bytes.
        final byte[] encoded = readAllBytes(inputStream);

        if (!isJpeg(encoded)) {
            return joinPoint.proceed(new Object[]{new ByteArrayInputStream(encoded)});
        }

        LOGGER.info("Phoenix JavaFX Image(InputStream): JPEG intercepted, bytes=" + encoded.length);

        // Zero sizes count as not requested, so scaleIfRequested keeps the decoded dimensions.
        return createPhoenixFxImage(joinPoint, encoded, 0.0d, 0.0d, false, false);
    }

    /**
     * Same flow for the sized constructor; the sizing arguments are forwarded unchanged to either
     * the original constructor or the AWT path.
     */
    @Around(
            "call(javafx.scene.image.Image.new("
                    + "java.io.InputStream,double,double,boolean,boolean)) && "
                    + "args(inputStream,requestedWidth,requestedHeight,preserveRatio,smooth)"
    )
    public Object aroundImageInputStreamSized(
            final ProceedingJoinPoint joinPoint,
            final InputStream inputStream,
            final double requestedWidth,
            final double requestedHeight,
            final boolean preserveRatio,
            final boolean smooth
    ) throws Throwable {

        if (!isPhoenixAndroidRuntime()) {
            return joinPoint.proceed();
        }

        if (inputStream == null) {
            return joinPoint.proceed();
        }

        final byte[] encoded = readAllBytes(inputStream);

        if (!isJpeg(encoded)) {
            // The new argument array replaces only the stream; the other four values keep their
            // positions in the constructor's parameter order.
            return joinPoint.proceed(new Object[]{
                    new ByteArrayInputStream(encoded),
                    requestedWidth,
                    requestedHeight,
                    preserveRatio,
                    smooth
            });
        }

        LOGGER.info("Phoenix JavaFX Image(InputStream,...): JPEG intercepted, bytes="
                + encoded.length
                + ", requested="
                + requestedWidth
                + "x"
                + requestedHeight
                + ", preserveRatio="
                + preserveRatio
                + ", smooth="
                + smooth);

        return createPhoenixFxImage(
                joinPoint,
                encoded,
                requestedWidth,
                requestedHeight,
                preserveRatio,
                smooth
        );
    }

    /**
     * Builds the replacement Image for the JPEG path. Any failure, from decoding to reflection, is
     * logged at SEVERE and rethrown, so the caller's constructor call fails with that throwable
     * instead of falling back to JavaFX decoding.
     */
    private static Object createPhoenixFxImage(
            final ProceedingJoinPoint joinPoint,
            final byte[] encoded,
            final double requestedWidth,
            final double requestedHeight,
            final boolean preserveRatio,
            final boolean smooth
    ) throws Throwable {

        Image awtImage = null;

        try {
            // createImage only prepares a lazily decoded image; materializeAwtImage is what forces
            // decoding and exposes its errors.
            awtImage = Toolkit.getDefaultToolkit().createImage(encoded);

            if (awtImage == null) {
                throw new IOException("AWT Toolkit returned null while decoding JPEG");
            }

            final BufferedImage source = materializeAwtImage(awtImage);

            final BufferedImage image = scaleIfRequested(
                    source,
                    requestedWidth,
                    requestedHeight,
                    preserveRatio,
                    smooth
            );

            // The declaring type of the intercepted constructor is the JavaFX Image class as seen
            // by the call site.
            final Class<?> javaFxImageClass =
                    joinPoint.getSignature().getDeclaringType();

            ClassLoader javaFxClassLoader = javaFxImageClass.getClassLoader();

            // A null loader means the bootstrap loader defined the class, so the thread's context
            // loader is tried instead; createWritableImage rejects null if that is absent too.
            if (javaFxClassLoader == null) {
                javaFxClassLoader = Thread.currentThread().getContextClassLoader();
            }

            final Object writableImage =
                    createWritableImage(javaFxClassLoader, image);

            // The returned object replaces the constructor result, so it must be assignable to the
            // Image class the call site expects; a WritableImage from another loader fails this
            // check.
            if (!javaFxImageClass.isInstance(writableImage)) {
                throw new IllegalStateException(
                        "Phoenix WritableImage is not an instance of "
                                + javaFxImageClass.getName()
                                + " loaded by "
                                + javaFxClassLoader
                );
            }

            LOGGER.info("Phoenix JavaFX JPEG converted through AWT/Cacio: "
                    + source.getWidth()
                    + "x"
                    + source.getHeight()
                    + " -> "
                    + image.getWidth()
                    + "x"
                    + image.getHeight()
                    + ", loader="
                    + javaFxClassLoader);

            return writableImage;
        } catch (final Throwable throwable) {
            LOGGER.log(
                    Level.SEVERE,
                    "Phoenix JavaFX JPEG AWT/Cacio conversion failed",
                    throwable
            );
            throw throwable;
        }
    }

    /**
     * Converts an AWT Image into a TYPE_INT_ARGB BufferedImage. Width and height of -1 ask the
     * grabber for the whole image, and forceRGB=true requests pixels in the default ARGB model,
     * which is why an int[] is required below. grabPixels blocks until decoding finishes and
     * returns false if it was aborted or hit an error.
     */
    private static BufferedImage materializeAwtImage(final Image awtImage)
            throws Exception {

        final PixelGrabber grabber = new PixelGrabber(
                awtImage,
                0,
                0,
                -1,
                -1,
                true
        );

        final boolean completed = grabber.grabPixels();

        if (!completed) {
            throw new IOException("AWT/Cacio JPEG decoding did not complete");
        }

        final int width = grabber.getWidth();
        final int height = grabber.getHeight();

        if (width <= 0 || height <= 0) {
            throw new IOException(
                    "Invalid JPEG dimensions decoded by AWT/Cacio: "
                            + width
                            + "x"
                            + height
            );
        }

        final Object pixels = grabber.getPixels();

        if (!(pixels instanceof int[])) {
            throw new IOException(
                    "AWT/Cacio JPEG decoder did not provide ARGB int[] pixels"
            );
        }

        final int[] argb = (int[]) pixels;
        // multiplyExact throws ArithmeticException instead of wrapping when width*height exceeds
        // the int range; the buffer must then hold one int per pixel with a row stride of width.
        final int required = Math.multiplyExact(width, height);

        if (argb.length < required) {
            throw new IOException("Incomplete AWT/Cacio JPEG pixel buffer");
        }

        final BufferedImage image =
                new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        image.setRGB(0, 0, width, height, argb, 0, width);

        return image;
    }

    /**
     * Values that are not greater than zero, including NaN, count as not requested. Without
     * preserveRatio each requested side is set independently; with it one scale is applied to both
     * sides, the smaller ratio when both are given. For an 800x600 source and a 200x200 request,
     * ignoring ratio gives 200x200, while preserving gives scale min(0.25, 0.333) = 0.25, so
     * 200x150. Width 400 alone gives 400x300 with ratio and 400x600 without.
     */
    private static BufferedImage scaleIfRequested(
            final BufferedImage source,
            final double requestedWidth,
            final double requestedHeight,
            final boolean preserveRatio,
            final boolean smooth
    ) {
        final int sourceWidth = source.getWidth();
        final int sourceHeight = source.getHeight();

        int targetWidth = sourceWidth;
        int targetHeight = sourceHeight;

        final boolean hasRequestedWidth = requestedWidth > 0.0d;
        final boolean hasRequestedHeight = requestedHeight > 0.0d;

        if (!hasRequestedWidth && !hasRequestedHeight) {
            return source;
        }

        if (!preserveRatio) {
            if (hasRequestedWidth) {
                targetWidth = positiveDimension(requestedWidth);
            }

            if (hasRequestedHeight) {
                targetHeight = positiveDimension(requestedHeight);
            }
        } else {
            final double scale;

            if (hasRequestedWidth && hasRequestedHeight) {
                scale = Math.min(
                        requestedWidth / sourceWidth,
                        requestedHeight / sourceHeight
                );
            } else if (hasRequestedWidth) {
                scale = requestedWidth / sourceWidth;
            } else {
                scale = requestedHeight / sourceHeight;
            }

            // Each side is rounded and kept at least 1 pixel, so a tiny scale still yields a 1x1
            // image.
            targetWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
            targetHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
        }

        // An unchanged size returns the source itself rather than a redrawn copy.
        if (targetWidth == sourceWidth && targetHeight == sourceHeight) {
            return source;
        }

        final BufferedImage scaled =
                new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);

        // smooth selects bilinear interpolation and quality rendering, otherwise nearest neighbour
        // and speed; the graphics context is disposed even if drawing throws.
        final Graphics2D graphics = scaled.createGraphics();

        try {
            graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    smooth
                            ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                            : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
            );
            graphics.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    smooth
                            ? RenderingHints.VALUE_RENDER_QUALITY
                            : RenderingHints.VALUE_RENDER_SPEED
            );
            graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
        }

        return scaled;
    }

    /**
     * Everything here goes through reflection against the given loader, so this class needs no
     * compile-time JavaFX types and the WritableImage comes from the same JavaFX classes the
     * caller uses. All pixels are written in a single setPixels call on its PixelWriter.
     */
    private static Object createWritableImage(
            final ClassLoader javaFxClassLoader,
            final BufferedImage bufferedImage
    ) throws Exception {

        // Reached only when both the Image class loader and the context loader are null.
        if (javaFxClassLoader == null) {
            throw new ClassNotFoundException("JavaFX ClassLoader is null");
        }

        final Class<?> writableImageClass = Class.forName(
                "javafx.scene.image.WritableImage",
                true,
                javaFxClassLoader
        );

        final Object writableImage = writableImageClass
                .getConstructor(int.class, int.class)
                .newInstance(bufferedImage.getWidth(), bufferedImage.getHeight());

        final Object pixelWriter = writableImageClass
                .getMethod("getPixelWriter")
                .invoke(writableImage);

        final Class<?> pixelFormatClass = Class.forName(
                "javafx.scene.image.PixelFormat",
                true,
                javaFxClassLoader
        );

        // getIntArgbInstance is the non-premultiplied int ARGB format, matching what
        // BufferedImage.getRGB returns in the default color model, so pixel values are copied
        // without conversion.
        final Method getIntArgbInstance =
                pixelFormatClass.getMethod("getIntArgbInstance");

        final Object pixelFormat = getIntArgbInstance.invoke(null);

        final Class<?> pixelWriterClass = Class.forName(
                "javafx.scene.image.PixelWriter",
                true,
                javaFxClassLoader
        );

        // The signature is setPixels(x, y, w, h, format, buffer, offset, scanlineStride); the
        // format parameter must be the PixelFormat class from the same loader, or getMethod fails.
        final Method setPixels = pixelWriterClass.getMethod(
                "setPixels",
                int.class,
                int.class,
                int.class,
                int.class,
                pixelFormatClass,
                int[].class,
                int.class,
                int.class
        );

        final int width = bufferedImage.getWidth();
        final int height = bufferedImage.getHeight();

        // A null array lets getRGB allocate width*height ints with a row stride of width, the same
        // stride passed to setPixels.
        final int[] argb = bufferedImage.getRGB(
                0,
                0,
                width,
                height,
                null,
                0,
                width
        );

        setPixels.invoke(
                pixelWriter,
                0,
                0,
                width,
                height,
                pixelFormat,
                argb,
                0,
                width
        );

        return writableImage;
    }

    /**
     * NaN, infinite or non-positive values give 1, values at or above Integer.MAX_VALUE give that
     * maximum, and others round half up with a minimum of 1, e.g. 0.3 becomes 1 and 199.5 becomes
     * 200.
     */
    private static int positiveDimension(final double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0d) {
            return 1;
        }

        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return Math.max(1, (int) Math.round(value));
    }

    /**
     * Matches the JPEG start-of-image marker 0xFF 0xD8 followed by the 0xFF that opens the next
     * marker; data shorter than three bytes, including an empty stream, is treated as not JPEG.
     */
    private static boolean isJpeg(final byte[] data) {
        return data != null
                && data.length >= 3
                && (data[0] & 0xff) == 0xff
                && (data[1] & 0xff) == 0xd8
                && (data[2] & 0xff) == 0xff;
    }

    /**
     * Reads until read returns -1, copying only the bytes actually read; a zero-byte read just
     * loops again. The call blocks until the stream ends and holds the whole content in memory.
     */
    private static byte[] readAllBytes(final InputStream inputStream)
            throws IOException {

        final ByteArrayOutputStream output =
                new ByteArrayOutputStream(32 * 1024);

        final byte[] buffer = new byte[16 * 1024];
        int read;

        while ((read = inputStream.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }

            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }

    /**
     * Same three checks, in the same order, as the font aspect, but backslashes become slashes
     * first, so "C:\app\lib" also counts. There is no catch here, so an exception from getProperty
     * propagates out of the advice.
     */
    private static boolean isPhoenixAndroidRuntime() {
        final String nativeDir =
                System.getProperty("phoenix.native.lib.dir", "");

        if (nativeDir != null
                && !nativeDir.trim().isEmpty()
                && nativeDir.replace('\\', '/').contains("/lib")) {
            return true;
        }

        final String browserLib =
                System.getProperty("phoenix.browser.lib", "");

        if (browserLib != null && !browserLib.trim().isEmpty()) {
            return true;
        }

        final String osName =
                System.getProperty("os.name", "");

        return osName.toLowerCase(Locale.ROOT).contains("android");
    }
}
