/*
 * Redirects Prism's pipeline class lookup under the Phoenix runtime. When
 * GraphicsPipeline.createPipeline calls Class.forName with a standard com.sun.prism.*Pipeline
 * name, the advice returns PHOENIXPipeline instead. That class is loaded and initialised through
 * the class loader that defined GraphicsPipeline. Any other class name, and every call outside the
 * Phoenix runtime, goes through proceed() unchanged. A failure to load the Phoenix class is logged
 * and rethrown to createPipeline.
 */
package cl.mc3d.phoenix.javafx;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Phoenix override for Prism's pipeline selection.
 *
 * <p>Intercepts the {@link Class#forName(String)} calls made inside GraphicsPipeline.createPipeline
 * and redirects standard {@code com.sun.prism.*Pipeline} classes to Phoenix's PHOENIXPipeline,
 * loaded through the class loader of GraphicsPipeline.</p>
 *
 * <p>Scoped to the Phoenix runtime (phoenix.native.lib.dir or phoenix.browser.lib set, or an
 * Android os.name). Elsewhere the advice delegates straight to proceed() so Prism selects its own
 * pipeline.</p>
 */
@Aspect
public final class PhoenixJavaFxPrismAspect {
    private static final Logger LOGGER = Logger.getLogger(PhoenixJavaFxPrismAspect.class.getName());
    /**
     * This fully qualified name is loaded in place of any standard Prism pipeline. It is also
     * excluded from redirection.
     */
    private static final String PHOENIX_PIPELINE_CLASS = "com.sun.prism.phoenix.PHOENIXPipeline";

    private PhoenixJavaFxPrismAspect() {
    }

    /**
     * The pointcut matches only the one-argument Class.forName inside createPipeline, so class
     * lookups anywhere else are untouched.
     */
    @Around("call(public static java.lang.Class java.lang.Class.forName(java.lang.String)) && args(className) && withincode(public static com.sun.prism.GraphicsPipeline com.sun.prism.GraphicsPipeline.createPipeline())")
    public Class<?> aroundPrismPipelineClassLoading(ProceedingJoinPoint joinPoint, String className) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (Class<?>) joinPoint.proceed();
        }

        // For example, "com.sun.prism.es2.ES2Pipeline" is redirected, while a name without the
        // "Pipeline" suffix proceeds normally.
        if (!isStandardPrismPipelineClass(className)) {
            return (Class<?>) joinPoint.proceed();
        }

        LOGGER.info("Phoenix intercepted JavaFX Prism pipeline selection: "
                + className + " -> " + PHOENIX_PIPELINE_CLASS);
        try {
            // The loader comes from the type enclosing the join point, which is GraphicsPipeline.
            // This lets PHOENIXPipeline resolve against the same loader as Prism's own classes.
            Class<?> withinType = joinPoint.getSourceLocation().getWithinType();
            ClassLoader prismClassLoader = withinType.getClassLoader();
            LOGGER.info("Phoenix JavaFX GraphicsPipeline class: " + withinType.getName());
            LOGGER.info("Phoenix JavaFX Prism classloader: " + prismClassLoader);
            // Passing true runs the Phoenix pipeline's static initialisers here, as the
            // intercepted single-argument forName would have done.
            Class<?> phoenixPipeline = Class.forName(PHOENIX_PIPELINE_CLASS, true, prismClassLoader);
            LOGGER.info("Phoenix JavaFX pipeline class loaded successfully: "
                    + phoenixPipeline.getName() + " loader=" + phoenixPipeline.getClassLoader());
            return phoenixPipeline;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE,
                    "Phoenix could not load JavaFX backend " + PHOENIX_PIPELINE_CLASS, t);
            // The throwable is rethrown unchanged, so createPipeline sees the loading failure
            // directly.
            throw t;
        }
    }

    private static boolean isStandardPrismPipelineClass(String className) {
        if (className == null) {
            return false;
        }

        String value = className.trim();
        if (value.isEmpty()) {
            return false;
        }
        // Its own class name goes to proceed(), so a direct request for PHOENIXPipeline loads it
        // the ordinary way.
        if (PHOENIX_PIPELINE_CLASS.equals(value)) {
            return false;
        }

        return value.startsWith("com.sun.prism.")
                && value.endsWith("Pipeline");
    }

    /**
     * Runtime detection here checks three signals. A native library directory containing "/lib"
     * counts, as does a non-blank phoenix.browser.lib. Failing those, an os.name containing
     * "android" counts. Any exception from reading properties gives false.
     */
    private static boolean isPhoenixAndroidRuntime() {
        try {
            String nativeDirectory = System.getProperty("phoenix.native.lib.dir", "");
            if (nativeDirectory != null
                    && !nativeDirectory.trim().isEmpty()
                    && nativeDirectory.contains("/lib")) {
                return true;
            }

            String browserLibrary = System.getProperty("phoenix.browser.lib", "");
            if (browserLibrary != null
                    && !browserLibrary.trim().isEmpty()) {
                return true;
            }

            String osName = System.getProperty("os.name", "");
            return osName.toLowerCase(Locale.ROOT).contains("android");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
