/*
 * Loads one application's classes from its own URLs, while AspectJ aspects come from a separate,
 * deduplicated set of aspect URLs passed to WeavingURLClassLoader. The constructors clean both URL
 * arrays, require a non-null parent and at least one aspect URL, and normalize the application id
 * that appears in every log line and in toString. Lookups for the two AspectJ configuration
 * resource names go to the parent from getResource and getResources, and are answered empty by
 * findResource and findResources. As a result, this loader never returns the application's own
 * copies of those files. findClass wraps the superclass lookup with timing and logging.
 */
package cl.mc3d.phoenix.security;

import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.weaver.loadtime.WeavingURLClassLoader;

/**
 * Direct subclass of AspectJ {@link WeavingURLClassLoader}.
 *
 * <p>Phoenix extends {@code WeavingURLClassLoader} directly and only adds the
 * isolation policy needed by the sandbox.</p>
 *
 * <p>Policy enforced by this ClassLoader:</p>
 * <ol>
 *   <li>The trusted AspectJ aspect source location is kept separate from the
 *       application URLs; at least one trusted aspect URL is required.</li>
 *   <li>User code cannot see or replace Phoenix aspects by requesting the
 *       {@code META-INF/aop.xml} or {@code META-INF/aop-ajc.xml} resources through
 *       the sandbox ClassLoader; those lookups are delegated to the parent.</li>
 * </ol>
 *
 * <p>Call {@link #close()} when the plugin/application is unloaded to release the
 * ClassLoader's own URL resources.</p>
 */
public final class PhoenixSandboxClassLoader extends WeavingURLClassLoader {

    private static final Logger LOGGER =
            Logger.getLogger(PhoenixSandboxClassLoader.class.getName());

    /**
     * Resource names are compared to these values exactly, after backslashes are turned into
     * slashes.
     */
    private static final String AOP_XML = "META-INF/aop.xml";
    private static final String AOP_AJC_XML = "META-INF/aop-ajc.xml";

    /**
     * Set once in the constructor from normalizeApplicationId, so it is never null or blank.
     */
    private final String applicationId;

    /**
     * The aspect URL is the code-source location of the given class, such as the jar or directory
     * that holds it. Because locateCodeSource runs while the this(...) arguments are evaluated, a
     * bad class throws before any loader exists.
     */
    public PhoenixSandboxClassLoader(String applicationId,
                                     URL[] applicationUrls,
                                     Class<?> trustedAspectClass,
                                     ClassLoader parent) {
        this(applicationId,
                applicationUrls,
                new URL[] { locateCodeSource(trustedAspectClass) },
                parent);
    }

