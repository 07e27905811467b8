/*
 * Decides whether permission requests raised by one running application may go ahead, passing each
 * request through a fixed chain: trusted-call bypass, automatic block of internal capabilities,
 * the security policy, full or native execution modes, the permission store, and finally a
 * coordinator or the user's dialog. Answers from the dialog or from coordinators are validated,
 * saved unless their scope is ONCE, turned into native-access grants on the execution context when
 * they leave the Java sandbox, and audited. A per-thread trusted depth lets the manager's own
 * calls into the store, audit sink and listener run without triggering further checks. Concurrent
 * requests sharing a key share one dialog, and close() fails those waiters, closes the
 * coordinators and clears the store's session.
 */
package cl.mc3d.phoenix.security;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Coordinador central de permisos de una aplicación en ejecución dentro de Phoenix.
 *
 * <p>Cada instancia pertenece a un único {@link PhoenixExecutionContext}. Su
 * responsabilidad es decidir si una {@link PhoenixPermissionRequest} puede continuar.</p>
 *
 * <p>Las capacidades internas de Phoenix son rechazadas automáticamente si tienen
 * como origen una aplicación. Las decisiones de acceso nativo autorizadas quedan
 * registradas en el contexto de ejecución.</p>
 */
public final class PhoenixPermissionManager implements AutoCloseable {

    /**
     * Lifecycle and failure logger; audit records go through the AuditSink, whose default uses a
     * separate logger.
     */
    private static final Logger LOGGER =
            Logger.getLogger(PhoenixPermissionManager.class.getName());

    /**
     * Every request must reference this exact object (identity, not equality), as enforced in
     * validateRequestOwnership.
     */
    private final PhoenixExecutionContext executionContext;
    /**
     * Consulted only after the policy and the mode, and always called inside runTrusted so that
     * its own permission checks are allowed automatically.
     */
    private final PermissionStore permissionStore;
    /**
     * Shown on the event dispatch thread and never run trusted, so events dispatched while its
     * dialog is open are still checked.
     */
    private final PermissionPrompt permissionPrompt;
    private final AuditSink auditSink;
    /**
     * A non-null result from the policy ends resolution before the mode, the store or any dialog
     * is consulted.
     */
    private final SecurityPolicy securityPolicy;
    /**
     * The three volatile fields can be set from any thread; readers copy them into a local once,
     * so a concurrent replacement cannot swap the object halfway through a decision.
     */
    private volatile PhoenixPermissionCoordinator permissionCoordinator;
    private volatile PhoenixNetworkPermissionCoordinator networkPermissionCoordinator;
    private volatile PermissionDeniedListener permissionDeniedListener;

    /**
     * One entry per dialog in progress, keyed by persistence key or by request id when that key is
     * null; the thread that inserted the entry shows the dialog and removes the entry, and other
     * threads with the same key wait on it.
     */
    private final ConcurrentMap<String, PendingDecision> pendingDecisions =
            new ConcurrentHashMap<String, PendingDecision>();

    /**
     * ONCE answers given in the network window, keyed by persistence key. The guest's next attempt
     * on that target takes its entry, so a one-time answer applies to exactly one retry.
     */
    private final ConcurrentMap<String, PhoenixPermissionDecision> coordinatedOnceDecisions =
            new ConcurrentHashMap<String, PhoenixPermissionDecision>();

    /**
     * Nesting depth of runTrusted on the current thread; any value above zero means a trusted
     * operation is active and requests are allowed without checks.
     */
    private final ThreadLocal<Integer> trustedCallDepth =
            new ThreadLocal<Integer>() {
                @Override
                protected Integer initialValue() {
                    return Integer.valueOf(0);
                }
            };

    /**
     * Flipped once by close(); ensureOpen rejects further requests afterwards.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Incremented in request() before resolution, so a resolution that throws is counted here but
     * in neither allowedCount nor deniedCount.
     */
    private final AtomicLong requestCount = new AtomicLong();
    /**
     * Only request() updates allowedCount and deniedCount; reconsider and the applyCoordinated
     * methods do not change any counter.
     */
    private final AtomicLong allowedCount = new AtomicLong();
    private final AtomicLong deniedCount = new AtomicLong();

    /**
     * Uses the logging audit sink and the default policy.
     */
    public PhoenixPermissionManager(
            PhoenixExecutionContext executionContext,
            PermissionStore permissionStore,
            PermissionPrompt permissionPrompt) {
        this(
                executionContext,
                permissionStore,
                permissionPrompt,
                AuditSink.logging(),
                SecurityPolicy.defaultPolicy());
    }

    /**
     * Context, store and prompt are mandatory and fail fast with NullPointerException; a null
     * audit sink or policy falls back to the defaults.
     */
    public PhoenixPermissionManager(
            PhoenixExecutionContext executionContext,
            PermissionStore permissionStore,
            PermissionPrompt permissionPrompt,
            AuditSink auditSink,
            SecurityPolicy securityPolicy) {

        this.executionContext = Objects.requireNonNull(
                executionContext,
                "executionContext no puede ser null");

        this.permissionStore = Objects.requireNonNull(
                permissionStore,
                "permissionStore no puede ser null");

        this.permissionPrompt = Objects.requireNonNull(
                permissionPrompt,
                "permissionPrompt no puede ser null");

        this.auditSink = auditSink == null ? AuditSink.logging() : auditSink;
        this.securityPolicy = securityPolicy == null
                ? SecurityPolicy.defaultPolicy()
                : securityPolicy;

        // Placeholders {0}..{2} are filled in order from the array by java.util.logging
        // formatting.
        LOGGER.log(Level.INFO,
                "PhoenixPermissionManager creado. executionId={0}, applicationId={1}, mode={2}",
                new Object[] {
                        executionContext.getExecutionId(),
                        executionContext.getApplicationId(),
                        executionContext.getExecutionMode()
                });
    }

