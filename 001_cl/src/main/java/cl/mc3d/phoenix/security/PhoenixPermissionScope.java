/*
 * Defines the scopes a user can attach to a permission decision, each constant fixing a label, a
 * lifetime, the kind of target it covers and three flags: persistent, target required and broad.
 * The boolean queries derive from lifetime and target kind, supports matches a scope against a
 * permission's category and properties, and validateFor combines that with the flags and the
 * request's blocking status, throwing IllegalArgumentException at the first failed rule.
 * defaultFor and persistentExactFor pick a scope for a given request, and fromString turns typed
 * text or aliases into a constant.
 */
package cl.mc3d.phoenix.security;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

public enum PhoenixPermissionScope {

    // El consentimiento solo aplica a la solicitud actual.
    ONCE(
            "Once",
            "Applies only to the current permission request.",
            ScopeLifetime.ONE_USE,
            ScopeTarget.EXACT_REQUEST,
            false,
            false,
            false),

    // El consentimiento dura mientras la misma ejecución de Phoenix permanezca activa.
    SESSION(
            "This session",
            "Applies while the current Phoenix execution remains active.",
            ScopeLifetime.EXECUTION,
            ScopeTarget.EXACT_TARGET,
            false,
            true,
            false),

    // Consentimiento duradero sobre un destino exacto.
    EXACT_TARGET(
            "Always for this target",
            "Applies to the exact file, host, device or resource requested.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.EXACT_TARGET,
            true,
            true,
            false),

    // Permite el directorio exacto, pero no sus descendientes.
    DIRECTORY_EXACT(
            "Always for this directory",
            "Applies to the exact directory requested.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.DIRECTORY_EXACT,
            true,
            true,
            false),

    // Permite el directorio seleccionado y todos sus descendientes.
    DIRECTORY_RECURSIVE(
            "Always for this directory and subdirectories",
            "Applies recursively to the selected directory and its descendants.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.DIRECTORY_RECURSIVE,
            true,
            true,
            true),

    // Permite conexiones de red hacia el host seleccionado.
    HOST(
            "Always for this host",
            "Applies to network connections targeting the selected host.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.HOST,
            true,
            true,
            false),

    // Permite únicamente el puerto solicitado sobre el host solicitado.
    HOST_PORT(
            "Always for this host and port",
            "Applies to the exact host and port requested.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.HOST_PORT,
            true,
            true,
            false),

    // Permite únicamente el mismo origen de red compuesto por esquema, host y puerto.
    NETWORK_ORIGIN(
            "Always for this network origin",
            "Applies to the same scheme, host and port.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.NETWORK_ORIGIN,
            true,
            true,
            false),

    // Permite destinos privados, link-local o loopback. Es deliberadamente amplio.
    PRIVATE_NETWORK(
            "Always for private and local networks",
            "Applies to private, loopback and link-local network destinations.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.PRIVATE_NETWORK,
            true,
            false,
            true),

    // Permite el dispositivo de hardware exacto solicitado.
    DEVICE(
            "Always for this device",
            "Applies to the exact hardware device requested.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.DEVICE,
            true,
            true,
            false),

    // Permite el mismo permiso para cualquier target.
    PERMISSION(
            "Always allow this capability",
            "Applies to every target requested for this capability.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.ANY_TARGET,
            true,
            false,
            true),

    // Permite cualquier posible solicitud de la categoría.
    CATEGORY(
            "Always allow this category",
            "Applies to every permission within the selected category.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.PERMISSION_CATEGORY,
            true,
            false,
            true),

    // Consentimiento persistente vinculado a una versión exacta de la aplicación.
    APPLICATION_VERSION(
            "Always for this application version",
            "Applies to the exact application version identified by Phoenix.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.APPLICATION_VERSION,
            true,
            false,
            true),

    // Desactiva las protecciones individuales para una versión exacta de la aplicación.
    FULL_JAVA_ACCESS(
            "Full Java access for this version",
            "Disables individual Java capability restrictions for this application version.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.APPLICATION_VERSION,
            true,
            false,
            true),

