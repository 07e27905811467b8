/*
 * Checks operating-system process launches before they start, through AspectJ before-advice.
 * Runtime.exec calls hand their command, whether a single string or an array, to
 * PhoenixSecurity.checkProcessExecute. ProcessBuilder.start and startPipeline hand each builder to
 * checkProcessBuilderStart. No state is shared between the advice methods.
 */
package cl.mc3d.phoenix.security;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Phoenix operating-system process policy.
 *
 * <p>The aspect protects the common process execution paths:</p>
 * <ul>
 *     <li>{@link Runtime#exec(String)}</li>
 *     <li>{@link Runtime#exec(String[])}</li>
 *     <li>{@link Runtime#exec(String, String[])}</li>
 *     <li>{@link Runtime#exec(String[], String[])}</li>
 *     <li>{@link Runtime#exec(String, String[], java.io.File)}</li>
 *     <li>{@link Runtime#exec(String[], String[], java.io.File)}</li>
 *     <li>{@link ProcessBuilder#start()}</li>
 *     <li>{@link ProcessBuilder#startPipeline(java.util.List)}</li>
 * </ul>
 */
@Aspect
public final class PhoenixProcessSecurityAspect {

    /**
     * Every exec overload takes the command as its first argument, so only that element is
     * inspected. The environment and directory arguments are not passed to the check.
     */
    @Before("call(java.lang.Process java.lang.Runtime.exec(..))")
    public void beforeRuntimeExec(JoinPoint joinPoint) {
        Object[] arguments = joinPoint.getArgs();
        if (arguments == null || arguments.length == 0) {
            return;
        }

        Object commandOrProgram = arguments[0];
        // The argument's runtime type picks the checkProcessExecute overload: an array goes to the
        // array form, and a plain string is checked as one command line.
        if (commandOrProgram instanceof String[]) {
            PhoenixSecurity.checkProcessExecute((String[]) commandOrProgram);
            return;
        }

        if (commandOrProgram instanceof String) {
            PhoenixSecurity.checkProcessExecute((String) commandOrProgram);
        }
    }

    @Before("call(java.lang.Process java.lang.ProcessBuilder.start()) && target(processBuilder)")
    public void beforeProcessBuilderStart(ProcessBuilder processBuilder) {
        if (processBuilder == null) {
            return;
        }
        PhoenixSecurity.checkProcessBuilderStart(processBuilder);
    }

    /**
     * The raw List matches the static startPipeline signature; the builders are checked one by one
     * before any of them starts.
     */
    @Before("call(static java.util.List java.lang.ProcessBuilder.startPipeline(java.util.List)) && args(builders)")
    public void beforeProcessBuilderStartPipeline(List builders) {
        if (builders == null || builders.isEmpty()) {
            return;
        }

        // The loop runs over a copy, so later changes to the caller's list cannot affect the
        // iteration. Elements that are not ProcessBuilder are skipped rather than rejected.
        List snapshot = new ArrayList(builders);
        for (Object element : snapshot) {
            if (!(element instanceof ProcessBuilder)) {
                continue;
            }
            PhoenixSecurity.checkProcessBuilderStart((ProcessBuilder) element);
        }
    }
}
