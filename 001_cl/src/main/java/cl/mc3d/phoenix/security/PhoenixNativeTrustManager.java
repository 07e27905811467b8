/*
 * Grants short-lived, single-use tickets that gate native library loading, foreign-function calls,
 * native memory and unsafe access behind the permission manager. Each authorize method validates
 * its input, builds request attributes and passes through authorize. authorize asks the permission
 * manager, insists on an allowed decision with strong-warning confirmation, and stores a PENDING
 * ticket in activeTickets. The caller then performs the operation and ends the ticket once with
 * commit, fail or cancel; load, loadLibrary and execute wrap that sequence. Every shown state
 * change happens while holding the ticket's monitor, counters are atomic, and close cancels what
 * is still pending and empties the map.
 */
package cl.mc3d.phoenix.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Administra las autorizaciones reforzadas para operaciones nativas o de bajo nivel controladas por Phoenix.
 *
 * <p>Thread-safe.</p>
 */
public final class PhoenixNativeTrustManager implements AutoCloseable {

    private static final Logger LOGGER =
            Logger.getLogger(PhoenixNativeTrustManager.class.getName());

    private static final String SHA_256 = "SHA-256";

    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes, so the default limit is 1 GiB.
     */
    private static final long DEFAULT_MAX_LIBRARY_SIZE =
            1024L * 1024L * 1024L;

    private static final Duration DEFAULT_TICKET_LIFETIME =
            Duration.ofMinutes(5);

    private final PhoenixExecutionContext executionContext;
    private final PhoenixPermissionManager permissionManager;

    /**
     * Holds only tickets still registered, keyed by ticket id. commit, fail, cancel and expiry
     * remove them, and close clears the whole map.
     */
    private final ConcurrentMap<String, NativeTrustTicket> activeTickets =
            new ConcurrentHashMap<String, NativeTrustTicket>();

    /**
     * Incremented at the start of authorize, so it also counts requests that are later blocked or
     * that throw.
     */
    private final AtomicLong requestedCount =
            new AtomicLong();

    /**
     * Incremented only after a ticket is registered. requestedCount minus this value counts the
     * requests that authorize refused or that threw.
     */
    private final AtomicLong authorizedCount =
            new AtomicLong();

    /**
     * committedCount, failedCount and cancelledCount are updated only by commit, fail and cancel
     * respectively.
     */
    private final AtomicLong committedCount =
            new AtomicLong();

    private final AtomicLong failedCount =
            new AtomicLong();

    private final AtomicLong cancelledCount =
            new AtomicLong();

    /**
     * Set once by close. ensureOpen checks it, and getStatistics reports it.
     */
    private final AtomicBoolean closed =
            new AtomicBoolean(false);

    private final long maximumLibrarySize;
    private final Duration ticketLifetime;

    /**
     * Applies the 1 GiB size limit and the five-minute ticket lifetime.
     */
    public PhoenixNativeTrustManager(
            PhoenixExecutionContext executionContext,
            PhoenixPermissionManager permissionManager) {

        this(
                executionContext,
                permissionManager,
                DEFAULT_MAX_LIBRARY_SIZE,
                DEFAULT_TICKET_LIFETIME
        );
    }

    /**
     * Rejects a null context or manager, a manager bound to a different context, a non-positive
     * size limit, and a null, zero or negative lifetime, each with an exception from the
     * constructor.
     */
    public PhoenixNativeTrustManager(
            PhoenixExecutionContext executionContext,
            PhoenixPermissionManager permissionManager,
            long maximumLibrarySize,
            Duration ticketLifetime) {

        this.executionContext =
                Objects.requireNonNull(
                        executionContext,
                        "executionContext no puede ser null"
                );

        this.permissionManager =
                Objects.requireNonNull(
                        permissionManager,
                        "permissionManager no puede ser null"
                );

        // This is a reference comparison, so the permission manager must have been built for this
        // very context object, not for an equal one.
        if (permissionManager.getExecutionContext() != executionContext) {
            throw new IllegalArgumentException(
                    "permissionManager pertenece a otro PhoenixExecutionContext"
            );
        }

        if (maximumLibrarySize <= 0L) {
            throw new IllegalArgumentException(
                    "maximumLibrarySize debe ser mayor que cero"
            );
        }

        this.maximumLibrarySize =
                maximumLibrarySize;

        this.ticketLifetime =
                Objects.requireNonNull(
                        ticketLifetime,
                        "ticketLifetime no puede ser null"
                );

        // A zero lifetime would make every ticket expire on creation, because commit treats the
        // instant expiresAt itself as expired.
        if (ticketLifetime.isZero() || ticketLifetime.isNegative()) {
            throw new IllegalArgumentException(
                    "ticketLifetime debe ser positivo"
            );
        }
    }

    public PhoenixExecutionContext getExecutionContext() {
        return executionContext;
    }

    public PhoenixPermissionManager getPermissionManager() {
        return permissionManager;
    }

    public long getMaximumLibrarySize() {
        return maximumLibrarySize;
    }

    public Duration getTicketLifetime() {
        return ticketLifetime;
    }

    /**
     * Authorizes a System.load of a file path. The path is normalized and checked, the file is
     * hashed, and the identity fields go into the request attributes before the permission check.
     * The returned ticket must be ended with commit, fail or cancel; load wraps this whole
     * sequence.
     */
    public NativeTrustTicket authorizeLibraryPath(String libraryPath) {

        ensureOpen();

        Path normalizedPath =
                normalizeAndValidateLibraryPath(libraryPath);

        // Hashing happens before authorize, so an unreadable, irregular or oversize file fails
        // with an exception before requestedCount or the permission manager is touched.
        NativeLibraryIdentity identity =
                calculateLibraryIdentity(normalizedPath);

        Map<String, String> attributes =
                new LinkedHashMap<String, String>();

        attributes.put(
                "library.sha256",
                identity.getSha256()
        );

        attributes.put(
                "library.size",
                String.valueOf(identity.getSize())
        );

        attributes.put(
                "library.fileName",
                identity.getFileName()
        );

        attributes.put(
                "library.realPath",
                identity.getRealPath().toString()
        );

        attributes.put(
                "native.kind",
                NativeAccessKind.SYSTEM_LOAD.name()
        );

        // The target is the resolved real path, not the caller's string. The operation label names
        // the standard loading call for the permission rules.
        return authorize(
                NativeAccessKind.SYSTEM_LOAD,
                PhoenixPermission.NATIVE_LIBRARY_LOAD,
                identity.getRealPath().toString(),
                "java.lang.System.load",
                identity,
                attributes
        );
    }

