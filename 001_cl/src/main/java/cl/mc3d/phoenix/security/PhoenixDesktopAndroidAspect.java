/*
 * Intercepts calls to java.awt.Desktop through AspectJ around advice and, when the process looks
 * like a Phoenix Android runtime, answers them through PhoenixNativeBrowserBridge instead of AWT.
 * Each advice first calls isPhoenixAndroidRuntime, and when that returns false the original
 * Desktop call proceeds unchanged. Support queries report the bridge's availability. The browse,
 * mail and open calls all go through openUriWithAndroid, which turns the target into URI text,
 * logs it, hands it to the bridge and raises IOException when the bridge throws or returns false.
 * The only shared state is the logger, and the runtime check rereads system properties on every
 * call.
 */
package cl.mc3d.phoenix.security;

import cl.mc3d.browser.android.PhoenixNativeBrowserBridge;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Redirige solicitudes de navegador iniciadas mediante java.awt.Desktop hacia el bridge nativo Android.
 *
 * No enmascara fallas del acceso nativo: si Android no puede resolver la URI o el bridge falla,
 * se lanza una IOException.
 */
@Aspect
public final class PhoenixDesktopAndroidAspect {

    private static final Logger LOGGER = Logger.getLogger(PhoenixDesktopAndroidAspect.class.getName());

    /**
     * No other class can construct this aspect directly.
     */
    private PhoenixDesktopAndroidAspect() {
    }

    @Around("call(public static boolean java.awt.Desktop.isDesktopSupported())")
    public boolean aroundIsDesktopSupported(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            // proceed returns Object, so the original boolean comes back boxed and is unboxed by
            // this cast.
            return (Boolean) joinPoint.proceed();
        }

        // On Android, desktop support means only that the native bridge reports itself available.
        boolean available = PhoenixNativeBrowserBridge.isAvailable();
        LOGGER.info("Phoenix intercepted Desktop.isDesktopSupported(): " + available);
        return available;
    }

    /**
     * Only BROWSE, OPEN and MAIL map to the bridge; for example, isSupported(Desktop.Action.PRINT)
     * returns false on Android whatever the bridge state.
     */
    @Around("call(public boolean java.awt.Desktop.isSupported(java.awt.Desktop.Action)) && args(action)")
    public boolean aroundIsSupported(ProceedingJoinPoint joinPoint, Desktop.Action action) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (Boolean) joinPoint.proceed();
        }

        // A null action answers false here instead of reaching the switch, where a null enum would
        // throw NullPointerException.
        if (action == null) {
            return false;
        }

        switch (action) {
            case BROWSE:
            case OPEN:
            case MAIL:
                return PhoenixNativeBrowserBridge.isAvailable();
            default:
                return false;
        }
    }

    @Around("call(public void java.awt.Desktop.browse(java.net.URI)) && args(uri)")
    public void aroundBrowse(ProceedingJoinPoint joinPoint, URI uri) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        openUriWithAndroid(uri, Desktop.Action.BROWSE);
    }

    @Around("call(public void java.awt.Desktop.mail(java.net.URI)) && args(uri)")
    public void aroundMailWithUri(ProceedingJoinPoint joinPoint, URI uri) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        openUriWithAndroid(uri, Desktop.Action.MAIL);
    }

    @Around("call(public void java.awt.Desktop.mail())")
    public void aroundMail(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        // A bare mail() is sent as "mailto:?", a mailto URI with no address (java.net.URI rejects a
        // bare "mailto:"). That text is not blank, so it passes the empty-URI check in
        // openUriWithAndroid.
        openUriWithAndroid(URI.create("mailto:?"), Desktop.Action.MAIL);
    }

    /**
     * Opening a file becomes opening its file: URI, so Android chooses the handler from that URI
     * rather than from any desktop file association.
     */
    @Around("call(public void java.awt.Desktop.open(java.io.File)) && args(file)")
    public void aroundOpen(ProceedingJoinPoint joinPoint, File file) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        // Checked before toURI so a null argument fails with a named NullPointerException instead
        // of one from the dereference.
        if (file == null) {
            throw new NullPointerException("file");
        }

        // For example, new File("/sdcard/a.pdf") becomes the text "file:/sdcard/a.pdf" passed to
        // the bridge.
        openUriWithAndroid(file.toURI(), Desktop.Action.OPEN);
    }

    /**
     * All three actions share this path, and the action only affects the log text. Every failure
     * after the null check surfaces as IOException, the exception the intercepted Desktop methods
     * declare.
     */
    private static void openUriWithAndroid(URI uri, Desktop.Action action) throws IOException {
        if (uri == null) {
            throw new NullPointerException("uri");
        }

        String uriText = uri.toString();
        // URI.create("") is a valid empty relative URI whose text is "", so this check rejects it
        // before the bridge is called.
        if (uriText.trim().isEmpty()) {
            throw new IOException("Phoenix cannot open an empty URI");
        }

        // Locale.ROOT keeps the lowercase action name, such as "browse", independent of the
        // device's language rules.
        LOGGER.info("Phoenix intercepted Desktop." + action.name().toLowerCase(Locale.ROOT) + ": " + uriText);

        boolean opened;
        try {
            // Any Throwable from the bridge, Errors included, is logged and wrapped, so callers
            // see only IOException.
            opened = PhoenixNativeBrowserBridge.openUrl(uriText);
        } catch (Throwable throwable) {
            LOGGER.log(Level.WARNING, "Phoenix Android bridge failed opening URI: " + uriText, throwable);
            throw new IOException("Phoenix Android bridge failed opening URI: " + uriText, throwable);
        }
        // A false return means the bridge ran but reported that the URI was not opened.
        if (!opened) {
            throw new IOException("Android could not handle URI: " + uriText);
        }
        LOGGER.info("Phoenix Android bridge opened URI: " + uriText);
    }

    /**
     * Evitar interferir cuando la ejecución ocurre en un JVM desktop normal.
     * Detecta Android por las propiedades de Phoenix o por os.name.
     */
    private static boolean isPhoenixAndroidRuntime() {
        // Checks run in order and the first match wins: a non-blank phoenix.browser.lib alone is
        // enough; phoenix.native.lib.dir must also contain "/lib", for example
        // "/data/app/x/lib/arm64" matches while "C:\\phoenix" does not; finally os.name is tested
        // for "android".
        try {
            String browserLib = System.getProperty("phoenix.browser.lib", "");
            if (browserLib != null && !browserLib.trim().isEmpty()) {
                return true;
            }

            String nativeLibDir = System.getProperty("phoenix.native.lib.dir", "");
            if (nativeLibDir != null && !nativeLibDir.trim().isEmpty() && nativeLibDir.contains("/lib")) {
                return true;
            }

            String osName = System.getProperty("os.name", "");
            return osName.toLowerCase(Locale.ROOT).contains("android");
        } catch (Throwable ignored) {
            // Any failure reading properties, such as a SecurityException, counts as not Android,
            // so the advice falls back to the normal Desktop call.
            return false;
        }
    }
}
