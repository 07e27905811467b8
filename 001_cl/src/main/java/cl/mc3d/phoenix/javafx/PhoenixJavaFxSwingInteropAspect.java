/*
 * Replaces the JFXPanelInteropN calls made from JFXPanel or its subclasses when running under the
 * Phoenix runtime. Each of the five advices checks isPhoenixAndroidRuntime first. If that returns
 * true, the advice calls the same-named static method on PhoenixJFXPanelInterop with the
 * intercepted arguments, and proceed() is never invoked. Otherwise the original JFXPanelInteropN
 * call runs unchanged. Event posting, ungrab-event testing, mask lookup, grab and ungrab follow
 * this same pattern. The only state involved is the system properties, which are read again on
 * every interception.
 */
package cl.mc3d.phoenix.javafx;

import cl.mc3d.phoenix.javafx.swing.PhoenixJFXPanelInterop;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Locale;
import java.util.logging.Logger;

import javafx.embed.swing.JFXPanel;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Replacements for com.sun.javafx.embed.swing.newimpl.JFXPanelInteropN calls made from JFXPanel
 * under Phoenix.
 */
@Aspect
public final class PhoenixJavaFxSwingInteropAspect {
    /**
     * The logger is declared but no advice in this class writes to it.
     */
    private static final Logger LOGGER = Logger.getLogger(PhoenixJavaFxSwingInteropAspect.class.getName());

    private PhoenixJavaFxSwingInteropAspect() {
    }

    /**
     * The call() pointcut with within(JFXPanel+) limits interception to calls made from JFXPanel
     * and its subclasses, not calls from other classes.
     */
    @Around("call(public void com.sun.javafx.embed.swing.newimpl.JFXPanelInteropN.postEvent(javafx.embed.swing.JFXPanel,java.awt.AWTEvent)) && args(panel,event) && within(javafx.embed.swing.JFXPanel+)")
    public void aroundPostEvent(ProceedingJoinPoint joinPoint, JFXPanel panel, AWTEvent event) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        // The panel and event are forwarded as received, with no null checks here.
        PhoenixJFXPanelInterop.postEvent(panel, event);
    }

    @Around("call(public boolean com.sun.javafx.embed.swing.newimpl.JFXPanelInteropN.isUngrabEvent(java.awt.AWTEvent)) && args(event) && within(javafx.embed.swing.JFXPanel+)")
    public boolean aroundIsUngrabEvent(ProceedingJoinPoint joinPoint, AWTEvent event) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            // The Boolean from proceed() is unboxed so the original ungrab test result is
            // returned.
            return (Boolean) joinPoint.proceed();
        }

        return PhoenixJFXPanelInterop.isUngrabEvent(event);
    }

    @Around("call(public long com.sun.javafx.embed.swing.newimpl.JFXPanelInteropN.getMask()) && within(javafx.embed.swing.JFXPanel+)")
    public long aroundGetMask(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            // The original mask is returned as a boxed Long from proceed() and unboxed here.
            return (Long) joinPoint.proceed();
        }

        // Under Phoenix the mask comes entirely from PhoenixJFXPanelInterop.
        return PhoenixJFXPanelInterop.getMask();
    }

    @Around("call(public void com.sun.javafx.embed.swing.newimpl.JFXPanelInteropN.grab(java.awt.Toolkit,java.awt.Window)) && args(toolkit,window) && within(javafx.embed.swing.JFXPanel+)")
    public void aroundGrab(ProceedingJoinPoint joinPoint, Toolkit toolkit, Window window) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        // The toolkit and window go straight to the Phoenix grab, and JFXPanelInteropN.grab is not
        // called.
        PhoenixJFXPanelInterop.grab(toolkit, window);
    }

    @Around("call(public void com.sun.javafx.embed.swing.newimpl.JFXPanelInteropN.ungrab(java.awt.Toolkit,java.awt.Window)) && args(toolkit,window) && within(javafx.embed.swing.JFXPanel+)")
    public void aroundUngrab(ProceedingJoinPoint joinPoint, Toolkit toolkit, Window window) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        // This mirrors aroundGrab, so a grab and its ungrab both go through PhoenixJFXPanelInterop
        // under the same runtime check.
        PhoenixJFXPanelInterop.ungrab(toolkit, window);
    }

    /**
     * Any single signal counts, and they are checked in order. A native library directory
     * containing "/lib" counts, as does a non-blank phoenix.browser.lib. Failing those, "android"
     * or "dalvik" in the lower-cased os.name, os.version and java.vm.name counts. Any exception
     * gives false, which sends every advice back to proceed().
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
            String osVersion = System.getProperty("os.version", "");
            String vmName = System.getProperty("java.vm.name", "");
            String runtime = (osName + " " + osVersion + " " + vmName)
                    .toLowerCase(Locale.ROOT);
            return runtime.contains("android")
                    || runtime.contains("dalvik");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