    /**
     * Authorizes System.loadLibrary for a logical name. No file is resolved or hashed, so the
     * ticket has no library identity, and verifyLibraryUnchanged rejects it.
     */
    public NativeTrustTicket authorizeLibraryName(String libraryName) {

        ensureOpen();

        String normalizedName =
                normalizeRequired(
                        libraryName,
                        "libraryName"
                );

        validateLibraryLogicalName(normalizedName);

        Map<String, String> attributes =
                new LinkedHashMap<String, String>();

        attributes.put(
                "library.name",
                normalizedName
        );

        attributes.put(
                "native.kind",
                NativeAccessKind.SYSTEM_LOAD_LIBRARY.name()
        );

        return authorize(
                NativeAccessKind.SYSTEM_LOAD_LIBRARY,
                PhoenixPermission.NATIVE_LIBRARY_LOAD,
                normalizedName,
                "java.lang.System.loadLibrary",
                null,
                attributes
        );
    }

    /**
     * Uses the same path handling and hashing as authorizeLibraryPath but records fewer
     * attributes. No method here loads a library for this kind, so the caller loads it and then
     * commits.
     */
    public NativeTrustTicket authorizeJnaLibrary(String libraryPath) {

        ensureOpen();

        Path normalizedPath =
                normalizeAndValidateLibraryPath(libraryPath);

        NativeLibraryIdentity identity =
                calculateLibraryIdentity(normalizedPath);

        Map<String, String> attributes =
                new LinkedHashMap<String, String>();

        attributes.put(
                "library.sha256",
                identity.getSha256()
        );

        attributes.put(
                "library.size",
                String.valueOf(identity.getSize())
        );

        attributes.put(
                "native.kind",
                NativeAccessKind.JNA.name()
        );

        return authorize(
                NativeAccessKind.JNA,
                PhoenixPermission.NATIVE_LIBRARY_LOAD,
                identity.getRealPath().toString(),
                "com.sun.jna.Native.load",
                identity,
                attributes
        );
    }

    /**
     * The target string is only trimmed and checked for emptiness. It is not resolved to a file,
     * so no identity is recorded.
     */
    public NativeTrustTicket authorizeForeignFunction(
            String symbolOrLibrary) {

        ensureOpen();

        String target =
                normalizeRequired(
                        symbolOrLibrary,
                        "symbolOrLibrary"
                );

        Map<String, String> attributes =
                new LinkedHashMap<String, String>();

        attributes.put(
                "native.kind",
                NativeAccessKind.FFM.name()
        );

        return authorize(
                NativeAccessKind.FFM,
                PhoenixPermission.NATIVE_FOREIGN_FUNCTION,
                target,
                "java.lang.foreign",
                null,
                attributes
        );
    }

    /**
     * Uses a fixed placeholder target and passes the caller's text as the operation. Permission
     * rules therefore see every native-memory request under one target.
     */
    public NativeTrustTicket authorizeNativeMemory(String operation) {

        ensureOpen();

        String normalizedOperation =
                normalizeRequired(
                        operation,
                        "operation"
                );

        Map<String, String> attributes =
                new LinkedHashMap<String, String>();

        attributes.put(
                "native.kind",
                NativeAccessKind.NATIVE_MEMORY.name()
        );

        return authorize(
                NativeAccessKind.NATIVE_MEMORY,
                PhoenixPermission.NATIVE_MEMORY_ACCESS,
                "<native-memory>",
                normalizedOperation,
                null,
                attributes
        );
    }

    /**
     * Has the same shape as authorizeNativeMemory, but uses UNSAFE_ACCESS and its own placeholder
     * target.
     */
    public NativeTrustTicket authorizeUnsafe(String operation) {

        ensureOpen();

        String normalizedOperation =
                normalizeRequired(
                        operation,
                        "operation"
                );

        Map<String, String> attributes =
                new LinkedHashMap<String, String>();

        attributes.put(
                "native.kind",
                NativeAccessKind.UNSAFE.name()
        );

        return authorize(
                NativeAccessKind.UNSAFE,
                PhoenixPermission.UNSAFE_ACCESS,
                "<unsafe-memory>",
                normalizedOperation,
                null,
                attributes
        );
    }

    /**
     * Common path for every authorize method. It requires an allowed permission decision that also
     * carries strong-warning confirmation, then registers a new PENDING ticket. A refusal surfaces
     * as an exception rather than a null ticket, and nothing is registered on any failure.
     */
    private NativeTrustTicket authorize(
            NativeAccessKind accessKind,
            PhoenixPermission permission,
            String target,
            String operation,
            NativeLibraryIdentity libraryIdentity,
            Map<String, String> attributes) {

        requestedCount.incrementAndGet();

        // Checked after the counter increment, so a request against a closed context still counts
        // as requested.
        if (executionContext.isClosed()) {
            throw new IllegalStateException(
                    "La ejecución está cerrada"
            );
        }

        // The attribute map built by the caller becomes part of the request. The request and the
        // decision are later kept on the ticket for inspection.
        PhoenixPermissionRequest request =
                PhoenixPermissionRequest.builder(
                        executionContext,
                        permission
                )
                .target(target)
                .operation(operation)
                .attributes(attributes)
                .detectCaller()
                .build();

        PhoenixPermissionDecision decision =
                permissionManager.check(request);

        if (!decision.isAllowed()) {
            throw new SecurityException(
                    "La solicitud nativa fue bloqueada"
            );
        }

        // Both checks are required: an allowed decision without the reinforced confirmation is
        // still refused.
        if (!decision.isStrongWarningAccepted()) {
            throw new SecurityException(
                    "La autorización nativa no contiene "
                    + "confirmación reforzada"
            );
        }

        // Instant.now() is called twice, so expiresAt is measured from the second call. With the
        // default lifetime, a ticket created at time t expires at t plus five minutes.
        NativeTrustTicket ticket =
                new NativeTrustTicket(
                        UUID.randomUUID().toString(),
                        executionContext.getExecutionId(),
                        executionContext.getApplicationId(),
                        accessKind,
                        permission,
                        target,
                        operation,
                        libraryIdentity,
                        request,
                        decision,
                        Instant.now(),
                        Instant.now().plus(ticketLifetime)
                );

        // putIfAbsent ensures that an existing ticket is never overwritten. On a clash,
        // authorizedCount stays unchanged and no ticket is returned.
        NativeTrustTicket previous =
                activeTickets.putIfAbsent(
                        ticket.getTicketId(),
                        ticket
                );

        if (previous != null) {
            throw new IllegalStateException(
                    "Colisión inesperada de ticket nativo"
            );
        }

        authorizedCount.incrementAndGet();

        // Logged at WARNING so that each pending native authorization stays visible in ordinary
        // logs.
        LOGGER.log(
                Level.WARNING,
                "Phoenix autorizó una operación nativa "
                + "pendiente. ticketId={0}, "
                + "executionId={1}, kind={2}, target={3}",
                new Object[]{
                        ticket.getTicketId(),
                        executionContext.getExecutionId(),
                        accessKind,
                        target
                }
        );

        return ticket;
    }