    public PhoenixExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * Registra el coordinador universal de permisos. Debe pertenecer al mismo
     * {@link PhoenixExecutionContext}; el coordinador anterior se cierra.
     */
    public void setPermissionCoordinator(PhoenixPermissionCoordinator coordinator) {
        // Compared by identity, so a coordinator built for an equal but different context is
        // rejected; passing null just unregisters the current coordinator.
        if (coordinator != null
                && coordinator.getExecutionContext() != executionContext) {
            throw new IllegalArgumentException(
                    "El coordinador pertenece a otro PhoenixExecutionContext");
        }
        PhoenixPermissionCoordinator previous = permissionCoordinator;
        permissionCoordinator = coordinator;
        // The old coordinator is closed only when it is a different instance, so registering the
        // same one twice does not close it; close failures are logged at FINE and the new
        // coordinator stays installed.
        if (previous != null && previous != coordinator) {
            try {
                previous.close();
            } catch (Throwable error) {
                LOGGER.log(Level.FINE,
                        "No se pudo cerrar el coordinador anterior",
                        error);
            }
        }
    }

    public PhoenixPermissionCoordinator getPermissionCoordinator() {
        return permissionCoordinator;
    }

    /**
     * Registra el coordinador de permisos de red. Debe pertenecer al mismo
     * {@link PhoenixExecutionContext}; el coordinador anterior se cierra.
     */
    public void setNetworkPermissionCoordinator(
            PhoenixNetworkPermissionCoordinator coordinator) {
        // Same identity rule as the universal coordinator; null unregisters.
        if (coordinator != null
                && coordinator.getExecutionContext() != executionContext) {
            throw new IllegalArgumentException(
                    "El coordinador de red pertenece a otro PhoenixExecutionContext");
        }
        PhoenixNetworkPermissionCoordinator previous = networkPermissionCoordinator;
        networkPermissionCoordinator = coordinator;
        // Replacing closes the previous network coordinator unless it is the same instance;
        // failures are only logged.
        if (previous != null && previous != coordinator) {
            try {
                previous.close();
            } catch (Throwable error) {
                LOGGER.log(Level.FINE,
                        "No se pudo cerrar el coordinador de red anterior",
                        error);
            }
        }
    }

    public PhoenixNetworkPermissionCoordinator
            getNetworkPermissionCoordinator() {
        return networkPermissionCoordinator;
    }

    /**
     * Resuelve una solicitud y retorna la decisión, sin lanzar excepción cuando
     * el permiso es denegado.
     */
    public PhoenixPermissionDecision request(
            PhoenixPermissionRequest request) {
        // Both checks run before counting, so calls on a closed manager or with foreign requests
        // are neither counted nor audited.
        ensureOpen();
        validateRequestOwnership(request);

        requestCount.incrementAndGet();

        final PhoenixPermissionDecision decision;
        try {
            decision = resolveDecision(request);
        } catch (RuntimeException error) {
            auditError(request, error);
            throw error;
        } catch (Throwable error) {
            auditError(request, error);
            throw new PhoenixPermissionException(
                    request,
                    "Phoenix no pudo resolver la solicitud de permiso",
                    error);
        }

        // Each successful call to request() counts exactly once as allowed or denied.
        if (decision.isAllowed()) {
            allowedCount.incrementAndGet();
        } else {
            deniedCount.incrementAndGet();
        }

        // Auditing happens after counting; a failing audit sink is logged and never changes the
        // returned decision.
        auditDecision(request, decision);
        return decision;
    }

    /**
     * Solicita permiso y falla inmediatamente si no está concedido.
     */
    public PhoenixPermissionDecision check(
            PhoenixPermissionRequest request) {
        // Because this goes through request(), the denial has already been counted and audited
        // when the exception is thrown.
        PhoenixPermissionDecision decision = request(request);
        if (decision.isDenied()) {
            PhoenixPermissionDeniedException deniedException =
                    new PhoenixPermissionDeniedException(this, request, decision);
            // The listener hears only denials outside coordinated flows; "coordinated" is judged
            // by whether a currently registered coordinator covers the request, not by which path
            // produced the decision.
            if (!deniedException.isCoordinatedPermissionDenial()) {
                notifyPermissionDenied(deniedException);
            }
            throw deniedException;
        }
        return decision;
    }
    
    public PhoenixPermissionDecision check(
            PhoenixPermission permission,
            String target,
            String operation) {

        // Built with this manager's own context, so the ownership check in request() passes for
        // it.
        PhoenixPermissionRequest request =
                PhoenixPermissionRequest.create(
                        executionContext,
                        permission,
                        target,
                        operation);

        return check(request);
    }    

    /**
     * Construye y evalúa una solicitud con atributos técnicos.
     */
    public PhoenixPermissionDecision check(
            PhoenixPermission permission,
            String target,
            String operation,
            Map<String, String> attributes) {

        // Same as the overload above, but the request also carries the given attributes and the
        // builder's detectCaller step.
        PhoenixPermissionRequest request =
                PhoenixPermissionRequest.builder(executionContext, permission)
                        .target(target)
                        .operation(operation)
                        .attributes(attributes)
                        .detectCaller()
                        .build();

        return check(request);
    }

    public void setPermissionDeniedListener(
            PermissionDeniedListener permissionDeniedListener) {
        // Stored in a volatile field; null turns notifications off.
        this.permissionDeniedListener = permissionDeniedListener;
    }

    public PermissionDeniedListener getPermissionDeniedListener() {
        return permissionDeniedListener;
    }

