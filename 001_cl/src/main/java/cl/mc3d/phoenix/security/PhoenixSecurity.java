/*
 * Central permission gateway: it records each running application as a binding of execution
 * context, permission manager and application class loader, and routes every sensitive-operation
 * check to the permission manager of the execution that owns it. The owner is found by an explicit
 * caller class or loader, or else by the thread's active binding, then by the first application
 * frame on the call stack, then by the thread context class loader. Checks are skipped while the
 * thread is inside runInternal or when the runtime's own loader acts with no application frame on
 * the stack. An execution must be registered before enter, execute or the class-based checks can
 * find it. The many checkX helpers only turn an API call into a permission, a target string, an
 * operation label and optional attributes.
 */
package cl.mc3d.phoenix.security;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Punto único de control de seguridad de Phoenix.
 */
public final class PhoenixSecurity {

    private static final Logger LOGGER = Logger.getLogger(PhoenixSecurity.class.getName());

    /**
     * Maps each application class loader to its binding; findBindingForClassLoader walks loader
     * parents against this map, so classes from a child loader of a registered loader resolve to
     * the same execution.
     */
    private static final ConcurrentMap<ClassLoader, SecurityBinding> BINDINGS_BY_CLASS_LOADER = new ConcurrentHashMap<>();

    /**
     * Primary registry keyed by execution ID; isRegistered, enter, check(request) and the stack
     * scan all read it, and its size is the registered execution count.
     */
    private static final ConcurrentMap<String, SecurityBinding> BINDINGS_BY_EXECUTION_ID = new ConcurrentHashMap<>();

    /**
     * Binding activated by enter on this thread. Because it is inheritable, threads created while
     * a binding is active start with that same binding.
     */
    private static final InheritableThreadLocal<SecurityBinding> CURRENT_BINDING = new InheritableThreadLocal<>();