    /**
     * Marks a pending ticket COMMITTED and records the access on the execution context. It is
     * meant to run after the native operation succeeds, as load, loadLibrary and execute do.
     */
    public void commit(NativeTrustTicket ticket) {

        ensureOpen();

        NativeTrustTicket registered =
                requireRegisteredTicket(ticket);

        // Locking the ticket serializes this method with fail, cancel, purgeExpiredTickets and
        // close on the same ticket. ensurePending catches a ticket that another thread ended after
        // requireRegisteredTicket found it.
        synchronized (registered) {

            registered.ensurePending();

            // ensureNotExpired has already marked the ticket EXPIRED, so it is removed from the
            // map here. The exception then propagates, and no counter changes.
            try {
                registered.ensureNotExpired();
            } catch (NativeTrustTicketExpiredException expired) {
                activeTickets.remove(
                        registered.getTicketId(),
                        registered
                );
                throw expired;
            }

            // A SecurityException here leaves the ticket PENDING and registered. load, loadLibrary
            // and execute then mark it FAILED from their catch blocks.
            validateTicketContext(registered);

            // The state changes before the context is updated. If authorizeNativeAccess or
            // putAttribute throws, the ticket is already COMMITTED and out of the map.
            registered.transitionTo(
                    TicketState.COMMITTED,
                    null
            );

            activeTickets.remove(
                    registered.getTicketId(),
                    registered
            );

            committedCount.incrementAndGet();

            // The target is registered with the context, together with a reason from
            // buildNativeTrustReason, only when the context is not already in NATIVE_TRUSTED mode.
            if (executionContext.getExecutionMode()
                    != PhoenixExecutionMode.NATIVE_TRUSTED) {

                executionContext.authorizeNativeAccess(
                        registered.getTarget(),
                        buildNativeTrustReason(registered)
                );
            }

            // Every commit overwrites these attributes. native.last.sha256 is written only for
            // tickets with a library identity, so after a commit without one it keeps its earlier
            // value.
            executionContext.putAttribute(
                    "native.last.ticketId",
                    registered.getTicketId()
            );

            executionContext.putAttribute(
                    "native.last.kind",
                    registered.getAccessKind().name()
            );

            executionContext.putAttribute(
                    "native.last.target",
                    registered.getTarget()
            );

            if (registered.getLibraryIdentity() != null) {

                executionContext.putAttribute(
                        "native.last.sha256",
                        registered
                        .getLibraryIdentity()
                        .getSha256()
                );
            }

            LOGGER.log(
                    Level.WARNING,
                    "Phoenix confirmó acceso nativo. "
                    + "ticketId={0}, executionId={1}, "
                    + "target={2}",
                    new Object[]{
                            registered.getTicketId(),
                            executionContext.getExecutionId(),
                            registered.getTarget()
                    }
            );
        }
    }

    /**
     * Ends a pending ticket as FAILED and stores the throwable. It returns silently for a null
     * ticket, an unknown id or an already ended ticket, and it does not check closed. The lookup
     * is by id only, not by instance.
     */
    public void fail(NativeTrustTicket ticket, Throwable failure) {

        if (ticket == null) {
            return;
        }

        NativeTrustTicket registered =
                activeTickets.get(ticket.getTicketId());

        if (registered == null) {
            return;
        }

        synchronized (registered) {

            // Skips a ticket ended concurrently, so the transition and failedCount happen at most
            // once per ticket.
            if (!registered.isPending()) {
                return;
            }

            registered.transitionTo(
                    TicketState.FAILED,
                    failure
            );

            activeTickets.remove(
                    registered.getTicketId(),
                    registered
            );

            failedCount.incrementAndGet();

            LOGGER.log(
                    Level.WARNING,
                    "La operación nativa autorizada "
                    + "falló. ticketId="
                    + registered.getTicketId()
                    + ", target="
                    + registered.getTarget(),
                    failure
            );
        }
    }

    /**
     * Ends a pending ticket as CANCELLED. Like fail, it returns silently for a null, unknown or
     * already ended ticket and does not check closed.
     */
    public void cancel(
            NativeTrustTicket ticket,
            String reason) {

        if (ticket == null) {
            return;
        }

        NativeTrustTicket registered =
                activeTickets.get(ticket.getTicketId());

        if (registered == null) {
            return;
        }

        synchronized (registered) {

            if (!registered.isPending()) {
                return;
            }

            // The reason is validated inside the lock and before the transition. A null or blank
            // reason throws IllegalArgumentException and leaves the ticket pending.
            registered.transitionTo(
                    TicketState.CANCELLED,
                    new NativeTrustCancelledException(
                            normalizeRequired(
                                    reason,
                                    "reason"
                            )
                    )
            );

            activeTickets.remove(
                    registered.getTicketId(),
                    registered
            );

            cancelledCount.incrementAndGet();
        }
    }

