package cl.mc3d.syncjars;

import java.net.URI;
import java.net.URL;
import java.net.URLPermission;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applet security policy.
 */
public class SandboxPolicy extends java.security.Policy {

    /**
     * Base collection built here; each getPermissions call copies it and extends only the copy
     * for that code source outside the platform-module branch.
     */
    private final Permissions sandboxPermissions = new Permissions();
    private final Logger logger = Logger.getLogger(getClass().getName());

    public SandboxPolicy(String appletURL) {
        // Base Permissions which are always granted
        sandboxPermissions.add(new RuntimePermission("exitVM"));
        sandboxPermissions.add(new java.util.PropertyPermission("os.arch", "read"));
        sandboxPermissions.add(new java.util.PropertyPermission("os.name", "read"));
        sandboxPermissions.add(new java.util.PropertyPermission("os.version", "read"));
        sandboxPermissions.add(new java.util.PropertyPermission("file.separator", "read"));
        sandboxPermissions.add(new java.util.PropertyPermission("java.vendor", "read"));
        sandboxPermissions.add(new java.util.PropertyPermission("java.vendor.url", "read"));
        sandboxPermissions.add(new java.util.PropertyPermission("java.version", "read"));
        sandboxPermissions.add(new java.util.PropertyPermission("java.class.version", "read"));

        // Assign applet URL network permissions
        try {
            // A malformed or relative appletURL throws here; the catch leaves only the base
            // property and exitVM grants.
            URL url = new URL(appletURL);
            URI uri = url.toURI();
            String host = uri.getHost();
            // A URL with no host, such as a file: URL, gets no network grants at all.
            if (host != null && !host.isEmpty()) {
                logger.info("Granting network permissions to host: " + host);
                sandboxPermissions.add(new java.net.SocketPermission(host + ":*", "connect,resolve"));

                // Grant URLPermissions for HTTP/HTTPS network connections
                sandboxPermissions.add(new java.net.URLPermission("http://" + host + "/*", "*"));
                sandboxPermissions.add(new java.net.URLPermission("https://" + host + "/*", "*"));
                logger.info("URLPermissions for jar resources on host " + host + " granted.");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error assigning sandbox network permissions", ex);
        }
    }

    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        Permissions perms = copyOf(sandboxPermissions);

        // Resolves the actual parent host when the code source is a jar: URL
        // or a direct HTTP/HTTPS location, and grants network permissions for it
        try {
            URL location = codesource.getLocation();
            if (location != null) {
                logger.info("getPermissions() called for: " + location);
                String proto = location.getProtocol();

                if ("jar".equalsIgnoreCase(proto)) {
                    // It is a jar loader. Do NOT grant unrestricted AllPermission!
                    // Resolve the actual parent host and grant explicit URLPermissions.
                    String locStr = location.toString();
                    int bangIndex = locStr.indexOf("!/");
                    // Index 4 is where the inner URL starts after the "jar:" prefix; a location
                    // without "!/" is skipped and gets only the base grants.
                    if (bangIndex > 4) { // "jar:" length is 4
                        String innerUrlStr = locStr.substring(4, bangIndex);
                        URL innerUrl = new URL(innerUrlStr);
                        String innerProtocol = innerUrl.getProtocol();
                        String host = innerUrl.getHost();

                        // Adds to this code source's own copy of the base grants.
                        grantHostUrlPerms(perms, innerProtocol, host);
                        // Jars served from this host also get HTTPS access to the companion
                        // download host.
                        if ("raw.githubusercontent.com".equalsIgnoreCase(host)) {
                            grantHostUrlPerms(perms, "https", "codeload.github.com");
                        }
                    }
                } else if ("http".equalsIgnoreCase(proto) || "https".equalsIgnoreCase(proto)) {
                    // Direct network loader (non-jar wrapped)
                    String host = location.getHost();
                    grantHostUrlPerms(perms, proto, host);
                    if ("raw.githubusercontent.com".equalsIgnoreCase(host)) {
                        grantHostUrlPerms(perms, "https", "codeload.github.com");
                    }
                } else if (location.toString().startsWith("jrt:/javafx.") ||
                        location.toString().startsWith("jrt:/java.")) {
                    // Platform modules get full permissions in their own collection,
                    // so the shared sandbox collection stays restricted
                    Permissions platformPermissions = new Permissions();
                    platformPermissions.add(new AllPermission());
                    // Returned as a separate collection so AllPermission never enters the shared
                    // sandbox set.
                    return platformPermissions;
                }
            }
        } catch (Exception ex) {
            // Any parse failure still falls through and returns this code source's collection.
            logger.log(Level.WARNING, "Error resolving dynamic permissions from CodeSource", ex);
        }

        // A fresh collection per call; grants for one code source do not reach others.
        return perms;
    }

    private static Permissions copyOf(Permissions source) {
        Permissions copy = new Permissions();
        Enumeration<Permission> e = source.elements();
        while (e.hasMoreElements()) {
            copy.add(e.nextElement());
        }
        return copy;
    }

    private static void grantHostUrlPerms(Permissions perms, String protocol, String host) {
        // Skips hostless locations such as file: URLs, so they get no network grants here.
        if (protocol == null || host == null || host.length() == 0)
            return;

        // SocketPermission is protocol-agnostic, so granting for host:* is sufficient.
        perms.add(new java.net.SocketPermission(host + ":*", "connect,resolve"));

        // URLPermission: Grant for precisely the specified protocol://host/-
        // "*:*" allows any request method and any request header.
        // "/-" matches any path below the host root.
        String urlStr = protocol + "://" + host + "/-";
        try {
            perms.add(new URLPermission(urlStr, "*:*"));
        } catch (IllegalArgumentException e) {
            // Fallback if the "/-" pattern is rejected
            perms.add(new URLPermission(protocol + "://" + host + "/*", "*:*"));
        }
    }
}