    private void notifyPermissionDenied(
            final PhoenixPermissionDeniedException exception) {
        // Read once so a concurrent setter cannot change the listener between the null check and
        // the call.
        final PermissionDeniedListener listener = permissionDeniedListener;
        if (listener == null || exception == null) {
            return;
        }

        try {
            // Run trusted so any permission check the listener makes on this thread is allowed
            // instead of re-entering check(); listener failures are logged and swallowed so
            // check() still throws the original denial.
            runTrusted(new TrustedOperation<Void>() {
                @Override
                public Void run() {
                    listener.onPermissionDenied(exception);
                    return null;
                }
            });
        } catch (Throwable error) {
            LOGGER.log(Level.WARNING,
                    "No se pudo notificar la denegación de permiso",
                    error);
        }
    }

    /**
     * Steps run in a fixed order and the first one that produces a decision wins; later steps
     * never see a request an earlier step decided.
     */
    private PhoenixPermissionDecision resolveDecision(
            final PhoenixPermissionRequest request) {

        // Read once so every step below sees the same mode.
        final PhoenixExecutionMode mode = executionContext.getExecutionMode();

        // This check runs first so that any request raised while a trusted operation is active on
        // this thread is allowed without reaching the blocking, the policy, the store or the
        // dialog. The store, audit sink and denied listener all run inside runTrusted, so their
        // own checks never open another dialog. The prompt does not run trusted, because events
        // dispatched while its dialog is open must still be checked normally.
        if (isInsideTrustedCall()) {
            return createAutomaticAllow(
                    request,
                    "Trusted Phoenix internal operation");
        }

        // Runs before the policy, so no custom policy can allow an internal Phoenix capability.
        if (request.mustBeAutomaticallyBlocked()) {
            return PhoenixPermissionDecision.automaticDeny(
                    request,
                    "Applications cannot access internal Phoenix services");
        }

        // A policy answer is returned as is, with its native-access effect applied; it bypasses
        // validateDecision, the store and the counters' distinction of source.
        PhoenixPermissionDecision policyDecision =
                securityPolicy.evaluate(request);

        if (policyDecision != null) {
            applyPostDecisionEffects(request, policyDecision);
            return policyDecision;
        }

        // These modes allow before the store is read, so stored denials have no effect in them; no
        // native-access effect is applied for these automatic allows.
        if (mode.hasFullAccess() || mode.hasNativeAccess()) {
            return createAutomaticAllow(
                    request,
                    "Execution mode grants full access: " + mode.name());
        }

        // Trusted so the store's own I/O or lookups cannot recurse into a permission dialog.
        PhoenixPermissionDecision storedDecision =
                runTrusted(new TrustedOperation<PhoenixPermissionDecision>() {
                    @Override
                    public PhoenixPermissionDecision run() {
                        return permissionStore.find(executionContext, request);
                    }
                });

        // A stored decision that cannot apply to this request (canApplyTo false) is ignored and
        // resolution moves on as if nothing was stored.
        if (storedDecision != null && storedDecision.canApplyTo(request)) {
            final PhoenixPermissionDecision effectiveDecision =
                    normalizeStoredDecision(storedDecision, request);

            // The store is told which decision was actually used, in its normalized STORED form.
            runTrusted(new TrustedOperation<Void>() {
                @Override
                public Void run() {
                    permissionStore.onDecisionUsed(
                            executionContext,
                            request,
                            effectiveDecision);
                    return null;
                }
            });

            applyPostDecisionEffects(request, effectiveDecision);
            return effectiveDecision;
        }

        // Checked after the store, so decisions stored earlier still apply in modes that may not
        // prompt; only new questions are denied here.
        if (!mode.shouldAskForCapabilities()) {
            return PhoenixPermissionDecision.automaticDeny(
                    request,
                    "The current execution mode does not allow interactive capability requests");
        }

        // The universal coordinator takes precedence over the network coordinator; its submit
        // result is returned without validation, storing or native effects, which run only when a
        // decision arrives through applyCoordinatedPermissionDecision.
        PhoenixPermissionCoordinator universalCoordinator =
                permissionCoordinator;
        if (universalCoordinator != null
                && universalCoordinator.supports(request)) {
            return universalCoordinator.submit(request);
        }

        PhoenixNetworkPermissionCoordinator coordinator =
                networkPermissionCoordinator;
        if (coordinator != null
                && isCoordinatedNetworkRequest(request)) {
            // remove() consumes the one-time answer: the first retry with the same key gets it,
            // and the next attempt goes back to the coordinator.
            PhoenixPermissionDecision onceDecision =
                    coordinatedOnceDecisions.remove(request.getPersistenceKey());
            return onceDecision != null
                    ? normalizeStoredDecision(onceDecision, request)
                    : coordinator.submit(request);
        }

        // No coordinator took the request, so the user is asked directly.
        return resolveInteractiveDecision(request);
    }

    /**
     * Network requests qualify for the network coordinator except TLS configuration, which follows
     * the universal coordinator or the dialog instead.
     */
    private static boolean isCoordinatedNetworkRequest(
            PhoenixPermissionRequest request) {
        return request != null
                && request.getCategory()
                        == PhoenixPermission.PermissionCategory.NETWORK
                && request.getPermission()
                        != PhoenixPermission.NETWORK_TLS_CONFIGURATION;
    }

