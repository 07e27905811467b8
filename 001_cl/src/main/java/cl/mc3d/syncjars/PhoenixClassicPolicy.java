/*
 * A Java security Policy that sandboxes code by the class loader that defined it. Applications are
 * registered by loader together with an execution mode and an origin URL, and each permission
 * query walks the querying domain's loader up its parent chain to find the nearest registered
 * application. Null domains, the bootstrap loader, explicitly trusted domains or locations, and
 * any loader with no registered ancestor get AllPermission, as do the two full-access modes.
 * RESTRICTED applications get a freshly built sandbox collection per query, and any other mode
 * gets nothing. Code from a loader counts as trusted until that loader is registered.
 */
package cl.mc3d.syncjars;

import cl.mc3d.phoenix.security.PhoenixExecutionMode;

import java.net.SocketPermission;
import java.net.URI;
import java.net.URL;
import java.net.URLPermission;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioPermission;

public final class PhoenixClassicPolicy extends Policy {

    private static final Logger LOGGER = Logger.getLogger(
            PhoenixClassicPolicy.class.getName()
    );

    /**
     * Keys are application loaders; a concurrent map lets permission checks on any thread read
     * while registration changes entries.
     */
    private final Map<ClassLoader, ApplicationSecurity> applications =
            new ConcurrentHashMap<ClassLoader, ApplicationSecurity>();

    /**
     * Compared by identity rather than equals, so only the exact ProtectionDomain instances added
     * here match; the wrapper synchronizes access to the underlying IdentityHashMap-backed set.
     */
    private final Set<ProtectionDomain> trustedDomains =
            Collections.synchronizedSet(
                    Collections.newSetFromMap(
                            new IdentityHashMap<ProtectionDomain, Boolean>()
                    )
            );

    /**
     * Holds locations in the form produced by normalizeLocation, so registration and lookup must
     * both go through that method to match.
     */
    private final Set<String> trustedCodeSources =
            ConcurrentHashMap.newKeySet();

    /**
     * Shared read-only AllPermission collection returned for every trusted answer.
     */
    private final PermissionCollection allPermissions;

    public PhoenixClassicPolicy() {
        Permissions permissions = new Permissions();
        permissions.add(new AllPermission());
        permissions.setReadOnly();
        this.allPermissions = permissions;

        // Registers this policy's own domain and jar location, so the policy's own code is never
        // sandboxed by itself.
        registerTrustedClass(PhoenixClassicPolicy.class);
    }

    /**
     * A second call for the same loader replaces the earlier entry. A null or blank applicationUrl
     * is accepted and simply yields no origin network grant in RESTRICTED mode.
     */
    public void registerApplication(
            ClassLoader applicationClassLoader,
            PhoenixExecutionMode executionMode,
            String applicationUrl
    ) {
        if (applicationClassLoader == null) {
            throw new IllegalArgumentException(
                    "applicationClassLoader must not be null"
            );
        }

        if (executionMode == null) {
            throw new IllegalArgumentException(
                    "executionMode must not be null"
            );
        }

        ApplicationSecurity security =
                new ApplicationSecurity(
                        applicationClassLoader,
                        executionMode,
                        applicationUrl
                );

        applications.put(applicationClassLoader, security);

        LOGGER.log(Level.INFO,
                "Phoenix classic Policy registered application. "
                        + "loader={0}, mode={1}, url={2}",
                new Object[]{
                        applicationClassLoader,
                        executionMode,
                        applicationUrl
                }
        );
    }