    /**
     * Authorizes, re-verifies, loads and commits in one call; any failure marks the ticket failed
     * and propagates. If verifyLibraryUnchanged or an expired commit has already removed the
     * ticket, the later fail call finds nothing and returns.
     */
    public void load(String libraryPath) {

        NativeTrustTicket ticket =
                authorizeLibraryPath(libraryPath);

        try {

            // Rehashes the file so that a library replaced while confirmation was pending is
            // rejected before loading.
            verifyLibraryUnchanged(ticket);

            // Loads the real path captured at authorization, so the file that was hashed is the
            // one handed to System.load.
            System.load(
                    ticket.getLibraryIdentity()
                    .getRealPath()
                    .toString()
            );

            commit(ticket);

        } catch (Throwable failure) {

            fail(ticket, failure);
            // This is a precise rethrow. The try block calls only methods without checked
            // exceptions, so the caught Throwable can be rethrown without a throws clause.
            throw failure;
        }
    }

    /**
     * Follows the same pattern as load for a logical name, with no file identity to re-verify
     * before loading.
     */
    public void loadLibrary(String libraryName) {

        NativeTrustTicket ticket =
                authorizeLibraryName(libraryName);

        try {

            // Loads the trimmed name that authorizeLibraryName validated and recorded as the
            // ticket's target.
            System.loadLibrary(ticket.getTarget());

            commit(ticket);

        } catch (Throwable failure) {

            fail(ticket, failure);
            throw failure;
        }
    }

    /**
     * Runs caller code against a ticket obtained earlier from an authorize method, and commits
     * only if the code returns normally. After close the map is empty, so requireRegisteredTicket
     * throws before the operation runs.
     */
    public <T> T execute(
            NativeTrustTicket ticket,
            NativeOperation<T> operation) {

        Objects.requireNonNull(
                operation,
                "operation no puede ser null"
        );

        NativeTrustTicket registered =
                requireRegisteredTicket(ticket);

        try {

            // The operation runs outside the ticket's monitor. A concurrent fail, cancel, purge or
            // close can end the ticket meanwhile, and commit then throws into the catch block
            // below.
            T result = operation.run();

            commit(registered);

            return result;

        } catch (Throwable failure) {

            // fail does nothing if commit already removed the ticket. rethrow passes checked
            // exceptions from NativeOperation.run through unchanged, and the return null is never
            // reached.
            fail(registered, failure);
            rethrow(failure);
            return null;
        }
    }

    /**
     * Adapter that gives a plain Runnable the same commit-or-fail handling. Unchecked exceptions
     * from the Runnable pass through unchanged.
     */
    public void execute(
            NativeTrustTicket ticket,
            final Runnable operation) {

        Objects.requireNonNull(
                operation,
                "operation no puede ser null"
        );

        execute(
                ticket,
                new NativeOperation<Void>() {
                    public Void run() {

                        operation.run();

                        return null;
                    }
                }
        );
    }

    /**
     * Rehashes the file at the ticket's stored real path and compares size and SHA-256 with the
     * values captured at authorization. Tickets created without an identity are rejected with
     * IllegalStateException.
     */
    public void verifyLibraryUnchanged(
            NativeTrustTicket ticket) {

        NativeTrustTicket registered =
                requireRegisteredTicket(ticket);

        NativeLibraryIdentity expected =
                registered.getLibraryIdentity();

        if (expected == null) {
            throw new IllegalStateException(
                    "El ticket no contiene identidad física "
                    + "de biblioteca"
            );
        }

        // If the file was removed or replaced by a non-regular file, calculateLibraryIdentity
        // throws and the ticket stays pending here. load then marks it failed.
        NativeLibraryIdentity current =
                calculateLibraryIdentity(
                        expected.getRealPath()
                );

        if (!expected.equalsContent(current)) {

            // The detailed message, with both hashes, is stored on the failed ticket and logged by
            // fail. The exception thrown to the caller carries only a generic message.
            fail(
                    registered,
                    new NativeLibraryChangedException(
                            "La biblioteca nativa cambió después "
                            + "de ser autorizada. "
                            + "expectedSha256="
                            + expected.getSha256()
                            + ", currentSha256="
                            + current.getSha256()
                    )
            );

            throw new NativeLibraryChangedException(
                    "Phoenix bloqueó una biblioteca nativa "
                    + "modificada"
            );
        }
    }

    /**
     * Moves pending tickets whose deadline has passed to EXPIRED and returns how many this call
     * removed. Until this runs, an expired ticket stays registered, and fail or cancel can still
     * end it because they only check isPending.
     */
    public int purgeExpiredTickets() {

        int removed = 0;

        Instant now = Instant.now();

        // ConcurrentHashMap iteration is weakly consistent. Tickets added during the loop may or
        // may not be visited, and no ConcurrentModificationException occurs.
        for (Map.Entry<String, NativeTrustTicket> entry
                : activeTickets.entrySet()) {

            NativeTrustTicket ticket =
                    entry.getValue();

            synchronized (ticket) {

                if (!ticket.isPending()) {
                    continue;
                }

                // Uses the same boundary as ensureNotExpired: a ticket is expired once now equals
                // or passes expiresAt.
                if (!now.isBefore(ticket.getExpiresAt())) {

                    ticket.transitionTo(
                            TicketState.EXPIRED,
                            new NativeTrustTicketExpiredException(
                                    "El ticket nativo expiró"
                            )
                    );

                    // Removes by key and instance, so an entry that no longer maps to this ticket
                    // is left alone and not counted.
                    if (activeTickets.remove(
                            entry.getKey(),
                            ticket)) {

                        removed++;
                    }
                }
            }
        }

        return removed;
    }

    /**
     * The id is trimmed before lookup. A null id, or an id with no registered ticket, yields null
     * instead of an exception.
     */
    public NativeTrustTicket findTicket(String ticketId) {

        if (ticketId == null) {
            return null;
        }

        return activeTickets.get(ticketId.trim());
    }

