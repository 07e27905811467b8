/*
 * Lists the four trust levels an execution can run under, each with four flags (sandbox, ask for
 * capabilities, full access, native access) fixed at declaration. RESTRICTED alone has sandboxing
 * and capability prompts on, the other three grant full access, and only NATIVE_TRUSTED adds
 * native access. Helper predicates group constants by identity, and two factories map a pair of
 * boolean selections or free text to a constant, falling back to RESTRICTED when nothing matches.
 */
package cl.mc3d.phoenix.security;

public enum PhoenixExecutionMode {

    RESTRICTED(
            "Restricted Mode",
            "Phoenix controls sensitive capabilities and asks the user before allowing access.",
            true,
            true,
            false,
            false
    ),

    SIGNED_FULL_ACCESS(
            "Signed Full Access",
            "The application has full Java access after its signed JAR files were verified.",
            false,
            false,
            true,
            false
    ),

    FULL_ACCESS(
            "Full Access",
            "The user authorized unrestricted Java execution.",
            false,
            false,
            true,
            false
    ),

    NATIVE_TRUSTED(
            "Native Trusted",
            "The user authorized native code with unrestricted operating-system access.",
            false,
            false,
            true,
            true
    );

    private final String displayName;
    private final String description;

    /**
     * Constructor arguments follow this same order, so each constant's four booleans read as
     * sandbox, ask, full and native.
     */
    private final boolean sandboxEnabled;
    private final boolean askForCapabilities;
    private final boolean fullAccess;
    private final boolean nativeAccess;

    PhoenixExecutionMode(
            String displayName,
            String description,
            boolean sandboxEnabled,
            boolean askForCapabilities,
            boolean fullAccess,
            boolean nativeAccess
    ) {
        this.displayName = displayName;
        this.description = description;
        this.sandboxEnabled = sandboxEnabled;
        this.askForCapabilities = askForCapabilities;
        this.fullAccess = fullAccess;
        this.nativeAccess = nativeAccess;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSandboxEnabled() {
        return sandboxEnabled;
    }

    public boolean shouldAskForCapabilities() {
        return askForCapabilities;
    }

    public boolean hasFullAccess() {
        return fullAccess;
    }

    public boolean hasNativeAccess() {
        return nativeAccess;
    }

    public boolean isRestricted() {
        return this == RESTRICTED;
    }

    /**
     * SIGNED_FULL_ACCESS, FULL_ACCESS and NATIVE_TRUSTED count as trusted, which is exactly every
     * constant except RESTRICTED.
     */
    public boolean isTrustedExecution() {
        return this == SIGNED_FULL_ACCESS
                || this == FULL_ACCESS
                || this == NATIVE_TRUSTED;
    }

    /**
     * SIGNED_FULL_ACCESS is excluded even though it has full access, so only user-authorized
     * unrestricted modes get the warning.
     */
    public boolean requiresUnrestrictedWarning() {
        return this == FULL_ACCESS
                || this == NATIVE_TRUSTED;
    }

    public String getWindowLabel() {
        // NATIVE_TRUSTED is labeled "Native Access", which differs from its display name; the
        // default branch is needed for the method to compile even though all four constants have
        // cases.
        switch (this) {
            case RESTRICTED:
                return "Restricted";
            case SIGNED_FULL_ACCESS:
                return "Signed Full Access";
            case FULL_ACCESS:
                return "Full Access";
            case NATIVE_TRUSTED:
                return "Native Access";
            default:
                return name();
        }
    }

    public static PhoenixExecutionMode fromLegacySelection(
            boolean sandboxSelected,
            boolean signedFullAccessSelected
    ) {
        // Sandbox wins over the signed flag: (true, true) gives RESTRICTED, (false, true) gives
        // SIGNED_FULL_ACCESS and (false, false) gives FULL_ACCESS.
        if (sandboxSelected) {
            return RESTRICTED;
        }

        if (signedFullAccessSelected) {
            return SIGNED_FULL_ACCESS;
        }

        return FULL_ACCESS;
    }

    public static PhoenixExecutionMode fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return RESTRICTED;
        }

        // Hyphens and spaces become underscores before uppercasing, so " native-trusted " and
        // "Signed Full Access" both resolve to constants, while the window label "Native Access"
        // becomes NATIVE_ACCESS, fails valueOf and falls back to RESTRICTED.
        String normalized = value.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase();

        try {
            return PhoenixExecutionMode.valueOf(normalized);

        } catch (IllegalArgumentException exception) {
            return RESTRICTED;
        }
    }

    @Override
    public String toString() {
        // Returns the display name, so logs show "Native Trusted" rather than NATIVE_TRUSTED, and
        // valueOf on this text fails for multi-word modes, whereas fromString accepts it.
        return displayName;
    }
}
