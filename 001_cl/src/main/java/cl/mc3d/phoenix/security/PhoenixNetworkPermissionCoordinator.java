package cl.mc3d.phoenix.security;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Coordinador de permisos de red pendientes de un {@link PhoenixExecutionContext}.
 *
 * <p>Este coordinador resuelve el punto donde una aplicación necesita contactar
 * un host externo cuya decisión no pudo resolverse automáticamente. Cada intento
 * bloqueado se agrega a una vista de Phoenix agrupada por destino lógico. La
 * vista se cierra automáticamente cuando se respondieron todos los puertos o
 * destinos pendientes de la ejecución.</p>
 *
 * <p>La instancia pertenece a una ejecución concreta y rechaza solicitudes de
 * otros contextos.</p>
 */
public final class PhoenixNetworkPermissionCoordinator
        implements PhoenixExecutionContext.ExecutionContextListener, AutoCloseable {

    private static final Logger LOGGER =
            Logger.getLogger(PhoenixNetworkPermissionCoordinator.class.getName());

    /**
     * Razón fija usada cuando Phoenix bloquea la solicitud sólo porque está a la
     * espera de una respuesta del usuario.
     */
    public static final String PENDING_REASON = "Blocked pending network authorization";

    /** Intervalo de actualización de la vista durante ráfagas de eventos. */
    private static final int DEFAULT_UI_REFRESH_MILLIS = 300;

    private final PhoenixExecutionContext executionContext;
    private final NetworkPermissionView view;
    private final DecisionHandler decisionHandler;
    private final int uiRefreshMillis;

    private final ConcurrentMap<String, PendingNetworkRequest> pending =
            new ConcurrentHashMap<>();

    private final AtomicBoolean dirty = new AtomicBoolean(false);
    private final AtomicBoolean viewOpened = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private volatile javax.swing.Timer refreshTimer;

    /**
     * Crea el coordinador con la cadencia de actualización por defecto.
     *
     * @param executionContext ejecución que administra esta vista
     * @param view vista responsable de dibujar la lista de pendientes
     * @param decisionHandler punto donde se registran las decisiones del usuario
     */
    public PhoenixNetworkPermissionCoordinator(
            PhoenixExecutionContext executionContext,
            NetworkPermissionView view,
            DecisionHandler decisionHandler) {
        this(executionContext, view, decisionHandler, DEFAULT_UI_REFRESH_MILLIS);
    }

    /**
     * Crea el coordinador con una cadencia de actualización personalizada.
     *
     * @param executionContext ejecución que administra esta vista
     * @param view vista responsable de dibujar la lista de pendientes
     * @param decisionHandler punto donde se registran las decisiones del usuario
     * @param uiRefreshMillis intervalo mínimo entre actualizaciones Swing
     */
    public PhoenixNetworkPermissionCoordinator(
            PhoenixExecutionContext executionContext,
            NetworkPermissionView view,
            DecisionHandler decisionHandler,
            int uiRefreshMillis) {
        this.executionContext = Objects.requireNonNull(
                executionContext,
                "executionContext no puede ser null");
        this.view = Objects.requireNonNull(view, "view no puede ser null");
        this.decisionHandler = Objects.requireNonNull(
                decisionHandler,
                "decisionHandler no puede ser null");

        // Intervals below 50 ms are rejected.
        if (uiRefreshMillis < 50) {
            throw new IllegalArgumentException(
                    "uiRefreshMillis debe ser al menos 50 ms");
        }

        // A context that is already closed is refused before the listener is registered.
        if (executionContext.isClosed()) {
            throw new IllegalStateException(
                    "No se puede crear el coordinador para un contexto cerrado");
        }

        this.uiRefreshMillis = uiRefreshMillis;
        // Registration ties this coordinator's lifetime to the context through onExecutionClosed.
        executionContext.addListener(this);
    }

    /**
     * Retorna la ejecución administrada por este coordinador.
     *
     * @return {@link PhoenixExecutionContext} asociado
     */
    public PhoenixExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * Registra un intento de red pendiente de autorización.
     *
     * <p>El método deduplica intentos repetidos hacia el mismo host, puerto,
     * protocolo y transporte. La decisión retornada mantiene el flujo del
     * bridge: bloquea ahora y permite que la aplicación reintente después de la
     * respuesta.</p>
     *
     * @param request solicitud de red clasificada previamente por Phoenix
     * @return decisión automática que conserva el bloqueo mientras el usuario
     * responde
     */
    public PhoenixPermissionDecision submit(PhoenixPermissionRequest request) {
        // A closed coordinator rejects submissions before the request is even checked.
        ensureOpen();
        validateRequest(request);

        NetworkTarget target = NetworkTarget.from(request);
        String key = buildDeduplicationKey(request, target);

        PendingNetworkRequest current = pending.get(key);
        if (current == null) {
            PendingNetworkRequest created =
                    new PendingNetworkRequest(key, request, target);
            // Two threads can miss on get for the same key at once. putIfAbsent lets only one
            // entry win, and the loser adopts it, so every attempt lands in the single stored
            // entry.
            PendingNetworkRequest previous = pending.putIfAbsent(key, created);
            current = previous == null ? created : previous;
        }

        // Recording happens after insertion, so a new entry starts at 1. Three submits to the same
        // target show 3.
        current.recordAttempt(request);
        dirty.set(true);
        requestUiRefresh();

        // Every attempt, including repeats, gets the same automatic one-time denial.
        return createPendingDecision(request);
    }

    /**
     * Crea una instantánea inmutable de las solicitudes a la espera de una
     * decisión del usuario.
     *
     * @return vista agregada ordenada por severidad, permiso y destino
     */
    public Snapshot snapshot() {
        List<PendingNetworkRequestInfo> requests = new ArrayList<>();

        // Iteration over the concurrent map is weakly consistent. Entries added or removed
        // meanwhile may or may not appear.
        for (PendingNetworkRequest item : pending.values()) {
            requests.add(item.toInfo());
        }

        // Order is highest risk weight first (second is compared to first), then permission enum
        // name, then display target ignoring case.
        Collections.sort(requests, new Comparator<PendingNetworkRequestInfo>() {
            @Override
            public int compare(
                    PendingNetworkRequestInfo first,
                    PendingNetworkRequestInfo second) {
                int risk = Integer.compare(
                        second.getPermission().getRiskLevel().getWeight(),
                        first.getPermission().getRiskLevel().getWeight());

                if (risk != 0) {
                    return risk;
                }

                int permission = first.getPermission().name().compareTo(
                        second.getPermission().name());

                if (permission != 0) {
                    return permission;
                }

                return first.getDisplayTarget().compareToIgnoreCase(
                        second.getDisplayTarget());
            }
        });

        // The total is summed as a long because it adds up the int counts of every row.
        long totalAttempts = 0L;
        for (PendingNetworkRequestInfo request : requests) {
            totalAttempts += request.getAttemptCount();
        }

        return new Snapshot(
                executionContext.getExecutionId(),
                executionContext.getApplicationId(),
                executionContext.getApplicationName(),
                requests,
                totalAttempts,
                Instant.now());
    }

    /**
     * Aplica una decisión humana a una selección de destinos pendientes.
     *
     * <p>La resolución no desbloquea las solicitudes primitivas que ya fallaron
     * con anterioridad. Lo que cambia es la decisión registrada en Phoenix para
     * los siguientes intentos del mismo destino.</p>
     *
     * @param resolution acción del usuario y claves afectadas
     */
    public void resolve(Resolution resolution) {
        ensureOpen();
        Objects.requireNonNull(resolution, "resolution no puede ser null");

        // An empty or null key list in the resolution means every pending entry. Keys no longer
        // pending are skipped silently.
        List<PendingNetworkRequest> selected = selectPending(resolution);
        if (selected.isEmpty()) {
            return;
        }

        List<String> resolvedKeys = new ArrayList<>();

        // A handler failure is only logged. That entry stays pending so the user can answer again,
        // while the entries that succeeded are still removed.
        for (PendingNetworkRequest item : selected) {
            // The decision is built on the most recent attempt, so its target text and caller
            // metadata are the ones that get recorded.
            PhoenixPermissionRequest request = item.getLatestRequest();

            try {
                PhoenixPermissionDecision decision =
                        buildUserDecision(request, resolution);
                decisionHandler.apply(request, decision);
                resolvedKeys.add(item.getKey());
            } catch (RuntimeException error) {
                LOGGER.log(
                        Level.WARNING,
                        "No se pudo aplicar una decisión de red. request="
                                + request.toAuditSummary(),
                        error);
            }
        }

        // Removal happens after all handlers ran, and only for keys whose apply returned normally.
        for (String key : resolvedKeys) {
            pending.remove(key);
        }

        dirty.set(true);
        requestUiRefresh();
    }

    /**
     * Elimina entradas solicitadas por claves externas.
     *
     * @param requestKeys claves agregadas que deben quedar fuera de la lista
     */
    public void dismiss(List<String> requestKeys) {
        ensureOpen();
        // Here an empty or null list removes nothing. This differs from Resolution, where empty
        // means all.
        if (requestKeys == null || requestKeys.isEmpty()) {
            return;
        }

        for (String key : requestKeys) {
            if (key != null) {
                pending.remove(key);
            }
        }

        dirty.set(true);
        requestUiRefresh();
    }

    /**
     * Cantidad de destinos lógicos esperando resolución.
     */
    public int getPendingTargetCount() {
        return pending.size();
    }

    /**
     * Indica si existen solicitudes visibles para esta ejecución.
     */
    public boolean hasPendingRequests() {
        return !pending.isEmpty();
    }

    /**
     * Determina si una decisión es el bloqueo canónico de espera de red
     * generado por esta clase.
     *
     * @param decision decisión a clasificar
     * @return {@code true} cuando el intento debe tratarse como pendiente
     */
    public static boolean isPendingAuthorizationDecision(
            PhoenixPermissionDecision decision) {
        // All six checks mirror createPendingDecision field by field. Changing the reason, scope,
        // source or automatic flag there without changing it here stops pending blocks from being
        // recognised.
        return decision != null
                && decision.isDenied()
                && decision.isAutomatic()
                && decision.getSource() == PhoenixPermissionDecision.DecisionSource.PHOENIX
                && decision.getScope() == PhoenixPermissionScope.ONCE
                && PENDING_REASON.equals(decision.getReason());
    }

    /**
     * Construye la decisión temporal que mantiene el rechazo del intento actual
     * mientras el usuario revisa la solicitud.
     *
     * @param request intento capturado por la instrumentación
     * @return decisión automática de bloqueo pendiente
     */
    public static PhoenixPermissionDecision createPendingDecision(
            PhoenixPermissionRequest request) {
        // ONCE scope with an automatic PHOENIX source is what later marks this denial as a pending
        // wait.
        return PhoenixPermissionDecision.builder(request)
                .decision(PhoenixPermissionDecision.Decision.DENY)
                .scope(PhoenixPermissionScope.ONCE)
                .source(PhoenixPermissionDecision.DecisionSource.PHOENIX)
                .reason(PENDING_REASON)
                .automatic(true)
                .build();
    }

    private PhoenixPermissionDecision buildUserDecision(
            PhoenixPermissionRequest request,
            Resolution resolution) {
        PhoenixPermissionScope scope = resolution.getScope();
        scope.validateFor(request);

        PhoenixPermissionDecision.Decision value = resolution.isAllowed()
                ? PhoenixPermissionDecision.Decision.ALLOW
                : PhoenixPermissionDecision.Decision.DENY;

        PhoenixPermissionDecision.Builder builder =
                PhoenixPermissionDecision.builder(request)
                .decision(value)
                .scope(scope)
                .source(PhoenixPermissionDecision.DecisionSource.USER)
                .reason(resolution.getReason())
                .strongWarningAccepted(resolution.isStrongWarningAccepted())
                .automatic(false);

        // Only TEMPORARY scope carries an expiry. Without an explicit one, the scope's suggested
        // expiration is used.
        if (scope == PhoenixPermissionScope.TEMPORARY) {
            Instant expiration = resolution.getExpiresAt();
            if (expiration == null) {
                expiration = scope.calculateSuggestedExpiration();
            }
            builder.expiresAt(expiration);
        }

        return builder.build();
    }

    private List<PendingNetworkRequest> selectPending(Resolution resolution) {
        List<PendingNetworkRequest> result = new ArrayList<>();
        List<String> keys = resolution.getRequestKeys();

        if (keys == null || keys.isEmpty()) {
            result.addAll(pending.values());
            return result;
        }

        for (String key : keys) {
            PendingNetworkRequest item = pending.get(key);
            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }

    private void requestUiRefresh() {
        if (closed.get()) {
            return;
        }

        // closed is checked again inside the task, because close can run between invokeLater and
        // execution.
        Runnable installOrRefresh = new Runnable() {
            @Override
            public void run() {
                if (closed.get()) {
                    return;
                }

                ensureRefreshTimerOnEdt();
                // Only the first refresh after the view was closed or never opened publishes at
                // once. Later changes wait for the timer tick, so a burst of submits redraws at
                // most once per uiRefreshMillis.
                if (viewOpened.compareAndSet(false, true)) {
                    publishSnapshotOnEdt();
                }
            }
        };

        // Running inline on the EDT keeps timer creation and view calls on that thread without an
        // extra queue hop.
        if (SwingUtilities.isEventDispatchThread()) {
            installOrRefresh.run();
        } else {
            SwingUtilities.invokeLater(installOrRefresh);
        }
    }

    private void ensureRefreshTimerOnEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "El Timer de red debe crearse en el EDT");
        }

        // An existing timer is reused and restarted if it was stopped. A new one is built only
        // after stopRefreshTimerOnEdt cleared the field.
        if (refreshTimer != null) {
            if (!refreshTimer.isRunning()) {
                refreshTimer.start();
            }
            return;
        }

        refreshTimer = new javax.swing.Timer(uiRefreshMillis, event -> {
            // A tick that fires after close stops and discards the timer itself.
            if (closed.get()) {
                stopRefreshTimerOnEdt();
                return;
            }

            // The flag is cleared before publishing. A submit that arrives while the snapshot is
            // being built sets it again and is drawn on the next tick rather than lost.
            if (dirty.compareAndSet(true, false)) {
                publishSnapshotOnEdt();
            }
        });
        refreshTimer.setRepeats(true);
        // Coalescing merges ticks that queue up while the EDT is busy into a single publish.
        refreshTimer.setCoalesce(true);
        refreshTimer.start();
    }

    private void publishSnapshotOnEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "La vista de red debe actualizarse en el EDT");
        }

        Snapshot snapshot = snapshot();
        // An empty list is what closes the view automatically. It also resets viewOpened and drops
        // the timer, so the next submit reinstalls the timer and opens the view immediately.
        if (snapshot.getRequests().isEmpty()) {
            view.close(executionContext);
            viewOpened.set(false);
            stopRefreshTimerOnEdt();
            return;
        }

        view.openOrUpdate(executionContext, snapshot, this);
    }

    private void stopRefreshTimerOnEdt() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    private static String buildDeduplicationKey(
            PhoenixPermissionRequest request,
            NetworkTarget target) {
        // Host/puerto/protocolo/transporte identifican el destino; la ejecución
        // y el permiso también forman parte de la clave.
        StringBuilder result = new StringBuilder();
        appendKeyPart(result, request.getExecutionContext().getExecutionId());
        appendKeyPart(result, request.getPermission().name());
        appendKeyPart(result, target.getHost());
        // An unknown port is keyed as "2:-1", so attempts without a port share one row per host.
        appendKeyPart(result, String.valueOf(target.getPort()));
        appendKeyPart(result, target.getProtocol());
        appendKeyPart(result, target.getTransport());
        return result.toString();
    }

    private static void appendKeyPart(StringBuilder result, String value) {
        if (result.length() > 0) {
            result.append('|');
        }

        // Trimming and lower-casing make "Host.Local" and "host.local" collapse into one row. A
        // null value, which only the execution id can still be here, becomes "0:".
        String normalized = value == null
                ? ""
                : value.trim().toLowerCase(Locale.ROOT);

        // Each part is written as length, colon, text, and parts are joined by '|'. For example,
        // execution "E1", NETWORK_DNS_LOOKUP, host " Host.Local", port 53, no protocol and
        // transport dns give "2:e1|18:network_dns_lookup|10:host.local|2:53|7:unknown|3:dns". The
        // length prefix keeps a '|' or ':' inside a value from merging with its neighbours.
        result.append(normalized.length())
                .append(':')
                .append(normalized);
    }

    private void validateRequest(PhoenixPermissionRequest request) {
        Objects.requireNonNull(request, "request no puede ser null");

        // Ownership is checked by identity, so an equal but distinct context is still rejected.
        if (request.getExecutionContext() != executionContext) {
            throw new IllegalArgumentException(
                    "La solicitud pertenece a otro PhoenixExecutionContext");
        }

        if (request.getCategory()
                != PhoenixPermission.PermissionCategory.NETWORK) {
            throw new IllegalArgumentException(
                    "El coordinador solo admite permisos de red");
        }

        if (executionContext.isClosed()) {
            throw new IllegalStateException(
                    "El contexto de ejecución está cerrado");
        }
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException(
                    "PhoenixNetworkPermissionCoordinator está cerrado");
        }
    }

    @Override
    public void onExecutionModeChanged(
            PhoenixExecutionContext context,
            PhoenixExecutionMode previousMode,
            PhoenixExecutionMode newMode,
            String reason) {
        // Un cambio de modo no afecta las solicitudes pendientes.
    }

    @Override
    public void onExecutionClosed(PhoenixExecutionContext context, String reason) {
        close();
    }

    /**
     * Cierra la vista y elimina el listener de la ejecución asociada.
     */
    @Override
    public void close() {
        // The compare-and-set makes close idempotent, since both onExecutionClosed and an explicit
        // close may call it.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        executionContext.removeListener(this);
        // Clearing pending and dirty here means no later tick can republish stale rows.
        pending.clear();
        dirty.set(false);

        Runnable closeView = new Runnable() {
            @Override
            public void run() {
                stopRefreshTimerOnEdt();
                // The view is closed only if it was opened, and viewOpened is reset in the same
                // step.
                if (viewOpened.getAndSet(false)) {
                    view.close(executionContext);
                }
            }
        };

        // Timer and view are touched only on the EDT. From other threads the shutdown is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            closeView.run();
        } else {
            SwingUtilities.invokeLater(closeView);
        }
    }

    /**
     * Vista responsable de dibujar y cerrar la lista de permisos de red
     * pendientes para una ejecución concreta.
     */
    public interface NetworkPermissionView {
        void openOrUpdate(
                PhoenixExecutionContext executionContext,
                Snapshot snapshot,
                PhoenixNetworkPermissionCoordinator coordinator);

        void close(PhoenixExecutionContext executionContext);
    }

    /**
     * Receptor que aplica la decisión del usuario a cada solicitud resuelta.
     */
    public interface DecisionHandler {
        void apply(PhoenixPermissionRequest request, PhoenixPermissionDecision decision);
    }

    /**
     * Resolución solicitada desde la vista.
     *
     * <p>Una decisión concede o limita la operación y define una o más claves
     * de destino agregado. El alcance declara si se recuerda sólo una vez, para
     * siempre o de forma temporal.</p>
     */
    public static final class Resolution {
        private final boolean allowed;
        private final PhoenixPermissionScope scope;
        private final List<String> requestKeys;
        private final String reason;
        private final boolean strongWarningAccepted;
        private final Instant expiresAt;

        /**
         * @param allowed decisión concedida o rechazada por el usuario
         * @param scope alcance seleccionado, admitido por el permiso
         * @param requestKeys destinos cubiertos; {@code null} o vacío significa todos
         * @param reason explicación opcional; se usa una razón estándar si no llega
         * @param strongWarningAccepted confirmación de una advertencia crítica
         * @param expiresAt vencimiento explícito para decisiones temporales
         */
        public Resolution(
                boolean allowed,
                PhoenixPermissionScope scope,
                List<String> requestKeys,
                String reason,
                boolean strongWarningAccepted,
                Instant expiresAt) {
            this.allowed = allowed;
            this.scope = Objects.requireNonNull(
                    scope,
                    "scope no puede ser null");

            // The keys are copied so later changes to the caller's list have no effect. Null
            // becomes empty, which selection treats as all pending entries.
            List<String> keys = requestKeys == null
                    ? Collections.<String>emptyList()
                    : new ArrayList<>(requestKeys);
            this.requestKeys = Collections.unmodifiableList(keys);

            // A blank reason counts as missing and is replaced by the standard text for allow or
            // deny.
            this.reason = normalizeReason(
                    reason,
                    allowed
                            ? "Network permission authorized by the user"
                            : "Network permission blocked by the user");

            this.strongWarningAccepted = strongWarningAccepted;
            this.expiresAt = expiresAt;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public PhoenixPermissionScope getScope() {
            return scope;
        }

        public List<String> getRequestKeys() {
            return requestKeys;
        }

        public String getReason() {
            return reason;
        }

        public boolean isStrongWarningAccepted() {
            return strongWarningAccepted;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }

        private static String normalizeReason(
                String value,
                String fallback) {
            if (value == null) {
                return fallback;
            }

            String normalized = value.trim();
            return normalized.isEmpty() ? fallback : normalized;
        }
    }

    /**
     * Instantánea pública e inmutable de la cola actual de permisos de red.
     */
    public static final class Snapshot {
        private final String executionId;
        private final String applicationId;
        private final String applicationName;
        private final List<PendingNetworkRequestInfo> requests;
        private final long totalAttempts;
        private final Instant generatedAt;

        private Snapshot(
                String executionId,
                String applicationId,
                String applicationName,
                List<PendingNetworkRequestInfo> requests,
                long totalAttempts,
                Instant generatedAt) {
            this.executionId = executionId;
            this.applicationId = applicationId;
            this.applicationName = applicationName;
            // The request list is copied, so this snapshot does not change when pending entries
            // change.
            this.requests = Collections.unmodifiableList(
                    new ArrayList<>(requests));
            this.totalAttempts = totalAttempts;
            this.generatedAt = generatedAt;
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

        public List<PendingNetworkRequestInfo> getRequests() {
            return requests;
        }

        public long getTotalAttempts() {
            return totalAttempts;
        }

        public Instant getGeneratedAt() {
            return generatedAt;
        }
    }

    /**
     * Proyección de un destino lógico mostrada por la vista.
     */
    public static final class PendingNetworkRequestInfo {
        private final String requestKey;
        private final PhoenixPermission permission;
        private final String displayTarget;
        private final String host;
        private final int port;
        private final String protocol;
        private final String transport;
        private final boolean privateNetwork;
        private final int attemptCount;
        private final Instant firstSeenAt;
        private final Instant lastSeenAt;
        private final String operation;
        private final String callerClassName;
        private final String callerMethodName;
        private final Map<String, String> attributes;

        private PendingNetworkRequestInfo(
                String requestKey,
                PhoenixPermission permission,
                String displayTarget,
                String host,
                int port,
                String protocol,
                String transport,
                boolean privateNetwork,
                int attemptCount,
                Instant firstSeenAt,
                Instant lastSeenAt,
                String operation,
                String callerClassName,
                String callerMethodName,
                Map<String, String> attributes) {
            this.requestKey = requestKey;
            this.permission = permission;
            this.displayTarget = displayTarget;
            this.host = host;
            this.port = port;
            this.protocol = protocol;
            this.transport = transport;
            this.privateNetwork = privateNetwork;
            this.attemptCount = attemptCount;
            this.firstSeenAt = firstSeenAt;
            this.lastSeenAt = lastSeenAt;
            this.operation = operation;
            this.callerClassName = callerClassName;
            this.callerMethodName = callerMethodName;
            // The copy keeps the source map's iteration order. request.getAttributes() must not be
            // null, since the copy constructor rejects null.
            this.attributes = Collections.unmodifiableMap(
                    new LinkedHashMap<>(attributes));
        }

        /**
         * Clave estable usada para actualizar o cerrar esta fila.
         */
        public String getRequestKey() {
            return requestKey;
        }

        /**
         * Último tipo de permiso de red observado para el destino.
         */
        public PhoenixPermission getPermission() {
            return permission;
        }

        /**
         * Texto humano usado como título de la fila.
         */
        public String getDisplayTarget() {
            return displayTarget;
        }

        /**
         * Host canónico omitiendo puerto y esquema.
         */
        public String getHost() {
            return host;
        }

        /**
         * Puerto canónico, o {@code -1} cuando no se reconoció.
         */
        public int getPort() {
            return port;
        }

        /**
         * Esquema de la operación, por ejemplo {@code http} o {@code unknown}.
         */
        public String getProtocol() {
            return protocol;
        }

        /**
         * Transporte inferido u explícito (p. ej. {@code tcp} o {@code udp}).
         */
        public String getTransport() {
            return transport;
        }

        /**
         * Indica que el host pertenece a loopback o red local/privada.
         */
        public boolean isPrivateNetwork() {
            return privateNetwork;
        }

        /**
         * Número de intentos repetidos colapsados en este destino.
         */
        public int getAttemptCount() {
            return attemptCount;
        }

        /**
         * Primera vez que se observó el destino pendiente.
         */
        public Instant getFirstSeenAt() {
            return firstSeenAt;
        }

        /**
         * Último intento registrado para el destino.
         */
        public Instant getLastSeenAt() {
            return lastSeenAt;
        }

        /**
         * Operación de red usada en el último intento.
         */
        public String getOperation() {
            return operation;
        }

        /**
         * Clase de origen más reciente descrita por los metadatos.
         */
        public String getCallerClassName() {
            return callerClassName;
        }

        /**
         * Método de origen más reciente descrito por los metadatos.
         */
        public String getCallerMethodName() {
            return callerMethodName;
        }

        /**
         * Metadatos adicionales copiados desde la solicitud.
         */
        public Map<String, String> getAttributes() {
            return attributes;
        }
    }

    /**
     * Estado mutable interno mientras el mismo destino recibe más intentos.
     */
    private static final class PendingNetworkRequest {
        private final String key;
        private final PhoenixPermissionRequest firstRequest;
        private final NetworkTarget target;
        private final Instant firstSeenAt;

        private final AtomicInteger attempts = new AtomicInteger(0);
        private final AtomicLong lastSeenEpochMilli = new AtomicLong(0L);

        private volatile PhoenixPermissionRequest latestRequest;

        private PendingNetworkRequest(
                String key,
                PhoenixPermissionRequest request,
                NetworkTarget target) {
            this.key = key;
            this.firstRequest = request;
            this.latestRequest = request;
            this.target = target;
            this.firstSeenAt = Instant.now();
        }

        void recordAttempt(PhoenixPermissionRequest request) {
            latestRequest = request;
            attempts.incrementAndGet();
            lastSeenEpochMilli.set(System.currentTimeMillis());
        }

        String getKey() {
            return key;
        }

        PhoenixPermissionRequest getLatestRequest() {
            return latestRequest;
        }

        PendingNetworkRequestInfo toInfo() {
            PhoenixPermissionRequest request =
                    latestRequest == null ? firstRequest : latestRequest;

            long lastSeen = lastSeenEpochMilli.get();

            return new PendingNetworkRequestInfo(
                    key,
                    request.getPermission(),
                    request.getTarget() == null
                            ? target.toDisplayText()
                            : request.getTarget(),
                    target.getHost(),
                    target.getPort(),
                    target.getProtocol(),
                    target.getTransport(),
                    target.isPrivateNetwork(),
                    attempts.get(),
                    firstSeenAt,
                    lastSeen <= 0
                            ? firstSeenAt
                            : Instant.ofEpochMilli(lastSeen),
                    request.getOperation(),
                    request.getCallerClassName(),
                    request.getCallerMethodName(),
                    request.getAttributes());
        }
    }

    /**
     * Descripción canónica del punto remoto utilizado por la deduplicación y la
     * visualización.
     */
    private static final class NetworkTarget {
        private final String host;
        private final int port;
        private final String protocol;
        private final String transport;
        private final boolean privateNetwork;

        private NetworkTarget(
                String host,
                int port,
                String protocol,
                String transport,
                boolean privateNetwork) {
            // Blank values become placeholders, so key parts and display text are never null.
            this.host = normalize(host, "<unknown-host>");
            this.port = port;
            this.protocol = normalize(protocol, "unknown");
            this.transport = normalize(transport, "unknown");
            this.privateNetwork = privateNetwork;
        }

        static NetworkTarget from(PhoenixPermissionRequest request) {
            String host = firstNonEmpty(
                    request.getAttribute("network.host"),
                    request.getAttribute("host"));

            int port = parseInteger(
                    firstNonEmpty(
                            request.getAttribute("network.port"),
                            request.getAttribute("port")),
                    -1);

            String protocol = firstNonEmpty(
                    request.getAttribute("network.protocol"),
                    request.getAttribute("scheme"));

            String transport = firstNonEmpty(
                    request.getAttribute("network.transport"),
                    inferTransport(request));

            if (host == null) {
                HostPort parsed = HostPort.parse(request.getTarget());
                host = parsed.host;
                if (port < 0) {
                    port = parsed.port;
                }
            }
            // A URL's host, from the attribute or the parsed target, keeps the IPv6 brackets, as
            // in "[::1]".
            host = host.replaceFirst("^\\[(.*)\\]$", "$1");

            // An explicit network.private of "true" or "false" overrides the host heuristic. Any
            // other value falls back to it.
            boolean privateNetwork = parseBoolean(
                    request.getAttribute("network.private"),
                    isPrivateHost(host));

            return new NetworkTarget(
                    host,
                    port,
                    protocol,
                    transport,
                    privateNetwork);
        }

        String getHost() {
            return host;
        }

        int getPort() {
            return port;
        }

        String getProtocol() {
            return protocol;
        }

        String getTransport() {
            return transport;
        }

        boolean isPrivateNetwork() {
            return privateNetwork;
        }

        String toDisplayText() {
            String normalizedHost = host;
            // IPv6 hosts are bracketed so the port separator stays unambiguous. For example,
            // "fe80::1" with port 443 shows as "[fe80::1]:443".
            if (normalizedHost.indexOf(':') >= 0
                    && !normalizedHost.startsWith("[")) {
                normalizedHost = "[" + normalizedHost + "]";
            }

            return port >= 0
                    ? normalizedHost + ":" + port
                    : normalizedHost;
        }

        private static String inferTransport(
                PhoenixPermissionRequest request) {
            String operation = request.getOperation() == null
                    ? ""
                    : request.getOperation().toLowerCase(Locale.ROOT);

            // The UDP test runs first, so an operation like "datagramsocket" yields udp even
            // though it also contains "socket".
            if (operation.contains("datagram")
                    || operation.contains("multicast")
                    || request.getPermission()
                    == PhoenixPermission.NETWORK_DATAGRAM_SEND
                    || request.getPermission()
                    == PhoenixPermission.NETWORK_DATAGRAM_RECEIVE) {
                return "udp";
            }

            if (operation.contains("socket")
                    || operation.contains("http")
                    || operation.contains("url")) {
                return "tcp";
            }

            // DNS is reported only when the operation names no socket, http or url.
            if (request.getPermission()
                    == PhoenixPermission.NETWORK_DNS_LOOKUP) {
                return "dns";
            }

            return "unknown";
        }

        private static boolean isPrivateHost(String host) {
            if (host == null) {
                return false;
            }

            String normalized = host.trim().toLowerCase(Locale.ROOT);
            if ("localhost".equals(normalized)
                    || "::1".equals(normalized)
                    || normalized.startsWith("127.")
                    || normalized.startsWith("10.")
                    || normalized.startsWith("192.168.")
                    || normalized.startsWith("169.254.")
                    || normalized.startsWith("fe80:")
                    // fc/fd sólo identifican direcciones IPv6 locales únicas
                    || ((normalized.startsWith("fc")
                    || normalized.startsWith("fd"))
                    && normalized.indexOf(':') >= 0)) {
                return true;
            }

            if (normalized.startsWith("172.")) {
                String[] parts = normalized.split("\\.");
                if (parts.length >= 2) {
                    int second = parseInteger(parts[1], -1);
                    return second >= 16 && second <= 31;
                }
            }

            return false;
        }
    }

    /**
     * Analiza de forma tolerante URLs, hosts simples y direcciones IPv6 con o
     * sin puerto.
     */
    private static final class HostPort {
        private final String host;
        private final int port;

        private HostPort(String host, int port) {
            this.host = normalize(host, "<unknown-host>");
            this.port = port;
        }

        static HostPort parse(String target) {
            // An empty or blank target yields "<unknown-host>" with port -1.
            if (target == null || target.trim().isEmpty()) {
                return new HostPort(null, -1);
            }

            String normalized = target.trim();

            try {
                URI uri = new URI(normalized);
                // A bare "host:8080" parses as a URI with scheme "host" and no host. It therefore
                // falls through to the colon split below.
                if (uri.getHost() != null) {
                    int port = uri.getPort();
                    if (port < 0) {
                        // Only http and https get a default port. Other schemes without a port
                        // keep -1.
                        if ("http".equalsIgnoreCase(uri.getScheme())) {
                            port = 80;
                        } else if ("https".equalsIgnoreCase(uri.getScheme())) {
                            port = 443;
                        }
                    }
                    return new HostPort(uri.getHost(), port);
                }
            } catch (Exception ignored) {
                // La descripción puede no ser una URI válida.
            }

            if (normalized.startsWith("[")) {
                int end = normalized.indexOf(']');
                if (end > 0) {
                    String host = normalized.substring(1, end);
                    int port = -1;
                    if (end + 1 < normalized.length()
                            && normalized.charAt(end + 1) == ':') {
                        // For example, "[::1]:8080" gives host "::1" and port 8080. "[::1]:"
                        // leaves an empty port text and ends at -1.
                        port = parseInteger(normalized.substring(end + 2), -1);
                    }
                    return new HostPort(host, port);
                }
            }

            int separator = normalized.lastIndexOf(':');
            // Splitting happens only when there is exactly one colon, not in first position. A
            // bare IPv6 text such as "fe80::1" is kept whole with port -1.
            if (separator > 0
                    && normalized.indexOf(':') == separator) {
                return new HostPort(
                        normalized.substring(0, separator),
                        parseInteger(normalized.substring(separator + 1), -1));
            }

            return new HostPort(normalized, -1);
        }
    }

    private static String firstNonEmpty(String first, String second) {
        // A blank first value counts as absent, so the second one is used.
        String normalized = normalize(first, null);
        return normalized != null ? normalized : normalize(second, null);
    }

    private static String normalize(String value, String fallback) {
        if (value == null) {
            return fallback;
        }

        String normalized = value.trim();
        return normalized.isEmpty() ? fallback : normalized;
    }

    private static int parseInteger(String value, int fallback) {
        try {
            // A null, blank or non-numeric text returns the fallback instead of throwing.
            return Integer.parseInt(value);
        } catch (Exception error) {
            return fallback;
        }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }

        String normalized = value.trim();
        // Only "true" or "false", ignoring case and surrounding spaces, override the fallback.
        if ("true".equalsIgnoreCase(normalized)) {
            return true;
        }
        if ("false".equalsIgnoreCase(normalized)) {
            return false;
        }
        return fallback;
    }
}
