/*
 * Runs a PhoenixSecurity check before each intercepted call to java.util.prefs.Preferences, using
 * AspectJ before-advice. Each advice turns the call into one slash-separated target string.
 * Key-level calls append the key to the node's absolute path, node-level calls use the node path
 * alone, and node lookups resolve the requested path against the receiver node. Getters, keys,
 * childrenNames, export, node and nodeExists go to the read check. Put variants, remove, clear,
 * removeNode, flush, sync and importPreferences go to the write check. No state is kept, and a
 * check that throws stops the intercepted call, because before-advice runs ahead of it.
 */
package cl.mc3d.phoenix.security;

import java.util.prefs.Preferences;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Phoenix Preferences AOP policy.
 *
 * <p>The aspect is intentionally broad because preferences can be stored in very
 * different backends depending on the JVM/operating system (Windows Registry,
 * XML files, file-backed stores, etc.). Phoenix abstracts those operations as
 * node paths, optionally followed by a key, e.g. {@code /my/app/key}.
 *
 * <p>Read operations are checked through {@link PhoenixSecurity#checkPreferencesRead(String)}.
 * Mutating operations are checked through {@link PhoenixSecurity#checkPreferencesWrite(String)}.
 */
@Aspect
public final class PhoenixPreferencesSecurityAspect {

    /**
     * The defaultValue parameter is bound only so that args() matches the two-argument signature;
     * it takes no part in the check. The same holds for every typed getter below.
     */
    @Before("call(String java.util.prefs.Preferences.get(String, String)) && target(preferences) && args(key, defaultValue)")
    public void beforeGet(Preferences preferences, String key, String defaultValue) {
        // For example, a node at /my/app and the key "theme" produce a read check on
        // /my/app/theme.
        checkRead(preferences, key);
    }

    @Before("call(int java.util.prefs.Preferences.getInt(String, int)) && target(preferences) && args(key, defaultValue)")
    public void beforeGetInt(Preferences preferences, String key, int defaultValue) {
        checkRead(preferences, key);
    }

    @Before("call(long java.util.prefs.Preferences.getLong(String, long)) && target(preferences) && args(key, defaultValue)")
    public void beforeGetLong(Preferences preferences, String key, long defaultValue) {
        checkRead(preferences, key);
    }

    @Before("call(boolean java.util.prefs.Preferences.getBoolean(String, boolean)) && target(preferences) && args(key, defaultValue)")
    public void beforeGetBoolean(Preferences preferences, String key, boolean defaultValue) {
        checkRead(preferences, key);
    }

    @Before("call(float java.util.prefs.Preferences.getFloat(String, float)) && target(preferences) && args(key, defaultValue)")
    public void beforeGetFloat(Preferences preferences, String key, float defaultValue) {
        checkRead(preferences, key);
    }

    @Before("call(double java.util.prefs.Preferences.getDouble(String, double)) && target(preferences) && args(key, defaultValue)")
    public void beforeGetDouble(Preferences preferences, String key, double defaultValue) {
        checkRead(preferences, key);
    }

    @Before("call(byte[] java.util.prefs.Preferences.getByteArray(String, byte[])) && target(preferences) && args(key, defaultValue)")
    public void beforeGetByteArray(Preferences preferences, String key, byte[] defaultValue) {
        checkRead(preferences, key);
    }

    /**
     * keys() reveals every key name in the node, so the check is made on the node path rather than
     * on any single key.
     */
    @Before("call(String[] java.util.prefs.Preferences.keys()) && target(preferences)")
    public void beforeKeys(Preferences preferences) {
        PhoenixSecurity.checkPreferencesRead(nodeTarget(preferences));
    }

    /**
     * Child node names are checked as a read of the parent node's own path.
     */
    @Before("call(String[] java.util.prefs.Preferences.childrenNames()) && target(preferences)")
    public void beforeChildrenNames(Preferences preferences) {
        PhoenixSecurity.checkPreferencesRead(nodeTarget(preferences));
    }

    /**
     * Exporting only reads from the store, even though it writes XML to a stream, so it goes
     * through the read check.
     */
    @Before("call(void java.util.prefs.Preferences.exportNode(java.io.OutputStream)) && target(preferences)")
    public void beforeExportNode(Preferences preferences) {
        PhoenixSecurity.checkPreferencesRead(nodeTarget(preferences));
    }

    /**
     * The subtree is checked under its root node's path.
     */
    @Before("call(void java.util.prefs.Preferences.exportSubtree(java.io.OutputStream)) && target(preferences)")
    public void beforeExportSubtree(Preferences preferences) {
        PhoenixSecurity.checkPreferencesRead(nodeTarget(preferences));
    }

    /**
     * node() is checked as a read of the resolved child path. With receiver /my/app, "cache"
     * resolves to /my/app/cache and "/other" resolves to /other.
     */
    @Before("call(java.util.prefs.Preferences java.util.prefs.Preferences.node(String)) && target(preferences) && args(pathName)")
    public void beforeNode(Preferences preferences, String pathName) {
        PhoenixSecurity.checkPreferencesRead(childNodeTarget(preferences, pathName));
    }

    /**
     * The path is resolved the same way as in node(), because nodeExists answers about that same
     * target.
     */
    @Before("call(boolean java.util.prefs.Preferences.nodeExists(String)) && target(preferences) && args(pathName)")
    public void beforeNodeExists(Preferences preferences, String pathName) {
        PhoenixSecurity.checkPreferencesRead(childNodeTarget(preferences, pathName));
    }

    /**
     * The value is bound only for signature matching; the write check covers the node path plus
     * the key.
     */
    @Before("call(void java.util.prefs.Preferences.put(String, String)) && target(preferences) && args(key, value)")
    public void beforePut(Preferences preferences, String key, String value) {
        checkWrite(preferences, key);
    }

    @Before("call(void java.util.prefs.Preferences.putInt(String, int)) && target(preferences) && args(key, value)")
    public void beforePutInt(Preferences preferences, String key, int value) {
        checkWrite(preferences, key);
    }

    @Before("call(void java.util.prefs.Preferences.putLong(String, long)) && target(preferences) && args(key, value)")
    public void beforePutLong(Preferences preferences, String key, long value) {
        checkWrite(preferences, key);
    }

    @Before("call(void java.util.prefs.Preferences.putBoolean(String, boolean)) && target(preferences) && args(key, value)")
    public void beforePutBoolean(Preferences preferences, String key, boolean value) {
        checkWrite(preferences, key);
    }

    @Before("call(void java.util.prefs.Preferences.putFloat(String, float)) && target(preferences) && args(key, value)")
    public void beforePutFloat(Preferences preferences, String key, float value) {
        checkWrite(preferences, key);
    }

    @Before("call(void java.util.prefs.Preferences.putDouble(String, double)) && target(preferences) && args(key, value)")
    public void beforePutDouble(Preferences preferences, String key, double value) {
        checkWrite(preferences, key);
    }

    @Before("call(void java.util.prefs.Preferences.putByteArray(String, byte[])) && target(preferences) && args(key, value)")
    public void beforePutByteArray(Preferences preferences, String key, byte[] value) {
        checkWrite(preferences, key);
    }

    /**
     * remove deletes one key, so the write target is that key's path rather than the whole node.
     */
    @Before("call(void java.util.prefs.Preferences.remove(String)) && target(preferences) && args(key)")
    public void beforeRemove(Preferences preferences, String key) {
        checkWrite(preferences, key);
    }

    /**
     * clear drops every key of the node, so the write check targets the node path.
     */
    @Before("call(void java.util.prefs.Preferences.clear()) && target(preferences)")
    public void beforeClear(Preferences preferences) {
        PhoenixSecurity.checkPreferencesWrite(nodeTarget(preferences));
    }

    /**
     * removeNode deletes the node and its descendants, checked as a write on the node path.
     */
    @Before("call(void java.util.prefs.Preferences.removeNode()) && target(preferences)")
    public void beforeRemoveNode(Preferences preferences) {
        PhoenixSecurity.checkPreferencesWrite(nodeTarget(preferences));
    }

    /**
     * flush pushes changes to the backing store and sync exchanges them with it; both are checked
     * as writes on the node path.
     */
    @Before("call(void java.util.prefs.Preferences.flush()) && target(preferences)")
    public void beforeFlush(Preferences preferences) {
        PhoenixSecurity.checkPreferencesWrite(nodeTarget(preferences));
    }

    @Before("call(void java.util.prefs.Preferences.sync()) && target(preferences)")
    public void beforeSync(Preferences preferences) {
        PhoenixSecurity.checkPreferencesWrite(nodeTarget(preferences));
    }

    /**
     * importPreferences() is static and may write any node named in the document, so the write
     * check targets the root path.
     */
    @Before("call(void java.util.prefs.Preferences.importPreferences(java.io.InputStream))")
    public void beforeImportPreferences() {
        PhoenixSecurity.checkPreferencesWrite("/");
    }

    /**
     * checkRead and checkWrite share keyTarget, so a read and a write of the same key produce
     * identical target strings.
     */
    private static void checkRead(Preferences preferences, String key) {
        PhoenixSecurity.checkPreferencesRead(keyTarget(preferences, key));
    }

    private static void checkWrite(Preferences preferences, String key) {
        PhoenixSecurity.checkPreferencesWrite(keyTarget(preferences, key));
    }

    /**
     * A null or blank key falls back to the bare node path. The root node's absolute path is "/",
     * so the endsWith test avoids "//": root with "k" gives /k, and /my/app with "k" gives
     * /my/app/k. The key is appended as given, without trimming.
     */
    private static String keyTarget(Preferences preferences, String key) {
        String node = nodeTarget(preferences);
        if (key == null || key.trim().isEmpty()) {
            return node;
        }
        return node.endsWith("/") ? node + key : node + "/" + key;
    }

    /**
     * A null or blank pathName means the receiver itself. An absolute pathName is returned
     * unchanged, without regard to the receiver. A relative one is appended, so "a/b" under /x
     * gives /x/a/b.
     */
    private static String childNodeTarget(Preferences preferences, String pathName) {
        String node = nodeTarget(preferences);
        if (pathName == null || pathName.trim().isEmpty()) {
            return node;
        }
        if (pathName.startsWith("/")) {
            return pathName;
        }
        return node.endsWith("/") ? node + pathName : node + "/" + pathName;
    }

    /**
     * A null receiver maps to a fixed placeholder, so the checks receive a string rather than
     * null. Any Throwable from absolutePath falls back to the object's string form.
     */
    private static String nodeTarget(Preferences preferences) {
        if (preferences == null) {
            return "<unknown-preferences-node>";
        }
        try {
            return preferences.absolutePath();
        } catch (Throwable ignored) {
            return String.valueOf(preferences);
        }
    }
}