    /**
     * Null arguments are ignored silently, but an unregistered loader is an error, so
     * registerApplication must come first.
     */
    public void updateApplicationMode(
            ClassLoader applicationClassLoader,
            PhoenixExecutionMode executionMode
    ) {
        if (applicationClassLoader == null || executionMode == null) {
            return;
        }

        ApplicationSecurity old =
                applications.get(applicationClassLoader);

        if (old == null) {
            throw new IllegalStateException(
                    "Application ClassLoader is not registered: "
                            + applicationClassLoader
            );
        }

        // The record's fields are final, so the mode changes by swapping in a new record that
        // keeps the old URL; concurrent checks see either the old or the new mode, never a mix.
        applications.put(
                applicationClassLoader,
                new ApplicationSecurity(
                        applicationClassLoader,
                        executionMode,
                        old.applicationUrl
                )
        );

        LOGGER.log(Level.INFO,
                "Phoenix classic Policy application mode updated. "
                        + "loader={0}, mode={1}",
                new Object[]{
                        applicationClassLoader,
                        executionMode
                }
        );
    }

    /**
     * Once removed, the loader has no registered ancestor (unless a parent is registered), so
     * isTrustedDomain treats its code as trusted again.
     */
    public void unregisterApplication(ClassLoader applicationClassLoader) {
        if (applicationClassLoader == null) {
            return;
        }

        ApplicationSecurity removed =
                applications.remove(applicationClassLoader);

        if (removed != null) {
            LOGGER.log(Level.INFO,
                    "Phoenix classic Policy unregistered application. loader={0}",
                    applicationClassLoader
            );
        }
    }

    /**
     * Trusts both this exact domain and its location, so other domains loaded from the same
     * location are trusted too.
     */
    public void registerTrustedProtectionDomain(ProtectionDomain domain) {
        if (domain == null) {
            return;
        }

        trustedDomains.add(domain);
        registerTrustedCodeSource(domain.getCodeSource());
    }

    /**
     * getProtectionDomain can throw a SecurityException under a security manager; any failure is
     * logged at FINE and the class simply stays untrusted.
     */
    public void registerTrustedClass(Class<?> type) {
        if (type == null) {
            return;
        }

        try {
            ProtectionDomain domain = type.getProtectionDomain();

            if (domain != null) {
                trustedDomains.add(domain);
                registerTrustedCodeSource(domain.getCodeSource());
            }
        } catch (Throwable throwable) {
            LOGGER.log(Level.FINE,
                    "Could not register trusted Phoenix class: " + type.getName(),
                    throwable
            );
        }
    }

    public void registerTrustedCodeSource(CodeSource codeSource) {
        if (codeSource == null) {
            return;
        }

        registerTrustedCodeSource(codeSource.getLocation());
    }

    /**
     * A null location normalizes to null and is skipped.
     */
    public void registerTrustedCodeSource(URL location) {
        String key = normalizeLocation(location);

        if (key != null) {
            trustedCodeSources.add(key);
        }
    }

    /**
     * This overload sees only a location, not a loader, so it cannot look up an application:
     * trusted locations get everything and all other code sources get an empty read-only
     * collection.
     */
    @Override
    public PermissionCollection getPermissions(CodeSource codeSource) {
        if (isTrustedCodeSource(codeSource)) {
            return allPermissions;
        }

        Permissions permissions = new Permissions();
        permissions.setReadOnly();
        return permissions;
    }

    /**
     * Checks run in a fixed order: trusted domain, then registered application, then its mode; the
     * first match decides.
     */
    @Override
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        if (isTrustedDomain(domain)) {
            return allPermissions;
        }

        ApplicationSecurity application =
                findApplication(domain == null ? null : domain.getClassLoader());

        // A loader with no registered ancestor gets everything.
        if (application == null) {
            return allPermissions;
        }

        if (isFullAccessMode(application.executionMode)) {
            return allPermissions;
        }

        if (application.executionMode == PhoenixExecutionMode.RESTRICTED) {
            return buildRestrictedPermissions(
                    application,
                    domain == null ? null : domain.getCodeSource()
            );
        }