    /**
     * Returns an unmodifiable copy, so later map changes do not show through. The order follows
     * ConcurrentHashMap iteration, not creation order.
     */
    public Map<String, NativeTrustTicket>
    getActiveTicketsSnapshot() {

        return Collections.unmodifiableMap(
                new LinkedHashMap<String, NativeTrustTicket>(
                        activeTickets
                )
        );
    }

    public int getActiveTicketCount() {
        return activeTickets.size();
    }

    public long getRequestedCount() {
        return requestedCount.get();
    }

    public long getAuthorizedCount() {
        return authorizedCount.get();
    }

    public long getCommittedCount() {
        return committedCount.get();
    }

    public long getFailedCount() {
        return failedCount.get();
    }

    public long getCancelledCount() {
        return cancelledCount.get();
    }

    /**
     * Each value is read separately, so under concurrency the snapshot mixes slightly different
     * moments.
     */
    public NativeTrustStatistics getStatistics() {

        return new NativeTrustStatistics(
                requestedCount.get(),
                authorizedCount.get(),
                committedCount.get(),
                failedCount.get(),
                cancelledCount.get(),
                activeTickets.size(),
                closed.get()
        );
    }

    /**
     * Accepts only the exact ticket object stored in activeTickets. A ticket that was committed,
     * failed, cancelled, expired or cleared by close is gone from the map and causes
     * IllegalStateException.
     */
    private NativeTrustTicket requireRegisteredTicket(
            NativeTrustTicket ticket) {

        Objects.requireNonNull(
                ticket,
                "ticket no puede ser null"
        );

        NativeTrustTicket registered =
                activeTickets.get(ticket.getTicketId());

        if (registered == null) {
            throw new IllegalStateException(
                    "El ticket nativo no está activo: "
                    + ticket.getTicketId()
            );
        }

        // Identity check: an object with a matching id that is not the registered instance is
        // refused.
        if (registered != ticket) {
            throw new IllegalStateException(
                    "El ticket recibido no corresponde a la "
                    + "instancia registrada"
            );
        }

        return registered;
    }

    /**
     * Compares the ids recorded on the ticket at authorization with the bound context's current
     * ids, then requires that the context is still open.
     */
    private void validateTicketContext(NativeTrustTicket ticket) {

        if (!executionContext.getExecutionId()
                .equals(ticket.getExecutionId())) {

            throw new SecurityException(
                    "El ticket pertenece a otra ejecución"
            );
        }

        if (!executionContext.getApplicationId()
                .equals(ticket.getApplicationId())) {

            throw new SecurityException(
                    "El ticket pertenece a otra aplicación"
            );
        }

        if (executionContext.isClosed()) {

            throw new SecurityException(
                    "La ejecución fue cerrada antes de "
                    + "confirmar el acceso nativo"
            );
        }
    }

    /**
     * Builds the identity used both at authorization and in verifyLibraryUnchanged. It resolves
     * the path, rejects non-regular and oversize files, streams the content through SHA-256, and
     * records size and modification time. Any IOException, including a missing file, becomes
     * NativeTrustException.
     */
    private NativeLibraryIdentity calculateLibraryIdentity(
            Path libraryPath) {

        try {

            // With NOFOLLOW_LINKS, toRealPath leaves symbolic links unresolved. It throws an
            // IOException if the file does not exist.
            Path realPath =
                    libraryPath.toRealPath(
                            LinkOption.NOFOLLOW_LINKS
                    );

            if (!Files.isRegularFile(realPath)) {
                throw new IllegalArgumentException(
                        "La biblioteca no es un archivo regular: "
                        + realPath
                );
            }

            long size = Files.size(realPath);

            if (size < 0L) {
                throw new IllegalArgumentException(
                        "Tamaño de biblioteca inválido"
                );
            }

            // Checked before hashing, so an oversize file is never read. With the default limit, a
            // 1,073,741,825-byte file is rejected and a 1,073,741,824-byte file passes.
            if (size > maximumLibrarySize) {
                throw new IllegalArgumentException(
                        "La biblioteca supera el tamaño máximo "
                        + "permitido. size="
                        + size
                        + ", maximum="
                        + maximumLibrarySize
                );
            }

            String sha256;

            try (InputStream input =
                         Files.newInputStream(realPath)) {

                sha256 =
                        sha256Hex(input);
            }

            // lastModified is informational only: neither equalsContent nor equals compares it.
            Instant lastModified =
                    Files.getLastModifiedTime(
                            realPath,
                            LinkOption.NOFOLLOW_LINKS
                    ).toInstant();

            // getFileName is null only for a root path; in that case the whole path string serves
            // as the name.
            return new NativeLibraryIdentity(
                    realPath,
                    realPath.getFileName() == null
                            ? realPath.toString()
                            : realPath.getFileName().toString(),
                    size,
                    sha256,
                    lastModified
            );

        } catch (IOException exception) {

            throw new NativeTrustException(
                    "No se pudo calcular la identidad de la "
                    + "biblioteca nativa: "
                    + libraryPath,
                    exception
            );
        }
    }

    /**
     * Turns the caller's string into an absolute, normalized Path that exists and whose last
     * element is not a symbolic link, then checks its extension. Relative input resolves against
     * the working directory. For example, " lib/../native/libx.so " becomes the working directory
     * plus native/libx.so.
     */
    private Path normalizeAndValidateLibraryPath(
            String libraryPath) {

        String normalized =
                normalizeRequired(
                        libraryPath,
                        "libraryPath"
                );

        Path path;

        try {

            // Paths.get throws InvalidPathException, a RuntimeException, for strings the file
            // system rejects. It is rethrown as IllegalArgumentException carrying the trimmed
            // input.
            path = Paths.get(normalized)
                    .toAbsolutePath()
                    .normalize();

        } catch (RuntimeException exception) {

            throw new IllegalArgumentException(
                    "Ruta de biblioteca inválida: "
                    + normalized,
                    exception
            );
        }

        // NOFOLLOW_LINKS makes a dangling symbolic link count as existing here. It then reaches
        // the symbolic-link check below and gets that specific message.
        if (!Files.exists(
                path,
                LinkOption.NOFOLLOW_LINKS)) {

            throw new IllegalArgumentException(
                    "La biblioteca nativa no existe: "
                    + path
            );
        }

        if (Files.isSymbolicLink(path)) {

            throw new IllegalArgumentException(
                    "Phoenix no autoriza directamente enlaces "
                    + "simbólicos para bibliotecas nativas: "
                    + path
            );
        }

        validateLibraryExtension(path);

        return path;
    }