    /**
     * Aplica una decisión obtenida por el coordinador universal de permisos.
     */
    public void applyCoordinatedPermissionDecision(
            PhoenixPermissionRequest request,
            PhoenixPermissionDecision decision) {
        // Same entry checks as request(), so a closed manager or a foreign request is refused
        // before anything is stored.
        ensureOpen();
        validateRequestOwnership(request);
        PhoenixPermissionCoordinator coordinator = permissionCoordinator;
        // Refuses requests the current universal coordinator does not cover, including when none
        // is registered.
        if (coordinator == null || !coordinator.supports(request)) {
            throw new IllegalArgumentException(
                    "La solicitud no pertenece al flujo coordinado de permisos");
        }
        // Validate, store, grant native access, audit: storing first means a later request finds
        // the saved answer in the store step of resolveDecision.
        validateDecision(request, decision);
        storeDecision(request, decision);
        applyPostDecisionEffects(request, decision);
        auditDecision(request, decision);
    }

    /**
     * Aplica la decisión recibida por el coordinador de red. Valida identidad,
     * alcance y advertencia reforzada antes de almacenar o conceder acceso.
     */
    public void applyCoordinatedNetworkDecision(
            PhoenixPermissionRequest request,
            PhoenixPermissionDecision decision) {
        ensureOpen();
        validateRequestOwnership(request);
        // Only requests that resolveDecision would hand to the network coordinator are accepted.
        if (!isCoordinatedNetworkRequest(request)) {
            throw new IllegalArgumentException(
                    "La solicitud no pertenece al flujo coordinado de red");
        }
        validateDecision(request, decision);
        storeDecision(request, decision);
        // ONCE answers are skipped by storeDecision, so they are parked here for exactly one
        // retry; a second ONCE answer for the same key replaces an unconsumed one.
        if (decision.getScope() == PhoenixPermissionScope.ONCE) {
            coordinatedOnceDecisions.put(request.getPersistenceKey(), decision);
        }
        applyPostDecisionEffects(request, decision);
        auditDecision(request, decision);
    }

    private PhoenixPermissionDecision resolveInteractiveDecision(
            final PhoenixPermissionRequest request) {

        // Requests without a persistence key use their own id, so they only share a dialog with a
        // request carrying that same id.
        String key = request.getPersistenceKey();
        if (key == null) {
            key = request.getRequestId();
        }
        final String pendingKey = key;

        // putIfAbsent is atomic, so exactly one thread per key inserts its entry and becomes the
        // owner that shows the dialog.
        PendingDecision newPending = new PendingDecision();
        PendingDecision existing =
                pendingDecisions.putIfAbsent(pendingKey, newPending);

        if (existing != null) {
            // On the event dispatch thread that prompt runs further down this stack or waits in
            // the event queue, so waiting for it would never end. This attempt is denied once.
            if (SwingUtilities.isEventDispatchThread()) {
                // This denial is ONCE and automatic, so it is not stored and the user's real
                // answer to the open dialog still decides later attempts.
                return PhoenixPermissionDecision.builder(request)
                        .decision(PhoenixPermissionDecision.Decision.DENY)
                        .scope(PhoenixPermissionScope.ONCE)
                        .source(PhoenixPermissionDecision.DecisionSource.PHOENIX)
                        .reason("A permission dialog for this request is already open")
                        .automatic(true)
                        .build();
            }
            // A waiter on another thread blocks until the owner finishes and then receives the
            // owner's decision object or rethrows the owner's failure.
            return existing.awaitDecision(request);
        }

        try {
            // The owner path: ask, validate, store and grant before publishing the result to
            // waiters.
            PhoenixPermissionDecision decision = requestUserDecision(request);
            validateDecision(request, decision);
            storeDecision(request, decision);
            applyPostDecisionEffects(request, decision);
            // Completed only after storing and granting, so waiters that wake up see a decision
            // whose effects are already in place.
            newPending.complete(decision);
            return decision;
        } catch (Throwable error) {
            // Any failure, including a validation failure, is handed to waiters so they do not
            // block forever.
            newPending.fail(error);
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            throw new PhoenixPermissionException(
                    request,
                    "No se pudo obtener la decisión del usuario",
                    error);
        } finally {
            // The two-argument remove deletes only this owner's entry, leaving alone a newer entry
            // placed under the same key after close() cleared the map.
            pendingDecisions.remove(pendingKey, newPending);
        }
    }

    private PhoenixPermissionDecision requestUserDecision(
            final PhoenixPermissionRequest request) {

        // Already on the event dispatch thread, so the prompt is called directly rather than
        // queued behind the current event.
        if (SwingUtilities.isEventDispatchThread()) {
            return permissionPrompt.requestDecision(request);
        }

        // From any other thread the prompt is queued on the event dispatch thread and the calling
        // thread blocks until it returns.
        FutureTask<PhoenixPermissionDecision> task =
                new FutureTask<PhoenixPermissionDecision>(
                        new Callable<PhoenixPermissionDecision>() {
                            @Override
                            public PhoenixPermissionDecision call() {
                                // The prompt runs without trusted depth on the event dispatch
                                // thread, so events dispatched while its dialog is open are
                                // still checked normally.
                                return permissionPrompt.requestDecision(request);
                            }
                        });

        // FutureTask records the prompt's result or exception so get() can deliver it to this
        // thread.
        SwingUtilities.invokeLater(task);

        try {
            return task.get();
        } catch (InterruptedException error) {
            // The interrupt flag is restored before throwing so callers further up can still
            // observe the interruption; the queued task is not cancelled.
            Thread.currentThread().interrupt();
            throw new PhoenixPermissionException(
                    request,
                    "El hilo fue interrumpido mientras esperaba la decisión del usuario",
                    error);
        } catch (ExecutionException error) {
            // Unwraps the prompt's own exception: runtime exceptions propagate unchanged, checked
            // ones and errors are wrapped.
            Throwable cause = error.getCause() == null ? error : error.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new PhoenixPermissionException(
                    request,
                    "El diálogo de permisos falló",
                    cause);
        }
    }