    // Autoriza código nativo únicamente para la biblioteca identificada por su hash criptográfico.
    NATIVE_LIBRARY_VERSION(
            "Native access for this library version",
            "Authorizes the exact native library identified by its cryptographic hash.",
            ScopeLifetime.PERSISTENT,
            ScopeTarget.NATIVE_LIBRARY_VERSION,
            true,
            true,
            true),

    // Consentimiento válido hasta una fecha y hora de expiración.
    TEMPORARY(
            "Temporarily",
            "Applies until the configured expiration time.",
            ScopeLifetime.EXPIRING,
            ScopeTarget.EXACT_TARGET,
            false,
            true,
            false);

    /**
     * ONE_USE belongs only to ONCE, EXECUTION only to SESSION and EXPIRING only to TEMPORARY;
     * every other constant is PERSISTENT.
     */
    public enum ScopeLifetime {
        ONE_USE,
        EXECUTION,
        EXPIRING,
        PERSISTENT
    }

    /**
     * Values are shared: EXACT_TARGET is used by SESSION, EXACT_TARGET and TEMPORARY, and
     * APPLICATION_VERSION by both APPLICATION_VERSION and FULL_JAVA_ACCESS, so the target kind
     * alone does not identify the scope.
     */
    public enum ScopeTarget {
        EXACT_REQUEST,
        EXACT_TARGET,
        DIRECTORY_EXACT,
        DIRECTORY_RECURSIVE,
        HOST,
        HOST_PORT,
        NETWORK_ORIGIN,
        PRIVATE_NETWORK,
        DEVICE,
        ANY_TARGET,
        PERMISSION_CATEGORY,
        APPLICATION_VERSION,
        NATIVE_LIBRARY_VERSION
    }

    private final String        displayName;
    private final String        description;
    private final ScopeLifetime lifetime;
    private final ScopeTarget   targetType;
    /**
     * Set for exactly the constants whose lifetime is PERSISTENT; validateFor refuses them when
     * the permission disallows persistent decisions.
     */
    private final boolean       persistent;
    /**
     * Cleared for ONCE, PRIVATE_NETWORK, PERMISSION, CATEGORY, APPLICATION_VERSION and
     * FULL_JAVA_ACCESS; every other scope makes validateFor demand a non-blank target.
     */
    private final boolean       targetRequired;
    /**
     * Set for DIRECTORY_RECURSIVE, PRIVATE_NETWORK, PERMISSION, CATEGORY, APPLICATION_VERSION,
     * FULL_JAVA_ACCESS and NATIVE_LIBRARY_VERSION.
     */
    private final boolean       broadScope;

