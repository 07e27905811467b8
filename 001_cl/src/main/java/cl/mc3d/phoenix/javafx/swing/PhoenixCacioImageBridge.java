package cl.mc3d.phoenix.javafx.swing;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puente de decodificacion de imagenes para Phoenix/Cacio/JavaFX.
 *
 * <p>Esta clase decodifica imagenes sin usar el image loading de JavaFX.
 * Para eso usa:
 *
 * <ul>
 *   <li>{@link Toolkit#getDefaultToolkit()} como fuente de proveniencia de imagenes;</li>
 *   <li>{@link Toolkit#createImage(byte[])} para crear una imagen AWT;</li>
 *   <li>{@link PixelGrabber} para extraer pixeles ARGB;</li>
 *   <li>{@link BufferedImage} como salida intermedia y estable para la Applet.</li>
 * </ul>
 *
 * <p>De esta manera, el Toolkit AWT activo (por ejemplo Cacio) se encarga del
 * decoding.</p>
 */
public final class PhoenixCacioImageBridge
{
    private static final Logger LOGGER = Logger.getLogger(
        PhoenixCacioImageBridge.class.getName());

    /**
     * Constructor privado. La clase se usa como utilitario estatico.
     */
    private PhoenixCacioImageBridge()
    {
        // Utilitario estatico.
    }

    /**
     * Decodifica un arreglo de bytes usando el {@link Toolkit} AWT activo.
     *
     * <p>El metodo no depende del nombre exacto del toolkit; usa solo la API
     * publica de AWT.</p>
     *
     * @param encoded Bytes de una imagen codificada, por ejemplo PNG o JPEG.
     * @return Imagen ARGB decodificada por AWT/Cacio.
     * @throws IOException Si la imagen no se puede crear, si AWT falla, o si la
     *                     imagen resulta incompleta.
     */
    public static BufferedImage decode(final byte[] encoded)
        throws IOException
    {
        // Thrown before the try, so a null array reaches the caller as a NullPointerException
        // rather than an IOException.
        if (encoded == null)
        {
            throw new NullPointerException("encoded");
        }

        if (encoded.length == 0)
        {
            throw new IOException("Empty encoded image");
        }

        // Runs before the try, so any error raised while obtaining the toolkit reaches the caller
        // unchanged, not as an IOException.
        final Toolkit toolkit = Toolkit.getDefaultToolkit();

        if (toolkit == null)
        {
            throw new IOException("AWT Toolkit is not available");
        }

        LOGGER.fine("Phoenix Cacio image bridge using Toolkit: " +
            toolkit.getClass().getName());

        // Declared outside the try so the finally block can flush it.
        Image awtImage = null;

        try
        {
            /*
             * Toolkit.createImage(byte[]) crea la imagen AWT y PixelGrabber
             * permite obtener luego un BufferedImage normal de Java2D.
             */
            awtImage = toolkit.createImage(encoded);

            if (awtImage == null)
            {
                throw new IOException("AWT Toolkit returned null image");
            }

            // A width and height of -1 grab the whole image. forceRGB true asks for pixels in the
            // default ARGB int model, which is what the int[] check below expects.
            final PixelGrabber grabber = new PixelGrabber(
                awtImage,
                0,
                0,
                -1,
                -1,
                true);

            final boolean completed;
            try
            {
                // Blocks until AWT has delivered the whole image or reported failure. A false
                // result means the grab did not finish.
                completed = grabber.grabPixels();
            }
            catch (InterruptedException interruptedException)
            {
                // Restores the interrupt flag before converting the interruption into an
                // IOException, so callers further up can still see it.
                Thread.currentThread().interrupt();
                throw new IOException(
                    "Interrupted while AWT/Cacio was decoding image",
                    interruptedException);
            }

            final int status = grabber.getStatus();

            /*
             * ImageObserver.ABORT y ERROR indican problemas reales del decoding. Si
             * aparece alguno de esos flags, preferimos fallar explicitamente en lugar
             * de pintar una imagen incompleta o rota.
             */
            if (!completed ||
                ((status & ImageObserver.ERROR) != 0) ||
                ((status & ImageObserver.ABORT) != 0))
            {
                throw new IOException(
                    "AWT/Cacio image decoding failed. status=" + status);
            }

            // Dimensions are only known after the grab has finished.
            final int width = grabber.getWidth();
            final int height = grabber.getHeight();

            if (width <= 0 || height <= 0)
            {
                throw new IOException(
                    "Invalid image dimensions decoded by AWT/Cacio: " +
                    width + "x" + height);
            }

            final Object pixels = grabber.getPixels();

            if (!(pixels instanceof int[]))
            {
                throw new IOException(
                    "AWT/Cacio image decoder did not return ARGB int[]");
            }

            final int[] argb = (int[]) pixels;
            final int expected;

            try
            {
                // Overflow is checked before allocating. For example, 50000 x 50000 is
                // 2,500,000,000, which is above Integer.MAX_VALUE (2,147,483,647), so the image is
                // rejected instead of wrapping to a negative size.
                expected = Math.multiplyExact(width, height);
            }
            catch (ArithmeticException arithmeticException)
            {
                throw new IOException(
                    "Decoded image dimensions are too large: " +
                    width + "x" + height,
                    arithmeticException);
            }

            // A longer buffer is accepted, and only the first width * height entries are copied.
            if (argb.length < expected)
            {
                throw new IOException(
                    "Incomplete AWT/Cacio pixel buffer: " +
                    argb.length + " < " + expected);
            }

            final BufferedImage bufferedImage =
                new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            // Offset 0 and row stride width mean pixel (x, y) is read from argb[y * width + x]. In
            // a 3x2 image, the second row starts at index 3.
            bufferedImage.setRGB(0, 0, width, height, argb, 0, width);

            LOGGER.info("Phoenix Cacio image decoded: " +
                width + "x" + height +
                ", bytes=" + encoded.length +
                ", toolkit=" + toolkit.getClass().getName());

            return bufferedImage;
        }
        catch (IOException ioException)
        {
            // IOExceptions raised above pass through as they are, without being logged as SEVERE
            // or wrapped a second time.
            throw ioException;
        }
        catch (Throwable throwable)
        {
            // Also catches Errors such as OutOfMemoryError during decoding, so callers always
            // receive an IOException from inside this block.
            LOGGER.log(
                Level.SEVERE,
                "Phoenix Cacio image bridge failed",
                throwable);

            throw new IOException("Phoenix Cacio image bridge failed", throwable);
        }
        finally
        {
            // Runs on success and on every failure. It releases the AWT image's decoded data. The
            // returned BufferedImage is unaffected because setRGB copied the pixels into its own
            // raster.
            if (awtImage != null)
            {
                try
                {
                    awtImage.flush();
                }
                catch (Throwable ignored)
                {
                    // No importa si el flush falla.
                }
            }
        }
    }

    /**
     * Decodifica una imagen desde un stream usando AWT/Cacio.
     *
     * @param inputStream Stream de entrada.
     * @return Imagen ARGB decodificada.
     * @throws IOException Si no se puede leer o decodificar el stream.
     */
    public static BufferedImage decode(final InputStream inputStream)
        throws IOException
    {
        if (inputStream == null)
        {
            throw new NullPointerException("inputStream");
        }

        // The whole stream is read into memory first. The stream is not closed here, so the caller
        // keeps ownership of it.
        return decode(readAllBytes(inputStream));
    }

    /**
     * Obtiene el nombre del Toolkit AWT activo. Util para diagnostico.
     *
     * @return Fully-qualified class name del toolkit actual, o {@code null}.
     */
    public static String getToolkitClassName()
    {
        try
        {
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            return toolkit == null ? null : toolkit.getClass().getName();
        }
        catch (Throwable throwable)
        {
            // Any failure while obtaining the toolkit is reported as null, which
            // isCacioToolkitActive turns into false.
            return null;
        }
    }

    /**
     * Indica si el Toolkit AWT activo pertenece a una implementacion Cacio.
     *
     * @return {@code true} si el Toolkit parece ser Cacio.
     */
    public static boolean isCacioToolkitActive()
    {
        final String toolkitClassName = getToolkitClassName();

        if (toolkitClassName == null)
        {
            return false;
        }

        // Locale.ROOT keeps the match independent of the default locale's case rules.
        final String lower = toolkitClassName.toLowerCase(Locale.ROOT);
        return lower.contains("cacio");
    }

    /**
     * Lee completamente un stream sin depender de Java 9.
     *
     * @param inputStream Stream a leer.
     * @return Contenido completo del stream.
     * @throws IOException Si falla la lectura.
     */
    private static byte[] readAllBytes(final InputStream inputStream)
        throws IOException
    {
        // Both sizes are only starting points. The output grows as needed.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(32768);
        final byte[] buffer = new byte[16384];
        int read;

        // The loop ends only when read returns a negative value, that is, at end of stream. A
        // zero-length read writes nothing and reading continues.
        while ((read = inputStream.read(buffer)) >= 0)
        {
            if (read == 0)
            {
                continue;
            }

            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }
}