    /**
     * Vuelve a solicitar la decisión al usuario sin consultar el almacén.
     */
    public PhoenixPermissionDecision reconsider(
            PhoenixPermissionRequest request) {
        // Skips the trusted bypass, automatic block, policy, mode, store and pending-dialog
        // sharing, and asks the user again; the answer still passes validateDecision and replaces
        // any stored decision unless its scope is ONCE.
        ensureOpen();
        validateRequestOwnership(request);

        PhoenixPermissionDecision decision = requestUserDecision(request);
        validateDecision(request, decision);
        storeDecision(request, decision);
        applyPostDecisionEffects(request, decision);
        auditDecision(request, decision);
        return decision;
    }

    private void validateDecision(
            PhoenixPermissionRequest request,
            PhoenixPermissionDecision decision) {

        // A null answer from the dialog or a coordinator is treated as a failure, not as a denial.
        if (decision == null) {
            throw new PhoenixPermissionException(
                    request,
                    "El diálogo retornó una decisión null");
        }

        // Guards against a decision built for a different request being applied to this one.
        if (!decision.matches(request)) {
            throw new PhoenixPermissionException(
                    request,
                    "La decisión no corresponde a la solicitud original");
        }

        PhoenixPermissionScope scope = decision.getScope();
        if (scope == null) {
            throw new PhoenixPermissionException(
                    request,
                    "La decisión no contiene un alcance");
        }

        try {
            // The scope's own validateFor may reject it for this request; its exception is wrapped
            // with the scope name.
            scope.validateFor(request);
        } catch (RuntimeException error) {
            throw new PhoenixPermissionException(
                    request,
                    "Alcance de permiso inválido: " + scope.name(),
                    error);
        }

        // Allowing anything that leaves the Java sandbox requires the strong-warning flag; a
        // denial of such a request passes without it.
        if (decision.isAllowed()
                && request.exitsJavaSandbox()
                && !decision.isStrongWarningAccepted()) {
            throw new PhoenixPermissionException(
                    request,
                    "El acceso nativo requiere aceptar la advertencia reforzada");
        }

        // Internal Phoenix capabilities can only ever be denied, whatever the dialog or
        // coordinator answered.
        if (decision.isAllowed() && request.mustBeAutomaticallyBlocked()) {
            throw new PhoenixPermissionException(
                    request,
                    "Una capacidad interna de Phoenix no puede autorizarse");
        }
    }

    private void storeDecision(
            final PhoenixPermissionRequest request,
            final PhoenixPermissionDecision decision) {

        // ONCE decisions apply only to the current request and are never persisted.
        if (decision.getScope() == PhoenixPermissionScope.ONCE) {
            return;
        }

        // Saved inside runTrusted so the store's own checks are allowed automatically.
        runTrusted(new TrustedOperation<Void>() {
            @Override
            public Void run() {
                permissionStore.save(executionContext, request, decision);
                return null;
            }
        });
    }

    private void applyPostDecisionEffects(
            PhoenixPermissionRequest request,
            PhoenixPermissionDecision decision) {

        // Only allowed decisions that leave the sandbox reach the execution context, and only
        // outside NATIVE_TRUSTED mode.
        if (!decision.isAllowed()) {
            return;
        }

        // Tested on the decision rather than the request, so the decision's own view of sandbox
        // exit decides.
        if (!decision.exitsJavaSandbox()) {
            return;
        }

        if (executionContext.getExecutionMode()
                == PhoenixExecutionMode.NATIVE_TRUSTED) {
            return;
        }

        /*
         * La autorización queda registrada únicamente en este contexto de ejecución.
         */
        executionContext.authorizeNativeAccess(
                request.getTarget(),
                decision.getReason() == null
                        ? "Native access authorized by the user"
                        : decision.getReason());
    }

    /**
     * A decision already marked STORED is returned as is; any other source, such as a one-time
     * network answer, is rebuilt for the current request with source STORED and automatic set,
     * keeping the verdict, scope, reason, warning flag and expiry.
     */
    private PhoenixPermissionDecision normalizeStoredDecision(
            PhoenixPermissionDecision stored,
            PhoenixPermissionRequest request) {

        if (stored.getSource() == PhoenixPermissionDecision.DecisionSource.STORED) {
            return stored;
        }

        return PhoenixPermissionDecision.builder(request)
                .decision(stored.getDecision())
                .scope(stored.getScope())
                .source(PhoenixPermissionDecision.DecisionSource.STORED)
                .reason(stored.getReason())
                .strongWarningAccepted(stored.isStrongWarningAccepted())
                .expiresAt(stored.getExpiresAt())
                .automatic(true)
                .build();
    }

    /**
     * The strong-warning flag mirrors whether the request leaves the sandbox, so these automatic
     * allows stay consistent with the rule in validateDecision.
     */
    private PhoenixPermissionDecision createAutomaticAllow(
            PhoenixPermissionRequest request,
            String reason) {

        return PhoenixPermissionDecision.builder(request)
                .decision(PhoenixPermissionDecision.Decision.ALLOW)
                .scope(PhoenixPermissionScope.ONCE)
                .source(PhoenixPermissionDecision.DecisionSource.PHOENIX)
                .reason(reason)
                .strongWarningAccepted(request.exitsJavaSandbox())
                .automatic(true)
                .build();
    }

    private void validateRequestOwnership(
            PhoenixPermissionRequest request) {

        // Null requests fail with NullPointerException before any state is read.
        Objects.requireNonNull(request, "request no puede ser null");

        // A closed context refuses all requests even while this manager is still open.
        if (executionContext.isClosed()) {
            throw new IllegalStateException(
                    "El contexto de ejecución está cerrado");
        }

        // Identity comparison: an equal but different context object is rejected.
        if (request.getExecutionContext() != executionContext) {
            throw new IllegalArgumentException(
                    "La solicitud pertenece a otro PhoenixExecutionContext");
        }

        // The request's application id must equal the context's, so a request cannot carry another
        // application's identity.
        if (!executionContext.getApplicationId()
                .equals(request.getApplicationId())) {
            throw new IllegalArgumentException(
                    "La identidad de la solicitud no coincide con el contexto");
        }
    }