    /**
     * Advisory only: an unusual extension is logged at WARNING and the path is still accepted.
     */
    private static void validateLibraryExtension(
            Path libraryPath) {

        String fileName =
                libraryPath.getFileName() == null
                        ? libraryPath.toString()
                        : libraryPath.getFileName().toString();

        String lower =
                fileName.toLowerCase(Locale.ROOT);

        // The test is case-insensitive through Locale.ROOT. "libfoo.so.1.2" passes through
        // contains(".so."), and "FOO.DLL" through endsWith(".dll"). "libfoo.a" only produces the
        // warning.
        boolean supported =
                lower.endsWith(".dll")
                        || lower.endsWith(".so")
                        || lower.contains(".so.")
                        || lower.endsWith(".dylib")
                        || lower.endsWith(".jnilib");

        if (!supported) {

            LOGGER.log(
                    Level.WARNING,
                    "La biblioteca nativa no utiliza una "
                    + "extensión convencional: {0}",
                    libraryPath
            );
        }
    }

    /**
     * Keeps names for System.loadLibrary free of path syntax. It rejects forward and back slashes,
     * the names "." and "..", and NUL characters; null and blank names were already rejected by
     * normalizeRequired.
     */
    private static void validateLibraryLogicalName(
            String libraryName) {

        if (libraryName.indexOf('/') >= 0
                || libraryName.indexOf('\\') >= 0) {

            throw new IllegalArgumentException(
                    "System.loadLibrary requiere un nombre "
                    + "lógico, no una ruta: "
                    + libraryName
            );
        }

        if (".".equals(libraryName)
                || "..".equals(libraryName)) {

            throw new IllegalArgumentException(
                    "Nombre de biblioteca inválido"
            );
        }

        if (libraryName.indexOf('\0') >= 0) {

            throw new IllegalArgumentException(
                    "Nombre de biblioteca inválido"
            );
        }
    }

    /**
     * Produces, for example, "Native operation completed successfully. kind=SYSTEM_LOAD,
     * target=/opt/lib/libx.so, sha256=" followed by 64 hex digits. The sha256 part appears only
     * for tickets with a library identity.
     */
    private static String buildNativeTrustReason(
            NativeTrustTicket ticket) {

        StringBuilder reason =
                new StringBuilder();

        reason.append(
                "Native operation completed successfully"
        );

        reason.append(". kind=")
                .append(ticket.getAccessKind().name());

        reason.append(", target=")
                .append(ticket.getTarget());

        if (ticket.getLibraryIdentity() != null) {

            reason.append(", sha256=")
                    .append(
                            ticket.getLibraryIdentity()
                                    .getSha256()
                    );
        }

        return reason.toString();
    }

    /**
     * Streams the input through SHA-256 in 64 KiB chunks, so memory use does not grow with library
     * size. The caller opens and closes the stream.
     */
    private static String sha256Hex(
            InputStream input)
            throws IOException {

        try {

            MessageDigest digest =
                    MessageDigest.getInstance(
                            SHA_256
                    );

            byte[] buffer =
                    new byte[64 * 1024];

            int read;

            // read returns -1 at end of stream. Only the first read bytes of each chunk are fed to
            // the digest, since a short read leaves stale bytes in the rest of the buffer.
            while ((read = input.read(buffer))
                    != -1) {

                digest.update(
                        buffer,
                        0,
                        read
                );
            }

            // A SHA-256 digest is 32 bytes, so the result has 64 lowercase characters, the form
            // that normalizeSha256 accepts.
            return toHex(
                    digest.digest()
            );

        } catch (NoSuchAlgorithmException exception) {
            // The Java platform requires SHA-256 support in every implementation, so reaching this
            // branch means the runtime environment is broken.
            throw new IllegalStateException(
                    SHA_256
                    + " no está disponible",
                    exception
            );
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For byte 0xAB (value -85),
     * promotion gives 0xFFFFFFAB; >>> 4 then & 0x0F yields 0xA, written "a", and & 0x0F yields
     * 0xB, written "b", so the result is "ab".
     */
    private static String toHex(byte[] bytes) {

        StringBuilder result =
                new StringBuilder(bytes.length * 2);

        for (byte value : bytes) {

            result.append(
                    Character.forDigit(
                            (value >>> 4) & 0x0F,
                            16
                    )
            );

            result.append(
                    Character.forDigit(
                            value & 0x0F,
                            16
                    )
            );
        }

        return result.toString();
    }

    private static <T> T rethrow(Throwable throwable) {

        /*
         * throwUnchecked siempre lanza; el retorno nulo
         * solo satisface al compilador.
         */

        throwUnchecked(throwable);

        return null;
    }

    /**
     * E is inferred as RuntimeException at the call site and the cast is erased. The original
     * throwable therefore propagates unchanged, with no wrapping and no ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable>
    void throwUnchecked(Throwable throwable)
            throws E {

        throw (E) throwable;
    }

    /**
     * Guards the authorize methods and commit. fail, cancel and the query methods do not call it.
     */
    private void ensureOpen() {

        if (closed.get()) {
            throw new IllegalStateException(
                    "PhoenixNativeTrustManager está cerrado"
            );
        }
    }

    /**
     * compareAndSet lets exactly one caller perform the shutdown, so repeated calls return at
     * once. Pending tickets become CANCELLED with a NativeTrustCancelledException, then the map is
     * emptied.
     */
    public void close() {

        if (!closed.compareAndSet(false, true)) {
            return;
        }

        for (NativeTrustTicket ticket
                : activeTickets.values()) {

            // Taking each ticket's monitor keeps this transition from interleaving with a commit,
            // fail, cancel or purge of the same ticket.
            synchronized (ticket) {

                if (ticket.isPending()) {

                    ticket.transitionTo(
                            TicketState.CANCELLED,
                            new NativeTrustCancelledException(
                                    "PhoenixNativeTrustManager "
                                    + "cerrado"
                            )
                    );
                }
            }
        }

        // After clearing, fail and cancel return silently, while commit, execute and
        // verifyLibraryUnchanged throw IllegalStateException.
        activeTickets.clear();
    }

    /**
     * Trims the value and requires a non-empty result; argumentName only shapes the message. "
     * libfoo  " becomes "libfoo", and "   " is rejected as empty, both failures with
     * IllegalArgumentException.
     */
    private static String normalizeRequired(
            String value,
            String argumentName) {

        if (value == null) {
            throw new IllegalArgumentException(
                    argumentName
                    + " no puede ser null"
            );
        }

        String normalized =
                value.trim();

        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    argumentName
                    + " no puede estar vacío"
            );
        }

        return normalized;
    }

