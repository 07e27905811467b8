/*
 * Records security events as one JSON object per line in an append-only file, and writes them on a
 * single background thread. The record methods turn permission decisions, execution-context
 * changes, native-access tickets and class checks into AuditEvent objects. submit puts each event
 * in a bounded queue; it drops the event when the queue is full or once closing has begun, and it
 * starts the writer on first use. The writer thread polls the queue, redacts and serializes each
 * event, appends it, flushes on an interval and rotates into numbered archives. close queues a
 * stop marker and joins the writer, interrupting it if the wait runs out.
 */
package cl.mc3d.phoenix.security;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Registro append-only de eventos de seguridad de Phoenix.
 */
public final class PhoenixSecurityAudit implements PhoenixPermissionManager.AuditSink, AutoCloseable {

    /**
     * Problems with the audit itself go to this JUL logger, never into the audit file: a full
     * queue, write or flush failures, a dead writer thread, or permission changes that fail.
     */
    private static final Logger LOGGER =
            Logger.getLogger(PhoenixSecurityAudit.class.getName());

    /**
     * Emitted as the formatVersion field at the head of every JSON line, so readers can tell line
     * layouts apart.
     */
    private static final String AUDIT_FORMAT_VERSION = "1";
    private static final String DEFAULT_FILE_NAME = "security-audit.jsonl";
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; a write that would push the active file past this
     * rotates it first.
     */
    private static final long DEFAULT_MAX_FILE_SIZE = 20L * 1024L * 1024L;
    /**
     * With the default of 5, rotation keeps security-audit.jsonl.1 through security-audit.jsonl.5
     * beside the active file.
     */
    private static final int DEFAULT_MAX_ARCHIVES = 5;
    /**
     * Fixed queue size; once 4096 events are pending, submit rejects new ones instead of blocking
     * the caller.
     */
    private static final int DEFAULT_QUEUE_CAPACITY = 4096;
    /**
     * Used both as the poll timeout in writerLoop and as the minimum gap between periodic flushes
     * of the buffered writer.
     */
    private static final long DEFAULT_FLUSH_INTERVAL_MILLIS = 1000L;
    /**
     * The printed stack trace is cut to 16384 characters before redaction runs over it.
     */
    private static final int MAX_STACK_TRACE_LENGTH = 16 * 1024;
    /**
     * sanitizeValue keeps the first 4096 characters and appends "...[truncated]" (14 characters),
     * so a capped value is 4110 characters long.
     */
    private static final int MAX_VALUE_LENGTH = 4096;
    /**
     * The writer spots the stop marker by this raw type string, not by its enum, because the
     * marker's enum is SYSTEM_EVENT like ordinary system events.
     */
    private static final String POISON_EVENT_TYPE = "__PHOENIX_AUDIT_STOP__";

    /**
     * The active log; archivePath derives the archives from it by appending ".N" to its name in
     * the same directory.
     */
    private final File auditFile;
    /**
     * Rotation threshold in bytes, compared against currentFileSize in writeEvent.
     */
    private final long maximumFileSize;
    /**
     * Zero is allowed; rotateFiles then deletes the active file instead of archiving it.
     */
    private final int maximumArchives;
    /**
     * Poll timeout and flush period of the writer loop, in milliseconds.
     */
    private final long flushIntervalMillis;
    /**
     * Hand-off point between the threads that call submit (producers) and the single writer thread
     * (consumer); its capacity is fixed here.
     */
    private final BlockingQueue<AuditEvent> eventQueue;

    /**
     * Flipped once by compareAndSet in start, so only one writer thread is ever created.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Once true, submit rejects events and writerLoop may exit as soon as the queue is empty; it
     * stays true after close completes.
     */
    private final AtomicBoolean closing = new AtomicBoolean(false);
    /**
     * Set by the writer thread's finally block, or directly by close when the writer never
     * started; start refuses to run once it is set.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Incremented after a successful offer; rejected events go to droppedEventCount instead, and a
     * null event counts in neither.
     */
    private final AtomicLong acceptedEventCount = new AtomicLong();
    /**
     * Counts lines actually handed to the writer; an accepted event that fails in writeEvent
     * increments failedWriteCount instead.
     */
    private final AtomicLong writtenEventCount = new AtomicLong();
    private final AtomicLong droppedEventCount = new AtomicLong();
    private final AtomicLong failedWriteCount = new AtomicLong();
    /**
     * Counts successful rotateLocked calls.
     */
    private final AtomicLong rotationCount = new AtomicLong();
    /**
     * Taken in serializeEvent on the writer thread, so the numbers follow file order rather than
     * submit order. The counter is not reset on rotation, so numbering runs on across archives.
     */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * Guards writer and currentFileSize, covering writes, flushes, rotation and close, because
     * flush may be called from threads other than the writer thread.
     */
    private final Object writerLock = new Object();
    /**
     * Makes submit's closing check and offer one step relative to close setting closing. Every
     * accepted event therefore sits in the queue ahead of the stop marker that close offers
     * afterwards.
     */
    private final Object submitLock = new Object();

    /**
     * Published for close and waitForWriter, which join or interrupt it.
     */
    private volatile Thread writerThread;
    /**
     * Null until openWriter runs on the writer thread, and again after closeWriter; flush treats
     * null as nothing to do.
     */
    private volatile BufferedWriter writer;
    /**
     * Bytes in the active file, seeded from its length at open and grown by each write; a rotation
     * that starts a new file resets it to zero.
     */
    private volatile long currentFileSize;
    private volatile Instant startedAt;
    private volatile Instant closedAt;
    /**
     * Holds the most recent failure from writing, flushing or the writer loop itself; it is
     * overwritten each time and never cleared.
     */
    private volatile Throwable lastWriteError;

    /**
     * Crea una auditoría con la ruta predeterminada:
     * {@code ~/.phoenix_awr/security/audit/security-audit.jsonl}.
     */
    public PhoenixSecurityAudit() {
        // Uses the per-user default path and all default limits.
        this(defaultAuditFile(),
                DEFAULT_MAX_FILE_SIZE,
                DEFAULT_MAX_ARCHIVES,
                DEFAULT_QUEUE_CAPACITY,
                DEFAULT_FLUSH_INTERVAL_MILLIS);
    }

    /**
     * Crea una auditoría con el archivo indicado.
     *
     * @param auditFile archivo JSONL
     */
    public PhoenixSecurityAudit(File auditFile) {
        // Custom path, default limits.
        this(auditFile,
                DEFAULT_MAX_FILE_SIZE,
                DEFAULT_MAX_ARCHIVES,
                DEFAULT_QUEUE_CAPACITY,
                DEFAULT_FLUSH_INTERVAL_MILLIS);
    }