    /**
     * Ejecuta una operación interna que no debe pasar por el diálogo de permisos.
     * El acceso queda restringido al thread actual y solo vive mientras dura la
     * llamada.
     */
    public <T> T runTrusted(TrustedOperation<T> operation) {
        // Depth is per thread, so trust granted here never leaks to other threads. Example: outer
        // call 0→1, nested call 1→2, nested finally sets 1, outer finally removes the value.
        Objects.requireNonNull(operation, "operation no puede ser null");

        int previousDepth = trustedCallDepth.get().intValue();
        trustedCallDepth.set(Integer.valueOf(previousDepth + 1));

        try {
            return operation.run();
        } finally {
            // Removing instead of storing zero leaves no thread-local value behind on reused
            // threads; the next get() starts again at zero via initialValue.
            if (previousDepth == 0) {
                trustedCallDepth.remove();
            } else {
                trustedCallDepth.set(Integer.valueOf(previousDepth));
            }
        }
    }

    /**
     * Adapter so plain Runnables can run trusted; the result is always null.
     */
    public void runTrusted(final Runnable operation) {
        Objects.requireNonNull(operation, "operation no puede ser null");

        runTrusted(new TrustedOperation<Void>() {
            @Override
            public Void run() {
                operation.run();
                return null;
            }
        });
    }

    /**
     * True while any runTrusted call is active on the calling thread, at any nesting depth.
     */
    public boolean isInsideTrustedCall() {
        Integer depth = trustedCallDepth.get();
        return depth != null && depth.intValue() > 0;
    }

    /**
     * Runs trusted so the sink's own checks are allowed, and any failure is logged so auditing can
     * never change a permission result.
     */
    private void auditDecision(
            final PhoenixPermissionRequest request,
            final PhoenixPermissionDecision decision) {

        try {
            runTrusted(new TrustedOperation<Void>() {
                @Override
                public Void run() {
                    auditSink.recordDecision(request, decision);
                    return null;
                }
            });
        } catch (Throwable error) {
            LOGGER.log(Level.WARNING,
                    "No se pudo registrar la decisión de seguridad",
                    error);
        }
    }

    /**
     * Same protection as auditDecision: errors raised while recording an error are only logged.
     */
    private void auditError(
            final PhoenixPermissionRequest request,
            final Throwable error) {

        try {
            runTrusted(new TrustedOperation<Void>() {
                @Override
                public Void run() {
                    auditSink.recordError(request, error);
                    return null;
                }
            });
        } catch (Throwable auditError) {
            LOGGER.log(Level.WARNING,
                    "No se pudo registrar el error de seguridad",
                    auditError);
        }
    }

    public long getRequestCount() {
        return requestCount.get();
    }

    public long getAllowedCount() {
        return allowedCount.get();
    }

    public long getDeniedCount() {
        return deniedCount.get();
    }

    /**
     * Counts keys with a dialog in progress, not the number of threads waiting on them.
     */
    public int getPendingDecisionCount() {
        return pendingDecisions.size();
    }

    /**
     * Each value is read separately, so under concurrent requests the snapshot's numbers may not
     * add up exactly.
     */
    public ManagerStatistics getStatistics() {
        return new ManagerStatistics(
                requestCount.get(),
                allowedCount.get(),
                deniedCount.get(),
                pendingDecisions.size(),
                closed.get());
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException(
                    "PhoenixPermissionManager está cerrado");
        }
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent: only the first caller performs the teardown.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        // Waiters wake with IllegalStateException; a dialog owner's later complete() is ignored by
        // PendingDecision, though the owner still returns its answer to its own caller.
        for (Map.Entry<String, PendingDecision> entry : pendingDecisions.entrySet()) {
            entry.getValue().fail(
                    new IllegalStateException(
                            "PhoenixPermissionManager cerrado"));
        }
        // After clearing, the owners' finally blocks find nothing to remove.
        pendingDecisions.clear();

        // Fields are nulled before closing, so a concurrent resolveDecision reading them
        // afterwards falls through to other paths.
        PhoenixPermissionCoordinator universalCoordinator = permissionCoordinator;
        permissionCoordinator = null;
        if (universalCoordinator != null) {
            try {
                universalCoordinator.close();
            } catch (Throwable error) {
                LOGGER.log(Level.FINE,
                        "No se pudo cerrar el coordinador de permisos", error);
            }
        }

        PhoenixNetworkPermissionCoordinator coordinator =
                networkPermissionCoordinator;
        networkPermissionCoordinator = null;
        if (coordinator != null) {
            try {
                coordinator.close();
            } catch (Throwable error) {
                LOGGER.log(Level.FINE,
                        "No se pudo cerrar el coordinador de red", error);
            }
        }

        // Trusted so the store can clean up without raising permission checks of its own.
        runTrusted(new TrustedOperation<Void>() {
            @Override
            public Void run() {
                permissionStore.clearSession(executionContext);
                return null;
            }
        });