    /**
     * Stored on tickets and written to the native.kind request attribute and the native.last.kind
     * context attribute.
     */
    public enum NativeAccessKind {
        SYSTEM_LOAD,
        SYSTEM_LOAD_LIBRARY,
        JNI,
        JNA,
        FFM,
        NATIVE_MEMORY,
        UNSAFE
    }

    /**
     * PENDING is the only non-final state. transitionTo allows a single move from PENDING to one
     * of the other four.
     */
    public enum TicketState {
        PENDING,
        COMMITTED,
        FAILED,
        CANCELLED,
        EXPIRED
    }

    /**
     * Callback for execute. run may throw any Throwable, including checked ones, which execute
     * rethrows unchanged after failing the ticket.
     */
    public interface NativeOperation<T> {

        T run() throws Throwable;
    }

    /**
     * Single-use authorization record. Identity, target and timing fields are final. state,
     * completedAt and failure are volatile so getters see the latest transition without locking,
     * while the manager makes transitions holding the ticket's monitor. The private constructor
     * means only the manager creates tickets.
     */
    public static final class NativeTrustTicket {

        private final String ticketId;
        private final String executionId;
        private final String applicationId;

        private final NativeAccessKind accessKind;
        private final PhoenixPermission permission;

        private final String target;
        private final String operation;

        private final NativeLibraryIdentity libraryIdentity;

        private final PhoenixPermissionRequest request;
        private final PhoenixPermissionDecision decision;

        private final Instant createdAt;
        private final Instant expiresAt;

        private volatile TicketState state;
        private volatile Instant completedAt;
        /**
         * Holds the cause for FAILED, a NativeTrustCancelledException for CANCELLED and a
         * NativeTrustTicketExpiredException for EXPIRED. It stays null for COMMITTED.
         */
        private volatile Throwable failure;

        private NativeTrustTicket(
                String ticketId,
                String executionId,
                String applicationId,
                NativeAccessKind accessKind,
                PhoenixPermission permission,
                String target,
                String operation,
                NativeLibraryIdentity libraryIdentity,
                PhoenixPermissionRequest request,
                PhoenixPermissionDecision decision,
                Instant createdAt,
                Instant expiresAt) {

            this.ticketId = ticketId;
            this.executionId = executionId;
            this.applicationId = applicationId;
            this.accessKind = accessKind;
            this.permission = permission;
            this.target = target;
            this.operation = operation;
            this.libraryIdentity = libraryIdentity;
            this.request = request;
            this.decision = decision;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
            this.state = TicketState.PENDING;
        }

        public String getTicketId() {
            return ticketId;
        }

