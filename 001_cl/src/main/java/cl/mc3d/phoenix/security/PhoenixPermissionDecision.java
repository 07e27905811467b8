package cl.mc3d.phoenix.security;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Decisión tomada sobre una solicitud de permiso.
 *
 * <p>Una decisión conserva la solicitud de origen por su requestId, identifica la
 * aplicación, el permiso y la decisión, define su alcance temporal y guarda el
 * motivo y la fuente que la generaron.
 *
 * <p>La clase no decide a qué decisión tiene derecho una aplicación. Solo impone
 * coherencia interna: un alcance persistente requiere un permiso que admita
 * decisiones permanentes; autorizar un permiso que sale del sandbox de Java
 * requiere aceptar la advertencia fuerte; y nunca se autorizan permisos
 * internos de Phoenix.
 *
 * <p>La identidad (aplicación, permiso, target, clave de persistencia y
 * requestId) se toma de la {@link PhoenixPermissionRequest} asociada.
 */
public final class PhoenixPermissionDecision {

    /**
     * Resultado final autorizado por Phoenix.
     */
    public enum Decision {

        ALLOW,
        DENY;

        /**
         * Parsing is lenient and never throws: the value is trimmed and upper-cased with
         * Locale.ROOT, so " allow " gives ALLOW. Null, blank or unknown text gives null, so
         * callers must handle a null result.
         */
        public static Decision fromString(String value) {
            if (value == null) {
                return null;
            }

            // Locale.ROOT keeps the upper-casing independent of the default locale. Without it, a
            // locale-specific case mapping could turn an accepted spelling into an unknown name.
            String normalized = value.trim().toUpperCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                return null;
            }

