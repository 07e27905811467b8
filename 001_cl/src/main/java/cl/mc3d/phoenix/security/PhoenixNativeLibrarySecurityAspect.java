/*
 * Runs a PhoenixSecurity check before each native library load in woven code; loads by file path
 * and loads by library name go to separate checks.
 */
package cl.mc3d.phoenix.security;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Aspecto que intercepta carga de librerías nativas.
 *
 * System.load(String)
 * Runtime.load(String)
 * System.loadLibrary(String)
 * Runtime.loadLibrary(String)
 */
@Aspect
public final class PhoenixNativeLibrarySecurityAspect {

    @Before("call(void java.lang.System.load(java.lang.String)) && args(libraryPath)")
    public void beforeSystemLoad(String libraryPath) {
        // System.load and Runtime.load both take a file path, so they share one check, with the
        // second argument left null.
        PhoenixSecurity.checkNativeLibraryLoad(libraryPath, null);
    }

    @Before("call(void java.lang.Runtime.load(java.lang.String)) && args(libraryPath)")
    public void beforeRuntimeLoad(String libraryPath) {
        PhoenixSecurity.checkNativeLibraryLoad(libraryPath, null);
    }

    @Before("call(void java.lang.System.loadLibrary(java.lang.String)) && args(libraryName)")
    public void beforeSystemLoadLibrary(String libraryName) {
        // loadLibrary takes a bare name that the JVM maps to a platform file name, so it goes to
        // the by-name check instead.
        PhoenixSecurity.checkNativeLibraryLoadByName(libraryName);
    }

    @Before("call(void java.lang.Runtime.loadLibrary(java.lang.String)) && args(libraryName)")
    public void beforeRuntimeLoadLibrary(String libraryName) {
        PhoenixSecurity.checkNativeLibraryLoadByName(libraryName);
    }
}