        public String getExecutionId() {
            return executionId;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public NativeAccessKind getAccessKind() {
            return accessKind;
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

        public NativeLibraryIdentity getLibraryIdentity() {
            return libraryIdentity;
        }

        public PhoenixPermissionRequest getRequest() {
            return request;
        }

        public PhoenixPermissionDecision getDecision() {
            return decision;
        }

        public Instant getCreatedAt() {
            return createdAt;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }

        public TicketState getState() {
            return state;
        }

        public Instant getCompletedAt() {
            return completedAt;
        }

        public Throwable getFailure() {
            return failure;
        }

        public boolean isPending() {
            return state == TicketState.PENDING;
        }

        public boolean isCommitted() {
            return state == TicketState.COMMITTED;
        }

        public boolean isFailed() {
            return state == TicketState.FAILED;
        }

        public boolean isCancelled() {
            return state == TicketState.CANCELLED;
        }

        /**
         * Also reports true for a ticket still PENDING whose deadline has passed but that nothing
         * has expired yet.
         */
        public boolean isExpired() {

            return state == TicketState.EXPIRED
                    || (state == TicketState.PENDING
                    && !Instant.now()
                    .isBefore(expiresAt));
        }

        /**
         * commit uses it to fail fast with the current state, and transitionTo uses it to keep
         * every transition single-shot.
         */
        private void ensurePending() {

            if (state != TicketState.PENDING) {

                throw new IllegalStateException(
                        "El ticket ya no está pendiente. "
                        + "state="
                        + state
                );
            }
        }

        /**
         * Marks the ticket EXPIRED before throwing. The caller removes it from the map when this
         * throws.
         */
        private void ensureNotExpired() {

            // The instant expiresAt itself already counts as expired, because isBefore is false
            // for equal instants.
            if (!Instant.now().isBefore(expiresAt)) {

                transitionTo(
                        TicketState.EXPIRED,
                        new NativeTrustTicketExpiredException(
                                "El ticket nativo expiró"
                        )
                );

                throw new NativeTrustTicketExpiredException(
                        "El ticket nativo expiró"
                );
            }
        }

        /**
         * completedAt records when the ticket left PENDING, whatever the outcome.
         */
        private void transitionTo(
                TicketState newState,
                Throwable failure) {

            ensurePending();

            // Since ensurePending ran first, this throws only when a pending ticket is asked to
            // move to PENDING again.
            if (newState == TicketState.PENDING) {
                throw new IllegalArgumentException(
                        "No se puede volver al estado "
                        + "PENDING"
                );
            }

            this.state = newState;
            this.failure = failure;
            this.completedAt = Instant.now();
        }

        public String toString() {

            return "NativeTrustTicket{"
                    + "ticketId='"
                    + ticketId
                    + '\''
                    + ", executionId='"
                    + executionId
                    + '\''
                    + ", applicationId='"
                    + applicationId
                    + '\''
                    + ", accessKind="
                    + accessKind
                    + ", permission="
                    + permission
                    + ", target='"
                    + target
                    + '\''
                    + ", state="
                    + state
                    + ", createdAt="
                    + createdAt
                    + ", expiresAt="
                    + expiresAt
                    + '}';
        }
    }

    /**
     * Content fingerprint of a library file at one moment. equalsContent compares size and hash
     * only, so identical bytes at another path match. equals and hashCode also include realPath,
     * and fileName and lastModified take part in neither.
     */
    public static final class NativeLibraryIdentity {

        private final Path realPath;
        private final String fileName;
        private final long size;
        private final String sha256;
        private final Instant lastModified;

        private NativeLibraryIdentity(
                Path realPath,
                String fileName,
                long size,
                String sha256,
                Instant lastModified) {

            this.realPath =
                    Objects.requireNonNull(
                            realPath,
                            "realPath no puede ser null"
                    );

            // Must be non-blank and is stored trimmed.
            this.fileName =
                    PhoenixNativeTrustManager.normalizeRequired(
                            fileName,
                            "fileName"
                    );

            this.size = size;

            this.sha256 =
                    normalizeSha256(sha256);

            this.lastModified =
                    Objects.requireNonNull(
                            lastModified,
                            "lastModified no puede ser null"
                    );
        }

        public Path getRealPath() {
            return realPath;
        }

        public String getFileName() {
            return fileName;
        }

        public long getSize() {
            return size;
        }

        public String getSha256() {
            return sha256;
        }

        public Instant getLastModified() {
            return lastModified;
        }

        public boolean equalsContent(
                NativeLibraryIdentity other) {

            return other != null
                    && size == other.size
                    && sha256.equals(other.sha256);
        }

        /**
         * Removes colons and spaces, lowercases, and requires exactly 64 hex digits. A value
         * written as 32 uppercase pairs separated by colons becomes the 64-character lowercase
         * form, while a 40-character value is rejected.
         */
        private static String normalizeSha256(String value) {

            String normalized =
                    PhoenixNativeTrustManager.normalizeRequired(
                            value,
                            "sha256"
                    ).replace(":", "")
                    .replace(" ", "")
                    .toLowerCase(Locale.ROOT);

            if (!normalized.matches(
                    "[0-9a-f]{64}")) {

                throw new IllegalArgumentException(
                        "SHA-256 inválido"
                );
            }

            return normalized;
        }

        /**
         * Built from the same three fields that equals compares, so equal identities share a hash
         * code.
         */
        public int hashCode() {

            return Arrays.hashCode(
                    new Object[]{
                            realPath,
                            Long.valueOf(size),
                            sha256
                    }
            );
        }

        public boolean equals(Object object) {

            if (this == object) {
                return true;
            }

            if (!(object instanceof NativeLibraryIdentity)) {
                return false;
            }

            NativeLibraryIdentity other =
                    (NativeLibraryIdentity) object;

            return realPath.equals(other.realPath)
                    && size == other.size
                    && sha256.equals(other.sha256);
        }

        public String toString() {

            return "NativeLibraryIdentity{"
                    + "realPath="
                    + realPath
                    + ", fileName='"
                    + fileName
                    + '\''
                    + ", size="
                    + size
                    + ", sha256='"
                    + sha256
                    + '\''
                    + ", lastModified="
                    + lastModified
                    + '}';
        }
    }

    /**
     * Immutable snapshot created by getStatistics. Its counts need not add up exactly, because
     * each was read separately.
     */
    public static final class NativeTrustStatistics {

        private final long requested;
        private final long authorized;
        private final long committed;
        private final long failed;
        private final long cancelled;

        private final int activeTickets;
        private final boolean closed;

        private NativeTrustStatistics(
                long requested,
                long authorized,
                long committed,
                long failed,
                long cancelled,
                int activeTickets,
                boolean closed) {

            this.requested = requested;
            this.authorized = authorized;
            this.committed = committed;
            this.failed = failed;
            this.cancelled = cancelled;
            this.activeTickets = activeTickets;
            this.closed = closed;
        }

        public long getRequested() {
            return requested;
        }

        public long getAuthorized() {
            return authorized;
        }

        public long getCommitted() {
            return committed;
        }

        public long getFailed() {
            return failed;
        }

        public long getCancelled() {
            return cancelled;
        }

        public int getActiveTickets() {
            return activeTickets;
        }

        public boolean isClosed() {
            return closed;
        }

        public String toString() {

            return "NativeTrustStatistics{"
                    + "requested="
                    + requested
                    + ", authorized="
                    + authorized
                    + ", committed="
                    + committed
                    + ", failed="
                    + failed
                    + ", cancelled="
                    + cancelled
                    + ", activeTickets="
                    + activeTickets
                    + ", closed="
                    + closed
                    + '}';
        }
    }

    /**
     * Base class of this class's own exceptions. Extending SecurityException keeps them unchecked
     * and lets one SecurityException handler also cover the permission refusals thrown by
     * authorize.
     */
    public static class NativeTrustException
            extends SecurityException {

        public NativeTrustException(String message) {
            super(message);
        }

        public NativeTrustException(
                String message,
                Throwable cause) {

            super(message, cause);
        }
    }

    /**
     * Thrown by verifyLibraryUnchanged when size or hash differ. A separate instance with both
     * hashes becomes the ticket's failure.
     */
    public static final class NativeLibraryChangedException
            extends NativeTrustException {

        public NativeLibraryChangedException(
                String message) {

            super(message);
        }
    }

    /**
     * Thrown by commit for a ticket past its deadline. A separate instance is stored as the
     * ticket's failure.
     */
    public static final class NativeTrustTicketExpiredException
            extends NativeTrustException {

        public NativeTrustTicketExpiredException(
                String message) {

            super(message);
        }
    }

    /**
     * Stored as the failure of tickets cancelled by cancel, carrying the caller's reason, or
     * cancelled by close.
     */
    public static final class NativeTrustCancelledException
            extends NativeTrustException {

        public NativeTrustCancelledException(
                String message) {

            super(message);
        }
    }
}
