package cl.mc3d.phoenix.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Almacén en memoria con persistencia local para decisiones de permisos.
 *
 * <p>El almacén mantiene dos niveles:</p>
 *
 * <ul>
 *     <li>reglas de sesión, aisladas por {@code executionId};</li>
 *     <li>reglas persistentes, guardadas en disco y compartidas entre ejecuciones
 *     de la misma aplicación.</li>
 * </ul>
 *
 * <p>Las decisiones temporales se consideran reglas de sesión mientras no expiren;
 * al expirar dejan de aplicarse y se eliminan mediante
 * {@link #purgeExpiredRules()}. Las decisiones Java de una sola invocación no se
 * guardan.</p>
 *
 * <p>En caso de múltiples coincidencias, el almacén aplica prioridad:</p>
 *
 * <ol>
 *     <li>mayor especificidad del alcance;</li>
 *     <li>DENY sobre ALLOW en igual especificidad;</li>
 *     <li>regla más reciente.</li>
 * </ol>
 *
 * <p>La implementación es segura para acceso concurrente.</p>
 */
public final class PhoenixPermissionStore
        implements PhoenixPermissionManager.PermissionStore, AutoCloseable {

    /** Logger de Phoenix. */
    private static final Logger LOGGER =
            Logger.getLogger(PhoenixPermissionStore.class.getName());

    /** Versión del formato persistente. */
    private static final String STORE_VERSION = "1";

    /** Propiedad de versión del archivo. */
    private static final String PROPERTY_VERSION =
            "phoenix.permissions.version";

    /** Propiedad con el número de reglas. */
    private static final String PROPERTY_COUNT =
            "phoenix.permissions.count";

    /** Reglas de sesión indexadas por executionId y ruleId. */
    private final ConcurrentMap<String, ConcurrentMap<String, StoredRule>>
            sessionRules = new ConcurrentHashMap<String,
                    ConcurrentMap<String, StoredRule>>();

    /** Reglas persistentes indexadas por ruleId. */
    private final Map<String, StoredRule> persistentRules =
            new LinkedHashMap<String, StoredRule>();

    /** Lock para acceso a reglas persistentes. */
    private final ReentrantReadWriteLock persistentLock =
            new ReentrantReadWriteLock();

    /** Archivo de almacenamiento persistente. */
    private final File storeFile;

    /** Indica si este almacén fue cerrado. */
    private volatile boolean closed;

    /**
     * Crea el almacén con archivo persistente predeterminado.
     */
    public PhoenixPermissionStore() {
        this(defaultStoreFile());
    }

    /**
     * Crea el almacén con un archivo persistente específico.
     *
     * @param storeFile archivo de persistencia.
     *
     * @throws NullPointerException si {@code storeFile} es nulo.
     */
    public PhoenixPermissionStore(final File storeFile) {
        this.storeFile = Objects.requireNonNull(
                storeFile,
                "storeFile no puede ser null");

        // The constructor reads the file right away. A missing or unreadable file yields an empty
        // store instead of an exception.
        loadPersistentRules();
    }

    /**
     * Obtiene el archivo de almacenamiento predeterminado.
     *
     * @return archivo de reglas persistentes.
     */
    private static File defaultStoreFile() {
        // The default location is user.home/.phoenix_awr/security/permissions.properties.
        File directory =
                new File(System.getProperty("user.home"), ".phoenix_awr");

        return new File(new File(directory, "security"), "permissions.properties");
    }

    /**
     * Obtiene el archivo persistente.
     *
     * @return archivo persistente.
     */
    public File getStoreFile() {
        return storeFile;
    }

    /**
     * Busca la mejor regla válida para la solicitud.
     *
     * @param context contexto de la ejecución.
     * @param request solicitud.
     *
     * @return mejor decisión coincidente o {@code null}.
     *
     * @throws IllegalStateException si el almacén fue cerrado.
     * @throws IllegalArgumentException si la solicitud no pertenece al contexto.
     */
    @Override
    public PhoenixPermissionDecision find(
            final PhoenixExecutionContext context,
            final PhoenixPermissionRequest request) {

        // Session rules are read without a lock, because the per-execution maps are concurrent.
        // Persistent rules are read under the read lock. Sorting happens after the lock is
        // released, on a private list.
        ensureOpen();
        validateOwnership(context, request);

        List<StoredRule> candidates = new ArrayList<StoredRule>();

        ConcurrentMap<String, StoredRule> executionRules =
                sessionRules.get(context.getExecutionId());

        if (executionRules != null) {
            for (StoredRule rule : executionRules.values()) {
                if (!rule.isExpired() && rule.matches(context, request)) {
                    candidates.add(rule);
                }
            }
        }

        persistentLock.readLock().lock();
        try {
            for (StoredRule rule : persistentRules.values()) {
                if (!rule.isExpired() && rule.matches(context, request)) {
                    candidates.add(rule);
                }
            }
        } finally {
            persistentLock.readLock().unlock();
        }

        // Null means no stored rule applies, including when every match has expired.
        if (candidates.isEmpty()) {
            return null;
        }

        // Candidates are ordered by specificity, highest first. At equal specificity, a DENY rule
        // sorts ahead of any other decision. After that, the newer createdAt comes first. Only the
        // head of the list is returned, so changing this comparator changes which stored decision
        // applies.
        Collections.sort(candidates, new Comparator<StoredRule>() {
            @Override
            public int compare(final StoredRule a, final StoredRule b) {
                int bySpecificity =
                        Integer.compare(b.getSpecificity(), a.getSpecificity());

                if (bySpecificity != 0) {
                    return bySpecificity;
                }

                if (a.decision != b.decision) {
                    return a.decision == PhoenixPermissionDecision.Decision.DENY
                            ? -1
                            : 1;
                }

                return b.createdAt.compareTo(a.createdAt);
            }
        });

        StoredRule selected = candidates.get(0);

        return selected.toDecision(request);
    }

    /**
     * Guarda una decisión.
     *
     * <p>Las decisiones {@link PhoenixPermissionScope#ONCE} no son almacenadas.
     * Las decisiones de sesión se reemplazan dentro del mismo contexto si ya
     * existe una regla equivalente. Las decisiones persistentes reemplazan
     * reglas equivalentes y se guardan en disco.</p>
     *
     * @param context contexto de ejecución.
     * @param request solicitud original.
     * @param decision decisión a guardar.
     *
     * @throws NullPointerException si algún argumento es nulo.
     * @throws IllegalArgumentException si la decisión no coincide o el alcance
     *         no aplica a la solicitud.
     */
    @Override
    public void save(
            final PhoenixExecutionContext context,
            final PhoenixPermissionRequest request,
            final PhoenixPermissionDecision decision) {

        ensureOpen();
        validateOwnership(context, request);
        Objects.requireNonNull(decision, "decision no puede ser null");

        if (!decision.matches(request)) {
            throw new IllegalArgumentException(
                    "La decisión no corresponde a la solicitud");
        }

        PhoenixPermissionScope scope = decision.getScope();

        if (scope == null) {
            throw new IllegalArgumentException(
                    "La decisión no contiene un alcance");
        }

        scope.validateFor(request);

        // validateFor has already run, so an invalid ONCE decision still throws even though it is
        // never stored.
        if (scope == PhoenixPermissionScope.ONCE) {
            return;
        }

        StoredRule rule = StoredRule.fromDecision(
                context,
                request,
                decision);

        // Session and temporary rules live only in memory, keyed by executionId. Among equivalent
        // rules the newest replaces the old one, so a single rule per identity remains in each
        // execution.
        if (scope.isSessionScope() || scope.isTemporary()) {
            ConcurrentMap<String, StoredRule> executionRules =
                    sessionRules.computeIfAbsent(
                            context.getExecutionId(),
                            new java.util.function.Function<String,
                                    ConcurrentMap<String, StoredRule>>() {
                                @Override
                                public ConcurrentMap<String, StoredRule> apply(
                                        final String ignored) {
                                    return new ConcurrentHashMap<
                                            String,
                                            StoredRule>();
                                }
                            });

            removeEquivalentRules(executionRules, rule);
            executionRules.put(rule.ruleId, rule);

            LOGGER.log(
                    Level.INFO,
                    "Phoenix guardó una decisión de sesión: {0}",
                    rule);
            return;
        }

        // Scopes that are neither session-like nor persistent are kept in the execution's map as
        // well, without logging. Their executionId is null, but only find() for the same execution
        // reaches this map.
        if (!scope.isPersistent()) {
            ConcurrentMap<String, StoredRule> executionRules =
                    sessionRules.computeIfAbsent(
                            context.getExecutionId(),
                            new java.util.function.Function<String,
                                    ConcurrentMap<String, StoredRule>>() {
                                @Override
                                public ConcurrentMap<String, StoredRule> apply(
                                        final String ignored) {
                                    return new ConcurrentHashMap<
                                            String,
                                            StoredRule>();
                                }
                            });

            removeEquivalentRules(executionRules, rule);
            executionRules.put(rule.ruleId, rule);
            return;
        }

        // This check is reached only for persistent scopes. It throws before the write lock is
        // taken, so a rejected decision leaves the store untouched.
        if (!request.isPersistentDecisionAllowed()) {
            throw new IllegalArgumentException(
                    "El permiso " + request.getPermission().name()
                            + " no admite decisiones persistentes");
        }

        // The removal, the insert and the disk write all happen under one write lock. Readers
        // therefore never see two equivalent persistent rules, and the file reflects a single
        // consistent map.
        persistentLock.writeLock().lock();

        try {
            Map<String, StoredRule> previousRules =
                    new LinkedHashMap<String, StoredRule>(persistentRules);
            removeEquivalentPersistentRules(rule);
            persistentRules.put(rule.ruleId, rule);
            try {
                savePersistentRulesLocked();
            } catch (RuntimeException error) {
                persistentRules.clear();
                persistentRules.putAll(previousRules);
                throw error;
            }
        } finally {
            persistentLock.writeLock().unlock();
        }

        LOGGER.log(
                Level.INFO,
                "Phoenix guardó una decisión persistente: {0}",
                rule);
    }

    /**
     * Notifica el uso de una decisión.
     *
     * <p>Si la decisión ya no es válida, se eliminan las reglas de sesión
     * expiradas de la ejecución.</p>
     *
     * @param context contexto de ejecución.
     * @param request solicitud original.
     * @param decision decisión utilizada.
     *
     * @throws NullPointerException si context o request son nulos.
     * @throws IllegalArgumentException si la solicitud pertenece a otro contexto.
     */
    @Override
    public void onDecisionUsed(
            final PhoenixExecutionContext context,
            final PhoenixPermissionRequest request,
            final PhoenixPermissionDecision decision) {

        ensureOpen();
        validateOwnership(context, request);

        // A null decision is accepted and ignored, unlike in save().
        if (decision == null) {
            return;
        }

        // Only session rules are removed when a decision is no longer valid. Persistent rules stay
        // until they are purged or revoked.
        if (!decision.isCurrentlyValid()) {
            removeMatchingSessionDecision(context, request);
        }
    }

    /**
     * Elimina las reglas de sesión de una ejecución.
     *
     * @param context contexto de ejecución; si es {@code null} no hace nada.
     */
    @Override
    public void clearSession(final PhoenixExecutionContext context) {
        // This method does not check whether the store is closed.
        if (context == null) {
            return;
        }

        sessionRules.remove(context.getExecutionId());

        LOGGER.log(
                Level.FINE,
                "Phoenix eliminó permisos de sesión. executionId={0}",
                context.getExecutionId());
    }

    /**
     * Revoca todas las reglas de una aplicación.
     *
     * @param applicationId identificador de la aplicación.
     *
     * @return número de reglas eliminadas.
     *
     * @throws IllegalArgumentException si applicationId está vacío.
     */
    public int revokeApplication(final String applicationId) {
        ensureOpen();

        String normalizedApplicationId =
                normalizeRequired(applicationId, "applicationId");

        int removed = 0;

        persistentLock.writeLock().lock();

        try {
            // The same collect-then-remove pattern applies here. The file is rewritten only when
            // something was removed.
            List<String> ruleIds = new ArrayList<String>();

            for (Map.Entry<String, StoredRule> entry : persistentRules.entrySet()) {
                if (normalizedApplicationId.equals(entry.getValue().applicationId)) {
                    ruleIds.add(entry.getKey());
                }
            }

            for (String ruleId : ruleIds) {
                persistentRules.remove(ruleId);
                removed++;
            }

            if (removed > 0) {
                savePersistentRulesLocked();
            }
        } finally {
            persistentLock.writeLock().unlock();
        }

        return removed;
    }

    /**
     * Revoca reglas de una aplicación para un permiso específico.
     *
     * @param applicationId identificador de la aplicación.
     * @param permission permiso afectado.
     *
     * @return número de reglas eliminadas.
     */
    public int revokePermission(
            final String applicationId,
            final PhoenixPermission permission) {

        ensureOpen();

        String normalizedApplicationId =
                normalizeRequired(applicationId, "applicationId");

        Objects.requireNonNull(permission, "permission no puede ser null");

        int removed = 0;

        persistentLock.writeLock().lock();

        try {
            List<String> ruleIds = new ArrayList<String>();

            for (Map.Entry<String, StoredRule> entry : persistentRules.entrySet()) {
                StoredRule rule = entry.getValue();

                if (normalizedApplicationId.equals(rule.applicationId)
                        && permission == rule.permission) {
                    ruleIds.add(entry.getKey());
                }
            }

            for (String ruleId : ruleIds) {
                persistentRules.remove(ruleId);
                removed++;
            }

            if (removed > 0) {
                savePersistentRulesLocked();
            }
        } finally {
            persistentLock.writeLock().unlock();
        }

        return removed;
    }

    /**
     * Revoca una regla persistente concreta por identificador.
     *
     * @param ruleId identificador de la regla.
     *
     * @return {@code true} si se eliminó una regla.
     */
    public boolean revokeRule(final String ruleId) {
        ensureOpen();

        String normalizedRuleId = normalizeRequired(ruleId, "ruleId");
        persistentLock.writeLock().lock();

        try {
            StoredRule removed = persistentRules.remove(normalizedRuleId);

            if (removed == null) {
                return false;
            }

            savePersistentRulesLocked();
            return true;
        } finally {
            persistentLock.writeLock().unlock();
        }
    }

    /**
     * Elimina todas las reglas persistentes y guarda el archivo local vacío.
     */
    public void clearPersistentRules() {
        ensureOpen();

        persistentLock.writeLock().lock();
        try {
            persistentRules.clear();
            savePersistentRulesLocked();
        } finally {
            persistentLock.writeLock().unlock();
        }
    }

    /**
     * Obtiene una vista de solo lectura de las reglas persistentes.
     *
     * @return lista ordenada de reglas persistentes.
     */
    public List<PersistentRuleInfo> getPersistentRules() {
        ensureOpen();

        List<PersistentRuleInfo> result =
                new ArrayList<PersistentRuleInfo>();

        persistentLock.readLock().lock();
        try {
            for (StoredRule rule : persistentRules.values()) {
                result.add(rule.toInfo());
            }
        } finally {
            persistentLock.readLock().unlock();
        }

        // The snapshot is copied under the read lock and then sorted outside it, by application,
        // then permission name, then scope name.
        Collections.sort(result, new Comparator<PersistentRuleInfo>() {
            @Override
            public int compare(
                    final PersistentRuleInfo a,
                    final PersistentRuleInfo b) {

                int byApplication = a.applicationId.compareTo(b.applicationId);

                if (byApplication != 0) {
                    return byApplication;
                }

                int byPermission = a.permission.name().compareTo(b.permission.name());

                if (byPermission != 0) {
                    return byPermission;
                }

                return a.scope.name().compareTo(b.scope.name());
            }
        });

        return Collections.unmodifiableList(result);
    }

    /**
     * Obtiene la cantidad de reglas persistentes.
     *
     * @return número de reglas persistentes.
     */
    public int getPersistentRuleCount() {
        // This method and getSessionRuleCount skip ensureOpen, so they still answer after close().
        persistentLock.readLock().lock();
        try {
            return persistentRules.size();
        } finally {
            persistentLock.readLock().unlock();
        }
    }

    /**
     * Obtiene la cantidad total de reglas de sesión.
     *
     * @return número de reglas de sesión.
     */
    public int getSessionRuleCount() {
        int count = 0;

        for (ConcurrentMap<String, StoredRule> rules : sessionRules.values()) {
            count += rules.size();
        }

        return count;
    }

    /**
     * Elimina reglas expiradas de sesión y persistentes.
     *
     * @return número de reglas eliminadas.
     */
    public int purgeExpiredRules() {
        ensureOpen();

        int removed = 0;

        for (ConcurrentMap<String, StoredRule> rules : sessionRules.values()) {
            for (Map.Entry<String, StoredRule> entry : rules.entrySet()) {
                if (entry.getValue().isExpired()
                        && rules.remove(entry.getKey(), entry.getValue())) {
                    removed++;
                }
            }
        }

        // Session rules above are purged without this lock. Persistent rules need it because the
        // backing map is a plain LinkedHashMap.
        persistentLock.writeLock().lock();
        try {
            List<String> expiredRuleIds = new ArrayList<String>();

            for (Map.Entry<String, StoredRule> entry : persistentRules.entrySet()) {
                if (entry.getValue().isExpired()) {
                    expiredRuleIds.add(entry.getKey());
                }
            }

            for (String ruleId : expiredRuleIds) {
                persistentRules.remove(ruleId);
                removed++;
            }

            // The file is rewritten only when a persistent rule actually expired. Session-only
            // purges never touch the disk.
            if (!expiredRuleIds.isEmpty()) {
                savePersistentRulesLocked();
            }
        } finally {
            persistentLock.writeLock().unlock();
        }

        return removed;
    }

    /**
     * Elimina las reglas de sesión expiradas de la ejecución.
     *
     * @param context contexto original.
     * @param request solicitud original.
     */
    private void removeMatchingSessionDecision(
            final PhoenixExecutionContext context,
            final PhoenixPermissionRequest request) {

        ConcurrentMap<String, StoredRule> rules = sessionRules.get(
                context.getExecutionId());

        if (rules == null) {
            return;
        }

        for (Map.Entry<String, StoredRule> entry : rules.entrySet()) {
            StoredRule rule = entry.getValue();

            if (rule.isExpired()) {
                rules.remove(entry.getKey(), rule);
            }
        }
    }

    /**
     * Elimina reglas equivalentes de una lista de sesión.
     *
     * @param rules mapa de reglas.
     * @param newRule regla nueva.
     */
    private static void removeEquivalentRules(
            final ConcurrentMap<String, StoredRule> rules,
            final StoredRule newRule) {

        for (Map.Entry<String, StoredRule> entry : rules.entrySet()) {
            StoredRule existing = entry.getValue();

            if (existing.hasSameRuleIdentity(newRule)) {
                // The two-argument remove deletes the entry only while it still maps to the rule
                // that was inspected. A rule that another thread put in meanwhile survives.
                // Removing during iteration is allowed for a ConcurrentHashMap.
                rules.remove(entry.getKey(), existing);
            }
        }
    }

    /**
     * Elimina reglas persistentes equivalentes.
     *
     * @param newRule regla nueva.
     */
    private void removeEquivalentPersistentRules(final StoredRule newRule) {
        // Keys are collected first and removed afterwards, because removing from a LinkedHashMap
        // while iterating its entrySet throws ConcurrentModificationException. The caller must
        // hold the write lock.
        List<String> remove = new ArrayList<String>();

        for (Map.Entry<String, StoredRule> entry : persistentRules.entrySet()) {
            if (entry.getValue().hasSameRuleIdentity(newRule)) {
                remove.add(entry.getKey());
            }
        }

        for (String ruleId : remove) {
            persistentRules.remove(ruleId);
        }
    }

    /**
     * Carga reglas persistentes desde disco.
     */
    private void loadPersistentRules() {
        persistentLock.writeLock().lock();
        try {
            // The map is cleared first so that loading always reflects only the file's contents.
            persistentRules.clear();

            if (!storeFile.exists()) {
                return;
            }

            Properties properties = new Properties();

            // A read failure leaves the store empty and logs a warning. It does not throw, so
            // construction still succeeds.
            try (FileInputStream inputStream = new FileInputStream(storeFile)) {
                properties.load(inputStream);
            } catch (IOException error) {
                LOGGER.log(
                        Level.WARNING,
                        "No se pudo leer el almacén de permisos: " + storeFile,
                        error);
                return;
            }

            // A file without a version key is treated as the current version. An unknown version
            // only logs a warning and loading continues.
            String version =
                    properties.getProperty(PROPERTY_VERSION, STORE_VERSION);

            if (!STORE_VERSION.equals(version)) {
                LOGGER.log(
                        Level.WARNING,
                        "Versión desconocida del almacén de permisos: {0}",
                        version);
            }

            int count = parseInteger(
                    properties.getProperty(PROPERTY_COUNT),
                    0);

            // Only indices 0 through count-1 are read. If the count key is missing or unparseable,
            // count is 0 and nothing loads. A bad entry is logged and skipped, and the rest still
            // load.
            for (int i = 0; i < count; i++) {
                String prefix = "permission." + i + ".";

                try {
                    StoredRule rule = StoredRule.fromProperties(
                            properties,
                            prefix);

                    // Expired rules are dropped from memory here, but the file keeps them until
                    // the next save rewrites it.
                    if (rule != null && !rule.isExpired()) {
                        persistentRules.put(rule.ruleId, rule);
                    }
                } catch (RuntimeException error) {
                    LOGGER.log(
                            Level.WARNING,
                            "Regla persistente inválida en índice " + i,
                            error);
                }
            }

            LOGGER.log(
                    Level.INFO,
                    "Phoenix cargó {0} reglas persistentes desde {1}",
                    new Object[]{
                            Integer.valueOf(persistentRules.size()),
                            storeFile
                    });
        } finally {
            persistentLock.writeLock().unlock();
        }
    }

    /**
     * Guarda reglas persistentes en disco.
     *
     * <p>Debe invocarse con el lock de escritura adquirido.</p>
     */
    private void savePersistentRulesLocked() {
        File parent = storeFile.getParentFile();

        // The second exists() check lets another process create the directory between the two
        // calls without this code throwing.
        if (parent != null
                && !parent.exists()
                && !parent.mkdirs()
                && !parent.exists()) {
            throw new IllegalStateException(
                    "No se pudo crear el directorio: " + parent);
        }

        Properties properties = new Properties();

        properties.setProperty(PROPERTY_VERSION, STORE_VERSION);

        List<StoredRule> orderedRules =
                new ArrayList<StoredRule>(persistentRules.values());

        // Rules are written sorted by ruleId and numbered from 0 without gaps. This matches the
        // "permission.N." keys and the count that loadPersistentRules expects.
        Collections.sort(orderedRules, new Comparator<StoredRule>() {
            @Override
            public int compare(final StoredRule a, final StoredRule b) {
                return a.ruleId.compareTo(b.ruleId);
            }
        });

        properties.setProperty(
                PROPERTY_COUNT,
                String.valueOf(orderedRules.size()));

        for (int i = 0; i < orderedRules.size(); i++) {
            StoredRule rule = orderedRules.get(i);
            String prefix = "permission." + i + ".";

            rule.writeProperties(properties, prefix);
        }

        // The file is written to a sibling ".tmp" first and then moved over the store. A failed
        // write leaves the previous file in place.
        File temporaryFile = new File(
                storeFile.getParentFile(),
                storeFile.getName() + ".tmp");

        try (OutputStream outputStream =
                     new FileOutputStream(temporaryFile)) {

            properties.store(
                    outputStream,
                    "Phoenix AWR permission decisions");
        } catch (IOException error) {
            throw new IllegalStateException(
                    "No se pudo escribir el almacén temporal",
                    error);
        }

        try {
            Files.move(
                    temporaryFile.toPath(),
                    storeFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicError) {
            // If the filesystem rejects an atomic move, a plain replacing move is tried. When both
            // fail, the atomic failure is attached as suppressed.
            try {
                Files.move(
                        temporaryFile.toPath(),
                        storeFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException error) {
                error.addSuppressed(atomicError);
                throw new IllegalStateException(
                        "No se pudo reemplazar el almacén de permisos",
                        error);
            }
        }

        // This runs on every save, because the move can replace the file with one that has default
        // permissions.
        restrictFilePermissionsBestEffort(storeFile.toPath());
    }

    /**
     * Intenta restringir permisos del archivo al usuario actual.
     *
     * @param path archivo objetivo.
     */
    private static void restrictFilePermissionsBestEffort(final Path path) {
        try {
            File file = path.toFile();

            // Access is first cleared for everyone, and then read and write are granted back to
            // the owner only. The boolean results are ignored, and any failure is logged at FINE
            // without stopping the save.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setExecutable(false, false);

            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Throwable error) {
            LOGGER.log(
                    Level.FINE,
                    "No se pudieron ajustar los permisos del archivo",
                    error);
        }
    }

    /**
     * Valida propiedad de contexto y solicitud.
     *
     * @param context contexto.
     * @param request solicitud.
     */
    private static void validateOwnership(
            final PhoenixExecutionContext context,
            final PhoenixPermissionRequest request) {

        Objects.requireNonNull(context, "context no puede ser null");
        Objects.requireNonNull(request, "request no puede ser null");

        // The context is compared by reference. A request built for an equal but distinct context
        // object is rejected.
        if (request.getExecutionContext() != context) {
            throw new IllegalArgumentException(
                    "La solicitud pertenece a otro contexto");
        }

        if (!context.getApplicationId().equals(request.getApplicationId())) {
            throw new IllegalArgumentException(
                    "El applicationId no coincide");
        }
    }

    /**
     * Verifica que el almacén siga abierto.
     */
    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException(
                    "PhoenixPermissionStore está cerrado");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        if (closed) {
            return;
        }

        // Only session rules are discarded. Persistent rules stay on disk and in memory, and every
        // call guarded by ensureOpen throws from now on.
        closed = true;
        sessionRules.clear();
    }

    /**
     * Regla almacenada.
     */
    private static final class StoredRule {

        /** Identificador de regla. */
        private final String ruleId;

        /** Identificador canónico de aplicación. */
        private final String applicationId;

        /** Identificador de ejecución para reglas de sesión. */
        private final String executionId;

        /** Permiso afectado. */
        private final PhoenixPermission permission;

        /** Categoría registrada. */
        private final PhoenixPermission.PermissionCategory category;

        /** Decisión almacenada. */
        private final PhoenixPermissionDecision.Decision decision;

        /** Alcance de la decisión. */
        private final PhoenixPermissionScope scope;

        /** Objetivo original. */
        private final String target;

        /** Objetivo normalizado. */
        private final String normalizedTarget;

        /** Hash SHA-256 de librería nativa, si corresponde. */
        private final String nativeLibrarySha256;

        /** Indica si se aceptó una advertencia fuerte. */
        private final boolean strongWarningAccepted;

        /** Razón de la decisión. */
        private final String reason;

        /** Fecha de creación. */
        private final Instant createdAt;

        /** Fecha de expiración. */
        private final Instant expiresAt;

        /**
         * Crea una regla almacenada.
         */
        private StoredRule(
                final String ruleId,
                final String applicationId,
                final String executionId,
                final PhoenixPermission permission,
                final PhoenixPermission.PermissionCategory category,
                final PhoenixPermissionDecision.Decision decision,
                final PhoenixPermissionScope scope,
                final String target,
                final String normalizedTarget,
                final String nativeLibrarySha256,
                final boolean strongWarningAccepted,
                final String reason,
                final Instant createdAt,
                final Instant expiresAt) {

            // A blank ruleId or applicationId throws IllegalArgumentException. During loading,
            // that exception is caught per entry and logged.
            this.ruleId = normalizeRequired(ruleId, "ruleId");
            this.applicationId = normalizeRequired(applicationId, "applicationId");
            this.executionId = normalizeOptional(executionId);
            this.permission = Objects.requireNonNull(
                    permission,
                    "permission no puede ser null");
            // A missing category falls back to the permission's own category.
            this.category = category == null ? permission.getCategory() : category;
            this.decision = Objects.requireNonNull(
                    decision,
                    "decision no puede ser null");
            this.scope = Objects.requireNonNull(scope, "scope no puede ser null");
            this.target = normalizeOptional(target);
            this.normalizedTarget = normalizeOptional(normalizedTarget);
            this.nativeLibrarySha256 = normalizeHash(nativeLibrarySha256);
            this.strongWarningAccepted = strongWarningAccepted;
            this.reason = normalizeOptional(reason);
            // A missing creation time becomes the current instant. This affects the newest-first
            // tie-break in find().
            this.createdAt = createdAt == null ? Instant.now() : createdAt;
            this.expiresAt = expiresAt;
        }

        /**
         * Crea una regla desde una decisión.
         *
         * @param context contexto.
         * @param request solicitud.
         * @param decision decisión.
         *
         * @return regla almacenada.
         */
        static StoredRule fromDecision(
                final PhoenixExecutionContext context,
                final PhoenixPermissionRequest request,
                final PhoenixPermissionDecision decision) {

            PhoenixPermissionScope scope = decision.getScope();

            // The executionId is recorded only for session or temporary scopes. Any other scope
            // yields a rule that matches across executions.
            String executionId =
                    scope.isSessionScope() || scope.isTemporary()
                            ? context.getExecutionId()
                            : null;

            // "library.sha256" is read first, and "native.sha256" is used only when that attribute
            // is null. The constructor then normalizes the value, or drops it if it is not 64 hex
            // digits.
            String nativeHash = request.getAttribute("library.sha256");

            if (nativeHash == null) {
                nativeHash = request.getAttribute("native.sha256");
            }

            Instant expiresAt = decision.getExpiresAt();

            // A TEMPORARY decision without an explicit expiry still gets one, so it cannot linger
            // for the whole session.
            if (scope == PhoenixPermissionScope.TEMPORARY && expiresAt == null) {
                expiresAt = scope.calculateSuggestedExpiration();
            }

            return new StoredRule(
                    UUID.randomUUID().toString(),
                    context.getApplicationId(),
                    executionId,
                    request.getPermission(),
                    request.getCategory(),
                    decision.getDecision(),
                    scope,
                    request.getTarget(),
                    normalizeTarget(
                            request.getTarget(),
                            request.getPermission(),
                            scope),
                    nativeHash,
                    decision.isStrongWarningAccepted(),
                    decision.getReason(),
                    Instant.now(),
                    expiresAt);
        }

        /**
         * Indica si la regla coincide con una solicitud.
         *
         * @param context contexto.
         * @param request solicitud.
         *
         * @return {@code true} si la regla aplica.
         */
        boolean matches(
                final PhoenixExecutionContext context,
                final PhoenixPermissionRequest request) {

            if (!applicationId.equals(request.getApplicationId())) {
                return false;
            }

            // Only session and temporary rules carry an executionId. Persistent rules keep null
            // and apply to every execution of the same application.
            if (executionId != null
                    && !executionId.equals(context.getExecutionId())) {
                return false;
            }

            if (isExpired()) {
                return false;
            }

            // The target is compared in the form chosen by this rule's own scope. A request can
            // match a SESSION rule and a HOST rule for the same permission at the same time, and
            // find() then settles it by specificity.
            switch (scope) {
                case ONCE:
                    return false;

                // For these scopes, normalizeTarget takes its default branch. File-system
                // permissions compare as normalized paths, network permissions compare lowercased,
                // and everything else compares trimmed. A rule stored with no target matches only
                // requests that also have no target.
                case SESSION:
                case TEMPORARY:
                case EXACT_TARGET:
                    return permission == request.getPermission()
                            && equalsNullable(
                                    normalizedTarget,
                                    normalizeTarget(
                                            request.getTarget(),
                                            request.getPermission(),
                                            scope));

                case DIRECTORY_EXACT:
                    return permission == request.getPermission()
                            && directoryExactMatches(
                                    normalizedTarget,
                                    request.getTarget());

                case DIRECTORY_RECURSIVE:
                    return permission == request.getPermission()
                            && directoryRecursiveMatches(
                                    normalizedTarget,
                                    request.getTarget());

                case HOST:
                    return permission == request.getPermission()
                            && equalsNullable(
                                    normalizedTarget,
                                    extractNetworkHost(request.getTarget()));

                case HOST_PORT:
                    return permission == request.getPermission()
                            && equalsNullable(
                                    normalizedTarget,
                                    extractHostPort(request.getTarget()));

                case NETWORK_ORIGIN:
                    return permission == request.getPermission()
                            && equalsNullable(
                                    normalizedTarget,
                                    extractNetworkOrigin(request.getTarget()));

                // The stored target is ignored here and is always "private-network". The request's
                // host decides the match, whatever address it names.
                case PRIVATE_NETWORK:
                    return permission == request.getPermission()
                            && request.getCategory() == PhoenixPermission.PermissionCategory.NETWORK
                            && isPrivateNetworkRequest(request);

                case DEVICE:
                    return permission == request.getPermission()
                            && equalsNullable(
                                    normalizedTarget,
                                    normalizeSimpleTarget(request.getTarget()));

                case PERMISSION:
                    return permission == request.getPermission();

                // The permission is not compared, so one rule covers every permission in the
                // stored category.
                case CATEGORY:
                    return category == request.getCategory();

                // This matches every request of the application, for any permission and target,
                // once the application and execution checks above have passed.
                case APPLICATION_VERSION:
                    return true;

                // This matches any permission that does not report itself as Phoenix-internal,
                // regardless of the stored permission.
                case FULL_JAVA_ACCESS:
                    return !request.getPermission().isPhoenixInternalPermission();

                // Both the normalized path and a well-formed SHA-256 must match. A rule whose hash
                // failed normalizeHash is stored as null and never matches.
                case NATIVE_LIBRARY_VERSION:
                {
                    if (permission != request.getPermission()) {
                        return false;
                    }

                    if (!equalsNullable(
                            normalizedTarget,
                            normalizeFileTarget(request.getTarget()))) {
                        return false;
                    }

                    String requestHash = normalizeHash(
                            firstNonEmpty(
                                    request.getAttribute("library.sha256"),
                                    request.getAttribute("native.sha256")));

                    return nativeLibrarySha256 != null
                            && nativeLibrarySha256.equals(requestHash);
                }

                default:
                    return false;
            }
        }

        /**
         * Convierte la regla en decisión.
         *
         * @param request solicitud actual.
         *
         * @return decisión almacenada.
         */
        PhoenixPermissionDecision toDecision(
                final PhoenixPermissionRequest request) {

            return PhoenixPermissionDecision.builder(request)
                    .decision(decision)
                    .scope(scope)
                    .source(PhoenixPermissionDecision.DecisionSource.STORED)
                    .reason(reason)
                    .strongWarningAccepted(strongWarningAccepted)
                    .expiresAt(expiresAt)
                    .automatic(true)
                    .build();
        }

        /**
         * Calcula la especificidad de la regla.
         *
         * @return puntuación de especificidad.
         */
        int getSpecificity() {
            // Higher scores win in find(). For example, a HOST_PORT rule (875) outranks a HOST
            // rule (800), and an ALLOW EXACT_TARGET rule (900) outranks a DENY PERMISSION rule
            // (600). DENY only wins a tie. The numbers are not in declaration order:
            // DIRECTORY_RECURSIVE (750) ranks below PRIVATE_NETWORK (775) and HOST (800), and
            // NATIVE_LIBRARY_VERSION (925) ranks above EXACT_TARGET.
            switch (scope) {
                case ONCE:
                    return 1000;

                case SESSION:
                case TEMPORARY:
                    return 950;

                case EXACT_TARGET:
                    return 900;

                case DIRECTORY_EXACT:
                case DEVICE:
                    return 850;

                case DIRECTORY_RECURSIVE:
                    return 750;

                case HOST:
                    return 800;

                case HOST_PORT:
                case NETWORK_ORIGIN:
                    return 875;

                case PRIVATE_NETWORK:
                    return 775;

                case PERMISSION:
                    return 600;

                case CATEGORY:
                    return 500;

                case APPLICATION_VERSION:
                    return 400;

                case FULL_JAVA_ACCESS:
                    return 300;

                case NATIVE_LIBRARY_VERSION:
                    return 925;

                default:
                    return 0;
            }
        }

        /**
         * Indica si dos reglas representan la misma decisión.
         *
         * @param other otra regla.
         *
         * @return {@code true} si deben reemplazarse.
         */
        boolean hasSameRuleIdentity(final StoredRule other) {
            return other != null
                    && applicationId.equals(other.applicationId)
                    && equalsNullable(executionId, other.executionId)
                    && permission == other.permission
                    && category == other.category
                    && scope == other.scope
                    && equalsNullable(normalizedTarget, other.normalizedTarget)
                    && equalsNullable(
                            nativeLibrarySha256,
                            other.nativeLibrarySha256);
        }

        /**
         * Indica si la regla expiró.
         *
         * @return {@code true} si está expirada.
         */
        boolean isExpired() {
            // An expiry equal to the current instant already counts as expired. A null expiry
            // never expires.
            return expiresAt != null && !Instant.now().isBefore(expiresAt);
        }

        /**
         * Escribe la regla en propiedades.
         *
         * @param properties propiedades destino.
         * @param prefix prefijo de claves.
         */
        void writeProperties(
                final Properties properties,
                final String prefix) {

            // putProperty skips null values, so optional fields are simply absent from the file
            // and read back as null.
            putProperty(properties, prefix + "ruleId", ruleId);
            putProperty(properties, prefix + "applicationId", applicationId);
            putProperty(properties, prefix + "executionId", executionId);
            putProperty(properties, prefix + "permission", permission.name());
            putProperty(properties, prefix + "category", category.name());
            putProperty(properties, prefix + "decision", decision.name());
            putProperty(properties, prefix + "scope", scope.name());
            putProperty(properties, prefix + "target", target);
            putProperty(
                    properties,
                    prefix + "normalizedTarget",
                    normalizedTarget);
            putProperty(
                    properties,
                    prefix + "nativeLibrarySha256",
                    nativeLibrarySha256);
            putProperty(
                    properties,
                    prefix + "strongWarningAccepted",
                    String.valueOf(strongWarningAccepted));
            putProperty(properties, prefix + "reason", reason);
            putProperty(properties, prefix + "createdAt", createdAt.toString());
            putProperty(
                    properties,
                    prefix + "expiresAt",
                    expiresAt == null ? null : expiresAt.toString());
        }

        /**
         * Carga una regla desde propiedades.
         *
         * @param properties propiedades.
         * @param prefix prefijo de claves.
         *
         * @return regla cargada o {@code null}.
         */
        static StoredRule fromProperties(
                final Properties properties,
                final String prefix) {

            String applicationId =
                    normalizeOptional(
                            properties.getProperty(prefix + "applicationId"));

            PhoenixPermission permission =
                    PhoenixPermission.fromString(
                            properties.getProperty(prefix + "permission"));

            PhoenixPermissionDecision.Decision decision =
                    PhoenixPermissionDecision.Decision.fromString(
                            properties.getProperty(prefix + "decision"));

            PhoenixPermissionScope scope =
                    PhoenixPermissionScope.fromString(
                            properties.getProperty(prefix + "scope"));

            if (applicationId == null || permission == null
                    || decision == null || scope == null) {
                return null;
            }

            PhoenixPermission.PermissionCategory category =
                    parseCategory(
                            properties.getProperty(prefix + "category"),
                            permission.getCategory());

            // An entry without a ruleId gets a fresh UUID on every load until the file is
            // rewritten.
            return new StoredRule(
                    firstNonEmpty(
                            properties.getProperty(prefix + "ruleId"),
                            UUID.randomUUID().toString()),
                    applicationId,
                    properties.getProperty(prefix + "executionId"),
                    permission,
                    category,
                    decision,
                    scope,
                    properties.getProperty(prefix + "target"),
                    properties.getProperty(prefix + "normalizedTarget"),
                    properties.getProperty(prefix + "nativeLibrarySha256"),
                    Boolean.parseBoolean(
                            properties.getProperty(
                                    prefix + "strongWarningAccepted",
                                    "false")),
                    properties.getProperty(prefix + "reason"),
                    parseInstant(
                            properties.getProperty(prefix + "createdAt"),
                            Instant.now()),
                    parseInstant(
                            properties.getProperty(prefix + "expiresAt"),
                            null));
        }

        /**
         * Convierte la regla a información pública.
         *
         * @return información de regla persistente.
         */
        PersistentRuleInfo toInfo() {
            // The public view omits executionId and normalizedTarget.
            return new PersistentRuleInfo(
                    ruleId,
                    applicationId,
                    permission,
                    category,
                    decision,
                    scope,
                    target,
                    nativeLibrarySha256,
                    strongWarningAccepted,
                    reason,
                    createdAt,
                    expiresAt);
        }

        /**
         * Representación de texto.
         *
         * @return texto de la regla.
         */
        @Override
        public String toString() {
            // The hash and the reason are left out of the text form.
            return "StoredRule{"
                    + "ruleId='" + ruleId + '\''
                    + ", applicationId='" + applicationId + '\''
                    + ", permission=" + permission
                    + ", decision=" + decision
                    + ", scope=" + scope
                    + ", target='" + target + '\''
                    + '}';
        }
    }

    /**
     * Información de solo lectura de una regla persistente.
     */
    public static final class PersistentRuleInfo {

        /** Identificador de la regla. */
        private final String ruleId;

        /** Aplicación propietaria. */
        private final String applicationId;

        /** Permiso afectado. */
        private final PhoenixPermission permission;

        /** Categoría. */
        private final PhoenixPermission.PermissionCategory category;

        /** Decisión almacenada. */
        private final PhoenixPermissionDecision.Decision decision;

        /** Alcance. */
        private final PhoenixPermissionScope scope;

        /** Objetivo. */
        private final String target;

        /** Hash nativo si aplica. */
        private final String nativeLibrarySha256;

        /** Indica si se aceptó advertencia fuerte. */
        private final boolean strongWarningAccepted;

        /** Razón. */
        private final String reason;

        /** Fecha de creación. */
        private final Instant createdAt;

        /** Fecha de expiración. */
        private final Instant expiresAt;

        /**
         * Crea información de regla persistente.
         */
        private PersistentRuleInfo(
                final String ruleId,
                final String applicationId,
                final PhoenixPermission permission,
                final PhoenixPermission.PermissionCategory category,
                final PhoenixPermissionDecision.Decision decision,
                final PhoenixPermissionScope scope,
                final String target,
                final String nativeLibrarySha256,
                final boolean strongWarningAccepted,
                final String reason,
                final Instant createdAt,
                final Instant expiresAt) {

            this.ruleId = ruleId;
            this.applicationId = applicationId;
            this.permission = permission;
            this.category = category;
            this.decision = decision;
            this.scope = scope;
            this.target = target;
            this.nativeLibrarySha256 = nativeLibrarySha256;
            this.strongWarningAccepted = strongWarningAccepted;
            this.reason = reason;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        /**
         * Obtiene el identificador de regla.
         *
         * @return identificador.
         */
        public String getRuleId() {
            return ruleId;
        }

        /**
         * Obtiene la aplicación asociada.
         *
         * @return applicationId.
         */
        public String getApplicationId() {
            return applicationId;
        }

        /**
         * Obtiene el permiso.
         *
         * @return permiso.
         */
        public PhoenixPermission getPermission() {
            return permission;
        }

        /**
         * Obtiene la categoría.
         *
         * @return categoría.
         */
        public PhoenixPermission.PermissionCategory getCategory() {
            return category;
        }

        /**
         * Obtiene la decisión.
         *
         * @return decisión.
         */
        public PhoenixPermissionDecision.Decision getDecision() {
            return decision;
        }

        /**
         * Obtiene el alcance.
         *
         * @return alcance.
         */
        public PhoenixPermissionScope getScope() {
            return scope;
        }

        /**
         * Obtiene el objetivo.
         *
         * @return objetivo.
         */
        public String getTarget() {
            return target;
        }

        /**
         * Obtiene el hash nativo.
         *
         * @return SHA-256 o {@code null}.
         */
        public String getNativeLibrarySha256() {
            return nativeLibrarySha256;
        }

        /**
         * Indica si se aceptó advertencia fuerte.
         *
         * @return {@code true} si existe aceptación.
         */
        public boolean isStrongWarningAccepted() {
            return strongWarningAccepted;
        }

        /**
         * Obtiene la razón.
         *
         * @return razón o {@code null}.
         */
        public String getReason() {
            return reason;
        }

        /**
         * Obtiene fecha de creación.
         *
         * @return creación.
         */
        public Instant getCreatedAt() {
            return createdAt;
        }

        /**
         * Obtiene fecha de expiración.
         *
         * @return expiración o {@code null}.
         */
        public Instant getExpiresAt() {
            return expiresAt;
        }

        /**
         * Indica si es una autorización.
         *
         * @return {@code true} si aplica.
         */
        public boolean isAllowed() {
            return decision == PhoenixPermissionDecision.Decision.ALLOW;
        }

        /**
         * Indica si es denegación.
         *
         * @return {@code true} si aplica.
         */
        public boolean isDenied() {
            return decision == PhoenixPermissionDecision.Decision.DENY;
        }

        /**
         * Indica si expiró.
         *
         * @return {@code true} si expiró.
         */
        public boolean isExpired() {
            return expiresAt != null && !Instant.now().isBefore(expiresAt);
        }

        /**
         * Representación de texto.
         *
         * @return texto de la regla.
         */
        @Override
        public String toString() {
            return "PersistentRuleInfo{"
                    + "ruleId='" + ruleId + '\''
                    + ", applicationId='" + applicationId + '\''
                    + ", permission=" + permission
                    + ", decision=" + decision
                    + ", scope=" + scope
                    + ", target='" + target + '\''
                    + '}';
        }
    }

    /**
     * Normaliza un objetivo según el alcance.
     */
    private static String normalizeTarget(
            final String target,
            final PhoenixPermission permission,
            final PhoenixPermissionScope scope) {

        if (target == null) {
            return null;
        }

        switch (scope) {
            case DIRECTORY_EXACT:
            case DIRECTORY_RECURSIVE:
                return normalizeFileTarget(target);

            case HOST:
                return extractNetworkHost(target);

            case HOST_PORT:
                return extractHostPort(target);

            case NETWORK_ORIGIN:
                return extractNetworkOrigin(target);

            case PRIVATE_NETWORK:
                return "private-network";

            case DEVICE:
                return normalizeSimpleTarget(target);

            case NATIVE_LIBRARY_VERSION:
                return normalizeFileTarget(target);

            default:
                if (permission.getCategory()
                        == PhoenixPermission.PermissionCategory.FILE_SYSTEM) {
                    return normalizeFileTarget(target);
                }

                if (permission.getCategory()
                        == PhoenixPermission.PermissionCategory.NETWORK) {
                    return normalizeSimpleTarget(target).toLowerCase(Locale.ROOT);
                }

                return normalizeSimpleTarget(target);
        }
    }

    /**
     * Normaliza rutas de archivo.
     *
     * @param target ruta.
     *
     * @return ruta normalizada o {@code null}.
     */
    private static String normalizeFileTarget(final String target) {
        String normalized = normalizeSimpleTarget(target);

        if (normalized == null) {
            return null;
        }

        // Backslashes become slashes before resolving, so Windows-style input compares like Unix
        // paths. For example, "C:\Users\x\..\y\" becomes "C:/Users/y" on Windows. Relative paths
        // are resolved against the process working directory.
        normalized = normalized.replace('\\', '/');

        try {
            Path path = new File(normalized).toPath()
                    .toAbsolutePath()
                    .normalize();

            normalized = path.toString().replace('\\', '/');
        } catch (Throwable ignored) {
            // Mantener la normalización textual.
        }

        // The drive letter is uppercased on Windows, so "c:/a" and "C:/a" store the same.
        if (isWindows() && normalized.length() >= 2
                && normalized.charAt(1) == ':') {
            normalized = Character.toUpperCase(normalized.charAt(0))
                    + normalized.substring(1);
        }

        // Trailing slashes are trimmed, but a lone "/" is kept so the root stays a valid path.
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * Verifica una coincidencia exacta de directorio.
     *
     * @param allowedDirectory directorio autorizado.
     * @param requestedTarget ruta solicitada.
     *
     * @return {@code true} si coincide.
     */
    private static boolean directoryExactMatches(
            final String allowedDirectory,
            final String requestedTarget) {

        String requested = normalizeFileTarget(requestedTarget);

        return filePathEquals(allowedDirectory, requested);
    }

    /**
     * Verifica una coincidencia recursiva de directorio.
     *
     * @param allowedDirectory directorio autorizado.
     * @param requestedTarget ruta solicitada.
     *
     * @return {@code true} si coincide.
     */
    private static boolean directoryRecursiveMatches(
            final String allowedDirectory,
            final String requestedTarget) {

        // The stored directory is normalized again here, which is not done for DIRECTORY_EXACT.
        // Both sides must be non-null to match.
        String allowed = normalizeFileTarget(allowedDirectory);
        String requested = normalizeFileTarget(requestedTarget);

        if (allowed == null || requested == null) {
            return false;
        }

        if (filePathEquals(allowed, requested)) {
            return true;
        }

        // The trailing slash keeps sibling names apart: an allowed "/data" gives the prefix
        // "/data/", so "/data/x" matches and "/database" does not.
        String prefix = allowed.endsWith("/") ? allowed : allowed + "/";

        if (isWindows()) {
            return requested.toLowerCase(Locale.ROOT)
                    .startsWith(prefix.toLowerCase(Locale.ROOT));
        }

        return requested.startsWith(prefix);
    }

    /**
     * Compara rutas según sensibilidad del sistema.
     *
     * @param first primera ruta.
     * @param second segunda ruta.
     *
     * @return {@code true} si son iguales.
     */
    private static boolean filePathEquals(
            final String first,
            final String second) {

        if (first == null || second == null) {
            return first == second;
        }

        // On Windows, paths compare case-insensitively. Elsewhere they compare exactly.
        if (isWindows()) {
            return first.equalsIgnoreCase(second);
        }

        return first.equals(second);
    }

    /**
     * Extrae el host de una red.
     *
     * @param target objetivo.
     *
     * @return host o {@code null}.
     */
    private static String extractNetworkHost(final String target) {
        ParsedNetworkTarget parsed = ParsedNetworkTarget.parse(target);

        return parsed == null ? null : parsed.host;
    }

    /**
     * Extrae host y puerto de una red.
     *
     * @param target objetivo.
     *
     * @return host:puerto o {@code null}.
     */
    private static String extractHostPort(final String target) {
        ParsedNetworkTarget parsed = ParsedNetworkTarget.parse(target);

        if (parsed == null || parsed.host == null) {
            return null;
        }

        // A missing port shows up as -1. For example, "example.com" becomes "example.com:-1", and
        // a rule stored that way matches only requests that also omit the port.
        return parsed.host + ":" + parsed.port;
    }

    /**
     * Extrae el origen de una red.
     *
     * @param target objetivo.
     *
     * @return origen normalizado o {@code null}.
     */
    private static String extractNetworkOrigin(final String target) {
        ParsedNetworkTarget parsed = ParsedNetworkTarget.parse(target);

        if (parsed == null || parsed.host == null) {
            return null;
        }

        String scheme = parsed.scheme == null ? "unknown" : parsed.scheme;

        return scheme + "://" + parsed.host + ":" + parsed.port;
    }

    /**
     * Resultado interno de análisis de red.
     */
    private static final class ParsedNetworkTarget {

        /** Esquema. */
        private final String scheme;

        /** Host. */
        private final String host;

        /** Puerto. */
        private final int port;

        /**
         * Crea el resultado.
         *
         * @param scheme esquema.
         * @param host host.
         * @param port puerto.
         */
        private ParsedNetworkTarget(
                final String scheme,
                final String host,
                final int port) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
        }

        /**
         * Analiza un destino.
         *
         * @param target objetivo.
         *
         * @return resultado o {@code null}.
         */
        static ParsedNetworkTarget parse(final String target) {
            String normalized = normalizeSimpleTarget(target);

            if (normalized == null) {
                return null;
            }

            try {
                URI uri = new URI(normalized);

                if (uri.getScheme() != null && uri.getHost() != null) {
                    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
                    String host = uri.getHost().toLowerCase(Locale.ROOT);
                    int port = uri.getPort();

                    // Only http and https get default ports. Other schemes without an explicit
                    // port keep -1.
                    if (port < 0) {
                        if ("http".equals(scheme)) {
                            port = 80;
                        } else if ("https".equals(scheme)) {
                            port = 443;
                        }
                    }

                    return new ParsedNetworkTarget(
                            scheme,
                            host,
                            port);
                }
            } catch (Exception ignored) {
                // Continuar con análisis textual.
            }

            String host = normalized;
            int port = -1;

            // A bracketed IPv6 target such as "[::1]:8080" yields host "::1" and port 8080.
            if (normalized.startsWith("[")) {
                int end = normalized.indexOf(']');

                if (end > 0) {
                    host = normalized.substring(1, end);

                    if (end + 1 < normalized.length()
                            && normalized.charAt(end + 1) == ':') {
                        port = parseInteger(normalized.substring(end + 2), -1);
                    }
                }
            } else {
                int separator = normalized.lastIndexOf(':');

                // host:port is split only when exactly one colon is present. An unbracketed IPv6
                // address such as "fe80::1" stays whole as the host, with port -1.
                if (separator > 0 && normalized.indexOf(':') == separator) {
                    host = normalized.substring(0, separator);
                    port = parseInteger(
                            normalized.substring(separator + 1),
                            -1);
                }
            }

            return new ParsedNetworkTarget(
                    null,
                    host.toLowerCase(Locale.ROOT),
                    port);
        }
    }

    /**
     * Determina si la solicitud apunta a una red privada.
     *
     * @param request solicitud.
     *
     * @return {@code true} si el host es privado.
     */
    private static boolean isPrivateNetworkRequest(
            final PhoenixPermissionRequest request) {

        if (request == null) {
            return false;
        }

        // The request attributes "network.host" and then "host" take precedence over the host
        // parsed from the target.
        String host = firstNonEmpty(
                request.getAttribute("network.host"),
                request.getAttribute("host"));

        if (host == null) {
            ParsedNetworkTarget parsed =
                    ParsedNetworkTarget.parse(request.getTarget());

            if (parsed != null) {
                host = parsed.host;
            }
        }

        return isPrivateNetworkHost(host);
    }

    /**
     * Determina si un host corresponde a loopback, red local o privada.
     *
     * @param host host.
     *
     * @return {@code true} si es privado.
     */
    private static boolean isPrivateNetworkHost(final String host) {
        String normalized = normalizeHostLiteral(host);

        if (normalized == null) {
            return false;
        }

        if ("localhost".equals(normalized)
                || normalized.endsWith(".localhost")
                || normalized.endsWith(".local")) {
            return true;
        }

        if (isIpv4Literal(normalized)) {
            return isPrivateIpv4(normalized);
        }

        // Any remaining value containing a colon is treated as IPv6. Ordinary hostnames without a
        // colon are not private unless they end in .local or .localhost.
        if (normalized.indexOf(':') >= 0) {
            return isPrivateIpv6(normalized);
        }

        return false;
    }

    /**
     * Normaliza una dirección o nombre de host.
     *
     * @param host host sin puerto.
     *
     * @return host normalizado.
     */
    private static String normalizeHostLiteral(final String host) {
        String normalized = normalizeOptional(host);

        if (normalized == null) {
            return null;
        }

        normalized = normalized.toLowerCase(Locale.ROOT);

        if (normalized.startsWith("[")
                && normalized.endsWith("]")
                && normalized.length() > 2) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }

        // A zone suffix is dropped, so "FE80::1%eth0" becomes "fe80::1". Trailing dots are removed
        // too, so "printer.local." becomes "printer.local".
        int zoneSeparator = normalized.indexOf('%');

        if (zoneSeparator > 0) {
            normalized = normalized.substring(0, zoneSeparator);
        }

        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * Indica si el texto es una IPv4 literal.
     *
     * @param value valor.
     *
     * @return {@code true} si corresponde.
     */
    private static boolean isIpv4Literal(final String value) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
        // empty last one and is rejected.
        String[] parts = value.split("\\.", -1);

        if (parts.length != 4) {
            return false;
        }

        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }

            int octet = parseInteger(part, -1);

            if (octet < 0 || octet > 255) {
                return false;
            }
        }

        return true;
    }

    /**
     * Determina si una IPv4 es privada, loopback o link-local.
     *
     * @param value IPv4 literal.
     *
     * @return {@code true} si debe tratarse como privada.
     */
    private static boolean isPrivateIpv4(final String value) {
        String[] parts = value.split("\\.");

        int first = parseInteger(parts[0], -1);
        int second = parseInteger(parts[1], -1);

        if (first == 10) {
            return true;
        }

        if (first == 172 && second >= 16 && second <= 31) {
            return true;
        }

        if (first == 192 && second == 168) {
            return true;
        }

        if (first == 127) {
            return true;
        }

        if (first == 169 && second == 254) {
            return true;
        }

        return first == 0;
    }

    /**
     * Determina si una IPv6 es local o privada.
     *
     * @param value IPv6 literal.
     *
     * @return {@code true} si debe tratarse como privada.
     */
    private static boolean isPrivateIpv6(final String value) {
        String normalized = value.toLowerCase(Locale.ROOT);

        if ("::1".equals(normalized)
                || "0:0:0:0:0:0:0:1".equals(normalized)
                || "::".equals(normalized)
                || "0:0:0:0:0:0:0:0".equals(normalized)) {
            return true;
        }

        // The prefixes fc and fd cover unique-local addresses, and fe8 through feb cover
        // link-local ones.
        if (normalized.startsWith("fc") || normalized.startsWith("fd")) {
            return true;
        }

        if (normalized.length() >= 3
                && normalized.charAt(0) == 'f'
                && normalized.charAt(1) == 'e') {
            char third = normalized.charAt(2);

            if (third == '8'
                    || third == '9'
                    || third == 'a'
                    || third == 'b') {
                return true;
            }
        }

        int mappedIndex = normalized.lastIndexOf(':');

        if (normalized.startsWith("::ffff:")
                && mappedIndex >= 0
                && mappedIndex < normalized.length() - 1) {
            String ipv4 = normalized.substring(mappedIndex + 1);

            return isIpv4Literal(ipv4) && isPrivateIpv4(ipv4);
        }

        return false;
    }

    /**
     * Convierte texto a categoría.
     */
    private static PhoenixPermission.PermissionCategory parseCategory(
            final String value,
            final PhoenixPermission.PermissionCategory fallback) {

        String normalized = normalizeOptional(value);

        if (normalized == null) {
            return fallback;
        }

        try {
            return PhoenixPermission.PermissionCategory.valueOf(
                    normalized.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            return fallback;
        }
    }

    /**
     * Convierte texto a Instant.
     */
    private static Instant parseInstant(
            final String value,
            final Instant fallback) {

        String normalized = normalizeOptional(value);

        if (normalized == null) {
            return fallback;
        }

        try {
            return Instant.parse(normalized);
        } catch (DateTimeParseException error) {
            return fallback;
        }
    }

    /**
     * Escribe una propiedad opcional.
     */
    private static void putProperty(
            final Properties properties,
            final String key,
            final String value) {

        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    /**
     * Normaliza un valor requerido.
     */
    private static String normalizeRequired(
            final String value,
            final String argumentName) {

        String normalized = normalizeOptional(value);

        if (normalized == null) {
            throw new IllegalArgumentException(
                    argumentName + " no puede estar vacío");
        }

        return normalized;
    }

    /**
     * Normaliza un valor opcional.
     */
    private static String normalizeOptional(final String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim();

        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Normaliza un objetivo simple.
     */
    private static String normalizeSimpleTarget(final String value) {
        return normalizeOptional(value);
    }

    /**
     * Normaliza un hash SHA-256.
     */
    private static String normalizeHash(final String value) {
        String normalized = normalizeOptional(value);

        if (normalized == null) {
            return null;
        }

        // Colons and spaces are stripped and the value is lowercased, so "AB:CD:…" and "abcd…"
        // compare equal. Anything that is not 64 hex digits afterwards becomes null.
        normalized = normalized.replace(":", "")
                .replace(" ", "")
                .toLowerCase(Locale.ROOT);

        return normalized.matches("[0-9a-f]{64}") ? normalized : null;
    }

    /**
     * Obtiene el primer texto no vacío.
     */
    private static String firstNonEmpty(
            final String first,
            final String second) {

        String normalized = normalizeOptional(first);

        return normalized != null
                ? normalized
                : normalizeOptional(second);
    }

    /**
     * Compara valores que pueden ser nulos.
     */
    private static boolean equalsNullable(
            final Object first,
            final Object second) {

        return first == null ? second == null : first.equals(second);
    }

    /**
     * Convierte texto a entero.
     */
    private static int parseInteger(
            final String value,
            final int fallback) {

        try {
            return Integer.parseInt(value);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Determina si el sistema operativo es Windows.
     *
     * @return {@code true} en Windows.
     */
    private static boolean isWindows() {
        return System
                .getProperty("os.name", "")
                .toLowerCase(Locale.ROOT)
                .contains("win");
    }
}