        // Any mode that is neither full access nor RESTRICTED gets an empty collection.
        Permissions permissions = new Permissions();
        permissions.setReadOnly();
        return permissions;
    }

    /**
     * Mirrors getPermissions(ProtectionDomain) so both entry points give the same answer for the
     * same domain.
     */
    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        if (permission == null) {
            return false;
        }

        if (isTrustedDomain(domain)) {
            return true;
        }

        ApplicationSecurity application =
                findApplication(domain == null ? null : domain.getClassLoader());

        if (application == null) {
            return true;
        }

        if (isFullAccessMode(application.executionMode)) {
            return true;
        }

        // The sandbox collection is rebuilt on every check, so it always reflects the current
        // application URL and the domain's own code source.
        if (application.executionMode == PhoenixExecutionMode.RESTRICTED) {
            PermissionCollection permissions =
                    buildRestrictedPermissions(
                            application,
                            domain == null ? null : domain.getCodeSource()
                    );

            boolean allowed = permissions.implies(permission);

            // Denials are logged only at FINE, so they appear only when that level is enabled for
            // this logger.
            if (!allowed) {
                LOGGER.log(Level.FINE,
                        "Phoenix classic sandbox denied permission. "
                                + "loader={0}, codeSource={1}, permission={2}",
                        new Object[]{
                                domain == null ? null : domain.getClassLoader(),
                                describeCodeSource(
                                        domain == null ? null : domain.getCodeSource()
                                ),
                                permission
                        }
                );
            }

            return allowed;
        }

        // Other modes deny every permission.
        return false;
    }

    @Override
    public void refresh() {
        // No external policy files are loaded.
    }

    /**
     * Returns true for a null domain, a registered trusted domain, a trusted location, a
     * bootstrap-loaded domain (null loader), or a loader with no registered ancestor; only code
     * under a registered application reaches the sandbox.
     */
    private boolean isTrustedDomain(ProtectionDomain domain) {
        if (domain == null) {
            return true;
        }

        if (trustedDomains.contains(domain)) {
            return true;
        }

        if (isTrustedCodeSource(domain.getCodeSource())) {
            return true;
        }

        ClassLoader loader = domain.getClassLoader();

        if (loader == null) {
            return true;
        }

        return findApplication(loader) == null;
    }

    /**
     * Walks from the given loader towards the root and returns the first registered one. Example:
     * if application loader A is registered and the application creates child loader C, classes
     * defined by C resolve to A's record and share its mode.
     */
    private ApplicationSecurity findApplication(ClassLoader loader) {
        ClassLoader current = loader;

        while (current != null) {
            ApplicationSecurity application =
                    applications.get(current);

            if (application != null) {
                return application;
            }

            current = getParentClassLoaderPrivileged(current);
        }

        return null;
    }

    /**
     * getParent can require a permission check under a security manager; running it privileged
     * means only this policy's own domain is checked, avoiding a recursive denial while answering
     * a query.
     */
    private static ClassLoader getParentClassLoaderPrivileged(
            final ClassLoader loader
    ) {
        if (loader == null) {
            return null;
        }

        return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
            @Override
            public ClassLoader run() {
                return loader.getParent();
            }
        });
    }

    /**
     * The built-in location rule is checked before the registered set, so matching jars are
     * trusted without registration.
     */
    private boolean isTrustedCodeSource(CodeSource codeSource) {
        if (codeSource == null) {
            return false;
        }

        URL location = codeSource.getLocation();

        if (isPhoenixManagedJavaFxRuntimeLocation(location)) {
            return true;
        }

        String key = normalizeLocation(location);

        return key != null && trustedCodeSources.contains(key);
    }

    /**
     * Backslashes become slashes and the text is lowercased, making the test case-insensitive.
     * Example: file:/C:\x\Caciocavallo17\javafx-base.jar normalizes to
     * file:/c:/x/caciocavallo17/javafx-base.jar, which contains the directory segment and ends in
     * javafx-base.jar, so it matches; a non-file protocol never matches.
     */
    private static boolean isPhoenixManagedJavaFxRuntimeLocation(URL location) {
        if (location == null) {
            return false;
        }

        String protocol = location.getProtocol();

        if (!"file".equalsIgnoreCase(protocol)) {
            return false;
        }

        String external = location.toExternalForm();

        if (external == null) {
            return false;
        }

        String normalized = external
                .replace('\\', '/')
                .toLowerCase(Locale.ROOT);

        if (!normalized.contains("/caciocavallo17/")) {
            return false;
        }

        int slash = normalized.lastIndexOf('/');
        String fileName =
                slash >= 0
                        ? normalized.substring(slash + 1)
                        : normalized;

        return fileName.startsWith("javafx-")
                && fileName.endsWith(".jar");
    }

    /**
     * Combines the base sandbox grants with network access to the application's origin and to the
     * host the code was loaded from, then seals the collection read-only.
     */
    private PermissionCollection buildRestrictedPermissions(
            ApplicationSecurity application,
            CodeSource codeSource
    ) {
        Permissions permissions = new Permissions();

        addBaseSandboxPermissions(permissions);
        grantApplicationOrigin(permissions, application.applicationUrl);
        grantCodeSourceNetwork(permissions, codeSource);

        permissions.setReadOnly();
        return permissions;
    }

    /**
     * Grants VM exit, audio play and record, and read access to eight fixed system properties; no
     * file or general property access is included.
     */
    private static void addBaseSandboxPermissions(Permissions permissions) {
        permissions.add(new RuntimePermission("exitVM"));

        permissions.add(
                new AudioPermission("play")
        );

        permissions.add(
                new AudioPermission("record")
        );

        permissions.add(
                new PropertyPermission("os.arch", "read")
        );

        permissions.add(
                new PropertyPermission("os.name", "read")
        );

        permissions.add(
                new PropertyPermission("os.version", "read")
        );

        permissions.add(
                new PropertyPermission("file.separator", "read")
        );

        permissions.add(
                new PropertyPermission("java.vendor", "read")
        );

        permissions.add(
                new PropertyPermission("java.vendor.url", "read")
        );

        permissions.add(
                new PropertyPermission("java.version", "read")
        );

        permissions.add(
                new PropertyPermission("java.class.version", "read")
        );
    }

    private void grantApplicationOrigin(
            Permissions permissions,
            String applicationUrl
    ) {
        if (applicationUrl == null || applicationUrl.trim().isEmpty()) {
            return;
        }

        try {
            URL url = new URL(applicationUrl);
            URI uri = url.toURI();

            String host = uri.getHost();

            if (host == null || host.isEmpty()) {
                return;
            }

            grantHostUrlPerms(
                    permissions,
                    url.getProtocol(),
                    host
            );

        } catch (Exception exception) {
            // A malformed URL only skips the origin grant; the base and code-source grants are
            // still built.
            LOGGER.log(Level.WARNING,
                    "Error assigning Phoenix sandbox origin permissions: "
                            + applicationUrl,
                    exception
            );
        }
    }

    /**
     * Only jar, http and https locations grant network access; file and other protocols add
     * nothing.
     */
    private void grantCodeSourceNetwork(
            Permissions permissions,
            CodeSource codeSource
    ) {
        if (codeSource == null) {
            return;
        }

        URL location = codeSource.getLocation();

        if (location == null) {
            return;
        }

        try {
            String protocol = location.getProtocol();

            if ("jar".equalsIgnoreCase(protocol)) {
                String locationText = location.toString();
                int bang = locationText.indexOf("!/");

                if (bang > 4) {
                    // Outer URL between the "jar:" prefix and the "!/" separator
                    String outer = locationText.substring(4, bang);
                    URL outerUrl = new URL(outer);

                    grantHostUrlPerms(
                            permissions,
                            outerUrl.getProtocol(),
                            outerUrl.getHost()
                    );

                    grantGitHubRedirectIfNeeded(
                            permissions,
                            outerUrl.getHost()
                    );
                }

                return;
            }

            if ("http".equalsIgnoreCase(protocol)
                    || "https".equalsIgnoreCase(protocol)) {
                grantHostUrlPerms(
                        permissions,
                        protocol,
                        location.getHost()
                );

                grantGitHubRedirectIfNeeded(
                        permissions,
                        location.getHost()
                );
            }

        } catch (Exception exception) {
            LOGGER.log(Level.WARNING,
                    "Error resolving Phoenix sandbox CodeSource permissions: "
                            + location,
                    exception
            );
        }
    }

    /**
     * Code served from raw.githubusercontent.com additionally gets https access to
     * codeload.github.com.
     */
    private static void grantGitHubRedirectIfNeeded(
            Permissions permissions,
            String host
    ) {
        if ("raw.githubusercontent.com".equalsIgnoreCase(host)) {
            grantHostUrlPerms(
                    permissions,
                    "https",
                    "codeload.github.com"
            );
        }
    }

    /**
     * Grants socket connect and resolve to the host on any port, and a URLPermission for any
     * method and any request header under the scheme and host; invalid arguments grant nothing.
     */
    private static void grantHostUrlPerms(
            Permissions permissions,
            String scheme,
            String host
    ) {
        if (permissions == null
                || scheme == null
                || host == null
                || host.isEmpty()) {
            return;
        }

        permissions.add(
                new SocketPermission(
                        host + ":*",
                        "connect,resolve"
                )
        );

        // The "/-" suffix matches every path below the root, at any depth.
        String urlPattern =
                scheme + "://" + host + "/-";

        try {
            permissions.add(
                    new URLPermission(
                            urlPattern,
                            "*:*"
                    )
            );
        } catch (IllegalArgumentException exception) {
            permissions.add(
                    new URLPermission(
                            scheme + "://" + host + "/*",
                            "*:*"
                    )
            );
        }
    }

    /**
     * FULL_ACCESS and SIGNED_FULL_ACCESS are treated alike; the sandbox does not distinguish
     * signed from unsigned.
     */
    private static boolean isFullAccessMode(
            PhoenixExecutionMode mode
    ) {
        return mode == PhoenixExecutionMode.FULL_ACCESS
                || mode == PhoenixExecutionMode.SIGNED_FULL_ACCESS;
    }

    /**
     * URI normalization removes dot segments, e.g. file:/a/b/../c.jar becomes file:/a/c.jar; a URL
     * that cannot be converted to a URI falls back to its external form, which is still consistent
     * because registration and lookup both use this method.
     */
    private static String normalizeLocation(URL location) {
        if (location == null) {
            return null;
        }

        try {
            return location.toURI().normalize().toString();
        } catch (Exception exception) {
            return location.toExternalForm();
        }
    }

    /**
     * Used only in log messages, so null cases become readable markers instead of failing.
     */
    private static String describeCodeSource(CodeSource codeSource) {
        if (codeSource == null) {
            return "<null>";
        }

        URL location = codeSource.getLocation();

        return location == null
                ? "<null-location>"
                : location.toExternalForm();
    }

    /**
     * Immutable per-application record; mode changes replace the instance in the map rather than
     * modifying it.
     */
    private static final class ApplicationSecurity {
        private final ClassLoader applicationClassLoader;
        private final PhoenixExecutionMode executionMode;
        private final String applicationUrl;

        private ApplicationSecurity(
                ClassLoader applicationClassLoader,
                PhoenixExecutionMode executionMode,
                String applicationUrl
        ) {
            this.applicationClassLoader = applicationClassLoader;
            this.executionMode = executionMode;
            this.applicationUrl = applicationUrl;
        }

        @Override
        public String toString() {
            return "ApplicationSecurity{"
                    + "loader=" + applicationClassLoader
                    + ", mode=" + executionMode
                    + ", url='" + applicationUrl + '\''
                    + '}';
        }
    }
}
