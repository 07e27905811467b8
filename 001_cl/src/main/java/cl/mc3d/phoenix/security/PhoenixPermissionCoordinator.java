package cl.mc3d.phoenix.security;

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
import javax.swing.Timer;

/**
 * Coordinador de solicitudes de permisos pendientes de una ejecucion.
 *
 * <p>La clase es tambien el puente entre nucleo, seguridad y UI:
 * las solicitudes se registran aqui como pendientes visibles. La capa visual
 * recibe snapshots inmutables y el nucleo recibe las decisiones ya resueltas.
 *
 * <p>La thread-safety se mantiene mediante ConcurrentHashMap para el estado
 * compartido, bandera dirty como debounce de refresco y acceso obligatorio al
 * Timer Swing unicamente en el EDT.
 */
public final class PhoenixPermissionCoordinator
    implements PhoenixExecutionContext.ExecutionContextListener, AutoCloseable {

  /** Logger tecnico para fallos aislados de handlers o publicacion. */
  private static final Logger LOGGER = Logger.getLogger(PhoenixPermissionCoordinator.class.getName());

  /** Razon tecnica asignada a las decisiones automaticas pendientes. */
  public static final String PENDING_REASON = "Blocked pending user authorization";

  /** Intervalo por defecto de consolidacion de refrescos visuales. */
  private static final int DEFAULT_UI_REFRESH_MILLIS = 300;

  /** Contexto al que pertenece este coordinador. */
  private final PhoenixExecutionContext executionContext;

  /** Vista desacoplada que renderiza el snapshot pendiente. */
  private final PermissionView view;

  /** Manejador que aplica las decisiones del usuario de regreso al flujo. */
  private final DecisionHandler decisionHandler;

  /** Intervalo minimo entre actualizaciones visibles de la vista. */
  private final int uiRefreshMillis;

  /**
   * Indice de solicitudes pendientes. Ante muchas llamadas repetidas del mismo
   * permiso, se conserva una sola entrada con contador de intentos.
   */
  private final ConcurrentMap<String, PendingPermissionRequest> pending = new ConcurrentHashMap<>();

  /** Debounce atomico que evita reconstruir y publicar el snapshot por cada intento. */
  private final AtomicBoolean dirty = new AtomicBoolean(false);

  /** Marca que la vista ya fue abierta. */
  private final AtomicBoolean viewOpened = new AtomicBoolean(false);

  /** Evita mutaciones y refrescos posteriores al cierre del coordinador. */
  private final AtomicBoolean closed = new AtomicBoolean(false);

  /** Timer Swing creado y detenido exclusivamente desde el EDT. */
  private volatile Timer refreshTimer;

  /**
   * Crea un coordinador con refresco estandar de 300 ms.
   *
   * @param executionContext contexto de la aplicacion gobernada.
   * @param view construccion visual desacoplada del nucleo.
   * @param decisionHandler componente que realmente aplica la decision resuelta.
   */
  public PhoenixPermissionCoordinator(
      PhoenixExecutionContext executionContext,
      PermissionView view,
      DecisionHandler decisionHandler
  ) {
    this(executionContext, view, decisionHandler, DEFAULT_UI_REFRESH_MILLIS);
  }

  /**
   * Crea un coordinador con un intervalo visual controlado.
   *
   * @param executionContext contexto de ejecucion, no nulo y todavia abierto.
   * @param view abstraccion de Swing o pruebas, no nula.
   * @param decisionHandler resolutor de decisiones, no nulo.
   * @param uiRefreshMillis debounce visual de al menos 50 ms.
   * @throws IllegalStateException si el contexto ya fue cerrado.
   */
  public PhoenixPermissionCoordinator(
      PhoenixExecutionContext executionContext,
      PermissionView view,
      DecisionHandler decisionHandler,
      int uiRefreshMillis
  ) {
    this.executionContext = Objects.requireNonNull(executionContext, "executionContext no puede ser null");
    this.view = Objects.requireNonNull(view, "view no puede ser null");
    this.decisionHandler = Objects.requireNonNull(decisionHandler, "decisionHandler no puede ser null");

    // Intervals below 50 ms are rejected, so the debounce cannot become a near-continuous repaint.
    if (uiRefreshMillis < 50) {
      throw new IllegalArgumentException("uiRefreshMillis debe ser al menos 50 ms");
    }
    // A closed context would never deliver onExecutionClosed, so the coordinator would never be
    // closed.
    if (executionContext.isClosed()) {
      throw new IllegalStateException("No se puede crear el coordinador para un contexto cerrado");
    }

    // This is assigned only after every check passes. The listener is registered last, so a
    // constructor that throws leaves nothing attached to the context.
    this.uiRefreshMillis = uiRefreshMillis;

    // The listener ties the coordinator lifecycle to the execution context.
    executionContext.addListener(this);
  }

  /**
   * Entrega el contexto gobernado por este coordinador.
   *
   * @return contexto original con el que se construyo la instancia.
   */
  public PhoenixExecutionContext getExecutionContext() {
    return executionContext;
  }

  /**
   * Indica si una solicitud pertenece al flujo de autorizacion coordinada.
   *
   * <p>Se aceptan solamente solicitudes del mismo contexto, marcadas como
   * autorizables por usuario, no forzadas a bloqueo automatico y sin permisos
   * internos reservados de Phoenix.
   *
   * @param request solicitud evaluada.
   * @return true cuando el coordinador puede registrarla como pendiente.
   */
  public boolean supports(PhoenixPermissionRequest request) {
    // Contexts are compared by identity, so an equal but distinct context object is not supported.
    if (request == null || request.getExecutionContext() != executionContext) {
      return false;
    }

    return request.isUserAuthorizable()
        && !request.mustBeAutomaticallyBlocked()
        && !request.getPermission().isPhoenixInternalPermission();
  }

  /**
   * Registra el intento y devuelve la decision tecnica que mantiene la
   * operacion bloqueada hasta que un usuario la resuelva.
   *
   * @param request solicitud ya creada y compatible con el coordinador.
   * @return decision negativa de un solo uso con razon tecnica de pendencia.
   * @throws IllegalArgumentException si la solicitud no pertenece al flujo.
   * @throws IllegalStateException si el coordinador o el contexto estan cerrados.
   */
  public PhoenixPermissionDecision submit(PhoenixPermissionRequest request) {
    // A closed coordinator is rejected before the request is even inspected.
    ensureOpen();
    validateRequest(request);

    // The key identifies one pending entry. Equal execution, permission, target and operation
    // (plus the network fields) share an entry, however many times the call repeats.
    String key = buildDeduplicationKey(request);
    PendingPermissionRequest current = pending.get(key);

    if (current == null) {
      PendingPermissionRequest created = new PendingPermissionRequest(key, request);
      // get followed by putIfAbsent means concurrent first submits of the same key end up sharing
      // one entry. The losing thread's new object is discarded.
      PendingPermissionRequest previous = pending.putIfAbsent(key, created);
      // Under concurrency, the entry that won the race is reused.
      current = previous == null ? created : previous;
    }

    // The counter starts at 0, so the first submit leaves the entry at 1 attempt. Each later
    // duplicate adds 1 to it.
    current.recordAttempt(request);

    // The flag is the cheap hot path; the EDT timer performs the expensive snapshot.
    dirty.set(true);
    requestUiRefresh();
    // Every submit is answered with the same pending denial, whether or not the entry already
    // existed. The caller is never blocked waiting for the user.
    return createPendingDecision(request);
  }

  /**
   * Construye un snapshot inmutable independiente de la estructura concurrente.
   *
   * <p>La lectura puede suceder desde cualquier hilo. Las solicitudes se ordenan
   * por riesgo, categoria, permiso y destino para estabilizar la interfaz.
   *
   * @return instantanea del estado pendiente observado al crearla.
   */
  public Snapshot snapshot() {
    // ConcurrentHashMap iteration is weakly consistent. Entries and counts may come from slightly
    // different moments, but iteration never throws.
    List<PendingPermissionRequestInfo> requests = new ArrayList<PendingPermissionRequestInfo>();
    for (PendingPermissionRequest item : pending.values()) {
      requests.add(item.toInfo());
    }

    // A stable order reduces visual jitter when attempt counts change.
    Collections.sort(requests, new Comparator<PendingPermissionRequestInfo>() {
      @Override
      public int compare(PendingPermissionRequestInfo first, PendingPermissionRequestInfo second) {
        // The operands are reversed to give a descending sort, so higher risk weight comes first.
        // For example, weights 3 and 1 order the 3 first.
        int byRisk = Integer.compare(second.getRiskLevel().getWeight(), first.getRiskLevel().getWeight());
        if (byRisk != 0) {
          return byRisk;
        }

        // Categories and permissions are ordered alphabetically by enum name, not by declaration
        // order.
        int byCategory = first.getCategory().name().compareTo(second.getCategory().name());
        if (byCategory != 0) {
          return byCategory;
        }

        int byPermission = first.getPermission().name().compareTo(second.getPermission().name());
        if (byPermission != 0) {
          return byPermission;
        }

        // Targets compare case-insensitively, and a null target sorts as empty text.
        return safeText(first.getDisplayTarget()).compareToIgnoreCase(safeText(second.getDisplayTarget()));
      }
    });

    // The sum is kept in a long because many entries, each counting up to Integer.MAX_VALUE, could
    // exceed int.
    long totalAttempts = 0L;
    for (PendingPermissionRequestInfo request : requests) {
      totalAttempts += request.getAttemptCount();
    }

    return new Snapshot(
        executionContext.getExecutionId(),
        executionContext.getApplicationId(),
        executionContext.getApplicationName(),
        requests,
        totalAttempts,
        Instant.now()
    );
  }

  /**
   * Resuelve una seleccion o todas las solicitudes pendientes.
   *
   * <p>Las decisiones se aplican mediante el DecisionHandler y las solicitudes
   * completadas se eliminan del indice despues de las aplicaciones.
   *
   * @param resolution autorizacion o bloqueo elegido por el usuario.
   * @throws IllegalStateException si el coordinador fue cerrado.
   */
  public void resolve(Resolution resolution) {
    ensureOpen();
    Objects.requireNonNull(resolution, "resolution no puede ser null");

    // Entries submitted after this selection is taken are not part of the batch.
    List<PendingPermissionRequest> selected = selectPending(resolution);
    // An empty selection returns without touching the UI.
    if (selected.isEmpty()) {
      return;
    }

    // Keys are removed only after the whole batch. An entry whose decision could not be built or
    // applied stays pending and visible.
    List<String> resolvedKeys = new ArrayList<String>();
    for (PendingPermissionRequest item : selected) {
      // The decision is built against the most recent attempt, not the first one recorded for the
      // key.
      PhoenixPermissionRequest request = item.getLatestRequest();
      try {
        PhoenixPermissionDecision decision = buildUserDecision(request, resolution);
        decisionHandler.apply(request, decision);
        resolvedKeys.add(item.getKey());
      } catch (RuntimeException ex) {
        // A failing entry must not stop the rest of the resolution batch.
        LOGGER.log(Level.WARNING,
            "No se pudo aplicar una decisi\u00f3n coordinada. request=" + request.toAuditSummary(),
            ex);
      }
    }

    for (String key : resolvedKeys) {
      pending.remove(key);
    }

    // The next UI tick either repaints remaining entries or closes an empty view.
    dirty.set(true);
    requestUiRefresh();
  }

  /**
   * Elimina solicitudes pendientes sin generar decisiones de allow o deny.
   *
   * <p>No invoca el DecisionHandler; solo consolida el refresco visual en el EDT.
   *
   * @param requestKeys claves internas a descartar; null o vacio no tiene efecto.
   * @throws IllegalStateException si el coordinador fue cerrado.
   */
  public void dismiss(List<String> requestKeys) {
    ensureOpen();
    // A null or empty list returns early and does not schedule a refresh.
    if (requestKeys == null || requestKeys.isEmpty()) {
      return;
    }

    for (String key : requestKeys) {
      // Null keys inside the list are skipped instead of failing the whole call.
      if (key != null) {
        pending.remove(key);
      }
    }

    // No decision is produced here. The refresh may simply close the view once nothing is left.
    dirty.set(true);
    requestUiRefresh();
  }

  /**
   * Cuenta solicitudes que todavia esperan decision.
   *
   * @return numero actual de entradas deduplicadas pendientes.
   */
  public int getPendingRequestCount() {
    return pending.size();
  }

  /**
   * Informa si existe al menos una solicitud pendiente.
   *
   * @return true cuando hay trabajo visible pendiente.
   */
  public boolean hasPendingRequests() {
    return !pending.isEmpty();
  }

  /**
   * Distingue un bloqueo temporal por autorizacion pendiente de otras denegaciones.
   *
   * @param decision resultado observado por el flujo de ejecucion.
   * @return true solo para el bloqueo automatico pendiente definido por Phoenix.
   */
  public static boolean isPendingAuthorizationDecision(PhoenixPermissionDecision decision) {
    // This matches only the exact field combination that createPendingDecision produces. Changing
    // one side without the other makes pending denials look like ordinary ones.
    return decision != null
        && decision.isDenied()
        && decision.isAutomatic()
        && decision.getSource() == PhoenixPermissionDecision.DecisionSource.PHOENIX
        && decision.getScope() == PhoenixPermissionScope.ONCE
        && PENDING_REASON.equals(decision.getReason());
  }

  /**
   * Crea la decision tecnica usada para interrumpir la operacion.
   *
   * @param request solicitud que espera resolucion.
   * @return denegacion automatica de un solo uso.
   */
  public static PhoenixPermissionDecision createPendingDecision(PhoenixPermissionRequest request) {
    Objects.requireNonNull(request, "request no puede ser null");

    return PhoenixPermissionDecision.builder(request)
        .decision(PhoenixPermissionDecision.Decision.DENY)
        .scope(PhoenixPermissionScope.ONCE)
        .source(PhoenixPermissionDecision.DecisionSource.PHOENIX)
        .reason(PENDING_REASON)
        .automatic(true)
        .build();
  }

  /**
   * Convierte la seleccion grafica en una decision validada del usuario.
   *
   * <p>Una autorizacion peligrosa exige aceptar la advertencia reforzada. Una
   * seleccion temporal usa la expiracion provista o la sugerida por el alcance.
   */
  private PhoenixPermissionDecision buildUserDecision(
      PhoenixPermissionRequest request,
      Resolution resolution
  ) {
    PhoenixPermissionScope scope = resolution.getScope();
    // Scope validation runs first, so an unsuitable scope fails before any decision is built.
    scope.validateFor(request);

    // Only an authorization can demand the strong warning; a denial never does. It is demanded
    // when either the request or the chosen scope asks for it.
    boolean dangerousAuthorization = resolution.isAllowed()
        && (request.requiresStrongWarning() || scope.requiresStrongWarning());
    if (dangerousAuthorization && !resolution.isStrongWarningAccepted()) {
      throw new IllegalArgumentException("La autorizaci\u00f3n requiere aceptar la advertencia reforzada");
    }

    PhoenixPermissionDecision.Builder builder = PhoenixPermissionDecision.builder(request)
        .decision(resolution.isAllowed()
            ? PhoenixPermissionDecision.Decision.ALLOW
            : PhoenixPermissionDecision.Decision.DENY)
        .scope(scope)
        .source(PhoenixPermissionDecision.DecisionSource.USER)
        .reason(resolution.getReason())
        .strongWarningAccepted(resolution.isAllowed() && resolution.isStrongWarningAccepted())
        .automatic(false);

    // Only TEMPORARY uses an expiry. For other scopes, any expiresAt in the Resolution is ignored.
    if (scope == PhoenixPermissionScope.TEMPORARY) {
      Instant expiresAt = resolution.getExpiresAt();
      if (expiresAt == null) {
        expiresAt = scope.calculateSuggestedExpiration();
      }
      builder.expiresAt(expiresAt);
    }

    return builder.build();
  }

  /**
   * Obtiene las solicitudes afectadas por una seleccion parcial o global.
   *
   * <p>Las claves ausentes se ignoran porque la vista puede mostrar un snapshot
   * anterior al estado real.
   */
  private List<PendingPermissionRequest> selectPending(Resolution resolution) {
    List<PendingPermissionRequest> result = new ArrayList<PendingPermissionRequest>();
    List<String> requestKeys = resolution.getRequestKeys();

    // Resolution stores a null key list as an empty one, so both mean "resolve everything
    // pending".
    if (requestKeys == null || requestKeys.isEmpty()) {
      result.addAll(pending.values());
      return result;
    }

    for (String key : requestKeys) {
      // A key that was already resolved or dismissed is skipped silently.
      PendingPermissionRequest item = pending.get(key);
      if (item != null) {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Migra hacia el EDT si es necesario y solicita un refresco consolidado.
   *
   * <p>Solo la primera llamada con la vista cerrada la abre de inmediato; las
   * demas dependen del dirty flag y son agrupadas por el Timer.
   */
  private void requestUiRefresh() {
    // After close no UI work is scheduled at all.
    if (closed.get()) {
      return;
    }

    final Runnable installOrRefresh = new Runnable() {
      @Override
      public void run() {
        // The coordinator can be closed between invokeLater and this run, so the flag is checked
        // again here.
        if (closed.get()) {
          return;
        }

        ensureRefreshTimerOnEdt();
        // Only the first refresh while the view is closed publishes at once. dirty stays set, so
        // the next timer tick publishes again with whatever has accumulated since.
        if (viewOpened.compareAndSet(false, true)) {
          // First view opening is immediate; later updates are coalesced.
          publishSnapshotOnEdt();
        }
      }
    };

    if (SwingUtilities.isEventDispatchThread()) {
      installOrRefresh.run();
    } else {
      // Other threads schedule the UI work instead of touching Swing directly.
      SwingUtilities.invokeLater(installOrRefresh);
    }
  }

  /**
   * Crea o reanuda el Timer periodico de actualizacion visual.
   *
   * <p>El Timer se detiene cuando la vista se vacia o el coordinador se cierra.
   */
  private void ensureRefreshTimerOnEdt() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("El Timer debe crearse en el EDT");
    }

    // A timer that still exists but was stopped is restarted rather than replaced. This avoids two
    // timers publishing.
    if (refreshTimer != null) {
      if (!refreshTimer.isRunning()) {
        refreshTimer.start();
      }
      return;
    }

    refreshTimer = new Timer(uiRefreshMillis, event -> {
      // close sets closed first and stops the timer later on the EDT. A tick that runs in between
      // sees the flag and stops the timer itself.
      if (closed.get()) {
        stopRefreshTimerOnEdt();
        return;
      }

      // The flag is cleared before the snapshot is built. A submit that arrives during publishing
      // sets it again and is shown on the following tick rather than lost.
      if (dirty.compareAndSet(true, false)) {
        // Every tick builds one snapshot for the whole batch accumulated since the last tick.
        publishSnapshotOnEdt();
      }
    });

    refreshTimer.setRepeats(true);
    // With coalescing on, ticks that queue up while the EDT is busy collapse into one. Each
    // publish already covers everything that is pending.
    refreshTimer.setCoalesce(true);
    refreshTimer.start();
  }

  /**
   * Construye el snapshot y actualiza o cierra la vista en el EDT.
   */
  private void publishSnapshotOnEdt() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("La vista debe actualizarse en el EDT");
    }

    Snapshot snapshot = snapshot();
    // An empty snapshot closes the view and resets viewOpened, so the next submit opens it
    // immediately. The timer is also stopped and is created again on demand.
    if (snapshot.getRequests().isEmpty()) {
      view.close(executionContext);
      viewOpened.set(false);
      stopRefreshTimerOnEdt();
      return;
    }

    view.openOrUpdate(executionContext, snapshot, this);
  }

  /**
   * Detiene y libera el Timer visual. Debe llamarse desde el EDT.
   */
  private void stopRefreshTimerOnEdt() {
    if (refreshTimer != null) {
      refreshTimer.stop();
      // Clearing the reference makes ensureRefreshTimerOnEdt build a fresh Timer next time. This
      // field is only touched on the EDT.
      refreshTimer = null;
    }
  }

  /**
   * Genera una clave estable por ejecucion, permiso, destino y operacion.
   *
   * <p>Una solicitud de red agrega host, puerto, protocolo y transporte.
   */
  private static String buildDeduplicationKey(PhoenixPermissionRequest request) {
    StringBuilder key = new StringBuilder();
    appendKeyPart(key, request.getExecutionContext().getExecutionId());
    appendKeyPart(key, request.getPermission().name());

    // Only NETWORK requests add host, port, protocol and transport. Other categories are keyed by
    // execution, permission, target and operation alone.
    if (request.getCategory() == PhoenixPermission.PermissionCategory.NETWORK) {
      appendKeyPart(key, firstNonEmpty(request.getAttribute("network.host"), request.getAttribute("host")));
      appendKeyPart(key, firstNonEmpty(request.getAttribute("network.port"), request.getAttribute("port")));
      appendKeyPart(key, firstNonEmpty(request.getAttribute("network.protocol"), request.getAttribute("scheme")));
      // The transport part is never empty, because inferTransport always returns a value and at
      // worst "unknown".
      appendKeyPart(key, firstNonEmpty(request.getAttribute("network.transport"), inferTransport(request)));
    }

    appendKeyPart(key, request.getTarget());
    appendKeyPart(key, request.getOperation());
    return key.toString();
  }

  /**
   * Inserta una parte con delimitador y longitud propia para evitar colisiones.
   */
  private static void appendKeyPart(StringBuilder key, String value) {
    if (key.length() > 0) {
      key.append('|');
    }

    // Parts are trimmed and lower-cased with Locale.ROOT so keys do not depend on the default
    // locale. Null, empty and blank values all become "0:", so they collide with each other.
    String safe = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    // Each part is written as its length, a colon and the text, and parts are joined with '|'. For
    // example, "a|b" and "c" give "3:a|b|1:c", while "a" and "b|c" give "1:a|3:b|c". A '|' inside
    // a value therefore cannot shift the boundary between parts.
    key.append(safe.length()).append(':').append(safe);
  }

  /**
   * Valida que la solicitud pertenezca a este contexto y al flujo coordinado.
   */
  private void validateRequest(PhoenixPermissionRequest request) {
    Objects.requireNonNull(request, "request no puede ser null");
    // This check repeats part of supports() so that a foreign context gets its own, more specific
    // message.
    if (request.getExecutionContext() != executionContext) {
      throw new IllegalArgumentException("La solicitud pertenece a otro PhoenixExecutionContext");
    }
    if (!supports(request)) {
      throw new IllegalArgumentException("La solicitud no pertenece al flujo coordinado");
    }
    // The closed-context check comes after the support checks. A foreign or unsupported request is
    // reported as such even when the context is closed.
    if (executionContext.isClosed()) {
      throw new IllegalStateException("El contexto de ejecuci\u00f3n est\u00e1 cerrado");
    }
  }

  /**
   * Rechaza operaciones posteriores al cierre del coordinador.
   */
  private void ensureOpen() {
    if (closed.get()) {
      throw new IllegalStateException("PhoenixPermissionCoordinator est\u00e1 cerrado");
    }
  }

  /**
   * Mode changes do not affect pending requests; only closing the execution matters here.
   */
  @Override
  public void onExecutionModeChanged(
      PhoenixExecutionContext context,
      PhoenixExecutionMode previousMode,
      PhoenixExecutionMode newMode,
      String reason
  ) {
  }

  @Override
  public void onExecutionClosed(PhoenixExecutionContext context, String reason) {
    close();
  }

  /**
   * Cierra el coordinador, descarta los pendientes y cierra la vista en el EDT.
   */
  @Override
  public void close() {
    // compareAndSet makes close idempotent. The explicit call and the onExecutionClosed callback
    // can both arrive, and only the first does the work.
    if (!closed.compareAndSet(false, true)) {
      return;
    }

    executionContext.removeListener(this);
    pending.clear();
    // Clearing dirty and the map means any tick still queued finds nothing to publish.
    dirty.set(false);

    final Runnable closeView = new Runnable() {
      @Override
      public void run() {
        stopRefreshTimerOnEdt();
        // getAndSet closes the view only if it had actually been opened, and it does so at most
        // once.
        if (viewOpened.getAndSet(false)) {
          view.close(executionContext);
        }
      }
    };

    if (SwingUtilities.isEventDispatchThread()) {
      closeView.run();
    } else {
      // close may be called from any thread, but the timer and the view are only touched on the
      // EDT.
      SwingUtilities.invokeLater(closeView);
    }
  }

  /**
   * Infiere el transporte cuando no viene en los atributos de la solicitud.
   */
  private static String inferTransport(PhoenixPermissionRequest request) {
    String operation = request.getOperation() == null
        ? ""
        : request.getOperation().toLowerCase(Locale.ROOT);

    // UDP is tested before TCP. For example, "DatagramSocket.send" lower-cases to text containing
    // both "datagram" and "socket", and it yields "udp".
    if (operation.contains("datagram")
        || operation.contains("multicast")
        || request.getPermission() == PhoenixPermission.NETWORK_DATAGRAM_SEND
        || request.getPermission() == PhoenixPermission.NETWORK_DATAGRAM_RECEIVE) {
      return "udp";
    }

    if (operation.contains("socket")
        || operation.contains("http")
        || operation.contains("url")) {
      return "tcp";
    }

    // DNS is reported only when the operation text matched neither the UDP words nor the TCP
    // words.
    if (request.getPermission() == PhoenixPermission.NETWORK_DNS_LOOKUP) {
      return "dns";
    }

    return "unknown";
  }

  /**
   * Selecciona el primer texto util entre dos alternativas.
   */
  private static String firstNonEmpty(String first, String second) {
    // Blank values count as absent, so a whitespace-only first attribute falls through to the
    // second.
    String normalizedFirst = normalize(first, null);
    return normalizedFirst != null ? normalizedFirst : normalize(second, null);
  }

  /**
   * Normaliza un texto y devuelve fallback cuando queda vacio.
   */
  private static String normalize(String value, String fallback) {
    if (value == null) {
      return fallback;
    }

    String trimmed = value.trim();
    // Whitespace-only text is treated the same as null.
    return trimmed.isEmpty() ? fallback : trimmed;
  }

  /**
   * Protege los comparadores contra textos nulos.
   */
  private static String safeText(String value) {
    return value == null ? "" : value;
  }

  /**
   * Vista que muestra las solicitudes pendientes.
   */
  public interface PermissionView {

    /**
     * Crea o actualiza la vista con un snapshot consistente.
     *
     * @param context contexto asociado al snapshot.
     * @param snapshot estado inmutable a renderizar.
     * @param coordinator coordinador que recibira las decisiones.
     */
    void openOrUpdate(
        PhoenixExecutionContext context,
        Snapshot snapshot,
        PhoenixPermissionCoordinator coordinator
    );

    /**
     * Cierra la vista cuando ya no existen pendientes o el coordinador se cierra.
     *
     * @param context contexto completado o descartado.
     */
    void close(PhoenixExecutionContext context);
  }

  /**
   * Aplica decisiones resueltas hacia el resto de componentes.
   */
  public interface DecisionHandler {

    /**
     * Aplica una decision ya construida y validada.
     *
     * @param request solicitud original pendiente.
     * @param decision autorizacion o bloqueo explicitamente definido por el usuario.
     */
    void apply(PhoenixPermissionRequest request, PhoenixPermissionDecision decision);
  }

  /**
   * Describe la resolucion elegida desde la interfaz de seguridad.
   */
  public static final class Resolution {

    /** Indica si se autoriza la seleccion. */
    private final boolean allowed;

    /** Vigencia concedida por el usuario. */
    private final PhoenixPermissionScope scope;

    /** Solicitudes internas afectadas; vacio significa todas. */
    private final List<String> requestKeys;

    /** Justificacion visible y auditable. */
    private final String reason;

    /** Confirma una excepcion peligrosa cuando fue requerida. */
    private final boolean strongWarningAccepted;

    /** Expiracion elegida para permisos temporales. */
    private final Instant expiresAt;

    /**
     * Crea una resolucion validando el alcance.
     *
     * @param allowed verdadero para autorizar.
     * @param scope vigencia elegida, no nula.
     * @param requestKeys claves seleccionadas o null para todas.
     * @param reason justificacion; se usa un mensaje por defecto si esta vacia.
     * @param strongWarningAccepted confirmacion reforzada para autorizaciones peligrosas.
     * @param expiresAt instante exacto de una autorizacion temporal.
     */
    public Resolution(
        boolean allowed,
        PhoenixPermissionScope scope,
        List<String> requestKeys,
        String reason,
        boolean strongWarningAccepted,
        Instant expiresAt
    ) {
      this.allowed = allowed;
      this.scope = Objects.requireNonNull(scope, "scope no puede ser null");

      // Defensive copy plus unmodifiable wrapper keeps the accepted selection immutable.
      List<String> keys = requestKeys == null
          ? Collections.<String>emptyList()
          : new ArrayList<String>(requestKeys);
      this.requestKeys = Collections.unmodifiableList(keys);

      // A null or blank reason is replaced by a default that depends on allowed.
      this.reason = normalizeReason(reason,
          allowed ? "Permission authorized by the user" : "Permission blocked by the user");
      this.strongWarningAccepted = strongWarningAccepted;
      this.expiresAt = expiresAt;
    }

    /** Indica si la resolucion concede o niega el permiso. */
    public boolean isAllowed() {
      return allowed;
    }

    /** Vigencia elegida para todas las solicitudes afectadas. */
    public PhoenixPermissionScope getScope() {
      return scope;
    }

    /** Lista inmutable de claves incluidas en la resolucion. */
    public List<String> getRequestKeys() {
      return requestKeys;
    }

    /** Justificacion que acompaña la decision. */
    public String getReason() {
      return reason;
    }

    /** Indica si se acepto la advertencia reforzada. */
    public boolean isStrongWarningAccepted() {
      return strongWarningAccepted;
    }

    /** Instante de expiracion elegido, o null. */
    public Instant getExpiresAt() {
      return expiresAt;
    }

    /**
     * Normaliza la razon visible y evita mensajes vacios.
     */
    private static String normalizeReason(String reason, String fallback) {
      if (reason == null) {
        return fallback;
      }

      String trimmed = reason.trim();
      return trimmed.isEmpty() ? fallback : trimmed;
    }
  }

  /**
   * Fotografia inmutable del estado pendiente de una ejecucion.
   */
  public static final class Snapshot {

    /** Ejecucion observada. */
    private final String executionId;

    /** Identificador de aplicacion asociado al snapshot. */
    private final String applicationId;

    /** Nombre visible de la aplicacion. */
    private final String applicationName;

    /** Solicitudes pendientes ordenadas e inmodificables. */
    private final List<PendingPermissionRequestInfo> requests;

    /** Suma de los intentos deduplicados incluidos en la vista. */
    private final long totalAttempts;

    /** Momento de generacion del snapshot. */
    private final Instant generatedAt;

    /**
     * Crea un snapshot inmutable.
     */
    private Snapshot(
        String executionId,
        String applicationId,
        String applicationName,
        List<PendingPermissionRequestInfo> requests,
        long totalAttempts,
        Instant generatedAt
    ) {
      this.executionId = executionId;
      this.applicationId = applicationId;
      this.applicationName = applicationName;

      // A copied and wrapped list prevents UI code from mutating the snapshot contents.
      this.requests = Collections.unmodifiableList(
          new ArrayList<PendingPermissionRequestInfo>(requests));

      this.totalAttempts = totalAttempts;
      this.generatedAt = generatedAt;
    }

    /** Ejecucion observada. */
    public String getExecutionId() {
      return executionId;
    }

    /** Identificador de la aplicacion. */
    public String getApplicationId() {
      return applicationId;
    }

    /** Nombre visible de la aplicacion. */
    public String getApplicationName() {
      return applicationName;
    }

    /** Solicitudes pendientes inmodificables. */
    public List<PendingPermissionRequestInfo> getRequests() {
      return requests;
    }

    /** Suma de intentos repetidos de todas las solicitudes incluidas. */
    public long getTotalAttempts() {
      return totalAttempts;
    }

    /** Momento exacto en que se genero el snapshot. */
    public Instant getGeneratedAt() {
      return generatedAt;
    }
  }

  /**
   * Informacion mostrable de una solicitud deduplicada.
   */
  public static final class PendingPermissionRequestInfo {

    /** Clave utilizada para resolver especificamente esta entrada. */
    private final String requestKey;

    /** Permiso pendiente de decision. */
    private final PhoenixPermission permission;

    /** Categoria funcional para filtros y agrupacion visual. */
    private final PhoenixPermission.PermissionCategory category;

    /** Nivel de riesgo del permiso. */
    private final PhoenixPermission.RiskLevel riskLevel;

    /** Destino principal visible al usuario. */
    private final String displayTarget;

    /** Descripcion de la operacion concreta bloqueada. */
    private final String operation;

    /** Numero de intentos acumulados de un mismo permiso y destino. */
    private final int attemptCount;

    /** Primera vez que el permiso necesito confirmacion. */
    private final Instant firstSeenAt;

    /** Ultimo intento registrado. */
    private final Instant lastSeenAt;

    /** Clase que origino el ultimo intento. */
    private final String callerClassName;

    /** Metodo que origino el ultimo intento. */
    private final String callerMethodName;

    /** Archivo fuente del ultimo intento. */
    private final String sourceFileName;

    /** Linea fuente del ultimo intento. */
    private final int sourceLineNumber;

    /** Atributos del ultimo intento. */
    private final Map<String, String> attributes;

    /** Ultima solicitud completa. */
    private final PhoenixPermissionRequest latestRequest;

    /**
     * Crea la proyeccion visual inmutable de una solicitud existente.
     */
    private PendingPermissionRequestInfo(
        String requestKey,
        PhoenixPermission permission,
        PhoenixPermission.PermissionCategory category,
        PhoenixPermission.RiskLevel riskLevel,
        String displayTarget,
        String operation,
        int attemptCount,
        Instant firstSeenAt,
        Instant lastSeenAt,
        String callerClassName,
        String callerMethodName,
        String sourceFileName,
        int sourceLineNumber,
        Map<String, String> attributes,
        PhoenixPermissionRequest latestRequest
    ) {
      this.requestKey = requestKey;
      this.permission = permission;
      this.category = category;
      this.riskLevel = riskLevel;
      this.displayTarget = displayTarget;
      this.operation = operation;
      this.attemptCount = attemptCount;
      this.firstSeenAt = firstSeenAt;
      this.lastSeenAt = lastSeenAt;
      this.callerClassName = callerClassName;
      this.callerMethodName = callerMethodName;
      this.sourceFileName = sourceFileName;
      this.sourceLineNumber = sourceLineNumber;
      // The attributes are copied in their source iteration order. A null map from the request
      // would throw here.
      this.attributes = Collections.unmodifiableMap(
          new LinkedHashMap<String, String>(attributes));
      this.latestRequest = latestRequest;
    }

    /** Clave interna usada por dismiss o resolve. */
    public String getRequestKey() {
      return requestKey;
    }

    /** Permiso cuya decision se solicita. */
    public PhoenixPermission getPermission() {
      return permission;
    }

    /** Categoria de la operacion bloqueada. */
    public PhoenixPermission.PermissionCategory getCategory() {
      return category;
    }

    /** Nivel de riesgo asociado al permiso. */
    public PhoenixPermission.RiskLevel getRiskLevel() {
      return riskLevel;
    }

    /** Recurso o destino visible de la operacion. */
    public String getDisplayTarget() {
      return displayTarget;
    }

    /** Operacion concreta interceptada. */
    public String getOperation() {
      return operation;
    }

    /** Cantidad de veces que se repitio esta misma necesidad. */
    public int getAttemptCount() {
      return attemptCount;
    }

    /** Instante del primer bloqueo observado. */
    public Instant getFirstSeenAt() {
      return firstSeenAt;
    }

    /** Instante del ultimo bloqueo observado. */
    public Instant getLastSeenAt() {
      return lastSeenAt;
    }

    /** Clase que origino el ultimo intento. */
    public String getCallerClassName() {
      return callerClassName;
    }

    /** Metodo que origino el ultimo intento. */
    public String getCallerMethodName() {
      return callerMethodName;
    }

    /** Archivo fuente asociado al ultimo intento. */
    public String getSourceFileName() {
      return sourceFileName;
    }

    /** Linea fuente asociada al ultimo intento. */
    public int getSourceLineNumber() {
      return sourceLineNumber;
    }

    /** Atributos del ultimo intento. */
    public Map<String, String> getAttributes() {
      return attributes;
    }

    /** Ultima solicitud original. */
    public PhoenixPermissionRequest getLatestRequest() {
      return latestRequest;
    }
  }

  /**
   * Acumula todas las solicitudes equivalentes observadas en memoria.
   */
  private static final class PendingPermissionRequest {

    /** Clave estable dentro de esta ejecucion. */
    private final String key;

    /** Primera instancia observada, usada como respaldo. */
    private final PhoenixPermissionRequest firstRequest;

    /** Momento del primer intento. */
    private final Instant firstSeenAt;

    /** Contador atomico de repeticiones. */
    private final AtomicInteger attempts = new AtomicInteger(0);

    /** Ultimo instante expresado en milisegundos Unix. */
    private final AtomicLong lastSeenEpochMilli = new AtomicLong(0L);

    /** Ultima solicitud registrada. */
    private volatile PhoenixPermissionRequest latestRequest;

    /**
     * Inicializa el acumulador con el primer intento.
     */
    private PendingPermissionRequest(String key, PhoenixPermissionRequest firstRequest) {
      this.key = key;
      this.firstRequest = firstRequest;
      this.latestRequest = firstRequest;
      // The first-seen time is taken when the entry is created, which can be slightly before its
      // first recordAttempt.
      this.firstSeenAt = Instant.now();
    }

    /**
     * Incrementa el numero de intentos y actualiza la ultima solicitud.
     */
    void recordAttempt(PhoenixPermissionRequest latestRequest) {
      // These three updates are not atomic as a group. A concurrent snapshot may see the new
      // request with the old count or time.
      this.latestRequest = latestRequest;
      this.attempts.incrementAndGet();
      this.lastSeenEpochMilli.set(System.currentTimeMillis());
    }

    /** Clave interna del acumulador. */
    String getKey() {
      return key;
    }

    /** Ultima solicitud disponible para resolver esta entrada. */
    PhoenixPermissionRequest getLatestRequest() {
      return latestRequest;
    }

    /**
     * Proyecta el acumulador a la estructura que consume la vista.
     */
    PendingPermissionRequestInfo toInfo() {
      PhoenixPermissionRequest request = latestRequest;
      if (request == null) {
        request = firstRequest;
      }

      // A value of 0 means no attempt has been recorded yet. This happens when an entry is already
      // in the map but recordAttempt has not run, and its attempt count is also 0.
      long lastSeen = lastSeenEpochMilli.get();
      Instant lastInstant = lastSeen <= 0L
          ? firstSeenAt
          : Instant.ofEpochMilli(lastSeen);

      return new PendingPermissionRequestInfo(
          key,
          request.getPermission(),
          request.getCategory(),
          request.getRiskLevel(),
          request.getTarget() == null ? "<no target>" : request.getTarget(),
          request.getOperation(),
          attempts.get(),
          firstSeenAt,
          lastInstant,
          request.getCallerClassName(),
          request.getCallerMethodName(),
          request.getSourceFileName(),
          request.getSourceLineNumber(),
          request.getAttributes(),
          request
      );
    }
  }
}