    /**
     * The booleans are positional in the order persistent, targetRequired, broadScope, so swapping
     * two in a constant changes validation without any error.
     */
    PhoenixPermissionScope(String displayName,
                           String description,
                           ScopeLifetime lifetime,
                           ScopeTarget targetType,
                           boolean persistent,
                           boolean targetRequired,
                           boolean broadScope) {
        this.displayName = displayName;
        this.description = description;
        this.lifetime = lifetime;
        this.targetType = targetType;
        this.persistent = persistent;
        this.targetRequired = targetRequired;
        this.broadScope = broadScope;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public ScopeLifetime getLifetime() {
        return lifetime;
    }

    public ScopeTarget getTargetType() {
        return targetType;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isTargetRequired() {
        return targetRequired;
    }

    public boolean isBroadScope() {
        return broadScope;
    }

    public boolean isOneTime() {
        return lifetime == ScopeLifetime.ONE_USE;
    }

    public boolean isSessionScope() {
        return lifetime == ScopeLifetime.EXECUTION;
    }

    public boolean isTemporary() {
        return lifetime == ScopeLifetime.EXPIRING;
    }

    /**
     * Same test as isTemporary; TEMPORARY is also the only scope with a suggested duration.
     */
    public boolean hasExpiration() {
        return lifetime == ScopeLifetime.EXPIRING;
    }

    public boolean appliesToExactRequest() {
        return targetType == ScopeTarget.EXACT_REQUEST;
    }

    /**
     * True for SESSION, EXACT_TARGET and TEMPORARY, not only the EXACT_TARGET constant.
     */
    public boolean appliesToExactTarget() {
        return targetType == ScopeTarget.EXACT_TARGET;
    }

    public boolean appliesToAnyTarget() {
        return targetType == ScopeTarget.ANY_TARGET;
    }

    public boolean isDirectoryScope() {
        return targetType == ScopeTarget.DIRECTORY_EXACT
                || targetType == ScopeTarget.DIRECTORY_RECURSIVE;
    }

    public boolean isRecursiveDirectoryScope() {
        return targetType == ScopeTarget.DIRECTORY_RECURSIVE;
    }

    /**
     * The same four scopes that supports limits to NETWORK permissions.
     */
    public boolean isNetworkScope() {
        return targetType == ScopeTarget.HOST
                || targetType == ScopeTarget.HOST_PORT
                || targetType == ScopeTarget.NETWORK_ORIGIN
                || targetType == ScopeTarget.PRIVATE_NETWORK;
    }

    public boolean isNativeScope() {
        return targetType == ScopeTarget.NATIVE_LIBRARY_VERSION;
    }

    /**
     * True for the seven broad constants; FULL_JAVA_ACCESS and NATIVE_LIBRARY_VERSION are named
     * explicitly and are broad as well.
     */
    public boolean requiresStrongWarning() {
        return broadScope
                || this == FULL_JAVA_ACCESS
                || this == NATIVE_LIBRARY_VERSION;
    }

    /**
     * A null permission is never supported. ONCE, SESSION, EXACT_TARGET and TEMPORARY accept any
     * permission, internal ones included, since blocking is checked in validateFor; location
     * scopes need the matching category, and the capability-wide scopes need a user-authorizable,
     * non-internal permission, while FULL_JAVA_ACCESS only excludes internal ones.
     */
    public boolean supports(PhoenixPermission permission) {
        if (permission == null) {
            return false;
        }

        switch (this) {
            case ONCE:
            case SESSION:
            case EXACT_TARGET:
            case TEMPORARY:
                return true;

            case DIRECTORY_EXACT:
            case DIRECTORY_RECURSIVE:
                return permission.getCategory()
                        == PhoenixPermission.PermissionCategory.FILE_SYSTEM;

            case HOST:
            case HOST_PORT:
            case NETWORK_ORIGIN:
            case PRIVATE_NETWORK:
                return permission.getCategory()
                        == PhoenixPermission.PermissionCategory.NETWORK;

            case DEVICE:
                return permission.getCategory()
                        == PhoenixPermission.PermissionCategory.HARDWARE;

            case PERMISSION:
            case CATEGORY:
            case APPLICATION_VERSION:
                return permission.isUserAuthorizable()
                        && !permission.isPhoenixInternalPermission();

            case FULL_JAVA_ACCESS:
                return !permission.isPhoenixInternalPermission();

            // Accepts any permission that leaves the sandbox, not only NATIVE_CODE ones.
            case NATIVE_LIBRARY_VERSION:
                return permission.exitsJavaSandbox()
                        || permission.getCategory()
                        == PhoenixPermission.PermissionCategory.NATIVE_CODE;

            default:
                return false;
        }
    }

    /**
     * Rules run in a fixed order and the first failure throws: compatibility, target presence,
     * persistence allowed, then blocking. TEMPORARY is not persistent, so for a blocked request
     * with a target it passes the persistence rule and fails only at the last one; SESSION passes
     * the last rule but still needs a target.
     */
    public void validateFor(PhoenixPermissionRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request no puede ser null");
        }

        if (!supports(request.getPermission())) {
            throw new IllegalArgumentException(
                    "El alcance " + name()
                    + " no es compatible con "
                    + request.getPermission().name());
        }

        if (targetRequired
                && (request.getTarget() == null
                || request.getTarget().trim().isEmpty())) {
            throw new IllegalArgumentException(
                    "El alcance " + name() + " requiere un target");
        }

        if (persistent && !request.isPersistentDecisionAllowed()) {
            throw new IllegalArgumentException(
                    "El permiso " + request.getPermission().name()
                    + " no permite decisiones persistentes");
        }

        // A blocked request may take only ONCE or SESSION, neither of which is persistent.
        if (request.mustBeAutomaticallyBlocked()
                && this != ONCE
                && this != SESSION) {
            throw new IllegalArgumentException(
                    "Una capacidad interna de Phoenix no puede recibir un alcance persistente");
        }
    }

    /**
     * Fixed at 15 minutes and only for TEMPORARY; every other scope gets null.
     */
    public Duration getSuggestedDuration() {
        if (this != TEMPORARY) {
            return null;
        }

        return Duration.ofMinutes(15);
    }

    /**
     * Measured from the moment of the call, so each call returns a later instant.
     */
    public Instant calculateSuggestedExpiration() {
        Duration duration = getSuggestedDuration();

        return duration == null
                ? null
                : Instant.now().plus(duration);
    }

    /**
     * Trims, maps '-' and ' ' to '_' and uppercases with Locale.ROOT, then checks aliases before
     * enum names: "this session" becomes THIS_SESSION and maps to SESSION, while
     * "directory-recursive" matches DIRECTORY_RECURSIVE by name. Unknown or blank text yields null
     * instead of an exception.
     */
    public static PhoenixPermissionScope fromString(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);

        if (normalized.isEmpty()) {
            return null;
        }

        if ("PERMANENT".equals(normalized)) {
            return EXACT_TARGET;
        }

        if ("ALWAYS".equals(normalized)) {
            return EXACT_TARGET;
        }

        if ("THIS_SESSION".equals(normalized)) {
            return SESSION;
        }

        if ("APPLICATION".equals(normalized)) {
            return APPLICATION_VERSION;
        }

        // The plain alias selects the non-recursive scope; RECURSIVE is needed to cover
        // descendants.
        if ("DIRECTORY".equals(normalized)) {
            return DIRECTORY_EXACT;
        }

        if ("RECURSIVE".equals(normalized)) {
            return DIRECTORY_RECURSIVE;
        }

        if ("PRIVATE".equals(normalized)
                || "PRIVATE_LAN".equals(normalized)
                || "LOCAL_NETWORK".equals(normalized)
                || "LAN".equals(normalized)) {
            return PRIVATE_NETWORK;
        }

        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Checks are ordered, so a blocked request gets SESSION even when it is also critical, while
     * sandbox-exiting or critical ones get ONCE. The result is not validated here, and SESSION
     * requires a target.
     */
    public static PhoenixPermissionScope defaultFor(PhoenixPermissionRequest request) {
        if (request == null) {
            return ONCE;
        }

        if (request.mustBeAutomaticallyBlocked()) {
            return SESSION;
        }

        if (request.exitsJavaSandbox()) {
            return ONCE;
        }

        if (request.isCritical()) {
            return ONCE;
        }

        return SESSION;
    }

    /**
     * Picks the narrowest persistent scope by category: NETWORK gives HOST_PORT, HARDWARE gives
     * DEVICE, NATIVE_CODE gives NATIVE_LIBRARY_VERSION, and FILE_SYSTEM, every other category and
     * a null request give EXACT_TARGET. Whether persistence is allowed is left to validateFor.
     */
    public static PhoenixPermissionScope persistentExactFor(PhoenixPermissionRequest request) {
        if (request == null) {
            return EXACT_TARGET;
        }

        PhoenixPermission permission = request.getPermission();

        switch (permission.getCategory()) {
            case NETWORK:
                return HOST_PORT;

            case HARDWARE:
                return DEVICE;

            case NATIVE_CODE:
                return NATIVE_LIBRARY_VERSION;

            default:
                return EXACT_TARGET;
        }
    }

    /**
     * Returns the user-facing label, so concatenation shows "This session" rather than SESSION; of
     * all labels only "Once" and "This session" parse back through fromString.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