        LOGGER.log(Level.INFO,
                "PhoenixPermissionManager cerrado. executionId={0}, requests={1}, allowed={2}, denied={3}",
                new Object[] {
                        executionContext.getExecutionId(),
                        requestCount.get(),
                        allowedCount.get(),
                        deniedCount.get()
                });
    }

    /**
     * Almacén de decisiones de permiso.
     */
    public interface PermissionStore {

        /**
         * Returning null means nothing stored; a non-null result is used only when canApplyTo
         * accepts the request.
         */
        PhoenixPermissionDecision find(
                PhoenixExecutionContext context,
                PhoenixPermissionRequest request);

        /**
         * Called only for decisions whose scope is not ONCE.
         */
        void save(
                PhoenixExecutionContext context,
                PhoenixPermissionRequest request,
                PhoenixPermissionDecision decision);

        /**
         * Called each time a stored decision is applied, with the normalized decision actually
         * returned.
         */
        void onDecisionUsed(
                PhoenixExecutionContext context,
                PhoenixPermissionRequest request,
                PhoenixPermissionDecision decision);

        /**
         * Called from close() for this manager's context.
         */
        void clearSession(
                PhoenixExecutionContext context);
    }

    /**
     * Diálogo visual que obtiene la decisión del usuario.
     */
    public interface PermissionPrompt {

        /**
         * Called on the event dispatch thread; a null or mismatched result is rejected by
         * validateDecision.
         */
        PhoenixPermissionDecision requestDecision(
                PhoenixPermissionRequest request);
    }

    /**
     * Recibe las denegaciones de permiso que no pertenecen a un flujo coordinado.
     *
     * <p>La notificación ocurre después de registrar la denegación y siempre desde
     * una operación interna confiable.</p>
     */
    public interface PermissionDeniedListener {

        /**
         * Called inside runTrusted; exceptions thrown here are logged and do not replace the
         * denial.
         */
        void onPermissionDenied(
                PhoenixPermissionDeniedException exception);
    }

    /**
     * Policy extensible que puede bloquear solicitudes antes del diálogo.
     */
    public interface SecurityPolicy {

        /**
         * Return null to let resolution continue; any non-null decision is final.
         */
        PhoenixPermissionDecision evaluate(
                PhoenixPermissionRequest request);

        static SecurityPolicy defaultPolicy() {
            return new SecurityPolicy() {
                @Override
                public PhoenixPermissionDecision evaluate(
                        PhoenixPermissionRequest request) {

                    // Denies internal capabilities and defers everything else.
                    if (request != null && request.mustBeAutomaticallyBlocked()) {
                        return PhoenixPermissionDecision.automaticDeny(
                                request,
                                "Phoenix internal capability blocked");
                    }

                    return null;
                }
            };
        }
    }

    /**
     * Observador de auditoría de seguridad.
     */
    public interface AuditSink {

        void recordDecision(
                PhoenixPermissionRequest request,
                PhoenixPermissionDecision decision);

        void recordError(
                PhoenixPermissionRequest request,
                Throwable error);

        /**
         * Allowed decisions log at INFO, denials at WARNING and errors at SEVERE; recordError
         * tolerates a null request.
         */
        static AuditSink logging() {
            return new AuditSink() {
                private final Logger logger =
                        Logger.getLogger("cl.mc3d.phoenix.security.audit");

                @Override
                public void recordDecision(
                        PhoenixPermissionRequest request,
                        PhoenixPermissionDecision decision) {

                    logger.log(
                            decision.isAllowed() ? Level.INFO : Level.WARNING,
                            "{0} => {1}",
                            new Object[] {
                                    request.toAuditSummary(),
                                    decision.toAuditSummary()
                            });
                }

                @Override
                public void recordError(
                        PhoenixPermissionRequest request,
                        Throwable error) {

                    logger.log(
                            Level.SEVERE,
                            request == null ? "Phoenix security error" : request.toAuditSummary(),
                            error);
                }
            };
        }
    }

    /**
     * Operación ejecutada con privilegios internos de Phoenix.
     *
     * @param <T> tipo de resultado
     */
    public interface TrustedOperation<T> {

        T run();
    }

    /**
     * Single-assignment result cell shared by the dialog owner and its waiters; whichever of
     * complete or fail comes first wins and later calls are ignored, all under this object's
     * monitor.
     */
    private static final class PendingDecision {

        private PhoenixPermissionDecision decision;
        private Throwable error;
        private boolean completed;

        synchronized void complete(
                PhoenixPermissionDecision decision) {

            if (completed) {
                return;
            }

            this.decision = decision;
            this.completed = true;
            notifyAll();
        }

        synchronized void fail(Throwable error) {
            if (completed) {
                return;
            }

            this.error = error;
            this.completed = true;
            notifyAll();
        }

        synchronized PhoenixPermissionDecision awaitDecision(
                PhoenixPermissionRequest request) {

            // Loop guards against spurious wakeups; only complete or fail ends the wait.
            while (!completed) {
                try {
                    wait();
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    // An interrupted waiter gives up alone, with its flag restored; the owner and
                    // other waiters are unaffected.
                    throw new PhoenixPermissionException(
                            request,
                            "El hilo fue interrumpido mientras esperaba una decisión compartida",
                            error);
                }
            }

            // A recorded failure takes precedence; runtime exceptions are rethrown as the same
            // instance to every waiter.
            if (this.error != null) {
                if (this.error instanceof RuntimeException) {
                    throw (RuntimeException) this.error;
                }

                throw new PhoenixPermissionException(
                        request,
                        "La decisión compartida falló",
                        this.error);
            }

            // Reached if complete was called with null.
            if (decision == null) {
                throw new PhoenixPermissionException(
                        request,
                        "La decisión compartida terminó sin resultado");
            }

            return decision;
        }
    }

    /**
     * Immutable snapshot created only by getStatistics.
     */
    public static final class ManagerStatistics {

        private final long requests;
        private final long allowed;
        private final long denied;
        private final int pending;
        private final boolean closed;

        private ManagerStatistics(
                long requests,
                long allowed,
                long denied,
                int pending,
                boolean closed) {

            this.requests = requests;
            this.allowed = allowed;
            this.denied = denied;
            this.pending = pending;
            this.closed = closed;
        }

        public long getRequests() {
            return requests;
        }

        public long getAllowed() {
            return allowed;
        }

        public long getDenied() {
            return denied;
        }

        public int getPending() {
            return pending;
        }

        public boolean isClosed() {
            return closed;
        }

        @Override
        public String toString() {
            return "ManagerStatistics{"
                    + "requests=" + requests
                    + ", allowed=" + allowed
                    + ", denied=" + denied
                    + ", pending=" + pending
                    + ", closed=" + closed
                    + '}';
        }
    }

    /**
     * Excepción de seguridad asociada a una solicitud de permiso.
     */
    public static class PhoenixPermissionException extends SecurityException {

        /**
         * Copied from the request at construction so callers can inspect them after the request is
         * gone; all are null when the request was null.
         */
        private final String requestId;
        private final String applicationId;
        private final PhoenixPermission permission;
        private final String target;

        public PhoenixPermissionException(
                PhoenixPermissionRequest request,
                String message) {

            this(request, message, null);
        }

        public PhoenixPermissionException(
                PhoenixPermissionRequest request,
                String message,
                Throwable cause) {

            super(buildMessage(request, message), cause);

            this.requestId = request == null ? null : request.getRequestId();
            this.applicationId = request == null ? null : request.getApplicationId();
            this.permission = request == null ? null : request.getPermission();
            this.target = request == null ? null : request.getTarget();
        }

        /**
         * Appends identity details to the message. Example: "X" becomes "X. applicationId=a,
         * permission=P, target=t, requestId=r"; without a request the message is returned
         * unchanged.
         */
        private static String buildMessage(
                PhoenixPermissionRequest request,
                String message) {

            if (request == null) {
                return message;
            }

            return message
                    + ". applicationId=" + request.getApplicationId()
                    + ", permission=" + request.getPermission().name()
                    + ", target=" + request.getTarget()
                    + ", requestId=" + request.getRequestId();
        }

        public String getRequestId() {
            return requestId;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public PhoenixPermission getPermission() {
            return permission;
        }

        public String getTarget() {
            return target;
        }
    }

    /**
     * Excepción lanzada por {@link PhoenixPermissionManager#check(PhoenixPermissionRequest)}
     * cuando la solicitud no fue autorizada. El permiso puede volver a solicitarse
     * con {@link #reconsider()}.
     */
    public static final class PhoenixPermissionDeniedException extends PhoenixPermissionException {

        /**
         * Kept so reconsider() can ask the same manager again.
         */
        private final PhoenixPermissionManager permissionManager;
        private final PhoenixPermissionRequest request;
        private final PhoenixPermissionDecision decision;
        private final boolean permissionPendingAuthorization;
        private final boolean networkPendingAuthorization;
        private final boolean coordinatedPermissionDenial;
        private final boolean coordinatedNetworkDenial;

        public PhoenixPermissionDeniedException(
                PhoenixPermissionManager permissionManager,
                PhoenixPermissionRequest request,
                PhoenixPermissionDecision decision) {

            super(request, buildDeniedMessage(request, decision));
            this.permissionManager = Objects.requireNonNull(
                    permissionManager,
                    "permissionManager no puede ser null");
            this.request = Objects.requireNonNull(
                    request,
                    "request no puede ser null");
            this.decision = decision;
            // Both pending flags are taken from the coordinators' static helpers applied to the
            // decision.
            this.permissionPendingAuthorization =
                    PhoenixPermissionCoordinator
                            .isPendingAuthorizationDecision(decision);
            this.networkPendingAuthorization =
                    PhoenixNetworkPermissionCoordinator
                            .isPendingAuthorizationDecision(decision);

            // Coordination flags reflect the coordinators registered when the exception is built,
            // which check() does right after the denial.
            PhoenixPermissionCoordinator universalCoordinator =
                    permissionManager.getPermissionCoordinator();
            this.coordinatedPermissionDenial =
                    universalCoordinator != null
                            && universalCoordinator.supports(request);
            this.coordinatedNetworkDenial =
                    permissionManager.getNetworkPermissionCoordinator() != null
                            && isCoordinatedNetworkRequest(request);
        }

        private static String buildDeniedMessage(
                PhoenixPermissionRequest request,
                PhoenixPermissionDecision decision) {

            // Example: a decision with no reason and scope ONCE gives "Permission denied.
            // scope=ONCE"; a null decision gives "Permission denied. scope=unknown".
            String reason = decision == null || decision.getReason() == null
                    ? "Permission denied"
                    : decision.getReason();

            return reason
                    + ". scope="
                    + String.valueOf(
                            decision == null ? "unknown" : decision.getScope());
        }

        public PhoenixPermissionDecision getDecision() {
            return decision;
        }

        public PhoenixPermissionRequest getRequest() {
            return request;
        }

        public boolean isPermissionPendingAuthorization() {
            return permissionPendingAuthorization;
        }

        /**
         * True for either coordinated flow; check() uses it to skip the denied listener.
         */
        public boolean isCoordinatedPermissionDenial() {
            return coordinatedPermissionDenial
                    || coordinatedNetworkDenial;
        }

        public boolean isNetworkPendingAuthorization() {
            return networkPendingAuthorization;
        }

        public boolean isCoordinatedNetworkDenial() {
            return coordinatedNetworkDenial;
        }

        /**
         * Delegates to the manager, which asks the user again and stores the new answer unless its
         * scope is ONCE.
         */
        public PhoenixPermissionDecision reconsider() {
            return permissionManager.reconsider(request);
        }
    }
}
