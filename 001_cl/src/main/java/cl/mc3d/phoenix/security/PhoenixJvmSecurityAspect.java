/*
 * Runs a PhoenixSecurity check ahead of each JVM exit, halt and shutdown-hook call in woven code,
 * passing the exit status or hook thread; an exception from the check stops the call.
 */
package cl.mc3d.phoenix.security;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Aspecto que protege operaciones peligrosas de la JVM:
 *
 * - System.exit(int)
 * - Runtime.exit(int)
 * - Runtime.halt(int)
 * - Runtime.addShutdownHook(Thread)
 * - Runtime.removeShutdownHook(Thread)
 */
@Aspect
public final class PhoenixJvmSecurityAspect {

    @Before("call(void java.lang.System.exit(int)) && args(status)")
    public void beforeSystemExit(int status) {
        // System.exit and Runtime.exit share checkJvmExit, so both exit routes follow one rule,
        // while halt has its own check.
        PhoenixSecurity.checkJvmExit(status);
    }

    @Before("call(void java.lang.Runtime.exit(int)) && args(status)")
    public void beforeRuntimeExit(int status) {
        PhoenixSecurity.checkJvmExit(status);
    }

    @Before("call(void java.lang.Runtime.halt(int)) && args(status)")
    public void beforeRuntimeHalt(int status) {
        PhoenixSecurity.checkJvmHalt(status);
    }

    @Before("call(void java.lang.Runtime.addShutdownHook(java.lang.Thread)) && args(hook)")
    public void beforeAddShutdownHook(Thread hook) {
        // Adding and removing hooks go to separate checks, each receiving the hook thread as
        // passed.
        PhoenixSecurity.checkShutdownHookAdd(hook);
    }

    @Before("call(boolean java.lang.Runtime.removeShutdownHook(java.lang.Thread)) && args(hook)")
    public void beforeRemoveShutdownHook(Thread hook) {
        PhoenixSecurity.checkShutdownHookRemove(hook);
    }
}