    /**
     * Nesting depth of runInternal on this thread; any value above zero makes every check method
     * return null without consulting a permission manager.
     */
    private static final ThreadLocal<Integer> INTERNAL_DEPTH = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return Integer.valueOf(0);
        }
    };

    /**
     * Static-only utility; no instances.
     */
    private PhoenixSecurity() {
    }

    /**
     * Registra una ejecución concreta.
     *
     * @param executionContext contexto de ejecución.
     * @param permissionManager gestor de permisos de esa ejecución.
     */
    public static void register(
            PhoenixExecutionContext executionContext,
            PhoenixPermissionManager permissionManager) {

        Objects.requireNonNull(executionContext, "executionContext no puede ser null");
        Objects.requireNonNull(permissionManager, "permissionManager no puede ser null");

        // The manager must belong to this exact context object (identity, not equals), so a
        // binding never pairs one execution's loader with another's rules.
        if (permissionManager.getExecutionContext() != executionContext) {
            throw new IllegalArgumentException("permissionManager pertenece a otro PhoenixExecutionContext");
        }

        if (executionContext.isClosed()) {
            throw new IllegalStateException("No se puede registrar un contexto cerrado");
        }

        // The loader is the key used by class-based and stack-based resolution, so an execution
        // without one could never be found by those paths.
        ClassLoader applicationClassLoader = executionContext.getApplicationClassLoader();
        if (applicationClassLoader == null) {
            throw new IllegalStateException(
                    "El PhoenixExecutionContext debe estar asociado a su ClassLoader antes de registrarlo");
        }

        SecurityBinding binding = new SecurityBinding(
                executionContext,
                permissionManager,
                applicationClassLoader);

        // putIfAbsent makes re-registering the same context tolerated: an existing entry for the
        // same context is kept and no error is raised.
        SecurityBinding previousByLoader =
                BINDINGS_BY_CLASS_LOADER.putIfAbsent(applicationClassLoader, binding);

        // A loader already owned by a different execution is refused before anything is added to
        // the ID map, so no rollback is needed here.
        if (previousByLoader != null && previousByLoader.executionContext != executionContext) {
            throw new IllegalStateException(
                    "El ClassLoader ya está asociado a otra ejecución");
        }

        SecurityBinding previousByExecution =
                BINDINGS_BY_EXECUTION_ID.putIfAbsent(executionContext.getExecutionId(), binding);

        // Rollback uses the two-argument remove, which only deletes the entry if it is still this
        // new binding, leaving any entry that belonged to an earlier registration in place.
        if (previousByExecution != null && previousByExecution.executionContext != executionContext) {
            BINDINGS_BY_CLASS_LOADER.remove(applicationClassLoader, binding);
            throw new IllegalStateException(
                    "El executionId ya está registrado");
        }

        LOGGER.log(
                Level.INFO,
                "PhoenixSecurity registró una ejecución. executionId={0}, applicationId={1}, classLoader={2}",
                new Object[] {
                        executionContext.getExecutionId(),
                        executionContext.getApplicationId(),
                        applicationClassLoader
                });
    }

    /**
     * Elimina el registro asociado a una ejecución.
     *
     * @param executionContext contexto a eliminar.
     */
    public static void unregister(PhoenixExecutionContext executionContext) {
        // Null is ignored so callers can unregister unconditionally during cleanup.
        if (executionContext == null) {
            return;
        }

        // The ID map drives removal; the loader entry is then removed only if it still maps to
        // this very binding.
        SecurityBinding binding = BINDINGS_BY_EXECUTION_ID.remove(executionContext.getExecutionId());
        if (binding != null) {
            BINDINGS_BY_CLASS_LOADER.remove(binding.applicationClassLoader, binding);

            // Only the calling thread's active binding is cleared; other threads that entered or
            // inherited this binding keep their thread-local value.
            SecurityBinding current = CURRENT_BINDING.get();
            if (current == binding) {
                CURRENT_BINDING.remove();
            }
        }

        // Logged even when nothing was registered under this ID.
        LOGGER.log(
                Level.INFO,
                "PhoenixSecurity eliminó la ejecución {0}",
                executionContext.getExecutionId());
    }

    /**
     * Indica si una ejecución está registrada.
     */
    public static boolean isRegistered(PhoenixExecutionContext executionContext) {
        // Membership is by execution ID, so a different context object with the same ID also
        // reports true.
        return executionContext != null
                && BINDINGS_BY_EXECUTION_ID.containsKey(executionContext.getExecutionId());
    }

    /**
     * Número de ejecuciones registradas.
     */
    public static int getRegisteredExecutionCount() {
        return BINDINGS_BY_EXECUTION_ID.size();
    }

    /**
     * Activa una ejecución en el hilo actual.
     *
     * <p>
     * Debe usarse siempre con try-with-resources para asegurar la restauración del
     * estado anterior.
     * </p>
     */
    public static ExecutionScope enter(PhoenixExecutionContext executionContext) {
        // Resolution goes through the ID map, so the context must have been registered first or
        // this throws IllegalStateException.
        Objects.requireNonNull(executionContext, "executionContext no puede ser null");

        SecurityBinding binding = BINDINGS_BY_EXECUTION_ID.get(executionContext.getExecutionId());
        if (binding == null) {
            throw new IllegalStateException("El contexto no está registrado en PhoenixSecurity");
        }

        // The previous binding and context class loader are captured so the returned scope can
        // restore them; nested enters therefore unwind in reverse order as scopes close.
        SecurityBinding previous = CURRENT_BINDING.get();
        CURRENT_BINDING.set(binding);

        Thread thread = Thread.currentThread();
        ClassLoader previousContextClassLoader = thread.getContextClassLoader();
        // Switching the context class loader makes the TCCL fallback in resolveBinding and library
        // code using the TCCL see the application's loader.
        thread.setContextClassLoader(binding.applicationClassLoader);

        // The scope restores state on whichever thread calls close, so it must be closed on the
        // thread that called enter.
        return new ExecutionScope(previous, previousContextClassLoader);
    }

    /**
     * Ejecuta una operación dentro del ámbito de una ejecución.
     */
    public static <T> T execute(PhoenixExecutionContext executionContext, SecurityOperation<T> operation) {
        Objects.requireNonNull(operation, "operation no puede ser null");

        // The scope closes even when the operation throws, so the thread never keeps the binding
        // or loader of this execution afterwards.
        try (ExecutionScope ignored = enter(executionContext)) {
            return operation.run();
        }
    }

    /**
     * Ejecuta una operación sin resultado dentro del ámbito de una ejecución.
     */
    public static void execute(PhoenixExecutionContext executionContext, Runnable operation) {
        Objects.requireNonNull(operation, "operation no puede ser null");

        // Adapts the Runnable to the value-returning form so both overloads share one enter/close
        // path.
        execute(executionContext, new SecurityOperation<Void>() {
            @Override
            public Void run() {
                operation.run();
                return null;
            }
        });
    }

    /**
     * Elimina la ejecución asociada al hilo actual.
     */
    public static void clearCurrentThread() {
        // Clears only the active binding; the context class loader and internal depth are left
        // untouched.
        CURRENT_BINDING.remove();
    }

    /**
     * Devuelve la ejecución asociada al hilo actual.
     */
    public static PhoenixExecutionContext getCurrentExecutionContext() {
        // Uses the same resolution order as check: active binding, then stack, then context class
        // loader; returns null when none matches or all matches are closed.
        SecurityBinding binding = resolveBinding();
        return binding == null ? null : binding.executionContext;
    }

    /**
     * Devuelve el gestor de permisos asociado al hilo actual.
     */
    public static PhoenixPermissionManager getCurrentPermissionManager() {
        SecurityBinding binding = resolveBinding();
        return binding == null ? null : binding.permissionManager;
    }

    /**
     * Devuelve la ejecución asociada a una clase solicitante.
     */
    public static PhoenixExecutionContext getExecutionContext(Class<?> callerClass) {
        // Resolution uses only the class's own loader and its parents; a class from the bootstrap
        // loader has a null loader and yields null.
        SecurityBinding binding = callerClass == null
                ? null
                : findBindingForClassLoader(callerClass.getClassLoader());

        return binding == null ? null : binding.executionContext;
    }

    /**
     * Devuelve el gestor de permisos asociado a una clase solicitante.
     */
    public static PhoenixPermissionManager getPermissionManager(Class<?> callerClass) {
        SecurityBinding binding = callerClass == null
                ? null
                : findBindingForClassLoader(callerClass.getClassLoader());

        return binding == null ? null : binding.permissionManager;
    }

    /**
     * Comprueba un permiso para la ejecución activa actual.
     */
    public static PhoenixPermissionDecision check(
            PhoenixPermission permission,
            String target,
            String operation) {
        // Delegates with an empty, immutable attribute map.
        return check(permission, target, operation, Collections.<String, String>emptyMap());
    }

    /**
     * Comprueba un permiso para la ejecución activa actual con atributos adicionales.
     *
     * <p>
     * La ejecución se resuelve por el hilo actual, por la pila de llamadas y, en
     * último término, por el ClassLoader de contexto (TCCL).
     * </p>
     */
    public static PhoenixPermissionDecision check(
            PhoenixPermission permission,
            String target,
            String operation,
            Map<String, String> attributes) {

        // Decision order matters: internal operations first, then runtime-owned threads, then
        // owner resolution, then the closed check, and only then the permission manager.
        Objects.requireNonNull(permission, "permission no puede ser null");

        // A null decision means no check was made; callers cannot tell it apart from a manager
        // that returns null.
        if (isInsidePhoenixInternalOperation()) {
            return null;
        }

        // Phoenix's own loader as TCCL (the event thread started by the host, pool threads) only
        // trusts the call when no guest frame is on the stack.
        if (isTrustedRuntimeClassLoader(Thread.currentThread().getContextClassLoader())
                && resolveBindingFromStack() == null) {
            // The stack scan here means the runtime's own loader as TCCL is not enough on its own:
            // any application frame found on the stack forces a normal check.
            return null;
        }

        // Throws PhoenixSecurityContextException when no open execution can be found, so unowned
        // sensitive calls fail instead of passing.
        SecurityBinding binding = resolveRequiredBinding(
                permission,
                target,
                operation);

        PhoenixExecutionContext context = binding.executionContext;
        // A binding can still be active on a thread after its context closes; this turns any such
        // late call into a SecurityException.
        if (context.isClosed()) {
            throw new SecurityException(
                    "Phoenix bloqueó una operación perteneciente a una ejecución cerrada. executionId="
                            + context.getExecutionId());
        }

        // A null attributes map is replaced by an empty one so the manager never receives null.
        return binding.permissionManager.check(permission, target, operation,
                attributes == null ? Collections.<String, String>emptyMap() : attributes);
    }

    /**
     * Comprueba un permiso resolviendo la ejecución por clase solicitante.
     */
    public static PhoenixPermissionDecision check(
            Class<?> callerClass,
            PhoenixPermission permission,
            String target,
            String operation) {
        return check(callerClass, permission, target, operation, Collections.<String, String>emptyMap());
    }

    /**
     * Comprueba un permiso resolviendo la ejecución por clase solicitante y con
     * atributos adicionales.
     */
    public static PhoenixPermissionDecision check(
            Class<?> callerClass,
            PhoenixPermission permission,
            String target,
            String operation,
            Map<String, String> attributes) {

        // Unlike the thread-based overload, a null caller class is rejected outright rather than
        // resolved from the thread.
        Objects.requireNonNull(callerClass, "callerClass no puede ser null");
        Objects.requireNonNull(permission, "permission no puede ser null");

        if (isInsidePhoenixInternalOperation()) {
            return null;
        }

        // Classes loaded by the runtime's own loader are exempt directly, without the stack scan
        // the thread-based overload performs.
        if (isTrustedRuntimeClassLoader(callerClass.getClassLoader())) {
            return null;
        }

        // Only the caller's loader and its parents are searched; the thread binding, stack and
        // TCCL are not consulted.
        SecurityBinding binding = resolveRequiredBinding(
                callerClass.getClassLoader(),
                permission,
                target,
                operation);

        PhoenixExecutionContext context = binding.executionContext;
        if (context.isClosed()) {
            throw new SecurityException(
                    "Phoenix bloqueó una operación perteneciente a una ejecución cerrada. executionId="
                            + context.getExecutionId());
        }

        return binding.permissionManager.check(permission, target, operation,
                attributes == null ? Collections.<String, String>emptyMap() : attributes);
    }

    /**
     * Comprueba un permiso resolviendo la ejecución por ClassLoader solicitante.
     *
     * <p>
     * No realiza fallback al ClassLoader TCCL.
     * </p>
     */
    public static PhoenixPermissionDecision check(
            ClassLoader callerClassLoader,
            PhoenixPermission permission,
            String target,
            String operation) {
        return check(callerClassLoader, permission, target, operation, Collections.<String, String>emptyMap());
    }

    /**
     * Comprueba un permiso resolviendo la ejecución por ClassLoader solicitante y
     * con atributos adicionales.
     */
    public static PhoenixPermissionDecision check(
            ClassLoader callerClassLoader,
            PhoenixPermission permission,
            String target,
            String operation,
            Map<String, String> attributes) {

        // Same flow as the class-based overload, for callers that already hold the loader; a null
        // loader is rejected here rather than treated as bootstrap.
        Objects.requireNonNull(callerClassLoader, "callerClassLoader no puede ser null");
        Objects.requireNonNull(permission, "permission no puede ser null");

        if (isInsidePhoenixInternalOperation()) {
            return null;
        }

        if (isTrustedRuntimeClassLoader(callerClassLoader)) {
            return null;
        }

        SecurityBinding binding = resolveRequiredBinding(
                callerClassLoader,
                permission,
                target,
                operation);

        PhoenixExecutionContext context = binding.executionContext;
        if (context.isClosed()) {
            throw new SecurityException(
                    "Phoenix bloqueó una operación perteneciente a una ejecución cerrada. executionId="
                            + context.getExecutionId());
        }

        return binding.permissionManager.check(permission, target, operation,
                attributes == null ? Collections.<String, String>emptyMap() : attributes);
    }

    /**
     * Comprueba una solicitud ya construida.
     */
    public static PhoenixPermissionDecision check(PhoenixPermissionRequest request) {
        // The request carries its own execution context, so no thread, stack or loader resolution
        // takes place.
        Objects.requireNonNull(request, "request no puede ser null");

        if (isInsidePhoenixInternalOperation()) {
            return null;
        }

        PhoenixExecutionContext context = request.getExecutionContext();
        // Lookup is by execution ID only; the trusted-loader and closed-context tests of the other
        // overloads are not applied on this path.
        SecurityBinding binding = BINDINGS_BY_EXECUTION_ID.get(context.getExecutionId());

        if (binding == null) {
            throw new SecurityException(
                    "Phoenix no encontró el gestor de permisos de la ejecución "
                            + context.getExecutionId());
        }

        return binding.permissionManager.check(request);
    }

    // ------------------------------------------------------------------------
    // java.io / java.nio.file
    // ------------------------------------------------------------------------

    public static void checkFileRead(File file) {
        // These wrappers discard the returned decision, so their only effect on the caller is any
        // exception raised during the check.
        check(PhoenixPermission.FILE_READ, absolutePath(file), "java.io file read");
    }

    public static void checkFileRead(String path) {
        check(PhoenixPermission.FILE_READ, normalizePath(path), "java.io file read");
    }

    public static void checkFileRead(Path path, String operation) {
        // A blank or null operation label falls back to the default NIO label via
        // defaultOperation.
        check(PhoenixPermission.FILE_READ, absolutePath(path), defaultOperation(operation, "java.nio.file read"));
    }

    public static void checkFileWrite(File file) {
        check(PhoenixPermission.FILE_WRITE, absolutePath(file), "java.io file write");
    }

    public static void checkFileWrite(String path) {
        check(PhoenixPermission.FILE_WRITE, normalizePath(path), "java.io file write");
    }

    public static void checkFileWrite(Path path, String operation) {
        check(PhoenixPermission.FILE_WRITE, absolutePath(path), defaultOperation(operation, "java.nio.file write"));
    }

    public static void checkFileDelete(File file) {
        check(PhoenixPermission.FILE_DELETE, absolutePath(file), "java.io.File.delete");
    }

    public static void checkFileDelete(Path path, String operation) {
        check(PhoenixPermission.FILE_DELETE, absolutePath(path),
                defaultOperation(operation, "java.nio.file.Files.delete"));
    }

    public static void checkFileCopy(Path source, Path destination) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("source", absolutePath(source));
        attributes.put("destination", absolutePath(destination));
        // Two checks in sequence: read permission on the source, then copy permission on the
        // destination, both carrying the same source and destination attributes. If the first
        // throws, the second never runs.
        check(PhoenixPermission.FILE_READ, absolutePath(source), "java.nio.file.Files.copy.source",
                attributes);
        check(PhoenixPermission.FILE_COPY, absolutePath(destination), "java.nio.file.Files.copy.destination",
                attributes);
    }

    public static void checkFileMove(Path source, Path destination) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("source", absolutePath(source));
        attributes.put("destination", absolutePath(destination));
        // Only the destination is checked, under FILE_MOVE; the source path appears solely as an
        // attribute for the permission manager to inspect.
        check(PhoenixPermission.FILE_MOVE, absolutePath(destination), "java.nio.file.Files.move", attributes);
    }

    public static void checkDirectoryList(File directory) {
        check(PhoenixPermission.DIRECTORY_LIST, absolutePath(directory), "java.io.File.list");
    }

    public static void checkDirectoryList(Path directory) {
        check(PhoenixPermission.DIRECTORY_LIST, absolutePath(directory), "java.nio.file.Files.list");
    }

    public static void checkDirectoryCreate(Path directory) {
        check(PhoenixPermission.DIRECTORY_CREATE, absolutePath(directory), "java.nio.file.Files.createDirectory");
    }

    public static void checkTemporaryFileCreate(String prefix, String suffix, Path directory) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("prefix", prefix);
        attributes.put("suffix", suffix);
        // With no directory given the target is the fixed placeholder for the system temporary
        // directory; prefix and suffix go in attributes even when null.
        check(PhoenixPermission.TEMPORARY_FILE_CREATE,
                directory == null ? "<system-temp-directory>" : absolutePath(directory),
                "java.nio.file.Files.createTempFile", attributes);
    }

    // ------------------------------------------------------------------------
    // java.net / networking
    // ------------------------------------------------------------------------

    public static void checkNetworkConnect(String host, int port) {
        Map<String, String> attributes = networkAttributes(host, port);
        // Target combines host and port, for example host "example.org", port 443 gives
        // "example.org:443", while host and port also travel separately as attributes.
        check(PhoenixPermission.NETWORK_CONNECT, hostPort(host, port),
                "java.net.Socket.connect", attributes);
    }

    public static void checkNetworkConnect(SocketAddress address) {
        // Inet addresses reuse the host/port overload; getHostString avoids a reverse lookup and
        // keeps the literal or name as given.
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            checkNetworkConnect(inet.getHostString(), inet.getPort());
            return;
        }
        // Other address types fall back to their string form with no attributes; a null address
        // becomes the text "null".
        check(PhoenixPermission.NETWORK_CONNECT, String.valueOf(address), "java.net.Socket.connect");
    }

    public static void checkNetworkConnect(URI uri) {
        Objects.requireNonNull(uri, "uri no puede ser null");

        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("scheme", uri.getScheme());
        attributes.put("host", uri.getHost());
        attributes.put("port", String.valueOf(effectivePort(uri)));

        check(PhoenixPermission.NETWORK_CONNECT, uri.toASCIIString(), "java.net URL/HTTP connection", attributes);
    }

    public static void checkNetworkListen(int port) {
        check(PhoenixPermission.NETWORK_LISTEN, "0.0.0.0:" + port, "java.net.ServerSocket.bind",
                singletonAttribute("port", String.valueOf(port)));
    }

    public static void checkNetworkListen(SocketAddress address) {
        check(PhoenixPermission.NETWORK_LISTEN, String.valueOf(address), "java.net.ServerSocket.bind");
    }

    public static void checkNetworkAccept(String remoteHost, int remotePort) {
        // Same target and attribute shape as connect, but for the remote peer of an accepted
        // connection.
        check(PhoenixPermission.NETWORK_ACCEPT, hostPort(remoteHost, remotePort),
                "java.net.ServerSocket.accept", networkAttributes(remoteHost, remotePort));
    }

    public static void checkDnsLookup(String host) {
        check(PhoenixPermission.NETWORK_DNS_LOOKUP, host, "java.net.InetAddress lookup");
    }

    // ------------------------------------------------------------------------
    // procesos / JVM
    // ------------------------------------------------------------------------

    public static void checkProcessExecute(String command) {
        check(PhoenixPermission.PROCESS_EXECUTE, command, "java.lang.Runtime.exec");
    }

    public static void checkProcessExecute(String[] command) {
        // The target is the joined, quoted command line; argument.count is added only for a
        // non-null array.
        String commandText = joinCommand(command);
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (command != null) {
            attributes.put("argument.count", String.valueOf(command.length));
        }
        check(PhoenixPermission.PROCESS_EXECUTE, commandText, "java.lang.Runtime.exec", attributes);
    }

    public static void checkProcessBuilderStart(ProcessBuilder processBuilder) {
        Objects.requireNonNull(processBuilder, "processBuilder no puede ser null");
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        // The working directory attribute appears only when one was set; otherwise the process
        // would inherit the current directory.
        if (processBuilder.directory() != null) {
            attributes.put("working.directory", processBuilder.directory().getAbsolutePath());
        }
        attributes.put("redirect.error.stream", String.valueOf(processBuilder.redirectErrorStream()));

        // The builder's command list is copied into an array so it can be joined the same way as
        // Runtime.exec arguments.
        check(PhoenixPermission.PROCESS_EXECUTE,
                joinCommand(processBuilder.command().toArray(new String[processBuilder.command().size()])),
                "java.lang.ProcessBuilder.start", attributes);
    }

    public static void checkProcessDestroy(Process process) {
        // Target is "pid:N" where available, otherwise the process's string form.
        check(PhoenixPermission.PROCESS_DESTROY, processDescription(process), "java.lang.Process.destroy");
    }

    public static void checkJvmExit(int status) {
        // The status is both the target and an attribute, so rules can match on exact exit codes.
        check(PhoenixPermission.JVM_EXIT, String.valueOf(status), "java.lang.System.exit",
                singletonAttribute("exit.status", String.valueOf(status)));
    }

    public static void checkJvmHalt(int status) {
        check(PhoenixPermission.JVM_HALT, String.valueOf(status), "java.lang.Runtime.halt",
                singletonAttribute("exit.status", String.valueOf(status)));
    }

    public static void checkShutdownHookAdd(Thread hook) {
        // Target is "name(id)" of the hook thread, for example "cleanup(42)".
        check(PhoenixPermission.SHUTDOWN_HOOK_ADD, threadDescription(hook),
                "java.lang.Runtime.addShutdownHook");
    }

    public static void checkShutdownHookRemove(Thread hook) {
        check(PhoenixPermission.SHUTDOWN_HOOK_REMOVE, threadDescription(hook),
                "java.lang.Runtime.removeShutdownHook");
    }

    // ------------------------------------------------------------------------
    // propiedades, entorno y nativo
    // ------------------------------------------------------------------------

    public static void checkSystemPropertyRead(String propertyName) {
        check(PhoenixPermission.SYSTEM_PROPERTY_READ, propertyName, "java.lang.System.getProperty");
    }

    public static void checkSystemPropertyWrite(String propertyName, String value) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("property", propertyName);
        // Only whether a value is present is recorded, never the value itself.
        attributes.put("value.present", String.valueOf(value != null));
        check(PhoenixPermission.SYSTEM_PROPERTY_WRITE, propertyName, "java.lang.System.setProperty", attributes);
    }

    public static void checkEnvironmentRead(String variableName) {
        // A null name denotes reading the whole environment and gets a distinct target and
        // operation label.
        check(PhoenixPermission.ENVIRONMENT_READ,
                variableName == null ? "<all-environment-variables>" : variableName,
                variableName == null ? "java.lang.System.getenv" : "java.lang.System.getenv(String)");
    }

    /**
     * The hash is attached only when supplied; the path is made absolute and normalized first.
     */
    public static void checkNativeLibraryLoad(String libraryPath, String sha256) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (sha256 != null) {
            attributes.put("library.sha256", sha256);
        }
        check(PhoenixPermission.NATIVE_LIBRARY_LOAD, normalizePath(libraryPath),
                "java.lang.System.load", attributes);
    }

    public static void checkNativeLibraryLoadByName(String libraryName) {
        check(PhoenixPermission.NATIVE_LIBRARY_LOAD, libraryName, "java.lang.System.loadLibrary",
                singletonAttribute("library.name", libraryName));
    }

    public static void checkForeignFunctionAccess(String target) {
        check(PhoenixPermission.NATIVE_FOREIGN_FUNCTION, target, "java.lang.foreign API");
    }

    public static void checkNativeMemoryAccess(String operation) {
        // Native memory and Unsafe checks use fixed placeholder targets, so rules can only
        // distinguish them by operation label.
        check(PhoenixPermission.NATIVE_MEMORY_ACCESS, "<native-memory>", operation);
    }

    public static void checkUnsafeAccess(String operation) {
        check(PhoenixPermission.UNSAFE_ACCESS, "<unsafe-memory>", operation);
    }

    // ------------------------------------------------------------------------
    // reflexión / cargadores / módulos
    // ------------------------------------------------------------------------

    public static void checkReflectionAccess(AccessibleObject accessibleObject, boolean overrideAccessChecks) {
        String target = describeAccessibleObject(accessibleObject);
        // Overriding access checks maps to REFLECTION_SET_ACCESSIBLE; plain reflective access maps
        // to REFLECTION_PRIVATE.
        PhoenixPermission permission = overrideAccessChecks
                ? PhoenixPermission.REFLECTION_SET_ACCESSIBLE
                : PhoenixPermission.REFLECTION_PRIVATE;
        check(permission, target, overrideAccessChecks ? "java.lang.reflect.AccessibleObject.setAccessible"
                : "java.lang.reflect access");
    }

    public static void checkReflectionInvocation(Member member, Object receiver) {
        // Target form is "declaring.Class#memberName"; overloads of a method share one target.
        String target = member == null ? "<unknown-member>"
                : member.getDeclaringClass().getName() + "#" + member.getName();
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (receiver != null) {
            attributes.put("receiver.class", receiver.getClass().getName());
        }
        check(PhoenixPermission.REFLECTION_PUBLIC, target, "java.lang.reflect invocation", attributes);
    }

    /**
     * Identical shape to checkReflectionInvocation but under REFLECTION_PRIVATE with its own
     * operation label.
     */
    public static void checkPrivateReflectionInvocation(Member member, Object receiver) {
        String target = member == null ? "<unknown-member>"
                : member.getDeclaringClass().getName() + "#" + member.getName();
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (receiver != null) {
            attributes.put("receiver.class", receiver.getClass().getName());
        }
        check(PhoenixPermission.REFLECTION_PRIVATE, target, "java.lang.reflect private invocation", attributes);
    }

    public static void checkClassForName(String className) {
        check(PhoenixPermission.CLASS_FOR_NAME, className, "java.lang.Class.forName");
    }

    public static void checkClassLoaderCreate(String classLoaderType) {
        check(PhoenixPermission.CLASS_LOADER_CREATE, classLoaderType, "ClassLoader construction");
    }

    /**
     * Only the bytecode length is recorded, not the bytes.
     */
    public static void checkClassDefine(String className, int bytecodeLength) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("bytecode.length", String.valueOf(bytecodeLength));
        check(PhoenixPermission.CLASS_DEFINE, className, "ClassLoader.defineClass", attributes);
    }

    public static void checkBytecodeGenerate(String className, String generator) {
        // The generator string is used as the operation label.
        check(PhoenixPermission.BYTECODE_GENERATE, className, generator);
    }

    public static void checkMethodHandleLookup(Class<?> targetClass, String operation) {
        check(PhoenixPermission.METHOD_HANDLE_LOOKUP,
                targetClass == null ? "<unknown-class>" : targetClass.getName(), operation);
    }

    public static void checkModuleOpen(Module module, String packageName) {
        // Only a null module gets the placeholder; an unnamed module has a null name, which
        // String.valueOf renders as "null".
        String moduleName = module == null ? "<unnamed-module>" : String.valueOf(module.getName());
        check(PhoenixPermission.MODULE_OPEN, moduleName + "/" + packageName,
                "java.lang.Module open/export");
    }

    public static void checkInternalApiAccess(String className) {
        check(PhoenixPermission.INTERNAL_API_ACCESS, className, "Internal Java API access");
    }

    // ------------------------------------------------------------------------
    // sistema operativo / escritorio
    // ------------------------------------------------------------------------

    public static void checkDesktopOpen(File file) {
        check(PhoenixPermission.DESKTOP_OPEN, absolutePath(file), "java.awt.Desktop.open");
    }

    public static void checkDesktopBrowse(URI uri) {
        // A null URI passes a null target to check.
        check(PhoenixPermission.DESKTOP_BROWSE, uri == null ? null : uri.toASCIIString(),
                "java.awt.Desktop.browse");
    }

    public static void checkDesktopMail(URI uri) {
        // A null URI means composing mail without a recipient and is recorded as the bare
        // "mailto:" target.
        check(PhoenixPermission.DESKTOP_MAIL, uri == null ? "mailto:" : uri.toASCIIString(),
                "java.awt.Desktop.mail");
    }

    public static void checkDesktopPrint(File file) {
        check(PhoenixPermission.DESKTOP_PRINT, absolutePath(file), "java.awt.Desktop.print");
    }

    public static void checkDesktopAction(Desktop.Action action, String target) {
        // A null action performs no check at all.
        if (action == null) {
            return;
        }

        switch (action) {
            case OPEN:
                check(PhoenixPermission.DESKTOP_OPEN, target, "java.awt.Desktop.open");
                break;
            case BROWSE:
                check(PhoenixPermission.DESKTOP_BROWSE, target, "java.awt.Desktop.browse");
                break;
            case MAIL:
                check(PhoenixPermission.DESKTOP_MAIL, target, "java.awt.Desktop.mail");
                break;
            case PRINT:
                check(PhoenixPermission.DESKTOP_PRINT, target, "java.awt.Desktop.print");
                break;
            // Actions other than the four listed perform no check.
            default:
                break;
        }
    }

    public static void checkClipboardRead() {
        // Clipboard checks use one fixed target; read and write differ only by permission and
        // operation label.
        check(PhoenixPermission.CLIPBOARD_READ, "system-clipboard", "java.awt.Toolkit.getSystemClipboard/read");
    }

    public static void checkClipboardWrite() {
        check(PhoenixPermission.CLIPBOARD_WRITE, "system-clipboard", "java.awt.Toolkit.getSystemClipboard/write");
    }

    public static void checkScreenCapture(String screenDescription) {
        check(PhoenixPermission.SCREEN_CAPTURE, screenDescription, "java.awt.Robot.createScreenCapture");
    }

    public static void checkInputControl(String operation) {
        // Input control has one fixed target; the caller's operation string is the only detail
        // passed.
        check(PhoenixPermission.INPUT_CONTROL, "keyboard-mouse", operation);
    }

    public static void checkFullscreenExclusive(String displayId) {
        check(PhoenixPermission.FULLSCREEN_EXCLUSIVE, displayId, "java.awt.GraphicsDevice.setFullScreenWindow");
    }

    public static void checkAlwaysOnTop(String windowDescription) {
        check(PhoenixPermission.WINDOW_ALWAYS_ON_TOP, windowDescription, "java.awt.Window.setAlwaysOnTop");
    }

    // ------------------------------------------------------------------------
    // hardware / dispositivos
    // ------------------------------------------------------------------------

    public static void checkCameraAccess(String cameraId) {
        // Device checks replace a null or blank identifier with a default, for example "  "
        // becomes "camera:default"; non-blank identifiers are trimmed.
        check(PhoenixPermission.CAMERA_ACCESS, defaultTarget(cameraId, "camera:default"), "Phoenix camera access");
    }

    public static void checkMicrophoneAccess(String microphoneId) {
        check(PhoenixPermission.MICROPHONE_ACCESS, defaultTarget(microphoneId, "microphone:default"),
                "Java Sound microphone capture");
    }

    public static void checkAudioPlayback(String audioDeviceId) {
        check(PhoenixPermission.AUDIO_PLAYBACK, defaultTarget(audioDeviceId, "audio-output:default"),
                "Java Sound audio playback");
    }

    public static void checkLocationAccess(String provider) {
        check(PhoenixPermission.LOCATION_ACCESS, defaultTarget(provider, "location:default"),
                "Phoenix location access");
    }

    public static void checkAccelerometerAccess(String sensorId) {
        check(PhoenixPermission.ACCELEROMETER_ACCESS, defaultTarget(sensorId, "accelerometer:default"),
                "Phoenix accelerometer access");
    }

    public static void checkGyroscopeAccess(String sensorId) {
        check(PhoenixPermission.GYROSCOPE_ACCESS, defaultTarget(sensorId, "gyroscope:default"),
                "Phoenix gyroscope access");
    }

    public static void checkSerialPortAccess(String portName) {
        check(PhoenixPermission.SERIAL_PORT_ACCESS, defaultTarget(portName, "serial:unknown"),
                "Serial port access");
    }

    public static void checkUsbDeviceAccess(String deviceId) {
        check(PhoenixPermission.USB_DEVICE_ACCESS, defaultTarget(deviceId, "usb:unknown"),
                "USB device access");
    }

    public static void checkBluetoothAccess(String deviceId) {
        check(PhoenixPermission.BLUETOOTH_ACCESS, defaultTarget(deviceId, "bluetooth:unknown"),
                "Bluetooth access");
    }

    // ------------------------------------------------------------------------
    // configuración, credenciales y criptografía
    // ------------------------------------------------------------------------

    public static void checkPreferencesRead(String node) {
        check(PhoenixPermission.PREFERENCES_READ, node, "java.util.prefs.Preferences read");
    }

    public static void checkPreferencesWrite(String node) {
        check(PhoenixPermission.PREFERENCES_WRITE, node, "java.util.prefs.Preferences write");
    }

    /**
     * The full JDBC URL is the target, so rules can match on driver, host or database within it.
     */
    public static void checkDatabaseConnect(String jdbcUrl) {
        check(PhoenixPermission.DATABASE_CONNECT, jdbcUrl, "java.sql.DriverManager.getConnection");
    }

    public static void checkCredentialAccess(String credentialId) {
        check(PhoenixPermission.CREDENTIAL_ACCESS, credentialId, "Credential access");
    }

    public static void checkKeyStoreRead(String keyStoreTarget) {
        check(PhoenixPermission.KEYSTORE_READ, keyStoreTarget, "java.security.KeyStore read");
    }

    public static void checkKeyStoreWrite(String keyStoreTarget) {
        check(PhoenixPermission.KEYSTORE_WRITE, keyStoreTarget, "java.security.KeyStore write");
    }

    public static void checkSecurityProviderAdd(String providerName) {
        // Provider add and remove are checked separately so each can be allowed on its own.
        check(PhoenixPermission.SECURITY_PROVIDER_ADD, providerName, "java.security.Security.addProvider");
    }

    public static void checkSecurityProviderRemove(String providerName) {
        check(PhoenixPermission.SECURITY_PROVIDER_REMOVE, providerName, "java.security.Security.removeProvider");
    }

    public static void checkSecurityConfigurationChange(String propertyName) {
        check(PhoenixPermission.SECURITY_CONFIGURATION_CHANGE, propertyName,
                "java.security.Security.setProperty");
    }

    // ------------------------------------------------------------------------
    // Ámbito interno
    // ------------------------------------------------------------------------

    /**
     * Ejecuta código interno de Phoenix sin volver a verificar cada operación.
     */
    public static <T> T runInternal(InternalOperation<T> operation) {
        // Internal operations may nest; each level raises the depth by one and restores the
        // previous value on exit.
        Objects.requireNonNull(operation, "operation no puede ser null");

        // Con una clase de una aplicación en la pila, la operación no es solo de Phoenix y se
        // verifica como cualquier otra.
        if (resolveBindingFromStack() != null) {
            // Runs without raising the depth, so checks inside the operation stay active.
            return operation.run();
        }

        int previousDepth = getInternalDepth();
        // Example: a first call moves depth 0 to 1, a nested call 1 to 2; while the depth is above
        // zero every check returns null.
        INTERNAL_DEPTH.set(previousDepth + 1);

        try {
            return operation.run();
        } finally {
            // Restoring in finally keeps the depth correct when the operation throws, otherwise
            // all later checks on this thread would be skipped.
            restoreInternalDepth(previousDepth);
        }
    }

    /**
     * Ejecuta código interno de Phoenix sin volver a verificar cada operación.
     */
    public static void runInternal(Runnable operation) {
        Objects.requireNonNull(operation, "operation no puede ser null");

        // Adapts the Runnable to the value-returning form so the stack test and depth handling
        // live in one place.
        runInternal(new InternalOperation<Void>() {
            @Override
            public Void run() {
                operation.run();
                return null;
            }
        });
    }

    /**
     * Indica si el hilo está dentro de una operación interna de Phoenix.
     */
    public static boolean isInsidePhoenixInternalOperation() {
        return getInternalDepth() > 0;
    }

    private static int getInternalDepth() {
        Integer depth = INTERNAL_DEPTH.get();
        // The null test covers a value removed by restoreInternalDepth before initialValue is
        // called again.
        return depth == null ? 0 : depth.intValue();
    }

    private static void restoreInternalDepth(int previousDepth) {
        // Returning to depth zero removes the entry rather than storing 0, so pooled threads carry
        // no leftover value.
        if (previousDepth <= 0) {
            INTERNAL_DEPTH.remove();
        } else {
            INTERNAL_DEPTH.set(previousDepth);
        }
    }

    // ------------------------------------------------------------------------
    // Resolución de contexto
    // ------------------------------------------------------------------------

    private static SecurityBinding resolveRequiredBinding(
            PhoenixPermission permission,
            String target,
            String operation) {

        SecurityBinding binding = resolveBinding();
        if (binding != null) {
            return binding;
        }

        // The exception carries permission, target and operation so callers can report what was
        // attempted.
        throw new PhoenixSecurityContextException(
                permission,
                target,
                operation,
                "Phoenix no pudo identificar el contexto de la aplicación solicitante");
    }

    private static SecurityBinding resolveRequiredBinding(
            ClassLoader callerClassLoader,
            PhoenixPermission permission,
            String target,
            String operation) {

        // Walks the loader and its parents; no fallback to thread or stack.
        SecurityBinding binding = findBindingForClassLoader(callerClassLoader);
        if (binding != null) {
            return binding;
        }

        throw new PhoenixSecurityContextException(
                permission,
                target,
                operation,
                "Phoenix no encontró una ejecución registrada para el ClassLoader solicitante "
                        + callerClassLoader);
    }

    private static SecurityBinding resolveBinding() {
        SecurityBinding current = CURRENT_BINDING.get();
        // A binding whose context has closed is skipped here, so resolution falls through to the
        // stack and TCCL instead.
        if (current != null && !current.executionContext.isClosed()) {
            return current;
        }

        // The stack is consulted before the TCCL because a thread may run application code while
        // its TCCL points elsewhere.
        SecurityBinding byStack = resolveBindingFromStack();
        if (byStack != null) {
            return byStack;
        }

        Thread currentThread = Thread.currentThread();
        ClassLoader contextClassLoader = currentThread.getContextClassLoader();
        // Last resort; a null TCCL yields null.
        return findBindingForClassLoader(contextClassLoader);
    }

    private static SecurityBinding findBindingForClassLoader(ClassLoader classLoader) {
        ClassLoader current = classLoader;

        // Walks up the parent chain, for example a loader created by an application whose parent
        // is the registered loader resolves to that application; closed contexts are skipped and
        // the walk continues upward.
        while (current != null) {
            SecurityBinding binding = BINDINGS_BY_CLASS_LOADER.get(current);
            if (binding != null && !binding.executionContext.isClosed()) {
                return binding;
            }
            current = current.getParent();
        }

        return null;
    }

    /**
     * Recorre la pila y resuelve la ejecución por el ClassLoader de la primera
     * clase que no sea de infraestructura y que haya sido cargada por el
     * ClassLoader propio de una ejecución registrada.
     */
    private static SecurityBinding resolveBindingFromStack() {
        // Frames are scanned from the innermost (getStackTrace itself) outward, so the nearest
        // application frame wins.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : stack) {
            String className = element.getClassName();

            // Platform, AspectJ and this package's own frames are skipped, so weaving or security
            // helpers never decide ownership.
            if (isInfrastructureClass(className)) {
                continue;
            }

            // Each remaining frame is tried against every registered execution; the cost grows
            // with stack depth times the number of executions.
            for (SecurityBinding binding : BINDINGS_BY_EXECUTION_ID.values()) {
                try {
                    // Loading without initialization avoids running static initializers just to
                    // identify a frame.
                    Class<?> candidate = Class.forName(className, false, binding.applicationClassLoader);
                    // The identity test requires the class to be defined by that loader itself;
                    // classes the loader merely delegates to a parent, such as runtime classes, do
                    // not match.
                    if (candidate.getClassLoader() == binding.applicationClassLoader) {
                        return binding;
                    }
                } catch (Throwable ignored) {
                    // El siguiente marco o la siguiente ejecución pueden resolver la clase.
                }
            }
        }

        return null;
    }

    private static boolean isTrustedRuntimeClassLoader(ClassLoader classLoader) {
        // Only the exact loader of this class qualifies; bootstrap (null) and parent or child
        // loaders do not.
        return classLoader != null && classLoader == PhoenixSecurity.class.getClassLoader();
    }

    private static boolean isInfrastructureClass(String className) {
        if (className == null) {
            return true;
        }

        // Prefix matching on names, so any class under these packages counts as infrastructure
        // whichever loader defined it.
        return className.startsWith("java.")
                || className.startsWith("javax.")
                || className.startsWith("jdk.")
                || className.startsWith("sun.")
                || className.startsWith("com.sun.")
                || className.startsWith("org.aspectj.")
                || className.startsWith("cl.mc3d.phoenix.security.");
    }

    // ------------------------------------------------------------------------
    // Utilidades internas
    // ------------------------------------------------------------------------

    private static String absolutePath(File file) {
        if (file == null) {
            return null;
        }
        try {
            // Absolute then normalized, for example "/tmp/a/../b" becomes "/tmp/b"; toPath can
            // fail on names the file system rejects.
            return file.getAbsoluteFile().toPath().normalize().toString();
        } catch (Throwable ignored) {
            // Fallback is absolute but not normalized, so ".." segments may remain in the target.
            return file.getAbsolutePath();
        }
    }

    private static String absolutePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            // Relative paths resolve against the current working directory before normalizing.
            return path.toAbsolutePath().normalize().toString();
        } catch (Throwable ignored) {
            // Fallback keeps the path exactly as given, which may be relative.
            return path.toString();
        }
    }

    private static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        try {
            // Same normalization as the File overload, applied to a string path.
            return new File(path).getAbsoluteFile().toPath().normalize().toString();
        } catch (Throwable ignored) {
            return path;
        }
    }

    private static String hostPort(String host, int port) {
        // A null host becomes "<unknown-host>" and surrounding spaces are trimmed.
        String normalizedHost = host == null ? "<unknown-host>" : host.trim();
        // A colon marks an IPv6 literal that needs brackets, for example "::1" with port 443 gives
        // "[::1]:443"; already bracketed hosts are left alone.
        if (normalizedHost.indexOf(':') >= 0 && !normalizedHost.startsWith("[")) {
            normalizedHost = "[" + normalizedHost + "]";
        }
        return normalizedHost + ":" + port;
    }

    private static Map<String, String> networkAttributes(String host, int port) {
        // Insertion-ordered so attributes appear as host then port; a null host is stored as a
        // null value.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("host", host);
        attributes.put("port", String.valueOf(port));
        return attributes;
    }

    private static Map<String, String> singletonAttribute(String name, String value) {
        // A mutable one-entry map, unlike Collections.singletonMap.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put(name, value);
        return attributes;
    }

    private static int effectivePort(URI uri) {
        // getPort returns -1 when the URI has no explicit port.
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        return -1;
    }

    private static String joinCommand(String[] command) {
        // Null and empty commands share one placeholder target.
        if (command == null || command.length == 0) {
            return "<empty-command>";
        }
        StringBuilder result = new StringBuilder();
        for (String argument : command) {
            if (result.length() > 0) {
                result.append(' ');
            }
            if (argument == null) {
                result.append("<null>");
            } else {
                // Arguments containing a space or tab are wrapped in double quotes, for example
                // {"ls", "my file", null} gives ls "my file" <null>; embedded quotes are not
                // escaped.
                boolean quote = argument.indexOf(' ') >= 0 || argument.indexOf('\t') >= 0;
                if (quote) {
                    result.append('"');
                }
                result.append(argument);
                if (quote) {
                    result.append('"');
                }
            }
        }
        return result.toString();
    }

    private static String processDescription(Process process) {
        if (process == null) {
            return "<unknown-process>";
        }
        try {
            // Process.pid may throw UnsupportedOperationException for implementations that do not
            // provide it.
            return "pid:" + process.pid();
        } catch (Throwable ignored) {
            return process.toString();
        }
    }

    private static String threadDescription(Thread thread) {
        if (thread == null) {
            return "<unknown-thread>";
        }
        // getId is used rather than a name-only description so identically named threads stay
        // distinguishable.
        return thread.getName() + "(" + thread.getId() + ")";
    }

    private static String describeAccessibleObject(AccessibleObject object) {
        if (object == null) {
            return "<unknown-reflective-object>";
        }
        // Methods, fields and constructors are Members and get the "Class#name" form; other
        // accessible objects use toString.
        if (object instanceof Member) {
            Member member = (Member) object;
            return member.getDeclaringClass().getName() + "#" + member.getName();
        }
        return object.toString();
    }

    private static String defaultOperation(String operation, String fallback) {
        // Returns the trimmed label, or the fallback when null or blank.
        return operation == null || operation.trim().isEmpty() ? fallback : operation.trim();
    }

    private static String defaultTarget(String target, String fallback) {
        return target == null || target.trim().isEmpty() ? fallback : target.trim();
    }

    // ------------------------------------------------------------------------
    // Tipos auxiliares
    // ------------------------------------------------------------------------

    /**
     * Operación ejecutada dentro del ámbito de una ejecución.
     */
    public interface SecurityOperation<T> {
        /**
         * Value-returning callback run by execute inside an execution scope.
         */
        T run();
    }

    /**
     * Operación interna de Phoenix.
     */
    public interface InternalOperation<T> {
        /**
         * Value-returning callback run by runInternal with checks suspended.
         */
        T run();
    }

    /**
     * Ámbito de ejecución de Phoenix.
     */
    public static final class ExecutionScope implements AutoCloseable {

        /**
         * Binding to restore on close; null means the thread had none and the entry is removed.
         */
        private final SecurityBinding previousBinding;

        /**
         * Context class loader that enter replaced; restored even when it was null.
         */
        private final ClassLoader previousContextClassLoader;

        /**
         * Guards against a second close restoring stale state over a newer scope.
         */
        private boolean closed;

        private ExecutionScope(
                SecurityBinding previousBinding,
                ClassLoader previousContextClassLoader) {

            this.previousBinding = previousBinding;
            this.previousContextClassLoader = previousContextClassLoader;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }

            closed = true;

            // Removing rather than setting null keeps the thread-local empty for pooled threads.
            if (previousBinding == null) {
                CURRENT_BINDING.remove();
            } else {
                CURRENT_BINDING.set(previousBinding);
            }

            // Restores the loader on the closing thread, which is why close must run on the thread
            // that entered.
            Thread.currentThread().setContextClassLoader(previousContextClassLoader);
        }
    }

    /**
     * Enlace interno entre ejecución, ClassLoader y gestor de permisos.
     */
    private static final class SecurityBinding {

        /**
         * Compared by identity in register and unregister, so a binding belongs to one specific
         * context object.
         */
        private final PhoenixExecutionContext executionContext;

        private final PhoenixPermissionManager permissionManager;

        /**
         * Also the key in the loader map; unregister uses it to remove that entry.
         */
        private final ClassLoader applicationClassLoader;

        private SecurityBinding(
                PhoenixExecutionContext executionContext,
                PhoenixPermissionManager permissionManager,
                ClassLoader applicationClassLoader) {

            this.executionContext = executionContext;
            this.permissionManager = permissionManager;
            this.applicationClassLoader = applicationClassLoader;
        }
    }

    /**
     * Error lanzado cuando Phoenix debe controlar una operación sensible pero no
     * encuentra
     * una ejecución asociada al cargador solicitante.
     */
    public static final class PhoenixSecurityContextException extends SecurityException {

        /**
         * Fields mirror the message parts so handlers need not parse the text.
         */
        private final PhoenixPermission permission;

        private final String target;

        private final String operation;

        private PhoenixSecurityContextException(
                PhoenixPermission permission,
                String target,
                String operation,
                String message) {

            // Message example: "<reason>. permission=FILE_READ, target=/tmp/x, operation=java.io
            // file read"; a null permission is shown as "unknown".
            super(message
                    + ". permission="
                    + (permission == null ? "unknown" : permission.name())
                    + ", target="
                    + target
                    + ", operation="
                    + operation);

            this.permission = permission;
            this.target = target;
            this.operation = operation;
        }

        public PhoenixPermission getPermission() {
            return permission;
        }

        public String getTarget() {
            return target;
        }

        public String getOperation() {
            return operation;
        }
    }
}