            try {
                return Decision.valueOf(normalized);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    /**
     * Origen de la decisión.
     */
    public enum DecisionSource {

        USER,
        POLICY,
        PHOENIX,
        STORED,
        LEGACY_SECURITY_MANAGER;

        /**
         * Like Decision.fromString, this returns null for null or unknown input instead of
         * throwing.
         */
        public static DecisionSource fromString(String value) {
            if (value == null) {
                return null;
            }

            // Hyphens and spaces become underscores after trimming, so " legacy-security manager "
            // maps to LEGACY_SECURITY_MANAGER. Blank text becomes "", which valueOf rejects, so it
            // also yields null.
            String normalized = value.trim()
                            .replace('-', '_')
                            .replace(' ', '_')
                            .toUpperCase(Locale.ROOT);

            try {
                return DecisionSource.valueOf(normalized);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    private final String decisionId;
    private final Instant createdAt;

    private final Decision decision;
    private final PhoenixPermissionScope scope;
    private final DecisionSource source;

    private final String applicationId;
    private final PhoenixPermission permission;
    private final String target;
    private final String persistenceKey;
    private final String requestId;

    private final String reason;
    private final boolean strongWarningAccepted;
    private final Instant expiresAt;
    private final boolean automatic;

    /**
     * The id and creation instant are generated here and never taken from the builder. Each
     * build() therefore gives a distinct decision, even for identical builder state.
     */
    private PhoenixPermissionDecision(Builder builder) {
        this.decisionId = UUID.randomUUID().toString();
        // createdAt must be set before validate(), which checks expiresAt against it. An expiresAt
        // that is already past or equal to this instant is rejected.
        this.createdAt = Instant.now();

        this.decision = Objects.requireNonNull(
                        builder.decision,
                        "decision no puede ser null");
        this.scope = Objects.requireNonNull(
                        builder.scope,
                        "scope no puede ser null");
        // source defaults to USER in the builder, but source(null) is accepted there. This check
        // is what rejects a null source.
        this.source = Objects.requireNonNull(
                        builder.source,
                        "source no puede ser null");

        // applicationId and persistenceKey are trimmed, and null or blank values throw
        // IllegalArgumentException. target, requestId and reason are also trimmed, but blank
        // becomes null.
        this.applicationId = normalizeRequired(
                        builder.applicationId,
                        "applicationId");

        this.permission = Objects.requireNonNull(
                        builder.permission,
                        "permission no puede ser null");

        this.target = normalizeOptional(builder.target);
        this.persistenceKey = normalizeRequired(
                        builder.persistenceKey,
                        "persistenceKey");
        this.requestId = normalizeOptional(builder.requestId);

        this.reason = normalizeOptional(builder.reason);
        this.strongWarningAccepted = builder.strongWarningAccepted;
        this.expiresAt = builder.expiresAt;
        this.automatic = builder.automatic;

        validate();
    }

    /**
     * Checks run in a fixed order, and the first violation wins. When several rules break at once,
     * the exception message reports only the earliest one.
     */
    private void validate() {
        // This applies to ALLOW and DENY alike. A persistent scope needs a permission that accepts
        // permanent decisions, whatever the outcome.
        if (scope.isPersistent() && !permission.isPersistentDecisionAllowed()) {
            throw new IllegalArgumentException(
                            "El permiso " + permission.name()
                                            + " no permite decisiones permanentes");
        }

        // The strong warning is required only to grant. A DENY never needs it, so every deny
        // factory leaves the flag false.
        if (decision == Decision.ALLOW
                && permission.exitsJavaSandbox()
                && !strongWarningAccepted) {

            throw new IllegalArgumentException(
                            "El permiso " + permission.name()
                                            + " requiere aceptar explícitamente la advertencia de salida del sandbox");
        }

        // The comparison is strict: expiresAt == createdAt fails as well. This matches
        // isCurrentlyValid, which treats the expiry instant itself as already expired.
        if (expiresAt != null && !expiresAt.isAfter(createdAt)) {
            throw new IllegalArgumentException(
                            "expiresAt debe ser posterior a createdAt");
        }

        // Together, the next checks allow an expiry only on TEMPORARY, which requires one. ONCE,
        // SESSION and persistent scopes must not carry one. Any other non-persistent scope is left
        // unconstrained here.
        if (scope == PhoenixPermissionScope.ONCE && expiresAt != null) {
            throw new IllegalArgumentException(
                            "Una decisión ONCE no debe tener expiresAt");
        }

        if (scope.isPersistent() && expiresAt != null) {
            throw new IllegalArgumentException(
                            "Una decisión persistente no debe expirar");
        }

        if (scope == PhoenixPermissionScope.SESSION && expiresAt != null) {
            throw new IllegalArgumentException(
                            "Una decisión SESSION no debe tener expiresAt");
        }

        if (scope == PhoenixPermissionScope.TEMPORARY && expiresAt == null) {
            throw new IllegalArgumentException(
                            "Una decisión TEMPORARY requiere expiresAt");
        }

        // Internal Phoenix permissions can still be denied. Only ALLOW is rejected, whatever the
        // source or the strong-warning flag.
        if (permission.isPhoenixInternalPermission()
                && decision == Decision.ALLOW) {
            throw new IllegalArgumentException(
                            "Los permisos internos de Phoenix no pueden autorizarse");
        }
    }

    /**
     * Devuelve el identificador único de esta decisión.
     *
     * @return identificador de la decisión.
     */
    public String getDecisionId() {
        return decisionId;
    }
    /**
     * Devuelve el instante de creación de esta decisión.
     *
     * @return instante de creación.
     */
    public Instant getCreatedAt() {
        return createdAt;
    }
    /**
     * Devuelve la resolución final autorizada por Phoenix.
     *
     * @return decisión final.
     */
    public Decision getDecision() {
        return decision;
    }
    /**
     * Devuelve el alcance temporal de aplicación de la decisión.
     *
     * @return alcance de la decisión.
     */
    public PhoenixPermissionScope getScope() {
        return scope;
    }
    /**
     * Devuelve el origen de la decisión.
     *
     * @return origen de la decisión.
     */
    public DecisionSource getSource() {
        return source;
    }

    // --------------------------------------------------------------
    // Identidad de la solicitud
    // --------------------------------------------------------------

    /**
     * Devuelve el identificador de aplicación al que aplica la decisión.
     *
     * @return identificador de la aplicación.
     */
    public String getApplicationId() {
        return applicationId;
    }
    /**
     * Devuelve el permiso sobre el que se toma la decisión.
     *
     * @return permiso relacionado.
     */
    public PhoenixPermission getPermission() {
        return permission;
    }
    /**
     * Devuelve el recurso normalizado al que aplica la decisión.
     *
     * @return recurso relacionado, o {@code null} si no aplica.
     */
    public String getTarget() {
        return target;
    }
    /**
     * Devuelve la clave que identifica el permiso para persistencia.
     *
     * @return clave de persistencia.
     */
    public String getPersistenceKey() {
        return persistenceKey;
    }
    /**
     * Devuelve el identificador de la solicitud de permiso asociada.
     *
     * @return requestId relacionado, o {@code null}.
     */
    public String getRequestId() {
        return requestId;
    }

    // --------------------------------------------------------------
    // Información del usuario/policy
    // --------------------------------------------------------------

    /**
     * Devuelve el motivo legible de la decisión.
     *
     * @return motivo, o {@code null} si no se indicó.
     */
    public String getReason() {
        return reason;
    }
    /**
     * Indica si el usuario aceptó la advertencia fuerte requerida.
     *
     * @return {@code true} si se aceptó la advertencia fuerte.
     */
    public boolean isStrongWarningAccepted() {
        return strongWarningAccepted;
    }
    /**
     * Devuelve el instante de expiración de la decisión temporal.
     *
     * @return expiración, o {@code null} si la decisión no expira.
     */
    public Instant getExpiresAt() {
        return expiresAt;
    }
    /**
     * Indica si la decisión fue aplicada automáticamente.
     *
     * @return {@code true} si la decisión fue automática.
     */
    public boolean isAutomatic() {
        return automatic;
    }

    // --------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------

    /**
     * Indica si la decisión concede el permiso.
     *
     * @return {@code true} si la decisión es {@link Decision#ALLOW}.
     */
    public boolean isAllowed() {
        return decision == Decision.ALLOW;
    }
    /**
     * Indica si la decisión deniega el permiso.
     *
     * @return {@code true} si la decisión es {@link Decision#DENY}.
     */
    public boolean isDenied() {
        return decision == Decision.DENY;
    }
    /**
     * Indica si el alcance de la decisión es persistente.
     *
     * @return {@code true} si la decisión debe persistir.
     */
    public boolean isPersistent() {
        return scope.isPersistent();
    }
    /**
     * Indica si la decisión solo aplica durante la sesión actual.
     *
     * @return {@code true} si el alcance es {@link PhoenixPermissionScope#SESSION}.
     */
    public boolean isSessionDecision() {
        return scope == PhoenixPermissionScope.SESSION;
    }
    /**
     * Indica si la decisión aplica a una sola solicitud.
     *
     * @return {@code true} si el alcance es {@link PhoenixPermissionScope#ONCE}.
     */
    public boolean isOneTimeDecision() {
        return scope == PhoenixPermissionScope.ONCE;
    }
    /**
     * Indica si la decisión es temporal.
     *
     * @return {@code true} si el alcance es {@link PhoenixPermissionScope#TEMPORARY}.
     */
    public boolean isTemporaryDecision() {
        return scope == PhoenixPermissionScope.TEMPORARY;
    }
    /**
     * Indica si una autorización sale del sandbox de Java.
     *
     * @return {@code true} si esta decisión autoriza una salida del sandbox.
     */
    public boolean exitsJavaSandbox() {
        // This is true only for a granted decision. A DENY on a sandbox-exiting permission returns
        // false, because nothing leaves the sandbox.
        return isAllowed() && permission.exitsJavaSandbox();
    }

    /**
     * Indica si la decisión sigue vigente.
     *
     * <p>Sin {@code expiresAt} la decisión no expira por tiempo; en caso
     * contrario sigue vigente hasta ese instante.
     *
     * @return {@code true} si la decisión sigue vigente.
     */
    public boolean isCurrentlyValid() {
        // Only time is checked, not scope. A ONCE or SESSION decision without expiresAt reports
        // true indefinitely, so callers must enforce single use or session end themselves.
        if (expiresAt == null) {
            return true;
        }

        // isBefore is strict: at exactly expiresAt the decision is no longer valid.
        return Instant.now().isBefore(expiresAt);
    }

    /**
     * Indica si la decisión coincide con la identidad normalizada de una
     * solicitud.
     *
     * <p>No se compara por requestId.
     *
     * @param request solicitud a comparar.
     * @return {@code true} si aplica a la misma identidad.
     */
    public boolean matches(PhoenixPermissionRequest request) {
        // Identity is the triple applicationId, permission and persistenceKey. target and
        // requestId are not compared, so two requests with the same key but different targets both
        // match.
        if (request == null) {
            return false;
        }

        // applicationId is never null here, so a request with a null applicationId simply fails to
        // match. The comparison is exact and case-sensitive.
        if (!applicationId.equals(request.getApplicationId())) {
            return false;
        }

        // The permission is compared by reference.
        if (permission != request.getPermission()) {
            return false;
        }

        return persistenceKey.equals(request.getPersistenceKey());
    }

    /**
     * Indica si puede aplicarse a una solicitud dada.
     *
     * @param request solicitud a evaluar.
     * @return {@code true} si sigue vigente y coincide con {@code request}.
     */
    public boolean canApplyTo(PhoenixPermissionRequest request) {
        // The time check runs first, so an expired decision never reaches the identity comparison.
        return isCurrentlyValid() && matches(request);
    }

    /**
     * Devuelve un resumen apto para logs de auditoría.
     *
     * @return resumen de auditoría para logs.
     */
    public String toAuditSummary() {
        // The summary omits reason, persistenceKey, strongWarningAccepted and expiresAt. target
        // and requestId appear only when present.
        StringBuilder sb = new StringBuilder();

        sb.append("decisionId=").append(decisionId);
        sb.append(", decision=").append(decision.name());
        sb.append(", scope=").append(scope.name());
        sb.append(", source=").append(source.name());
        sb.append(", applicationId=").append(applicationId);
        sb.append(", permission=").append(permission.name());

        if (target != null) {
            sb.append(", target=").append(target);
        }

        if (requestId != null) {
            sb.append(", requestId=").append(requestId);
        }

        sb.append(", automatic=").append(automatic);

        return sb.toString();
    }

    // --------------------------------------------------------------
    // Builder y factories
    // --------------------------------------------------------------

    /**
     * Crea un builder vinculado a una solicitud.
     *
     * @param request solicitud desde la cual se toma la identidad base.
     * @return builder inicializado con datos consistentes con la solicitud.
     */
    public static Builder builder(PhoenixPermissionRequest request) {
        // The Builder constructor is private and this is the only place that creates one. As a
        // result, every builder carries a non-null request, and build() always runs
        // scope.validateFor.
        Objects.requireNonNull(request, "request no puede ser null");

        // Identity fields are copied from the request. Later calls to the public setters still
        // overwrite them before build().
        return new Builder()
                        .request(request)
                        .applicationId(request.getApplicationId())
                        .permission(request.getPermission())
                        .target(request.getTarget())
                        .persistenceKey(request.getPersistenceKey())
                        .requestId(request.getRequestId());
    }

    /**
     * Permite una sola operación.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @return decisión permitir una vez.
     */
    public static PhoenixPermissionDecision allowOnce(
                    PhoenixPermissionRequest request,
                    String reason) {

        // This overload always passes false for the strong warning. For a permission that exits
        // the Java sandbox, build() throws, so use the three-argument overload.
        return builder(request)
                        .decision(Decision.ALLOW)
                        .scope(PhoenixPermissionScope.ONCE)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .strongWarningAccepted(false)
                        .build();
    }

    /**
     * Permite una sola operación con confirmación explícita del riesgo.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @param strongWarningAccepted indica si se aceptó la advertencia fuerte.
     * @return decisión permitir una vez con confirmación de riesgo.
     */
    public static PhoenixPermissionDecision allowOnce(
                    PhoenixPermissionRequest request,
                    String reason,
                    boolean strongWarningAccepted) {

        return builder(request)
                        .decision(Decision.ALLOW)
                        .scope(PhoenixPermissionScope.ONCE)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .strongWarningAccepted(strongWarningAccepted)
                        .build();
    }

    /**
     * Permite para la sesión actual.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @param strongWarningAccepted indica si se aceptó la advertencia fuerte.
     * @return decisión permitir durante la sesión.
     */
    public static PhoenixPermissionDecision allowSession(
                    PhoenixPermissionRequest request,
                    String reason,
                    boolean strongWarningAccepted) {

        return builder(request)
                        .decision(Decision.ALLOW)
                        .scope(PhoenixPermissionScope.SESSION)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .strongWarningAccepted(strongWarningAccepted)
                        .build();
    }

    /**
     * Convenience: permanente sobre el target exacto.
     *
     * <p>Internamente usa EXACT_TARGET.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @param strongWarningAccepted indica si se aceptó la advertencia fuerte.
     * @return decisión permanente sobre el target exacto.
     */
    public static PhoenixPermissionDecision allowPermanent(
                    PhoenixPermissionRequest request,
                    String reason,
                    boolean strongWarningAccepted) {

        // This produces the same decision as allowExactTarget: EXACT_TARGET scope from USER.
        return builder(request)
                        .decision(Decision.ALLOW)
                        .scope(PhoenixPermissionScope.EXACT_TARGET)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .strongWarningAccepted(strongWarningAccepted)
                        .build();
    }

    /**
     * Permanente sobre target exacto.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @param strongWarningAccepted indica si se aceptó la advertencia fuerte.
     * @return decisión permanente sobre target exacto.
     */
    public static PhoenixPermissionDecision allowExactTarget(
                    PhoenixPermissionRequest request,
                    String reason,
                    boolean strongWarningAccepted) {

        return builder(request)
                        .decision(Decision.ALLOW)
                        .scope(PhoenixPermissionScope.EXACT_TARGET)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .strongWarningAccepted(strongWarningAccepted)
                        .build();
    }

    /**
     * Permite conexión a host:puerto exacto.
     *
     * @param request solicitud de red a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @return decisión con alcance HOST_PORT.
     */
    public static PhoenixPermissionDecision allowHostPort(
                    PhoenixPermissionRequest request,
                    String reason) {

        // The strong warning keeps its default of false. For a sandbox-exiting permission, this
        // factory throws in validate().
        return builder(request)
                        .decision(Decision.ALLOW)
                        .scope(PhoenixPermissionScope.HOST_PORT)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .build();
    }

    /**
     * Permite una versión exacta de librería nativa.
     *
     * @param request solicitud de librería nativa a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @return decisión con alcance NATIVE_LIBRARY_VERSION y advertencia fuerte aceptada.
     */
    public static PhoenixPermissionDecision allowNativeLibraryVersion(
                    PhoenixPermissionRequest request,
                    String reason) {

        // The strong warning is always set to true here. The sandbox check can never reject this
        // factory; only the scope and persistence checks still apply.
        return builder(request)
                        .decision(Decision.ALLOW)
                        .scope(PhoenixPermissionScope.NATIVE_LIBRARY_VERSION)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .strongWarningAccepted(true)
                        .build();
    }

    /**
     * Deniega solo esta operación.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @return decisión denegar una vez.
     */
    public static PhoenixPermissionDecision denyOnce(
                    PhoenixPermissionRequest request,
                    String reason) {

        return builder(request)
                        .decision(Decision.DENY)
                        .scope(PhoenixPermissionScope.ONCE)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .build();
    }

    /**
     * Deniega durante la sesión actual.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @return decisión denegar durante la sesión.
     */
    public static PhoenixPermissionDecision denySession(
                    PhoenixPermissionRequest request,
                    String reason) {

        return builder(request)
                        .decision(Decision.DENY)
                        .scope(PhoenixPermissionScope.SESSION)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .build();
    }

    /**
     * Deniega para el target exacto.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @return decisión permanente de denegación para el target exacto.
     */
    public static PhoenixPermissionDecision denyPermanent(
                    PhoenixPermissionRequest request,
                    String reason) {

        return builder(request)
                        .decision(Decision.DENY)
                        .scope(PhoenixPermissionScope.EXACT_TARGET)
                        .source(DecisionSource.USER)
                        .reason(reason)
                        .build();
    }

    /**
     * Denegación automática de una sola operación de red pendiente de
     * autorización.
     *
     * <p>Solo admite solicitudes de la categoría NETWORK.
     *
     * @param request solicitud de red bloqueada.
     * @return decisión automática de bloqueo pendiente.
     */
    public static PhoenixPermissionDecision pendingNetworkAuthorization(PhoenixPermissionRequest request) {
        // The category is checked before the builder is created. A non-network request fails with
        // this message and never reaches scope validation.
        Objects.requireNonNull(request, "request no puede ser null");
        if (request.getCategory() != PhoenixPermission.PermissionCategory.NETWORK) {
            throw new IllegalArgumentException(
                    "pendingNetworkAuthorization solo admite solicitudes de red");
        }
        // The reason is fixed, and the decision is marked automatic with source PHOENIX. ONCE
        // scope means it carries no expiry.
        return builder(request)
                .decision(Decision.DENY)
                .scope(PhoenixPermissionScope.ONCE)
                .source(DecisionSource.PHOENIX)
                .reason("Blocked pending network authorization")
                .automatic(true)
                .build();
    }

    /**
     * Denegación automática de Phoenix durante la sesión actual.
     *
     * @param request solicitud a la que se asocia la decisión.
     * @param reason motivo opcional.
     * @return decisión automática de denegación durante la sesión.
     */
    public static PhoenixPermissionDecision automaticDeny(
                    PhoenixPermissionRequest request,
                    String reason) {

        // Unlike pendingNetworkAuthorization, this denial lasts for the SESSION scope, and the
        // caller supplies the reason.
        return builder(request)
                        .decision(Decision.DENY)
                        .scope(PhoenixPermissionScope.SESSION)
                        .source(DecisionSource.PHOENIX)
                        .reason(reason)
                        .automatic(true)
                        .build();
    }

    /**
     * Builder de {@link PhoenixPermissionDecision}.
     */
    public static final class Builder {

        /**
         * This is kept only so build() can check the chosen scope against the originating request.
         * It is not copied into the decision.
         */
        private PhoenixPermissionRequest request;
        /**
         * There is no default decision. If decision(...) is never called, build() fails with a
         * NullPointerException.
         */
        private Decision decision;
        /**
         * Defaults are ONCE scope and USER source. A builder that only sets decision produces a
         * user decision for a single operation.
         */
        private PhoenixPermissionScope scope = PhoenixPermissionScope.ONCE;
        private DecisionSource source = DecisionSource.USER;

        private String applicationId;
        private PhoenixPermission permission;
        private String target;
        private String persistenceKey;
        private String requestId;

        private String reason;
        private boolean strongWarningAccepted;
        private Instant expiresAt;
        private boolean automatic;

        private Builder() {
        }

        /**
         * Enlaza el builder con la solicitud que originó la decisión.
         *
         * @param request solicitud asociada.
         * @return el mismo builder.
         */
        private Builder request(PhoenixPermissionRequest request) {
            this.request = request;
            return this;
        }

        /**
         * Define la resolución final autorizada por Phoenix.
         *
         * @param decision resultado de la decisión.
         * @return el mismo builder.
         */
        public Builder decision(Decision decision) {
            this.decision = decision;
            return this;
        }

        /**
         * Define la duración de aplicación de la decisión.
         *
         * @param scope alcance de la decisión.
         * @return el mismo builder.
         */
        public Builder scope(PhoenixPermissionScope scope) {
            // Unlike the other setters, a null scope is rejected at once here, not later in the
            // constructor.
            this.scope = Objects.requireNonNull(
                            scope,
                            "scope no puede ser null");
            return this;
        }

        /**
         * Define el origen que produjo la decisión.
         *
         * @param source origen de la decisión.
         * @return el mismo builder.
         */
        public Builder source(DecisionSource source) {
            this.source = source;
            return this;
        }

        /**
         * Define el identificador de aplicación asociado.
         *
         * @param applicationId identificador de aplicación.
         * @return el mismo builder.
         */
        public Builder applicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Define el permiso que se resuelve.
         *
         * @param permission permiso resuelto.
         * @return el mismo builder.
         */
        public Builder permission(PhoenixPermission permission) {
            this.permission = permission;
            return this;
        }

        /**
         * Define el recurso normalizado sobre el que aplica la decisión.
         *
         * @param target recurso relacionado, o {@code null}.
         * @return el mismo builder.
         */
        public Builder target(String target) {
            this.target = target;
            return this;
        }

        /**
         * Define la clave de persistencia para aplicar la decisión.
         *
         * @param persistenceKey clave de persistencia.
         * @return el mismo builder.
         */
        public Builder persistenceKey(String persistenceKey) {
            this.persistenceKey = persistenceKey;
            return this;
        }

        /**
         * Asocia el requestId de la solicitud generadora.
         *
         * @param requestId identificador de la solicitud asociada.
         * @return el mismo builder.
         */
        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Define el motivo legible de la decisión.
         *
         * @param reason motivo de la decisión.
         * @return el mismo builder.
         */
        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        /**
         * Indica si se aceptó el riesgo adicional requerido.
         *
         * @param strongWarningAccepted {@code true} si se aceptó la advertencia fuerte.
         * @return el mismo builder.
         */
        public Builder strongWarningAccepted(boolean strongWarningAccepted) {
            this.strongWarningAccepted = strongWarningAccepted;
            return this;
        }

        /**
         * Define el instante de expiración de la decisión temporal.
         *
         * @param expiresAt instante de expiración.
         * @return el mismo builder.
         */
        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        /**
         * Marca si la decisión fue tomada de forma automática.
         *
         * @param automatic {@code true} si la decisión fue automática.
         * @return el mismo builder.
         */
        public Builder automatic(boolean automatic) {
            this.automatic = automatic;
            return this;
        }

        /**
         * Construye la decisión después de validar coherencia interna.
         *
         * @return instancia inmutable.
         */
        public PhoenixPermissionDecision build() {
            // Scope-versus-request validation runs before the constructor. A scope that doesn't
            // suit the request fails before any field or coherence check.
            if (request != null) {
                scope.validateFor(request);
            }
            return new PhoenixPermissionDecision(this);
        }
    }

    /**
     * A null value and a whitespace-only value both throw the same "no puede estar vacío" message.
     */
    private static String normalizeRequired(String value, String argumentName) {
        String normalized = normalizeOptional(value);

        if (normalized == null) {
            throw new IllegalArgumentException(
                            argumentName + " no puede estar vacío");
        }

        return normalized;
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim();
        // Blank text is turned into null, so callers never see an empty string for an optional
        // field.
        return normalized.isEmpty() ? null : normalized;
    }

    @Override
    public String toString() {
        // Unlike toAuditSummary, this always lists every field except reason, persistenceKey and
        // createdAt. A missing target or requestId prints as 'null'.
        return "PhoenixPermissionDecision{"
                        + "decisionId='" + decisionId + '\''
                        + ", decision=" + decision
                        + ", scope=" + scope
                        + ", source=" + source
                        + ", applicationId='" + applicationId + '\''
                        + ", permission=" + permission
                        + ", target='" + target + '\''
                        + ", requestId='" + requestId + '\''
                        + ", strongWarningAccepted=" + strongWarningAccepted
                        + ", expiresAt=" + expiresAt
                        + ", automatic=" + automatic
                        + '}';
    }
}