    public PhoenixSandboxClassLoader(String applicationId,
                                     URL[] applicationUrls,
                                     URL[] trustedAspectUrls,
                                     ClassLoader parent) {
        // Sanitizing happens inside the super(...) arguments because no statement may come before
        // super. Application URLs may end up empty; aspect URLs may not.
        super(sanitizeUrls(applicationUrls, false, "applicationUrls"),
                sanitizeUrls(trustedAspectUrls, true, "trustedAspectUrls"),
                requireParent(parent));
        // The id is normalized before the creation log line, so that line shows the cleaned value.
        this.applicationId = normalizeApplicationId(applicationId);
        LOGGER.log(Level.INFO,
                "Phoenix Sandbox ClassLoader created. Application: {0}, resources: {1}, aspect sources: {2}",
                new Object[] {
                        this.applicationId,
                        Integer.valueOf(getURLs().length),
                        Integer.valueOf(getAspectURLs().length)
                });
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * The clone gives the caller its own array, and the null branch yields an empty array instead
     * of null.
     */
    public URL[] getApplicationURLs() {
        URL[] urls = getURLs();
        return urls == null ? new URL[0] : urls.clone();
    }

    public URL[] getTrustedAspectURLs() {
        URL[] urls = getAspectURLs();
        return urls == null ? new URL[0] : urls.clone();
    }

    /**
     * Returns true only for classes defined by this loader; a class this loader obtained by
     * delegating to its parent reports a different loader and returns false.
     */
    public boolean ownsClass(Class<?> type) {
        return type != null && type.getClassLoader() == this;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Elapsed nanoseconds are divided by 1000 for the log: 2,500,000 ns is logged as 2500 µs.
        long start = System.nanoTime();
        try {
            Class<?> loadedClass = super.findClass(name);
            long elapsedMicros = (System.nanoTime() - start) / 1000L;
            LOGGER.log(Level.FINE,
                    "Phoenix loaded class {0} for application {1} in {2} \u00b5s",
                    new Object[] { name, applicationId, Long.valueOf(elapsedMicros) });
            return loadedClass;
        } catch (ClassNotFoundException ex) {
            LOGGER.log(Level.FINE, "Class not found in Phoenix application resources: " + name);
            throw ex;
        } catch (LinkageError error) {
            LOGGER.log(Level.SEVERE,
                    "Phoenix rejected class " + name + " for application " + applicationId + ": " + error,
                    error);
            throw error;
        }
    }

    @Override
    public URL getResource(String name) {
        // Protected names are answered by the parent alone, so a copy inside the application's
        // URLs is never the one returned.
        if (isProtectedAspectResource(name)) {
            return getParent().getResource(name);
        }
        return super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        if (isProtectedAspectResource(name)) {
            return getParent().getResources(name);
        }
        return super.getResources(name);
    }

    @Override
    public URL findResource(String name) {
        // Returning null here also covers callers that reach findResource directly, bypassing
        // getResource.
        if (isProtectedAspectResource(name)) {
            return null;
        }
        return super.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        if (isProtectedAspectResource(name)) {
            // An empty enumeration, not null, keeps callers that iterate the result working.
            return Collections.enumeration(Collections.<URL>emptyList());
        }
        return super.findResources(name);
    }

    @Override
    public void close() throws IOException {
        // The finally block writes the close log entry even when the superclass close throws.
        try {
            super.close();
        } finally {
            LOGGER.log(Level.INFO, "Phoenix Sandbox ClassLoader closed for application: {0}", applicationId);
        }
    }

    private static boolean isProtectedAspectResource(String name) {
        if (name == null) {
            return false;
        }
        // Backslashes are normalized so that "META-INF\aop.xml" is treated the same as
        // "META-INF/aop.xml".
        String normalized = name.replace('\\', '/');
        return AOP_XML.equals(normalized) || AOP_AJC_XML.equals(normalized);
    }

    /**
     * Each step of the class, domain, code source and location chain is checked, and a null at any
     * step throws instead of producing a null URL.
     */
    private static URL locateCodeSource(Class<?> trustedAspectClass) {
        if (trustedAspectClass == null) {
            throw new IllegalArgumentException("trustedAspectClass cannot be null");
        }
        ProtectionDomain domain = trustedAspectClass.getProtectionDomain();
        if (domain == null) {
            throw new IllegalStateException("No ProtectionDomain found for " + trustedAspectClass.getName());
        }
        CodeSource codeSource = domain.getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            throw new IllegalStateException("Could not determine the location of trusted aspect "
                    + trustedAspectClass.getName());
        }
        return codeSource.getLocation();
    }

    private static ClassLoader requireParent(ClassLoader parent) {
        if (parent == null) {
            throw new IllegalArgumentException("Phoenix parent ClassLoader cannot be null");
        }
        return parent;
    }

    /**
     * A null array is treated as empty, and null entries are dropped. Duplicates are keyed by
     * external form: the map keeps the first position and the later URL object, so [a, null, a, b]
     * becomes [a, b]. When requireAtLeastOne is set and nothing is left, the method throws.
     */
    private static URL[] sanitizeUrls(URL[] urls,
                                      boolean requireAtLeastOne,
                                      String argumentName) {
        Map<String, URL> uniqueUrls = new LinkedHashMap<String, URL>();
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                URL url = urls[i];
                if (url == null) {
                    continue;
                }
                uniqueUrls.put(url.toExternalForm(), url);
            }
        }
        if (requireAtLeastOne && uniqueUrls.isEmpty()) {
            throw new IllegalArgumentException(argumentName + " must contain at least one trusted URL");
        }
        return uniqueUrls.values().toArray(new URL[uniqueUrls.size()]);
    }

    /**
     * Null, empty or whitespace-only ids all become "unknown-application"; other ids are trimmed.
     */
    private static String normalizeApplicationId(String applicationId) {
        if (applicationId == null) {
            return "unknown-application";
        }
        String normalized = applicationId.trim();
        return normalized.length() == 0 ? "unknown-application" : normalized;
    }

    /**
     * Only URL counts are shown, not the URLs themselves.
     */
    @Override
    public String toString() {
        return "PhoenixSandboxClassLoader{applicationId='"
                + applicationId
                + "', applicationUrls="
                + getURLs().length
                + ", aspectUrls="
                + getAspectURLs().length
                + "}";
    }
}