    /**
     * Constructor completo.
     *
     * @param auditFile archivo JSONL
     * @param maximumFileSize tamaño máximo antes de rotar
     * @param maximumArchives cantidad de archivos históricos
     * @param queueCapacity capacidad de cola en memoria
     * @param flushIntervalMillis intervalo de flush
     */
    public PhoenixSecurityAudit(File auditFile,
                                long maximumFileSize,
                                int maximumArchives,
                                int queueCapacity,
                                long flushIntervalMillis) {
        // All limits are checked before any field is assigned; no file or directory is touched
        // until the writer thread runs openWriter.
        this.auditFile = Objects.requireNonNull(auditFile, "auditFile no puede ser null");
        if (maximumFileSize <= 0L) {
            throw new IllegalArgumentException("maximumFileSize debe ser mayor que cero");
        }
        if (maximumArchives < 0) {
            throw new IllegalArgumentException("maximumArchives no puede ser negativo");
        }
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException("queueCapacity debe ser mayor que cero");
        }
        if (flushIntervalMillis <= 0L) {
            throw new IllegalArgumentException("flushIntervalMillis debe ser mayor que cero");
        }
        this.maximumFileSize = maximumFileSize;
        this.maximumArchives = maximumArchives;
        this.flushIntervalMillis = flushIntervalMillis;
        // The capacity cannot change later; getQueueCapacity rebuilds it from size plus remaining
        // capacity.
        this.eventQueue = new ArrayBlockingQueue<AuditEvent>(queueCapacity);
    }

    /**
     * Retorna la ruta por defecto de auditoría.
     *
     * @return archivo por defecto
     */
    private static File defaultAuditFile() {
        // Builds <user.home>/.phoenix_awr/security/audit/security-audit.jsonl; the directories are
        // created later by openWriter, not here.
        File securityDirectory =
                new File(new File(System.getProperty("user.home"), ".phoenix_awr"),
                        "security");
        File auditDirectory = new File(securityDirectory, "audit");
        return new File(auditDirectory, DEFAULT_FILE_NAME);
    }

    /**
     * Inicia el hilo escritor.
     */
    public void start() {
        // A closed audit cannot be restarted, because closed is never reset.
        if (closed.get()) {
            throw new IllegalStateException("PhoenixSecurityAudit está cerrado");
        }
        // Concurrent or repeated calls return here; only the caller that wins the compareAndSet
        // creates the thread.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        startedAt = Instant.now();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                writerLoop();
            }
        }, "Phoenix-Security-Audit");
        // As a daemon, the thread does not keep the JVM alive; draining the queue at shutdown
        // depends on close being called.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        writerThread = thread;
        thread.start();
        // When submit triggers start, this call re-enters submitLock (synchronized is reentrant)
        // and sees started already true, so AUDIT_STARTED is queued ahead of the event that caused
        // the start.
        recordSystemEvent(AuditEventType.AUDIT_STARTED,
                null,
                null,
                "Phoenix security audit started",
                Collections.<String, String>emptyMap());
    }

    /**
     * Retorna el archivo activo de auditoría.
     *
     * @return archivo activo
     */
    public File getAuditFile() {
        return auditFile;
    }

    /**
     * Retorna el tamaño máximo por archivo.
     *
     * @return tamaño en bytes
     */
    public long getMaximumFileSize() {
        return maximumFileSize;
    }

    /**
     * Retorna la cantidad de archivos históricos.
     *
     * @return cantidad de rotaciones conservadas
     */
    public int getMaximumArchives() {
        return maximumArchives;
    }

    /**
     * Retorna la capacidad configurada de la cola.
     *
     * @return capacidad de la cola
     */
    public int getQueueCapacity() {
        // For an ArrayBlockingQueue, size plus remainingCapacity equals the capacity passed to the
        // constructor.
        return eventQueue.size() + eventQueue.remainingCapacity();
    }

    /**
     * Retorna la cantidad de eventos en cola.
     *
     * @return eventos pendientes
     */
    public int getQueuedEventCount() {
        // A point-in-time count that producers and the writer change concurrently.
        return eventQueue.size();
    }

    /**
     * Indica si el escritor fue iniciado.
     *
     * @return true si está iniciado
     */
    public boolean isStarted() {
        return started.get();
    }

    /**
     * Indica si el apagado fue solicitado.
     *
     * @return true si está cerrando o cerrado
     */
    public boolean isClosing() {
        // Stays true after closing finishes; isClosed tells whether the writer has actually
        // stopped.
        return closing.get();
    }

    /**
     * Indica si la auditoría fue cerrada.
     *
     * @return true si terminó completamente
     */
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Retorna el momento de inicio.
     *
     * @return instante de inicio
     */
    public Instant getStartedAt() {
        return startedAt;
    }

    /**
     * Retorna el momento de cierre.
     *
     * @return instante de cierre
     */
    public Instant getClosedAt() {
        return closedAt;
    }

    /**
     * Retorna el último error de escritura.
     *
     * @return último error o null
     */
    public Throwable getLastWriteError() {
        return lastWriteError;
    }

    /**
     * Called through the AuditSink interface. A null request or decision records nothing and is
     * not counted as dropped.
     */
    @Override
    public void recordDecision(PhoenixPermissionRequest request,
                               PhoenixPermissionDecision decision) {
        if (request == null || decision == null) {
            return;
        }
        // LinkedHashMap keeps insertion order, so the JSON details list the decision fields first,
        // then the request fields and request.* attributes.
        Map<String, String> details = new LinkedHashMap<String, String>();
        put(details, "decisionId", decision.getDecisionId());
        put(details, "decision", decision.getDecision().name());
        put(details, "scope", decision.getScope() == null
                ? null
                : decision.getScope().name());
        put(details, "decisionSource", decision.getSource() == null
                ? null
                : decision.getSource().name());
        // Redacts password/token-like pairs inside free-text reasons before they are stored.
        put(details, "reason", sanitizeReason(decision.getReason()));
        put(details, "automatic", String.valueOf(decision.isAutomatic()));
        put(details, "strongWarningAccepted",
                String.valueOf(decision.isStrongWarningAccepted()));
        put(details, "expiresAt", decision.getExpiresAt() == null
                ? null
                : decision.getExpiresAt().toString());
        putRequestDetails(details, request);

        // An allowed decision becomes PERMISSION_ALLOWED at INFO; a denied one becomes
        // PERMISSION_DENIED at WARNING, with a matching message.
        AuditEventType eventType = decision.isAllowed()
                ? AuditEventType.PERMISSION_ALLOWED
                : AuditEventType.PERMISSION_DENIED;
        submit(AuditEvent.builder(eventType)
                .severity(decision.isAllowed()
                        ? AuditSeverity.INFO
                        : AuditSeverity.WARNING)
                .executionContext(request.getExecutionContext())
                .request(request)
                .message(decision.isAllowed()
                        ? "Security capability allowed"
                        : "Security capability denied")
                .details(details)
                .build());
    }

    /**
     * Works with a null request or a null error; without an error no error.* keys are added and a
     * fixed message is used.
     */
    @Override
    public void recordError(PhoenixPermissionRequest request,
                            Throwable error) {
        Map<String, String> details = new LinkedHashMap<String, String>();
        if (request != null) {
            putRequestDetails(details, request);
        }
        putThrowableDetails(details, error);
        // When the error's getMessage returns null, the sanitized message is null and serializes
        // as JSON null.
        submit(AuditEvent.builder(AuditEventType.SECURITY_ERROR)
                .severity(AuditSeverity.ERROR)
                .executionContext(request == null
                        ? null
                        : request.getExecutionContext())
                .request(request)
                .message(error == null
                        ? "Unknown Phoenix security error"
                        : sanitizeReason(error.getMessage()))
                .details(details)
                .build());
    }

    /**
     * Registra creación de contexto de ejecución.
     *
     * @param context contexto creado
     */
    public void recordExecutionCreated(PhoenixExecutionContext context) {
        // Null contexts are ignored without touching any counter.
        if (context == null) {
            return;
        }
        Map<String, String> details = executionDetails(context);
        put(details, "createdAt", context.getCreatedAt() == null
                ? null
                : context.getCreatedAt().toString());
        submit(AuditEvent.builder(AuditEventType.EXECUTION_CREATED)
                .severity(AuditSeverity.INFO)
                .executionContext(context)
                .message("Phoenix execution created")
                .details(details)
                .build());
    }

    /**
     * Registra registro de contexto en el gestor central.
     *
     * @param context contexto registrado
     */
    public void recordExecutionRegistered(PhoenixExecutionContext context) {
        if (context == null) {
            return;
        }
        Map<String, String> details = executionDetails(context);
        // The class loader is identified by class name plus its identity hash in hex, e.g.
        // "SomeLoader@1f", so the log never holds the loader object itself.
        ClassLoader classLoader = context.getApplicationClassLoader();
        put(details, "classLoader", classLoader == null
                ? null
                : classLoader.getClass().getName()
                + "@"
                + Integer.toHexString(System.identityHashCode(classLoader)));
        submit(AuditEvent.builder(AuditEventType.EXECUTION_REGISTERED)
                .severity(AuditSeverity.INFO)
                .executionContext(context)
                .message("Execution registered in PhoenixSecurity")
                .details(details)
                .build());
    }

    /**
     * Registra desregistro de contexto en el gestor central.
     *
     * @param context contexto desregistrado
     */
    public void recordExecutionUnregistered(PhoenixExecutionContext context) {
        if (context == null) {
            return;
        }
        submit(AuditEvent.builder(AuditEventType.EXECUTION_UNREGISTERED)
                .severity(AuditSeverity.INFO)
                .executionContext(context)
                .message("Execution unregistered from PhoenixSecurity")
                .details(executionDetails(context))
                .build());
    }

    /**
     * Registra cierre de contexto.
     *
     * @param context contexto cerrado
     * @param reason razón del cierre
     */
    public void recordExecutionClosed(PhoenixExecutionContext context,
                                      String reason) {
        // The reason goes through the same redaction as permission reasons.
        if (context == null) {
            return;
        }
        Map<String, String> details = executionDetails(context);
        put(details, "reason", sanitizeReason(reason));
        put(details, "closedAt", context.getClosedAt() == null
                ? null
                : context.getClosedAt().toString());
        submit(AuditEvent.builder(AuditEventType.EXECUTION_CLOSED)
                .severity(AuditSeverity.INFO)
                .executionContext(context)
                .message("Phoenix execution closed")
                .details(details)
                .build());
    }

    /**
     * Registra cambio de modo de ejecución.
     *
     * @param context contexto afectado
     * @param previousMode modo anterior
     * @param newMode nuevo modo
     * @param reason razón
     */
    public void recordExecutionModeChanged(PhoenixExecutionContext context,
                                           PhoenixExecutionMode previousMode,
                                           PhoenixExecutionMode newMode,
                                           String reason) {
        if (context == null) {
            return;
        }
        Map<String, String> details = executionDetails(context);
        put(details, "previousMode", previousMode == null
                ? null
                : previousMode.name());
        put(details, "newMode", newMode == null
                ? null
                : newMode.name());
        put(details, "reason", sanitizeReason(reason));
        // A switch into NATIVE_TRUSTED is logged as CRITICAL; any other target mode, including
        // null, is logged as WARNING.
        AuditSeverity severity = newMode == PhoenixExecutionMode.NATIVE_TRUSTED
                ? AuditSeverity.CRITICAL
                : AuditSeverity.WARNING;
        submit(AuditEvent.builder(AuditEventType.EXECUTION_MODE_CHANGED)
                .severity(severity)
                .executionContext(context)
                .message("Phoenix execution mode changed")
                .details(details)
                .build());
    }

    /**
     * Registra autorización de operación nativa.
     *
     * @param ticket ticket autorizado
     */
    public void recordNativeTicketAuthorized(
            PhoenixNativeTrustManager.NativeTrustTicket ticket) {
        // Authorization, commit and failure of native tickets are logged at CRITICAL or ERROR;
        // cancellation is logged at WARNING.
        if (ticket == null) {
            return;
        }
        submit(nativeTicketEvent(AuditEventType.NATIVE_ACCESS_AUTHORIZED,
                AuditSeverity.CRITICAL,
                ticket,
                "Native operation authorized and pending"));
    }

    /**
     * Registra consumo exitoso de operación nativa.
     *
     * @param ticket ticket consumido
     */
    public void recordNativeAccessCommitted(
            PhoenixNativeTrustManager.NativeTrustTicket ticket) {
        if (ticket == null) {
            return;
        }
        submit(nativeTicketEvent(AuditEventType.NATIVE_ACCESS_COMMITTED,
                AuditSeverity.CRITICAL,
                ticket,
                "Native operation completed successfully"));
    }

    /**
     * Registra fallo de operación nativa ya autorizada.
     *
     * @param ticket ticket asociado
     * @param error error producido
     */
    public void recordNativeAccessFailed(
            PhoenixNativeTrustManager.NativeTrustTicket ticket,
            Throwable error) {
        // A null error still records the ticket details, just without error.* keys.
        if (ticket == null) {
            return;
        }
        Map<String, String> details = nativeTicketDetails(ticket);
        putThrowableDetails(details, error);
        submit(AuditEvent.builder(AuditEventType.NATIVE_ACCESS_FAILED)
                .severity(AuditSeverity.ERROR)
                .executionContext(ticket.getRequest() == null
                        ? null
                        : ticket.getRequest().getExecutionContext())
                .request(ticket.getRequest())
                .message("Authorized native operation failed")
                .details(details)
                .build());
    }

    /**
     * Registra cancelación de ticket nativo.
     *
     * @param ticket ticket cancelado
     * @param reason razón
     */
    public void recordNativeTicketCancelled(
            PhoenixNativeTrustManager.NativeTrustTicket ticket,
            String reason) {
        if (ticket == null) {
            return;
        }
        // Adds the redacted reason to the ticket details; the reason key is not one that the
        // ticket fields use.
        Map<String, String> details = nativeTicketDetails(ticket);
        put(details, "reason", sanitizeReason(reason));
        submit(AuditEvent.builder(AuditEventType.NATIVE_ACCESS_CANCELLED)
                .severity(AuditSeverity.WARNING)
                .executionContext(ticket.getRequest() == null
                        ? null
                        : ticket.getRequest().getExecutionContext())
                .request(ticket.getRequest())
                .message("Native operation ticket cancelled")
                .details(details)
                .build());
    }

    /**
     * Construye un evento de operación nativa.
     *
     * @param type tipo
     * @param severity severidad
     * @param ticket ticket
     * @param message mensaje
     * @return evento
     */
    private AuditEvent nativeTicketEvent(
            AuditEventType type,
            AuditSeverity severity,
            PhoenixNativeTrustManager.NativeTrustTicket ticket,
            String message) {
        // The execution fields come from the ticket's request; when the request is null they stay
        // null, even though the details still carry the ticket's own executionId and
        // applicationId.
        return AuditEvent.builder(type)
                .severity(severity)
                .executionContext(ticket.getRequest() == null
                        ? null
                        : ticket.getRequest().getExecutionContext())
                .request(ticket.getRequest())
                .message(message)
                .details(nativeTicketDetails(ticket))
                .build();
    }

    /**
     * Registra transformación de clase de aplicación.
     *
     * @param context contexto
     * @param className clase interna
     * @param modified indica si fue modificada
     * @param originalSize tamaño original
     * @param transformedSize tamaño transformado
     * @param elapsedNanos tiempo transcurrido
     */
    public void recordClassTransformation(PhoenixExecutionContext context,
                                          String className,
                                          boolean modified,
                                          int originalSize,
                                          int transformedSize,
                                          long elapsedNanos) {
        // The context is not checked here; a null context just leaves the execution fields null.
        // Every call yields a DEBUG line, since this class applies no severity filter.
        Map<String, String> details = new LinkedHashMap<String, String>();
        put(details, "className", className);
        put(details, "modified", String.valueOf(modified));
        put(details, "originalSize", String.valueOf(originalSize));
        put(details, "transformedSize", String.valueOf(transformedSize));
        put(details, "elapsedNanos", String.valueOf(elapsedNanos));
        submit(AuditEvent.builder(AuditEventType.CLASS_TRANSFORMED)
                .severity(AuditSeverity.DEBUG)
                .executionContext(context)
                .message("Application class transformed")
                .details(details)
                .build());
    }

    /**
     * Registra fallo de verificación de bytecode.
     *
     * @param context contexto
     * @param className clase
     * @param error error
     */
    public void recordClassVerificationFailed(PhoenixExecutionContext context,
                                              String className,
                                              Throwable error) {
        // The throwable's class, redacted message and truncated stack trace are stored under
        // error.* keys.
        Map<String, String> details = new LinkedHashMap<String, String>();
        put(details, "className", className);
        putThrowableDetails(details, error);
        submit(AuditEvent.builder(AuditEventType.CLASS_VERIFICATION_FAILED)
                .severity(AuditSeverity.CRITICAL)
                .executionContext(context)
                .message("Phoenix rejected transformed bytecode")
                .details(details)
                .build());
    }

    /**
     * Registra acceso bloqueado a una clase protegida.
     *
     * @param context contexto
     * @param requestingClass clase solicitante
     * @param blockedClass clase bloqueada
     */
    public void recordBlockedClassReference(PhoenixExecutionContext context,
                                            String requestingClass,
                                            String blockedClass) {
        // Both class names are stored as given; they are not redacted.
        Map<String, String> details = new LinkedHashMap<String, String>();
        put(details, "requestingClass", requestingClass);
        put(details, "blockedClass", blockedClass);
        submit(AuditEvent.builder(AuditEventType.BLOCKED_CLASS_REFERENCE)
                .severity(AuditSeverity.CRITICAL)
                .executionContext(context)
                .message("Application attempted to access a protected class")
                .details(details)
                .build());
    }

    /**
     * Registra un evento de sistema.
     *
     * @param type tipo de evento
     * @param context contexto opcional
     * @param request solicitud opcional
     * @param message mensaje
     * @param details detalles
     */
    public void recordSystemEvent(AuditEventType type,
                                  PhoenixExecutionContext context,
                                  PhoenixPermissionRequest request,
                                  String message,
                                  Map<String, String> details) {
        // A null type falls back to SYSTEM_EVENT; the severity is INFO whatever the type.
        submit(AuditEvent.builder(type == null
                        ? AuditEventType.SYSTEM_EVENT
                        : type)
                .severity(AuditSeverity.INFO)
                .executionContext(context)
                .request(request)
                .message(message)
                .details(details)
                .build());
    }

    /**
     * Encola un evento para escritura asíncrona.
     *
     * <p>Si la cola está llena el evento se descarta.</p>
     *
     * @param event evento
     * @return true si fue aceptado
     */
    public boolean submit(AuditEvent event) {
        // A null event returns false without counting as dropped.
        if (event == null) {
            return false;
        }
        boolean offered;
        synchronized (submitLock) {
            // Once closing has begun, events are rejected and counted as dropped without being
            // logged individually.
            if (closed.get() || closing.get()) {
                droppedEventCount.incrementAndGet();
                return false;
            }
            // Lazy start: the first event starts the writer thread if no one called start.
            if (!started.get()) {
                start();
            }
            // offer does not block; on a full queue it returns false immediately.
            offered = eventQueue.offer(event);
        }
        // The counters are updated outside the lock, so statistics can briefly lag the queue
        // contents.
        if (offered) {
            acceptedEventCount.incrementAndGet();
            return true;
        }
        droppedEventCount.incrementAndGet();
        // Logs one warning per dropped event, naming only its type, not its contents.
        LOGGER.log(Level.WARNING,
                "La cola de auditoría de Phoenix está llena. "
                        + "Se descartó el evento {0}",
                event.getEventType());
        return false;
    }

    /**
     * Espera a que la cola quede vacía.
     *
     * @param timeout tiempo máximo
     * @param unit unidad de tiempo
     * @return true si la cola quedó vacía
     */
    public boolean awaitQueueDrained(long timeout,
                                     TimeUnit unit) {
        // Checks every 10 ms until the queue is empty or the deadline passes. An empty queue does
        // not mean the data is on disk: the writer may still be writing its last polled event, and
        // output can remain buffered until the next flush.
        Objects.requireNonNull(unit, "unit no puede ser null");
        // A zero or negative timeout puts the deadline at or before now, so the method just
        // reports the current emptiness.
        long deadline = System.nanoTime()
                + unit.toNanos(timeout);
        while (!eventQueue.isEmpty()
                && System.nanoTime() < deadline) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException error) {
                // Restores the interrupt flag for the caller and reports the queue as not drained.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return eventQueue.isEmpty();
    }

    /**
     * Fuerza flush del archivo activo sin cerrar el escritor.
     */
    public void flush() {
        // Taking writerLock keeps a flush from interleaving with a write or with a rotation that
        // swaps the writer.
        synchronized (writerLock) {
            if (writer == null) {
                return;
            }
            try {
                writer.flush();
            } catch (IOException error) {
                // A failed flush counts as a failed write and becomes lastWriteError; the writer
                // stays open.
                failedWriteCount.incrementAndGet();
                lastWriteError = error;
                LOGGER.log(Level.WARNING,
                        "No se pudo ejecutar flush sobre la auditoría de Phoenix",
                        error);
            }
        }
    }

    /**
     * Bucle principal del hilo escritor.
     */
    private void writerLoop() {
        // If openWriter throws, the Throwable handler ends the thread and the finally block sets
        // closed. After that, submit rejects every event.
        try {
            openWriter();
            long lastFlush = System.currentTimeMillis();
            while (true) {
                // The timed poll lets the loop wake while idle; with the default 1000 ms, an idle
                // writer wakes about once a second to flush.
                AuditEvent event = eventQueue.poll(flushIntervalMillis,
                        TimeUnit.MILLISECONDS);
                // On the stop marker, the remaining queued events are written synchronously before
                // the loop ends.
                if (event != null
                        && POISON_EVENT_TYPE.equals(event.getRawEventType())) {
                    drainRemainingEvents();
                    return;
                }
                if (event != null) {
                    writeEvent(event);
                }
                long now = System.currentTimeMillis();
                // The check runs after every poll, so under steady traffic the buffer is still
                // flushed about once per interval rather than after each event.
                if (now - lastFlush >= flushIntervalMillis) {
                    flush();
                    lastFlush = now;
                }
                // Second way out during close: if close could not queue its marker because the
                // queue was full, the loop still ends once it has emptied the queue.
                if (closing.get() && eventQueue.isEmpty()) {
                    return;
                }
            }
        } catch (InterruptedException error) {
            // Reached when close interrupts a slow writer (the timed poll throws). Whatever is
            // still queued is written without further waiting.
            Thread.currentThread().interrupt();
            try {
                drainRemainingEvents();
            } catch (Throwable drainError) {
                LOGGER.log(Level.WARNING,
                        "No se pudieron escribir los últimos eventos de auditoría",
                        drainError);
            }
        } catch (Throwable error) {
            // Any other failure ends the thread; it is counted and logged, and queued events stay
            // unwritten.
            failedWriteCount.incrementAndGet();
            lastWriteError = error;
            LOGGER.log(Level.SEVERE,
                    "El hilo de auditoría de Phoenix terminó inesperadamente",
                    error);
        } finally {
            // Runs on every exit path: it closes the file, then publishes closedAt and closed,
            // which close watches to see that the writer has finished.
            closeWriter();
            closedAt = Instant.now();
            closed.set(true);
        }
    }

    /**
     * Escribe todos los eventos pendientes al cerrar.
     */
    private void drainRemainingEvents() {
        AuditEvent event;
        // poll without a timeout returns null as soon as the queue is empty, so this loop never
        // waits for new events.
        while ((event = eventQueue.poll()) != null) {
            // Skips stop markers, since a second marker may sit in the queue.
            if (POISON_EVENT_TYPE.equals(event.getRawEventType())) {
                continue;
            }
            writeEvent(event);
        }
        // One flush after the batch pushes the buffered lines to the file before closeWriter runs.
        flush();
    }

    /**
     * Abre el escritor JSONL.
     */
    private void openWriter() {
        synchronized (writerLock) {
            File parent = auditFile.getParentFile();
            // The second exists check covers a directory that appears between the first check and
            // mkdirs (for example, created by another process); in that case mkdirs returns false
            // but the directory is usable.
            if (parent != null
                    && !parent.exists()
                    && !parent.mkdirs()
                    && !parent.exists()) {
                throw new IllegalStateException(
                        "No se pudo crear el directorio de auditoría: "
                                + parent);
            }
            try {
                // Starting from the existing length means a restart keeps appending and still
                // rotates at the same size limit.
                currentFileSize = auditFile.exists()
                        ? auditFile.length()
                        : 0L;
                // Append mode with a 64 KiB buffer; text is encoded as UTF-8, matching the byte
                // count in writeEvent.
                writer = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(auditFile, true),
                                StandardCharsets.UTF_8),
                        64 * 1024);
                // Tightened after opening, so a newly created file is restricted right away.
                restrictFilePermissionsBestEffort(auditFile);
            } catch (IOException error) {
                // Wrapped unchecked so writerLoop's Throwable handler, or writeEvent's catch,
                // deals with it.
                throw new IllegalStateException(
                        "No se pudo abrir el archivo de auditoría: "
                                + auditFile,
                        error);
            }
        }
    }

    /**
     * Cierra el escritor actual.
     */
    private void closeWriter() {
        // Errors here are logged at FINE only and do not count as failed writes.
        synchronized (writerLock) {
            if (writer == null) {
                return;
            }
            try {
                writer.flush();
            } catch (IOException error) {
                LOGGER.log(Level.FINE,
                        "Error durante flush final de auditoría",
                        error);
            }
            try {
                writer.close();
            } catch (IOException error) {
                LOGGER.log(Level.FINE,
                        "Error al cerrar el archivo de auditoría",
                        error);
            }
            // Cleared so a later flush does nothing instead of touching a closed stream.
            writer = null;
        }
    }

    /**
     * Escribe un evento y aplica rotación si corresponde.
     *
     * @param event evento
     */
    private void writeEvent(AuditEvent event) {
        // Serialized outside the lock because only the writer thread reaches this method. The byte
        // count uses UTF-8 plus the platform line separator to track the file size.
        String json = serializeEvent(event);
        byte[] encoded = (json + System.lineSeparator())
                .getBytes(StandardCharsets.UTF_8);
        synchronized (writerLock) {
            try {
                // Rotates only when the file is non-empty, so one line longer than the limit is
                // still written to a fresh file instead of rotating again and again. Example: with
                // the default limit, a size of 20,971,000 plus a 600-byte line gives 20,971,600 >
                // 20,971,520, so the file rotates and the line starts the new file at 600 bytes.
                if (currentFileSize > 0L
                        && currentFileSize + encoded.length > maximumFileSize) {
                    rotateLocked();
                }
                // The writer is null here after a rotation that moved the files but failed to open
                // the new one. currentFileSize was already reset, so no second rotation happens
                // and openWriter reopens the path in append mode.
                if (writer == null) {
                    openWriter();
                }
                writer.write(json);
                // newLine writes the platform line separator, the same one included in
                // encoded.length.
                writer.newLine();
                currentFileSize += encoded.length;
                writtenEventCount.incrementAndGet();
            } catch (Throwable error) {
                failedWriteCount.incrementAndGet();
                lastWriteError = error;
                LOGGER.log(Level.WARNING,
                        "No se pudo escribir un evento de auditoría",
                        error);
            }
        }
    }

    /**
     * Rota archivos manteniendo varios históricos.
     */
    private void rotateLocked() {
        // The caller must hold writerLock (hence the Locked suffix); writeEvent is the only
        // caller.
        try {
            if (writer != null) {
                // Flushing and closing first makes the buffered lines land in the file that is
                // about to become archive .1.
                writer.flush();
                writer.close();
                writer = null;
            }
            rotateFiles();
            // Reset before the new stream opens, so a failed open leaves the size at zero and
            // writeEvent reopens without rotating again.
            currentFileSize = 0L;
            // Opened with truncation (append false), since the active path has just been moved or
            // deleted.
            writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(auditFile, false),
                            StandardCharsets.UTF_8),
                    64 * 1024);
            rotationCount.incrementAndGet();
            restrictFilePermissionsBestEffort(auditFile);
        } catch (IOException error) {
            // Wrapped unchecked; writeEvent catches it and counts a failed write.
            throw new IllegalStateException(
                    "No se pudo rotar el archivo de auditoría",
                    error);
        }
    }

    /**
     * Mueve archivos activos e históricos.
     *
     * @throws IOException error de rotación
     */
    private void rotateFiles() throws IOException {
        if (maximumArchives <= 0) {
            // With no archives kept, the old content is discarded and the next stream starts an
            // empty file.
            Files.deleteIfExists(auditFile.toPath());
            return;
        }
        // Shifts from the oldest down: with 5 archives it deletes .5, moves .4 to .5, .3 to .4, .2
        // to .3, .1 to .2, then the active file to .1. Going in descending order means no move
        // overwrites an archive that has not been shifted yet.
        Path oldest = archivePath(maximumArchives);
        Files.deleteIfExists(oldest);
        for (int index = maximumArchives - 1;
             index >= 1;
             index--) {
            Path source = archivePath(index);
            Path destination = archivePath(index + 1);
            // Missing archives, as in the first few rotations, are skipped, so gaps in numbering
            // are tolerated.
            if (Files.exists(source)) {
                Files.move(source,
                        destination,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (auditFile.exists()) {
            Files.move(auditFile.toPath(),
                    archivePath(1),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Retorna la ruta de un histórico.
     *
     * @param index número histórico
     * @return ruta
     */
    private Path archivePath(int index) {
        // Example: index 3 gives security-audit.jsonl.3 in the active file's directory; if the
        // audit file has no parent, File resolves the name against the working directory.
        return new File(auditFile.getParentFile(),
                auditFile.getName() + "." + index).toPath();
    }

    /**
     * Serializa un evento a JSON sin dependencias externas.
     *
     * @param event evento
     * @return JSON
     */
    private String serializeEvent(AuditEvent event) {
        // Numbered at write time. If the later write fails, that number never appears in the file,
        // which leaves a gap.
        long eventSequence = sequence.incrementAndGet();
        StringBuilder json = new StringBuilder(1024);
        json.append('{');
        // Only this first field omits the leading comma; each following field passes prependComma
        // true.
        appendJsonField(json, "formatVersion", AUDIT_FORMAT_VERSION, false);
        appendJsonNumberField(json, "sequence", eventSequence, true);
        appendJsonField(json, "eventId", event.getEventId(), true);
        appendJsonField(json, "timestamp",
                DateTimeFormatter.ISO_INSTANT.format(event.getCreatedAt()),
                true);
        appendJsonField(json, "eventType", event.getRawEventType(), true);
        appendJsonField(json, "severity", event.getSeverity().name(), true);
        // Fields taken from request and context are written as given; only message,
        // applicationName, target and threadName get extra sanitizing here.
        appendJsonField(json, "message", sanitizeValue(event.getMessage()), true);
        appendJsonField(json, "executionId", event.getExecutionId(), true);
        appendJsonField(json, "applicationId", event.getApplicationId(), true);
        appendJsonField(json, "applicationName",
                sanitizeValue(event.getApplicationName()), true);
        appendJsonField(json, "executionMode", event.getExecutionMode(), true);
        appendJsonField(json, "requestId", event.getRequestId(), true);
        appendJsonField(json, "permission", event.getPermission(), true);
        appendJsonField(json, "permissionCategory",
                event.getPermissionCategory(), true);
        appendJsonField(json, "riskLevel", event.getRiskLevel(), true);
        // Target redaction depends on the permission name: for example, a permission whose name
        // contains "keystore" replaces the whole target with <protected-target>.
        appendJsonField(json, "target",
                sanitizeTarget(event.getTarget(), event.getPermission()),
                true);
        appendJsonField(json, "operation", event.getOperation(), true);
        appendJsonField(json, "callerClass", event.getCallerClass(), true);
        appendJsonField(json, "callerMethod", event.getCallerMethod(), true);
        appendJsonField(json, "threadName",
                sanitizeValue(event.getThreadName()), true);
        appendJsonNumberField(json, "threadId", event.getThreadId(), true);
        appendJsonBooleanField(json, "eventDispatchThread",
                event.isEventDispatchThread(), true);
        // Details become a nested object of string values; keys are trimmed and cut to 128
        // characters, and values are redacted by key name.
        json.append(",\"details\":{");
        boolean needsComma = false;
        for (Map.Entry<String, String> entry :
                event.getDetails().entrySet()) {
            String key = sanitizeDetailKey(entry.getKey());
            // A null or blank key drops the entry without setting needsComma, so the commas stay
            // correct.
            if (key == null) {
                continue;
            }
            String value = sanitizeDetailValue(key, entry.getValue());
            if (needsComma) {
                json.append(',');
            }
            appendQuoted(json, key);
            json.append(':');
            // A null detail value is written as JSON null rather than an empty string.
            if (value == null) {
                json.append("null");
            } else {
                appendQuoted(json, value);
            }
            needsComma = true;
        }
        // The first brace closes details, the second closes the event object.
        json.append('}');
        json.append('}');
        return json.toString();
    }

    /**
     * Agrega un campo JSON con texto.
     *
     * @param json builder
     * @param name nombre
     * @param value valor
     * @param prependComma indica coma previa
     */
    private static void appendJsonField(StringBuilder json,
                                        String name,
                                        String value,
                                        boolean prependComma) {
        // Writes "name":"value", or "name":null for a null value.
        if (prependComma) {
            json.append(',');
        }
        appendQuoted(json, name);
        json.append(':');
        if (value == null) {
            json.append("null");
        } else {
            appendQuoted(json, value);
        }
    }

    /**
     * Agrega un campo JSON numérico.
     *
     * @param json builder
     * @param name nombre
     * @param value valor
     * @param prependComma indica coma previa
     */
    private static void appendJsonNumberField(StringBuilder json,
                                              String name,
                                              long value,
                                              boolean prependComma) {
        // The long is appended bare, producing a JSON number.
        if (prependComma) {
            json.append(',');
        }
        appendQuoted(json, name);
        json.append(':').append(value);
    }

    /**
     * Agrega un campo JSON booleano.
     *
     * @param json builder
     * @param name nombre
     * @param value valor
     * @param prependComma indica coma previa
     */
    private static void appendJsonBooleanField(StringBuilder json,
                                               String name,
                                               boolean value,
                                               boolean prependComma) {
        // Writes the literal true or false without quotes.
        if (prependComma) {
            json.append(',');
        }
        appendQuoted(json, name);
        json.append(':').append(value);
    }

    /**
     * Agrega un string JSON escapado.
     *
     * @param target builder
     * @param value valor
     */
    private static void appendQuoted(StringBuilder target,
                                     String value) {
        // Given a null value, this method writes an empty string (""); the callers test for null
        // first so they can write JSON null instead.
        target.append('"');
        if (value != null) {
            for (int index = 0;
                 index < value.length();
                 index++) {
                char character = value.charAt(index);
                switch (character) {
                    case '\\':
                        target.append("\\\\");
                        break;
                    case '"':
                        target.append("\\\"");
                        break;
                    case '\b':
                        target.append("\\b");
                        break;
                    case '\f':
                        target.append("\\f");
                        break;
                    case '\n':
                        target.append("\\n");
                        break;
                    case '\r':
                        target.append("\\r");
                        break;
                    case '\t':
                        target.append("\\t");
                        break;
                    default:
                        if (character < 0x20) {
                            target.append(String.format(Locale.ROOT,
                                    "\\u%04x",
                                    (int) character));
                        } else {
                            target.append(character);
                        }
                        break;
                }
            }
        }
        target.append('"');
    }

    /**
     * Agrega detalles de solicitud.
     *
     * @param details destino
     * @param request solicitud
     */
    private static void putRequestDetails(Map<String, String> details,
                                          PhoenixPermissionRequest request) {
        // The request must be non-null; the callers check it first.
        put(details, "requestId", request.getRequestId());
        put(details, "permission", request.getPermission() == null
                ? null
                : request.getPermission().name());
        put(details, "category", request.getCategory() == null
                ? null
                : request.getCategory().name());
        put(details, "risk", request.getRiskLevel() == null
                ? null
                : request.getRiskLevel().name());
        // Redacted here because at serialization, detail values pass only through
        // sanitizeDetailValue, which does not apply the URL and query rules.
        put(details, "target",
                sanitizeTarget(request.getTarget(),
                        request.getPermission() == null
                                ? null
                                : request.getPermission().name()));
        put(details, "operation", request.getOperation());
        put(details, "callerClass", request.getCallerClassName());
        put(details, "callerMethod", request.getCallerMethodName());
        put(details, "sourceFile", request.getSourceFileName());
        // Numeric fields are stored as strings, because details carry only string values.
        put(details, "sourceLine",
                String.valueOf(request.getSourceLineNumber()));
        put(details, "threadId",
                String.valueOf(request.getThreadId()));
        put(details, "threadName", request.getThreadName());
        for (Map.Entry<String, String> entry :
                request.getAttributes().entrySet()) {
            // The "request." prefix keeps attributes from overwriting the fixed keys; an attribute
            // named token becomes request.token, which sanitizeDetailValue redacts because it ends
            // with ".token".
            put(details, "request." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Genera detalles de ejecución.
     *
     * @param context contexto
     * @return detalles
     */
    private static Map<String, String> executionDetails(
            PhoenixExecutionContext context) {
        // Returns a fresh mutable map so callers can append event-specific keys after these base
        // fields.
        Map<String, String> details = new LinkedHashMap<String, String>();
        put(details, "executionId", context.getExecutionId());
        put(details, "applicationId", context.getApplicationId());
        put(details, "applicationName", context.getApplicationName());
        put(details, "applicationSource", context.getApplicationSource());
        put(details, "mainClass", context.getMainClassName());
        put(details, "executionMode", context.getExecutionMode() == null
                ? null
                : context.getExecutionMode().name());
        // Stored as "true" or "false" text.
        put(details, "nativeAuthorized",
                String.valueOf(context.isNativeAccessExplicitlyAuthorized()));
        return details;
    }

    /**
     * Agrega detalles de ticket nativo.
     *
     * @param ticket ticket
     * @return detalles
     */
    private static Map<String, String> nativeTicketDetails(
            PhoenixNativeTrustManager.NativeTrustTicket ticket) {
        // The ticket must be non-null; the public callers return early on null.
        Map<String, String> details = new LinkedHashMap<String, String>();
        put(details, "ticketId", ticket.getTicketId());
        put(details, "executionId", ticket.getExecutionId());
        put(details, "applicationId", ticket.getApplicationId());
        put(details, "accessKind", ticket.getAccessKind() == null
                ? null
                : ticket.getAccessKind().name());
        put(details, "permission", ticket.getPermission() == null
                ? null
                : ticket.getPermission().name());
        put(details, "target",
                sanitizeTarget(ticket.getTarget(),
                        ticket.getPermission() == null
                                ? null
                                : ticket.getPermission().name()));
        put(details, "operation", ticket.getOperation());
        put(details, "state", ticket.getState() == null
                ? null
                : ticket.getState().name());
        put(details, "createdAt", ticket.getCreatedAt() == null
                ? null
                : ticket.getCreatedAt().toString());
        put(details, "expiresAt", ticket.getExpiresAt() == null
                ? null
                : ticket.getExpiresAt().toString());
        // The library fields are added only when the ticket carries a library identity; otherwise
        // no library.* keys appear.
        PhoenixNativeTrustManager.NativeLibraryIdentity library =
                ticket.getLibraryIdentity();
        if (library != null) {
            put(details, "library.path", library.getRealPath() == null
                    ? null
                    : library.getRealPath().toString());
            put(details, "library.fileName", library.getFileName());
            put(details, "library.size",
                    String.valueOf(library.getSize()));
            // The digest is stored as given; the library.sha256 key does not match any redaction
            // pattern.
            put(details, "library.sha256", library.getSha256());
            put(details, "library.lastModified",
                    library.getLastModified() == null
                            ? null
                            : library.getLastModified().toString());
        }
        return details;
    }

    /**
     * Agrega detalles de error sin modificar el stack trace original.
     *
     * @param details destino
     * @param error error
     */
    private static void putThrowableDetails(Map<String, String> details,
                                            Throwable error) {
        // A null error adds nothing, so the event simply has no error.* keys.
        if (error == null) {
            return;
        }
        put(details, "error.class", error.getClass().getName());
        put(details, "error.message", sanitizeReason(error.getMessage()));
        // printStackTrace also prints the cause chain, so causes appear in the stored trace.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        error.printStackTrace(printWriter);
        printWriter.flush();
        String stackTrace = stringWriter.toString();
        // Cut at 16384 characters plus a marker. sanitizeReason then caps the value again at 4096
        // characters, and that shorter limit decides the stored length.
        if (stackTrace.length() > MAX_STACK_TRACE_LENGTH) {
            stackTrace = stackTrace.substring(0, MAX_STACK_TRACE_LENGTH)
                    + "\n...[truncated]";
        }
        // El stack trace repite el mensaje del error, que puede contener secretos.
        put(details, "error.stackTrace", sanitizeReason(stackTrace));
    }

    /**
     * Sanitiza una clave de detalle.
     *
     * @param key clave
     * @return clave válida
     */
    private static String sanitizeDetailKey(String key) {
        // Returning null tells serializeEvent to skip the entry.
        if (key == null) {
            return null;
        }
        String normalized = key.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        // Long keys are cut to their first 128 characters; two keys can then become equal, and
        // both are still emitted.
        if (normalized.length() > 128) {
            normalized = normalized.substring(0, 128);
        }
        return normalized;
    }

    /**
     * Sanitiza posibles secretos sin romper diagnóstico operacional.
     *
     * @param key clave lógica
     * @param value valor
     * @return valor seguro
     */
    private static String sanitizeDetailValue(String key,
                                              String value) {
        // Null stays null so it serializes as JSON null.
        if (value == null) {
            return null;
        }
        // Underscores are read as dots, so "access_token" is checked as "access.token".
        String lowerKey = key == null
                ? ""
                : key.toLowerCase(Locale.ROOT).replace('_', '.');
        // Only the key is checked, by substring: "db.password" and "request.token" are redacted,
        // while "tokenCount" is not, since "tokencount" neither ends with ".token" nor equals
        // "token". The value text itself is not scanned.
        if (lowerKey.contains("password")
                || lowerKey.contains("passwd")
                || lowerKey.contains("secret")
                || lowerKey.contains("credential")
                || lowerKey.contains("privatekey")
                || lowerKey.contains("private.key")
                || lowerKey.contains("access.token")
                || lowerKey.contains("refresh.token")
                || lowerKey.contains("accesstoken")
                || lowerKey.contains("refreshtoken")
                || lowerKey.contains("apikey")
                || lowerKey.contains("api.key")
                || lowerKey.contains("authorization")
                || lowerKey.contains("cookie")
                || lowerKey.endsWith(".token")
                || lowerKey.equals("token")) {
            return "<redacted>";
        }
        // Values with harmless keys are still stripped of NUL characters and capped in length.
        return sanitizeValue(value);
    }

    /**
     * Reduce exposición de destinos sensibles sin desactivar la auditoría.
     *
     * @param target destino
     * @param permissionName permiso
     * @return destino seguro para JSONL
     */
    private static String sanitizeTarget(String target,
                                         String permissionName) {
        if (target == null) {
            return null;
        }
        String sanitized = target;
        String lowerPermission = permissionName == null
                ? ""
                : permissionName.toLowerCase(Locale.ROOT);
        // Permissions whose names mention credential or keystore hide the whole target, not just
        // parts of it.
        if (lowerPermission.contains("credential")
                || lowerPermission.contains("keystore")) {
            return "<protected-target>";
        }
        sanitized = sanitized.replaceAll(
                "(?i)([a-z][a-z0-9+.-]*://)[^/@\\s]+@",
                "$1<redacted>@");
        // Removes sensitive query values, case-insensitively: "a=1&token=abc&b=2" becomes
        // "a=1&token=<redacted>&b=2". Because the match is a substring, "access_token=abc" becomes
        // "access_token=<redacted>".
        sanitized = sanitized.replaceAll(
                "(?i)(password|passwd|token|secret|apikey|api_key|authorization)=([^&\\s]+)",
                "$1=<redacted>");
        return sanitizeValue(sanitized);
    }

    /**
     * Sanitiza una razón textual.
     *
     * @param reason razón
     * @return razón segura
     */
    private static String sanitizeReason(String reason) {
        if (reason == null) {
            return null;
        }
        // Accepts =, : or spaces as the separator and writes "=" back: "password: abc123, user=x"
        // becomes "password=<redacted>, user=x"; a comma, semicolon or whitespace ends the
        // redacted value.
        String sanitized = reason.replaceAll(
                "(?i)(password|passwd|token|secret|apikey|api_key|authorization)[=: ]+[^,;\\s]+",
                "$1=<redacted>");
        return sanitizeValue(sanitized);
    }

    /**
     * Elimina caracteres no válidos y limita tamaño.
     *
     * @param value valor
     * @return valor sanitizado
     */
    private static String sanitizeValue(String value) {
        if (value == null) {
            return null;
        }
        // NUL characters are removed before the length check. Example: a 5000-character value
        // becomes its first 4096 characters plus "...[truncated]".
        String sanitized = value.replace("\0", "");
        if (sanitized.length() > MAX_VALUE_LENGTH) {
            sanitized = sanitized.substring(0, MAX_VALUE_LENGTH)
                    + "...[truncated]";
        }
        return sanitized;
    }

    /**
     * Agrega un par clave/valor permitiendo valores null.
     *
     * @param map destino
     * @param key clave
     * @param value valor
     */
    private static void put(Map<String, String> map,
                            String key,
                            String value) {
        // A null key is ignored silently; a null value is stored and later written as JSON null.
        if (map == null || key == null) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Restringe permisos del archivo en sistemas POSIX cuando es posible.
     *
     * @param file archivo
     */
    private static void restrictFilePermissionsBestEffort(File file) {
        try {
            // Clears read, write and execute for everyone (ownerOnly false), then grants read and
            // write back to the owner alone; on POSIX systems this normally leaves rw-------. The
            // boolean results are ignored, so an unsupported change simply has no effect.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setExecutable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Throwable error) {
            LOGGER.log(Level.FINE,
                    "No se pudieron restringir los permisos del archivo de auditoría",
                    error);
        }
    }

    /**
     * Retorna el archivo activo y sus históricos existentes.
     *
     * @return lista ordenada del más reciente al más antiguo
     */
    public List<File> getAuditFiles() {
        // Looks only at archive indexes 1 to maximumArchives; higher-numbered files left from a
        // larger earlier setting are not listed.
        List<File> result = new ArrayList<File>();
        if (auditFile.exists()) {
            result.add(auditFile);
        }
        for (int index = 1;
             index <= maximumArchives;
             index++) {
            File archive = archivePath(index).toFile();
            if (archive.exists()) {
                result.add(archive);
            }
        }
        // Sorted newest first by modification time, not by archive number. Collections.sort is
        // stable, so files with equal times keep the active-then-index order.
        Collections.sort(result,
                new Comparator<File>() {
                    @Override
                    public int compare(File first,
                                       File second) {
                        return Long.compare(second.lastModified(),
                                first.lastModified());
                    }
                });
        return Collections.unmodifiableList(result);
    }

    /**
     * Borra todos los históricos rotados.
     *
     * @return cantidad eliminada
     */
    public int deleteArchivedAuditFiles() {
        // Leaves the active file alone and counts only archives that actually existed and were
        // deleted.
        int removed = 0;
        for (int index = 1;
             index <= maximumArchives;
             index++) {
            File archive = archivePath(index).toFile();
            if (archive.exists() && archive.delete()) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Retorna eventos aceptados en cola.
     *
     * @return eventos aceptados
     */
    public long getAcceptedEventCount() {
        return acceptedEventCount.get();
    }

    /**
     * Retorna eventos escritos.
     *
     * @return eventos escritos
     */
    public long getWrittenEventCount() {
        return writtenEventCount.get();
    }

    /**
     * Retorna eventos descartados.
     *
     * @return eventos descartados
     */
    public long getDroppedEventCount() {
        return droppedEventCount.get();
    }

    /**
     * Retorna errores de escritura.
     *
     * @return errores
     */
    public long getFailedWriteCount() {
        return failedWriteCount.get();
    }

    /**
     * Retorna rotaciones ejecutadas.
     *
     * @return rotaciones
     */
    public long getRotationCount() {
        return rotationCount.get();
    }

    /**
     * Retorna estadísticas de auditoría.
     *
     * @return estadísticas
     */
    public AuditStatistics getStatistics() {
        // Each value is read separately, so the snapshot is not consistent across fields while
        // events are flowing.
        return new AuditStatistics(
                acceptedEventCount.get(),
                writtenEventCount.get(),
                droppedEventCount.get(),
                failedWriteCount.get(),
                rotationCount.get(),
                eventQueue.size(),
                started.get(),
                closing.get(),
                closed.get(),
                startedAt,
                closedAt,
                auditFile);
    }

    @Override
    public void close() {
        // Waits up to 5 seconds for the writer before interrupting it.
        close(5L, TimeUnit.SECONDS);
    }

    /**
     * Cierra la auditoría y escribe eventos pendientes.
     *
     * @param timeout tiempo máximo de espera
     * @param unit unidad de tiempo
     */
    public void close(long timeout,
                      TimeUnit unit) {
        Objects.requireNonNull(unit, "unit no puede ser null");
        // Repeat calls after a full close return immediately.
        if (closed.get()) {
            return;
        }
        // Without a writer thread, nothing is queued, so close just marks the audit closed; submit
        // then rejects events and start throws.
        if (!started.get()) {
            closing.set(true);
            closedAt = Instant.now();
            closed.set(true);
            return;
        }
        boolean firstClose;
        // Setting closing under submitLock orders it after any submit already in progress, and
        // lets only the first caller post the stop marker.
        synchronized (submitLock) {
            firstClose = closing.compareAndSet(false, true);
        }
        if (!firstClose) {
            // Later callers just wait for the writer that the first caller is stopping.
            waitForWriter(timeout, unit);
            return;
        }
        // Sits behind every accepted event (FIFO). If the queue is full, offer fails and the
        // writer instead stops through its closing-and-empty check.
        eventQueue.offer(AuditEvent.poison());
        waitForWriter(timeout, unit);
        // When the writer has not finished in time, the interrupt makes its timed poll throw. It
        // then writes the rest without waiting, and close allows it one more second. close can
        // still return before closed is true.
        if (!closed.get()) {
            Thread thread = writerThread;
            if (thread != null) {
                thread.interrupt();
            }
            waitForWriter(1L, TimeUnit.SECONDS);
        }
    }

    /**
     * Espera la finalización del hilo escritor.
     *
     * @param timeout tiempo máximo
     * @param unit unidad
     */
    private void waitForWriter(long timeout,
                               TimeUnit unit) {
        Thread thread = writerThread;
        // Skipped on the writer thread itself, where joining its own thread would just block for
        // the whole timeout.
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            // At least 1 ms, because join(0) waits forever: a timeout of 0, or of 500 microseconds
            // (which toMillis turns into 0), becomes join(1).
            thread.join(Math.max(1L, unit.toMillis(timeout)));
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Tipos de evento de auditoría.
     */
    public enum AuditEventType {
        /**
         * Each constant's name is written as the eventType string of a JSON line, unless the event
         * carries a raw type override such as the stop marker.
         */
        AUDIT_STARTED,
        AUDIT_STOPPED,
        EXECUTION_CREATED,
        EXECUTION_REGISTERED,
        EXECUTION_UNREGISTERED,
        EXECUTION_MODE_CHANGED,
        EXECUTION_CLOSED,
        PERMISSION_REQUESTED,
        PERMISSION_ALLOWED,
        PERMISSION_DENIED,
        PERMISSION_STORED,
        PERMISSION_REVOKED,
        NATIVE_ACCESS_AUTHORIZED,
        NATIVE_ACCESS_COMMITTED,
        NATIVE_ACCESS_FAILED,
        NATIVE_ACCESS_CANCELLED,
        CLASS_TRANSFORMED,
        CLASS_VERIFIED,
        CLASS_VERIFICATION_FAILED,
        BLOCKED_CLASS_REFERENCE,
        SECURITY_ERROR,
        SYSTEM_EVENT
    }

    /**
     * Severidad de auditoría.
     */
    public enum AuditSeverity {
        /**
         * Written by name in the severity field, ordered from least to most severe.
         */
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        CRITICAL
    }

    /**
     * Evento inmutable de seguridad.
     */
    public static final class AuditEvent {

        /**
         * The ID and timestamp are taken when the event is built on the calling thread, so the
         * timestamp shows when the event happened, not when it was written.
         */
        private final String eventId = UUID.randomUUID().toString();
        private final Instant createdAt = Instant.now();
        /**
         * Lets the stop marker carry a type string that no enum constant has; it equals
         * eventType.name() for ordinary events.
         */
        private final String rawEventType;
        private final AuditEventType eventType;
        private final AuditSeverity severity;
        private final String message;
        private final String executionId;
        private final String applicationId;
        private final String applicationName;
        private final String executionMode;
        private final String requestId;
        private final String permission;
        private final String permissionCategory;
        private final String riskLevel;
        private final String target;
        private final String operation;
        private final String callerClass;
        private final String callerMethod;
        private final long threadId;
        private final String threadName;
        private final boolean eventDispatchThread;
        /**
         * Unmodifiable copy made in the constructor; the caller's map is not kept.
         */
        private final Map<String, String> details;

        private AuditEvent(Builder builder) {
            this.eventType = builder.eventType;
            // Only poison sets a raw type; builder-created events fall back to the enum name.
            this.rawEventType = builder.rawEventType == null
                    ? builder.eventType.name()
                    : builder.rawEventType;
            // A missing severity defaults to INFO.
            this.severity = builder.severity == null
                    ? AuditSeverity.INFO
                    : builder.severity;
            // The message is capped and stripped of NUL characters at build time, on the caller's
            // thread.
            this.message = sanitizeValue(builder.message);
            PhoenixExecutionContext context = builder.executionContext;
            PhoenixPermissionRequest request = builder.request;
            // An event given only a request takes its execution fields from the request's context.
            if (context == null && request != null) {
                context = request.getExecutionContext();
            }
            this.executionId = context == null
                    ? null
                    : context.getExecutionId();
            this.applicationId = context == null
                    ? null
                    : context.getApplicationId();
            this.applicationName = context == null
                    ? null
                    : context.getApplicationName();
            this.executionMode = context == null
                    || context.getExecutionMode() == null
                    ? null
                    : context.getExecutionMode().name();
            this.requestId = request == null
                    ? null
                    : request.getRequestId();
            this.permission = request == null
                    || request.getPermission() == null
                    ? null
                    : request.getPermission().name();
            this.permissionCategory = request == null
                    || request.getCategory() == null
                    ? null
                    : request.getCategory().name();
            this.riskLevel = request == null
                    || request.getRiskLevel() == null
                    ? null
                    : request.getRiskLevel().name();
            // Kept unredacted in the object; sanitizeTarget is applied when the line is
            // serialized.
            this.target = request == null
                    ? null
                    : request.getTarget();
            this.operation = request == null
                    ? null
                    : request.getOperation();
            this.callerClass = request == null
                    ? null
                    : request.getCallerClassName();
            this.callerMethod = request == null
                    ? null
                    : request.getCallerMethodName();
            // Without a request, the thread fields describe whoever built the event; with one,
            // they come from the thread data the request holds.
            Thread current = Thread.currentThread();
            this.threadId = request == null
                    ? current.getId()
                    : request.getThreadId();
            this.threadName = request == null
                    ? current.getName()
                    : request.getThreadName();
            // SwingUtilities.isEventDispatchThread checks the calling thread, so events built from
            // a request copy the request's flag instead.
            this.eventDispatchThread = request == null
                    ? SwingUtilities.isEventDispatchThread()
                    : request.isEventDispatchThread();
            Map<String, String> normalizedDetails =
                    new LinkedHashMap<String, String>();
            if (builder.details != null) {
                // putAll copies the entries into a new LinkedHashMap; since keys and values are
                // Strings, later changes to the caller's map do not reach the event.
                normalizedDetails.putAll(builder.details);
            }
            this.details =
                    Collections.unmodifiableMap(normalizedDetails);
        }

        /**
         * Offered directly by close, not through submit, so the closing check does not reject it.
         */
        private static AuditEvent poison() {
            Builder builder = new Builder(AuditEventType.SYSTEM_EVENT);
            builder.rawEventType = POISON_EVENT_TYPE;
            builder.message = "Stop audit writer";
            return new AuditEvent(builder);
        }

        /**
         * Crea un builder.
         *
         * @param eventType tipo de evento
         * @return builder
         */
        public static Builder builder(AuditEventType eventType) {
            // A null type throws NullPointerException from the Builder constructor.
            return new Builder(eventType);
        }

        /**
         * Retorna el identificador del evento.
         *
         * @return identificador
         */
        public String getEventId() {
            return eventId;
        }

        /**
         * Retorna el instante del evento.
         *
         * @return instante
         */
        public Instant getCreatedAt() {
            return createdAt;
        }

        /**
         * Retorna el tipo normalizado.
         *
         * @return tipo
         */
        public AuditEventType getEventType() {
            return eventType;
        }

        /**
         * Retorna el tipo textual original.
         *
         * @return tipo textual
         */
        private String getRawEventType() {
            // Private, yet readable by the enclosing class, which uses it to spot the stop marker
            // and write the eventType field.
            return rawEventType;
        }

        /**
         * Retorna severidad.
         *
         * @return severidad
         */
        public AuditSeverity getSeverity() {
            return severity;
        }

        /**
         * Retorna el mensaje.
         *
         * @return mensaje
         */
        public String getMessage() {
            return message;
        }

        /**
         * Retorna el identificador de ejecución.
         *
         * @return identificador
         */
        public String getExecutionId() {
            return executionId;
        }

        /**
         * Retorna el identificador de aplicación.
         *
         * @return identificador
         */
        public String getApplicationId() {
            return applicationId;
        }

        /**
         * Retorna el nombre de aplicación.
         *
         * @return nombre
         */
        public String getApplicationName() {
            return applicationName;
        }

        /**
         * Retorna el modo de ejecución.
         *
         * @return modo
         */
        public String getExecutionMode() {
            return executionMode;
        }

        /**
         * Retorna el identificador de solicitud.
         *
         * @return identificador
         */
        public String getRequestId() {
            return requestId;
        }

        /**
         * Retorna el permiso.
         *
         * @return permiso
         */
        public String getPermission() {
            return permission;
        }

        /**
         * Retorna la categoría de permiso.
         *
         * @return categoría
         */
        public String getPermissionCategory() {
            return permissionCategory;
        }

        /**
         * Retorna el nivel de riesgo.
         *
         * @return riesgo
         */
        public String getRiskLevel() {
            return riskLevel;
        }

        /**
         * Retorna el destino.
         *
         * @return destino
         */
        public String getTarget() {
            return target;
        }

        /**
         * Retorna la operación solicitada.
         *
         * @return operación
         */
        public String getOperation() {
            return operation;
        }

        /**
         * Retorna la clase invocadora.
         *
         * @return clase
         */
        public String getCallerClass() {
            return callerClass;
        }

        /**
         * Retorna el método invocador.
         *
         * @return método
         */
        public String getCallerMethod() {
            return callerMethod;
        }

        /**
         * Retorna el identificador del hilo.
         *
         * @return identificador
         */
        public long getThreadId() {
            return threadId;
        }

        /**
         * Retorna el nombre del hilo.
         *
         * @return nombre
         */
        public String getThreadName() {
            return threadName;
        }

        /**
         * Indica si el evento ocurrió en el EDT.
         *
         * @return true si es EDT
         */
        public boolean isEventDispatchThread() {
            return eventDispatchThread;
        }

        /**
         * Retorna detalles.
         *
         * @return detalles inmutables
         */
        public Map<String, String> getDetails() {
            return details;
        }

        /**
         * Builder de eventos.
         */
        public static final class Builder {

            /**
             * Every field except the type is optional and settable by the chained methods; the
             * builder is not synchronized.
             */
            private final AuditEventType eventType;
            private String rawEventType;
            private AuditSeverity severity;
            private String message;
            private PhoenixExecutionContext executionContext;
            private PhoenixPermissionRequest request;
            private Map<String, String> details;

            private Builder(AuditEventType eventType) {
                this.eventType = Objects.requireNonNull(eventType,
                        "eventType no puede ser null");
            }

            /**
             * Define severidad.
             *
             * @param severity severidad
             * @return builder
             */
            public Builder severity(AuditSeverity severity) {
                this.severity = severity;
                return this;
            }

            /**
             * Define mensaje.
             *
             * @param message mensaje
             * @return builder
             */
            public Builder message(String message) {
                this.message = message;
                return this;
            }

            /**
             * Define contexto de ejecución.
             *
             * @param executionContext contexto
             * @return builder
             */
            public Builder executionContext(
                    PhoenixExecutionContext executionContext) {
                this.executionContext = executionContext;
                return this;
            }

            /**
             * Define solicitud.
             *
             * @param request solicitud
             * @return builder
             */
            public Builder request(PhoenixPermissionRequest request) {
                this.request = request;
                return this;
            }

            /**
             * Define detalles.
             *
             * @param details detalles
             * @return builder
             */
            public Builder details(Map<String, String> details) {
                // The map is copied only when build runs, so changes made before build are
                // included.
                this.details = details;
                return this;
            }

            /**
             * Construye el evento.
             *
             * @return evento
             */
            public AuditEvent build() {
                // Each call creates a new event with its own ID and timestamp, so reusing one
                // builder never yields two identical events.
                return new AuditEvent(this);
            }
        }
    }

    /**
     * Estadísticas de la auditoría.
     */
    public static final class AuditStatistics {

        private final long acceptedEvents;
        private final long writtenEvents;
        private final long droppedEvents;
        private final long failedWrites;
        private final long rotations;
        private final int queuedEvents;
        private final boolean started;
        private final boolean closing;
        private final boolean closed;
        private final Instant startedAt;
        private final Instant closedAt;
        private final File auditFile;

        /**
         * Private; only getStatistics creates instances, from values read one at a time.
         */
        private AuditStatistics(long acceptedEvents,
                                long writtenEvents,
                                long droppedEvents,
                                long failedWrites,
                                long rotations,
                                int queuedEvents,
                                boolean started,
                                boolean closing,
                                boolean closed,
                                Instant startedAt,
                                Instant closedAt,
                                File auditFile) {
            this.acceptedEvents = acceptedEvents;
            this.writtenEvents = writtenEvents;
            this.droppedEvents = droppedEvents;
            this.failedWrites = failedWrites;
            this.rotations = rotations;
            this.queuedEvents = queuedEvents;
            this.started = started;
            this.closing = closing;
            this.closed = closed;
            this.startedAt = startedAt;
            this.closedAt = closedAt;
            this.auditFile = auditFile;
        }

        /**
         * Retorna eventos aceptados.
         *
         * @return total
         */
        public long getAcceptedEvents() {
            return acceptedEvents;
        }

        /**
         * Retorna eventos escritos.
         *
         * @return total
         */
        public long getWrittenEvents() {
            return writtenEvents;
        }

        /**
         * Retorna eventos descartados.
         *
         * @return total
         */
        public long getDroppedEvents() {
            return droppedEvents;
        }

        /**
         * Retorna fallos de escritura.
         *
         * @return total
         */
        public long getFailedWrites() {
            return failedWrites;
        }

        /**
         * Retorna rotaciones.
         *
         * @return total
         */
        public long getRotations() {
            return rotations;
        }

        /**
         * Retorna eventos pendientes.
         *
         * @return pendientes
         */
        public int getQueuedEvents() {
            return queuedEvents;
        }

        /**
         * Indica si inició.
         *
         * @return true si inició
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * Indica si está cerrando.
         *
         * @return true si cierra
         */
        public boolean isClosing() {
            return closing;
        }

        /**
         * Indica si cerró.
         *
         * @return true si cerró
         */
        public boolean isClosed() {
            return closed;
        }

        /**
         * Retorna el inicio.
         *
         * @return inicio
         */
        public Instant getStartedAt() {
            return startedAt;
        }

        /**
         * Retorna el cierre.
         *
         * @return cierre
         */
        public Instant getClosedAt() {
            return closedAt;
        }

        /**
         * Retorna el archivo activo.
         *
         * @return archivo
         */
        public File getAuditFile() {
            return auditFile;
        }

        @Override
        public String toString() {
            // Leaves out startedAt and closedAt; call the getters to see them.
            return "AuditStatistics{"
                    + "acceptedEvents=" + acceptedEvents
                    + ", writtenEvents=" + writtenEvents
                    + ", droppedEvents=" + droppedEvents
                    + ", failedWrites=" + failedWrites
                    + ", rotations=" + rotations
                    + ", queuedEvents=" + queuedEvents
                    + ", started=" + started
                    + ", closing=" + closing
                    + ", closed=" + closed
                    + ", auditFile=" + auditFile
                    + '}';
        }
    }
}
