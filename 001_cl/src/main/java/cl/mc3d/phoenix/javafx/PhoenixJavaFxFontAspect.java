/*
 * Redirects parts of JavaFX's text stack to Phoenix implementations when running on a
 * Phoenix/Android runtime, using AspectJ around-advice on four join points: the font factory
 * lookup, the system font size query, reads of the layout cache size field, and glyph layout
 * creation. Every advice first calls isPhoenixAndroidRuntime and otherwise proceeds unchanged, so
 * on other platforms JavaFX runs as if nothing were woven. Phoenix classes are loaded reflectively
 * through the class loader of the intercepted JavaFX class, so they link against the same JavaFX
 * types the caller uses. Each replacement object is checked against the interface or base class
 * from that loader before it is returned.
 */
package cl.mc3d.phoenix.javafx;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public final class PhoenixJavaFxFontAspect {

    private static final Logger LOGGER = Logger.getLogger(PhoenixJavaFxFontAspect.class.getName());

    private static final String PHOENIX_FONT_FACTORY_CLASS =
            "com.sun.javafx.font.phoenix.PHOENIXFontFactory";

    private static final String PHOENIX_GLYPH_LAYOUT_CLASS =
            "com.sun.javafx.font.phoenix.PHOENIXGlyphLayout";

    /**
     * Fallback size used when the AWT default font reports a size that is not positive and finite,
     * or when asking AWT throws.
     */
    private static final float PHOENIX_DEFAULT_SYSTEM_FONT_SIZE = 12.0f;

    private PhoenixJavaFxFontAspect() {
    }

    /**
     * On Phoenix runtimes the original getFontFactory body never runs and the PHOENIXFontFactory
     * singleton is returned instead; failures are logged and rethrown unchanged, with no fallback
     * to the stock factory.
     */
    @Around("execution(* com.sun.prism.GraphicsPipeline.getFontFactory())")
    public Object aroundGetFontFactory(final ProceedingJoinPoint joinPoint) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return joinPoint.proceed();
        }

        LOGGER.info("Phoenix intercepted JavaFX GraphicsPipeline.getFontFactory()");

        try {
            // The intercepted method's declaring class supplies the loader, so the Phoenix class
            // resolves the same FontFactory type the caller expects rather than one visible only
            // to this aspect's loader.
            final Class<?> graphicsPipelineClass = joinPoint.getSignature().getDeclaringType();
            final ClassLoader javaFxClassLoader = graphicsPipelineClass.getClassLoader();

            LOGGER.info("Phoenix JavaFX GraphicsPipeline class: " + graphicsPipelineClass.getName());
            LOGGER.info("Phoenix JavaFX Font classloader: " + javaFxClassLoader);

            // initialize=true runs the factory's static initializers now, so errors there surface
            // inside this try and are logged.
            final Class<?> phoenixFactoryClass = Class.forName(
                    PHOENIX_FONT_FACTORY_CLASS,
                    true,
                    javaFxClassLoader
            );

            LOGGER.info("Phoenix JavaFX FontFactory class loaded: "
                    + phoenixFactoryClass.getName()
                    + " loader="
                    + phoenixFactoryClass.getClassLoader());

            // getInstance is static, hence the null receiver; a null result is treated as a
            // failure instead of being handed to JavaFX.
            final Method getInstance = phoenixFactoryClass.getMethod("getInstance");
            final Object factory = getInstance.invoke(null);

            if (factory == null) {
                throw new IllegalStateException("PHOENIXFontFactory.getInstance() returned null");
            }

            // Loaded without initialization only for the type check: a factory linked against a
            // FontFactory from another loader would fail later at the caller's cast, so the
            // mismatch is reported here with both loaders.
            final Class<?> fontFactoryInterface = Class.forName(
                    "com.sun.javafx.font.FontFactory",
                    false,
                    javaFxClassLoader
            );

            if (!fontFactoryInterface.isInstance(factory)) {
                throw new IllegalStateException(
                        "PHOENIXFontFactory is not an instance of the FontFactory loaded by "
                                + javaFxClassLoader
                                + ". factoryLoader=" + factory.getClass().getClassLoader()
                                + ", interfaceLoader=" + fontFactoryInterface.getClassLoader()
                );
            }

            LOGGER.info("Phoenix JavaFX FontFactory selected: "
                    + factory.getClass().getName()
                    + " loader="
                    + factory.getClass().getClassLoader());

            return factory;
        } catch (final Throwable throwable) {
            LOGGER.log(
                    Level.SEVERE,
                    "Phoenix could not load JavaFX Font backend " + PHOENIX_FONT_FACTORY_CLASS,
                    throwable
            );
            throw throwable;
        }
    }

    /**
     * Answers with the size of the AWT default font instead of JavaFX's own query; on other
     * runtimes the boxed result of proceed is unboxed to float.
     */
    @Around("execution(public float com.sun.javafx.font.PrismFontLoader.getSystemFontSize())")
    public float aroundGetSystemFontSize(final ProceedingJoinPoint joinPoint) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (Float) joinPoint.proceed();
        }

        LOGGER.info("Phoenix intercepted JavaFX PrismFontLoader.getSystemFontSize()");

        try {
            // Font.decode(null) yields AWT's default font, so the size depends on whichever AWT
            // implementation is present.
            final Font awtFont = Font.decode(null);
            float size = awtFont.getSize2D();

            // A zero, negative, NaN or infinite size falls back to the default, e.g. a reported
            // 0.0 becomes 12.0.
            if (size <= 0.0f || Float.isNaN(size) || Float.isInfinite(size)) {
                size = PHOENIX_DEFAULT_SYSTEM_FONT_SIZE;
            }

            LOGGER.info("Phoenix JavaFX system font size: "
                    + size
                    + " using AWT font="
                    + awtFont.getFontName());

            return size;
        } catch (final Throwable throwable) {
            // Unlike the factory advice, failures here are swallowed: a warning is logged and 12
            // is returned, so font setup continues.
            LOGGER.log(
                    Level.WARNING,
                    "Phoenix could not obtain JavaFX system font size from AWT. Using default "
                            + PHOENIX_DEFAULT_SYSTEM_FONT_SIZE,
                    throwable
            );
            return PHOENIX_DEFAULT_SYSTEM_FONT_SIZE;
        }
    }

    /**
     * Intercepts every woven read of the static cacheLayoutSize field and, on Phoenix runtimes,
     * answers 0 without reading the field; the field's stored value is left untouched.
     */
    @Around("get(static int com.sun.javafx.font.PrismFontFactory.cacheLayoutSize)")
    public int aroundPrismTextLayoutCacheSize(final ProceedingJoinPoint joinPoint)
            throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (Integer) joinPoint.proceed();
        }

        final int cacheSize = 0;
        LOGGER.info("Phoenix intercepted PrismTextLayout -> PrismFontFactory.cacheLayoutSize. "
                + "Using Phoenix cache size="
                + cacheSize);
        return cacheSize;
    }

    /**
     * Same pattern as the font factory: a new PHOENIXGlyphLayout built through its no-argument
     * constructor replaces whatever newInstance would create, and failures are logged and
     * rethrown.
     */
    @Around("execution(private static * com.sun.javafx.text.GlyphLayout.newInstance())")
    public Object aroundGlyphLayoutNewInstance(final ProceedingJoinPoint joinPoint)
            throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return joinPoint.proceed();
        }

        LOGGER.info("Phoenix intercepted JavaFX GlyphLayout.newInstance()");

        try {
            final Class<?> glyphLayoutClass = joinPoint.getSignature().getDeclaringType();
            final ClassLoader javaFxClassLoader = glyphLayoutClass.getClassLoader();

            LOGGER.info("Phoenix JavaFX GlyphLayout classloader: " + javaFxClassLoader);

            final Class<?> phoenixGlyphLayoutClass = Class.forName(
                    PHOENIX_GLYPH_LAYOUT_CLASS,
                    true,
                    javaFxClassLoader
            );

            final Object glyphLayout = phoenixGlyphLayoutClass.getDeclaredConstructor().newInstance();

            final Class<?> glyphLayoutBaseClass = Class.forName(
                    "com.sun.javafx.text.GlyphLayout",
                    false,
                    javaFxClassLoader
            );

            // Guards against a Phoenix class resolved against a different GlyphLayout than the one
            // the caller uses, which would make the returned object unusable there.
            if (!glyphLayoutBaseClass.isInstance(glyphLayout)) {
                throw new IllegalStateException(
                        "PHOENIXGlyphLayout is not an instance of GlyphLayout loaded by "
                                + javaFxClassLoader
                                + ". phoenixLoader="
                                + phoenixGlyphLayoutClass.getClassLoader()
                                + ", glyphLayoutLoader="
                                + glyphLayoutBaseClass.getClassLoader()
                );
            }

            LOGGER.info("Phoenix JavaFX GlyphLayout selected: "
                    + glyphLayout.getClass().getName()
                    + " loader="
                    + glyphLayout.getClass().getClassLoader());

            return glyphLayout;
        } catch (final Throwable throwable) {
            LOGGER.log(
                    Level.SEVERE,
                    "Phoenix could not create JavaFX GlyphLayout backend "
                            + PHOENIX_GLYPH_LAYOUT_CLASS,
                    throwable
            );
            throw throwable;
        }
    }

    /**
     * Reports a Phoenix runtime if any of three checks holds, tried in order:
     * phoenix.native.lib.dir is non-blank and contains "/lib", phoenix.browser.lib is non-blank,
     * or os.name contains "android" ignoring case. Properties are reread on every call, not
     * cached. Backslashes are not converted here, so "C:\app\lib" does not pass the first check.
     * Any throwable, such as a SecurityException from getProperty, yields false, which sends the
     * advice down the unmodified JavaFX path.
     */
    private static boolean isPhoenixAndroidRuntime() {
        try {
            final String nativeDirectory = System.getProperty("phoenix.native.lib.dir", "");

            if (nativeDirectory != null
                    && !nativeDirectory.trim().isEmpty()
                    && nativeDirectory.contains("/lib")) {
                return true;
            }

            final String browserLibrary = System.getProperty("phoenix.browser.lib", "");

            if (browserLibrary != null && !browserLibrary.trim().isEmpty()) {
                return true;
            }

            final String osName = System.getProperty("os.name", "");
            return osName.toLowerCase(Locale.ROOT).contains("android");
        } catch (final Throwable ignored) {
            return false;
        }
    }
}
