/*
 * Holds the identity, mode and bindings of one application run inside Phoenix and enforces a
 * one-way rule on its execution mode. The constructor assigns a random execution id, normalizes
 * the names and stores the starting mode. bindClassLoader and bindThreadGroup then attach the
 * loader and thread group that ownsClass and ownsThread compare against. setExecutionMode,
 * authorizeNativeAccess and returnToRestrictedMode all route through changeExecutionMode, which
 * refuses to leave NATIVE_TRUSTED and refuses to enter it unless the authorization flag set by
 * authorizeNativeAccess is true, then notifies listeners. close runs once: it notifies listeners,
 * then clears attributes, listeners and bindings, after which the binding, mode and attribute
 * mutators throw IllegalStateException.
 */
package cl.mc3d.phoenix.security;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contexto global de ejecución de una aplicación Java dentro de Phoenix.
 *
 * Representa una ejecución única y sirve como identificador de seguridad,
 * metadatos y estado compartido de una aplicación cargada.
 */
public final class PhoenixExecutionContext {

    private static final Logger LOGGER = Logger.getLogger(PhoenixExecutionContext.class.getName());

    /**
     * A fresh random UUID per instance, so two contexts for the same applicationId remain
     * distinguishable.
     */
    private final String executionId;

    private final String applicationId;
    private final String applicationName;
    private final String applicationSource;
    private final String mainClassName;

    private final Instant createdAt;

    /**
     * Written only inside synchronized methods but read without the lock by the getters and mode
     * predicates.
     */
    private final AtomicReference<PhoenixExecutionMode> executionMode;

    /**
     * Insertion-ordered map wrapped for synchronized access; copying it still needs an explicit
     * lock, which getAttributesSnapshot takes.
     */
    private final Map<String, String> attributes = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Copy-on-write, so the notify loops iterate a fixed snapshot even if a listener adds or
     * removes listeners during its callback.
     */
    private final CopyOnWriteArrayList<ExecutionContextListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so ownsClass, ownsClassLoader and ownsThread see bindings and the nulls written by
     * close without locking.
     */
    private volatile ClassLoader applicationClassLoader;
    private volatile ThreadGroup applicationThreadGroup;

    private volatile boolean closed;
    private volatile Instant closedAt;
    private volatile String closeReason;
    /**
     * Never reset to false in this class; once true it blocks returnToRestrictedMode and is the
     * precondition validateModeTransition demands for entering NATIVE_TRUSTED.
     */
    private volatile boolean nativeAccessExplicitlyAuthorized;

    public PhoenixExecutionContext(String applicationId, PhoenixExecutionMode executionMode) {
        // The application name defaults to the id, and source and main class start as null.
        this(applicationId, applicationId, null, null, executionMode);
    }

    public PhoenixExecutionContext(
            String applicationId,
            String applicationName,
            String applicationSource,
            String mainClassName,
            PhoenixExecutionMode executionMode
    ) {
        this.executionId = UUID.randomUUID().toString();
        // Blank values fall back: an id of "  " becomes "unknown-application", a null name becomes
        // that resolved id, and a blank source or main class becomes null.
        this.applicationId = normalizeRequired(applicationId, "unknown-application");
        this.applicationName = normalizeRequired(applicationName, this.applicationId);
        this.applicationSource = normalizeOptional(applicationSource);
        this.mainClassName = normalizeOptional(mainClassName);
        this.createdAt = Instant.now();
        // A null mode throws NullPointerException here, before any creation log is written.
        this.executionMode = new AtomicReference<>(
                Objects.requireNonNull(executionMode, "executionMode no puede ser null")
        );

        LOGGER.log(
                Level.INFO,
                "PhoenixExecutionContext creado. executionId={0}, applicationId={1}, mode={2}",
                new Object[] { executionId, this.applicationId, executionMode }
        );
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationSource() {
        return applicationSource;
    }

    public String getMainClassName() {
        return mainClassName;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public PhoenixExecutionMode getExecutionMode() {
        return executionMode.get();
    }

    /**
     * Each predicate reads the current mode on its own, so two consecutive calls can observe
     * different modes if another thread changes it in between.
     */
    public boolean isRestricted() {
        return getExecutionMode().isRestricted();
    }

    public boolean isSandboxEnabled() {
        return getExecutionMode().isSandboxEnabled();
    }

    public boolean shouldAskForCapabilities() {
        return getExecutionMode().shouldAskForCapabilities();
    }

    public boolean hasFullAccess() {
        return getExecutionMode().hasFullAccess();
    }

    public boolean hasNativeAccess() {
        return getExecutionMode().hasNativeAccess();
    }

    public boolean isTrustedExecution() {
        return getExecutionMode().isTrustedExecution();
    }

    public boolean isClosed() {
        return closed;
    }

    public Instant getClosedAt() {
        return closedAt;
    }

    public String getCloseReason() {
        return closeReason;
    }

    public boolean isNativeAccessExplicitlyAuthorized() {
        return nativeAccessExplicitlyAuthorized;
    }

    /**
     * Asocia el ClassLoader principal de la aplicación cargada.
     *
     * <p>No debe cambiarse durante la ejecución.</p>
     */
    public synchronized void bindClassLoader(ClassLoader classLoader) {
        ensureOpen();

        Objects.requireNonNull(classLoader, "classLoader no puede ser null");

        // Binding the same loader again is accepted and only logs again; a different loader is
        // rejected, so ownership checks never switch targets mid-run.
        if (applicationClassLoader != null && applicationClassLoader != classLoader) {
            throw new IllegalStateException(
                    "El contexto ya está asociado a otro ClassLoader"
            );
        }

        this.applicationClassLoader = classLoader;

        LOGGER.log(
                Level.INFO,
                "ClassLoader asociado al contexto {0}: {1}",
                new Object[] { executionId, classLoader }
        );
    }

    public ClassLoader getApplicationClassLoader() {
        return applicationClassLoader;
    }

    public boolean ownsClass(Class<?> type) {
        // Returns false before a loader is bound and after close, because close sets the bound
        // loader to null.
        if (type == null || applicationClassLoader == null) {
            return false;
        }

        // Identity of the defining loader only: a class defined by a parent or child of the bound
        // loader is not owned.
        return type.getClassLoader() == applicationClassLoader;
    }

    public boolean ownsClassLoader(ClassLoader classLoader) {
        return classLoader != null && classLoader == applicationClassLoader;
    }

    /**
     * Asocia el ThreadGroup principal de la aplicación.
     *
     * <p>Permite identificar threads ejecutados por el software.</p>
     */
    public synchronized void bindThreadGroup(ThreadGroup threadGroup) {
        ensureOpen();

        Objects.requireNonNull(threadGroup, "threadGroup no puede ser null");

        // Same rule as the loader binding: rebinding the identical group passes and a different
        // group throws.
        if (applicationThreadGroup != null && applicationThreadGroup != threadGroup) {
            throw new IllegalStateException(
                    "El contexto ya está asociado a otro ThreadGroup"
            );
        }

        this.applicationThreadGroup = threadGroup;
    }

    public ThreadGroup getApplicationThreadGroup() {
        return applicationThreadGroup;
    }

    /**
     * Walks up the parent chain, so a thread in group G2 whose parent is the bound group G1 counts
     * as owned; a thread in an unrelated group reaches a null parent and gets false.
     */
    public boolean ownsThread(Thread thread) {
        if (thread == null || applicationThreadGroup == null) {
            return false;
        }

        ThreadGroup threadGroup = thread.getThreadGroup();

        while (threadGroup != null) {
            if (threadGroup == applicationThreadGroup) {
                return true;
            }

            threadGroup = threadGroup.getParent();
        }

        return false;
    }

    /**
     * Cambia el modo de ejecución.
     *
     * <p>
     * Los cambios quedan registrados.
     * </p>
     */
    public synchronized void setExecutionMode(PhoenixExecutionMode newMode) {
        // Same path as changeExecutionMode, with a fixed reason text.
        changeExecutionMode(newMode, "Mode changed by Phoenix");
    }

    /**
     * Order matters: open check, null check, no-op on the same mode, transition validation, and
     * only then the write, log and listener notification, so a rejected change leaves the mode
     * untouched and notifies nobody.
     */
    public synchronized void changeExecutionMode(PhoenixExecutionMode newMode, String reason) {
        ensureOpen();

        Objects.requireNonNull(newMode, "newMode no puede ser null");

        PhoenixExecutionMode previousMode = executionMode.get();

        // Setting the current mode again returns silently, with no log and no listener callbacks.
        if (previousMode == newMode) {
            return;
        }

        validateModeTransition(previousMode, newMode);

        executionMode.set(newMode);

        if (newMode == PhoenixExecutionMode.NATIVE_TRUSTED) {
            nativeAccessExplicitlyAuthorized = true;
        }

        String normalizedReason = normalizeRequired(reason, "No reason provided");

        LOGGER.log(
                Level.WARNING,
                "Phoenix cambió el modo de ejecución. executionId={0}, applicationId={1}, previous={2}, new={3}, reason={4}",
                new Object[] {
                        executionId,
                        applicationId,
                        previousMode,
                        newMode,
                        normalizedReason
                }
        );

        // Listeners run on the calling thread while this monitor is held; their exceptions are
        // logged and do not undo the change.
        notifyModeChanged(previousMode, newMode, normalizedReason);
    }

    /**
     * Autoriza código nativo.
     */
    public synchronized void authorizeNativeAccess(String nativeTarget, String reason) {
        // The optional target is stored trimmed under the attribute "native.target", and a blank
        // target is ignored.
        ensureOpen();

        if (nativeTarget != null && !nativeTarget.trim().isEmpty()) {
            putAttribute("native.target", nativeTarget.trim());
        }

        // Must precede changeExecutionMode, because validateModeTransition rejects NATIVE_TRUSTED
        // while this flag is false.
        this.nativeAccessExplicitlyAuthorized = true;

        changeExecutionMode(
                PhoenixExecutionMode.NATIVE_TRUSTED,
                normalizeRequired(reason, "Native access explicitly authorized by user")
        );
    }

    /**
     * Devuelve la ejecución a Restricted Mode; no está permitido
     * después de autorizar código nativo.
     */
    public synchronized void returnToRestrictedMode(String reason) {
        ensureOpen();

        // Once native access has been authorized, a move back to RESTRICTED always fails, even
        // from a mode other than NATIVE_TRUSTED.
        if (nativeAccessExplicitlyAuthorized) {
            throw new IllegalStateException(
                    "No se puede volver a Restricted Mode después de autorizar código nativo dentro de esta ejecución"
            );
        }

        PhoenixExecutionMode currentMode = executionMode.get();

        if (currentMode == PhoenixExecutionMode.NATIVE_TRUSTED) {
            throw new IllegalStateException(
                    "La ejecución ya está marcada como Native Trusted"
            );
        }

        // For example, FULL_ACCESS can return to RESTRICTED here as long as native access was
        // never authorized.
        changeExecutionMode(
                PhoenixExecutionMode.RESTRICTED,
                normalizeRequired(reason, "Returned to restricted mode")
        );
    }

    public void putAttribute(String key, String value) {
        ensureOpen();

        // A null fallback lets a blank key come back as null and be rejected below; keys are
        // stored trimmed, while values are stored as given.
        String normalizedKey = normalizeRequired(key, null);

        if (normalizedKey == null) {
            throw new IllegalArgumentException("key no puede estar vacío");
        }

        // A null value deletes the key instead of storing a null entry.
        if (value == null) {
            attributes.remove(normalizedKey);
        } else {
            attributes.put(normalizedKey, value);
        }
    }

    /**
     * Works after close without throwing, but returns null because close empties the map; lookups
     * trim the key, so " a " finds an entry stored under "a".
     */
    public String getAttribute(String key) {
        if (key == null) {
            return null;
        }

        return attributes.get(key.trim());
    }

    public boolean hasAttribute(String key) {
        return key != null && attributes.containsKey(key.trim());
    }

    public void removeAttribute(String key) {
        ensureOpen();

        if (key == null) {
            return;
        }

        attributes.remove(key.trim());
    }

    public Map<String, String> getAttributesSnapshot() {
        // Copying iterates the map, so the lock prevents a concurrent put from breaking the copy;
        // the returned map does not reflect later changes.
        synchronized (attributes) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        }
    }

    public void addListener(ExecutionContextListener listener) {
        if (listener != null) {
            // A listener already present, by equals, is not added a second time.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(ExecutionContextListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Cierra el contexto.
     */
    public synchronized void close(String reason) {
        // A repeated close returns quietly, so listeners hear onExecutionClosed at most once.
        if (closed) {
            return;
        }

        this.closed = true;
        this.closedAt = Instant.now();
        this.closeReason = normalizeRequired(reason, "Execution closed");

        LOGGER.log(
                Level.INFO,
                "PhoenixExecutionContext cerrado. executionId={0}, applicationId={1}, reason={2}",
                new Object[] {
                        executionId,
                        applicationId,
                        closeReason
                }
        );

        // Listeners are notified before the clearing, so they still see attributes and bindings,
        // but closed is already true, so calling a mutator from a callback throws.
        notifyClosed(closeReason);

        listeners.clear();
        attributes.clear();

        this.applicationThreadGroup = null;
        this.applicationClassLoader = null;
    }

    /**
     * Delegates with the same default reason that close(String) uses for a blank one.
     */
    public synchronized void close() {
        close("Execution closed");
    }

    private void validateModeTransition(
            PhoenixExecutionMode previousMode,
            PhoenixExecutionMode newMode
    ) {
        // Any move away from NATIVE_TRUSTED is rejected, making it a terminal mode for the
        // context's lifetime.
        if (previousMode == PhoenixExecutionMode.NATIVE_TRUSTED
                && newMode != PhoenixExecutionMode.NATIVE_TRUSTED) {

            throw new IllegalStateException(
                    "Una ejecución Native Trusted no puede volver "
                            + "a un modo restringido dentro del mismo proceso"
            );
        }

        // Direct requests for NATIVE_TRUSTED through setExecutionMode fail until
        // authorizeNativeAccess has set the flag.
        if (newMode == PhoenixExecutionMode.NATIVE_TRUSTED
                && !nativeAccessExplicitlyAuthorized) {

            throw new IllegalStateException(
                    "Use authorizeNativeAccess(...) para "
                            + "habilitar JNI o código nativo"
            );
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException(
                    "PhoenixExecutionContext está cerrado. executionId=" + executionId
            );
        }
    }

    private void notifyModeChanged(
            PhoenixExecutionMode previousMode,
            PhoenixExecutionMode newMode,
            String reason
    ) {
        // Each listener is isolated by its own try, so one failing listener does not stop the
        // others from being notified.
        for (ExecutionContextListener listener : listeners) {
            try {
                listener.onExecutionModeChanged(
                        this,
                        previousMode,
                        newMode,
                        reason
                );
            } catch (Throwable error) {
                LOGGER.log(
                        Level.WARNING,
                        "Un listener falló al procesar el cambio de modo",
                        error
                );
            }
        }
    }

    private void notifyClosed(String reason) {
        for (ExecutionContextListener listener : listeners) {
            try {
                listener.onExecutionClosed(this, reason);
            } catch (Throwable error) {
                LOGGER.log(
                        Level.WARNING,
                        "Un listener falló al procesar el cierre del contexto",
                        error
                );
            }
        }
    }

    /**
     * The fallback may itself be null, which putAttribute uses to detect blank keys.
     */
    private static String normalizeRequired(String value, String fallback) {
        if (value == null) {
            return fallback;
        }

        String normalized = value.trim();

        if (normalized.isEmpty()) {
            return fallback;
        }

        return normalized;
    }

    /**
     * Trims the value and maps a blank result to null, so optional fields are either meaningful
     * text or null.
     */
    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim();

        return normalized.isEmpty() ? null : normalized;
    }

    @Override
    public String toString() {
        // Reads fields without locking, so mode and flags shown may come from slightly different
        // moments; source and attributes are left out.
        return "PhoenixExecutionContext{"
                + "executionId='" + executionId + '\''
                + ", applicationId='" + applicationId + '\''
                + ", applicationName='" + applicationName + '\''
                + ", mainClassName='" + mainClassName + '\''
                + ", executionMode=" + executionMode.get()
                + ", sandboxEnabled=" + isSandboxEnabled()
                + ", nativeAuthorized=" + nativeAccessExplicitlyAuthorized
                + ", closed=" + closed
                + '}';
    }

    /**
     * Callbacks are invoked synchronously while the context's monitor is held, and any Throwable
     * they throw is logged and swallowed.
     */
    public interface ExecutionContextListener {

        void onExecutionModeChanged(
                PhoenixExecutionContext context,
                PhoenixExecutionMode previousMode,
                PhoenixExecutionMode newMode,
                String reason
        );

        void onExecutionClosed(
                PhoenixExecutionContext context,
                String reason
        );
    }
}
