/*
 * Defines a fixed catalogue of privileges, each carrying a display label, a description, a
 * category, a risk level and three policy flags: whether a user may grant it, whether a decision
 * about it may be stored, and whether granting it may let code leave the Java sandbox. Two nested
 * enums supply the category and risk vocabulary, and risk levels are ordered by an integer weight.
 * Instance queries derive risk tests and warnings from the stored values. Static helpers turn
 * persisted keys back into constants and build read-only sets by category, by sandbox exit, or as
 * a fixed default list. Persistence round-trips through getPersistenceKey and fromString using the
 * constant name, while toString returns the display label, which does not always parse back.
 */
package cl.mc3d.phoenix.security;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Catalogue of privileges that enter or directly influence the Java
 * security sandbox.
 */
public enum PhoenixPermission {

    // File system and file I/O.
    FILE_READ("File read", "Read a local file.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.MEDIUM, true, true, false),
    /**
     * The three trailing booleans are, in order, userAuthorizable, persistentDecisionAllowed and
     * exitsJavaSandbox, matching the constructor parameters; swapping two of them compiles without
     * complaint but changes what the flag queries report.
     */
    FILE_WRITE("File write", "Create or modify a local file.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.HIGH, true, true, false),
    FILE_DELETE("File delete", "Delete a local file or directory.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.HIGH, true, true, false),
    FILE_MOVE("File move", "Move or rename a local file or directory.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.HIGH, true, true, false),
    FILE_COPY("File copy", "Copy a local file or directory.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.MEDIUM, true, true, false),
    DIRECTORY_LIST("Directory listing", "List files contained in a directory.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.MEDIUM, true, true, false),
    DIRECTORY_CREATE("Directory creation", "Create a local directory.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.MEDIUM, true, true, false),
    FILE_ATTRIBUTE_READ("File attribute read", "Read metadata or attributes from a file.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.LOW, true, true, false),
    FILE_ATTRIBUTE_WRITE("File attribute write", "Modify metadata or attributes of a file.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.MEDIUM, true, true, false),
    TEMPORARY_FILE_CREATE("Temporary file creation", "Create a temporary file or directory.", PermissionCategory.FILE_SYSTEM,
            RiskLevel.LOW, true, true, false),
    /**
     * Although listed with the file group, both chooser constants are categorized USER_INTERFACE,
     * so permissionsForCategory(FILE_SYSTEM) does not return them; the category argument, not the
     * section comment, decides membership. Their false middle flag means
     * isPersistentDecisionAllowed reports false.
     */
    FILE_CHOOSER_OPEN("Open file chooser", "Ask the user to select a local file.", PermissionCategory.USER_INTERFACE,
            RiskLevel.LOW, true, false, false),
    FILE_CHOOSER_SAVE("Save file chooser", "Ask the user to select where to save a file.", PermissionCategory.USER_INTERFACE,
            RiskLevel.LOW, true, false, false),

    // Networking.
    NETWORK_CONNECT("Network connection", "Connect to a remote host.", PermissionCategory.NETWORK,
            RiskLevel.MEDIUM, true, true, false),
    NETWORK_LISTEN("Network listener", "Open a local port and accept incoming connections.", PermissionCategory.NETWORK,
            RiskLevel.HIGH, true, true, false),
    NETWORK_ACCEPT("Accept network connection", "Accept an incoming network connection.", PermissionCategory.NETWORK,
            RiskLevel.HIGH, true, true, false),
    NETWORK_DATAGRAM_SEND("Send datagram", "Send a UDP datagram.", PermissionCategory.NETWORK,
            RiskLevel.MEDIUM, true, true, false),
    NETWORK_DATAGRAM_RECEIVE("Receive datagram", "Receive a UDP datagram.", PermissionCategory.NETWORK,
            RiskLevel.MEDIUM, true, true, false),
    NETWORK_DNS_LOOKUP("DNS lookup", "Resolve a host name or network address.", PermissionCategory.NETWORK,
            RiskLevel.LOW, true, true, false),
    NETWORK_PROXY_USE("Proxy access", "Use or inspect the configured network proxy.", PermissionCategory.NETWORK,
            RiskLevel.LOW, true, true, false),
    /**
     * Unlike the other network constants, this one is CRITICAL and has persistence disallowed, so
     * a decision about it is reported as not storable.
     */
    NETWORK_TLS_CONFIGURATION("TLS configuration", "Change or bypass TLS security configuration.", PermissionCategory.NETWORK,
            RiskLevel.CRITICAL, true, false, false),

    // Processes and operating system.
    PROCESS_EXECUTE("Execute process", "Start an external program or operating-system command.", PermissionCategory.OPERATING_SYSTEM,
            RiskLevel.CRITICAL, true, true, false),
    PROCESS_DESTROY("Destroy process", "Terminate an external process.", PermissionCategory.OPERATING_SYSTEM,
            RiskLevel.HIGH, true, true, false),
    /**
     * JVM_EXIT and JVM_HALT carry the RUNTIME category even though they sit in the
     * operating-system group, and both have persistence disallowed.
     */
    JVM_EXIT("Exit Java runtime", "Terminate the Phoenix Java process.", PermissionCategory.RUNTIME,
            RiskLevel.CRITICAL, true, false, false),
    JVM_HALT("Halt Java runtime", "Immediately halt the Phoenix Java process.", PermissionCategory.RUNTIME,
            RiskLevel.CRITICAL, true, false, false),
    SYSTEM_PROPERTY_READ("Read system property", "Read a Java system property.", PermissionCategory.RUNTIME,
            RiskLevel.LOW, true, true, false),
    SYSTEM_PROPERTY_WRITE("Modify system property", "Create or modify a Java system property.", PermissionCategory.RUNTIME,
            RiskLevel.HIGH, true, true, false),
    ENVIRONMENT_READ("Read environment variable", "Read an operating-system environment variable.", PermissionCategory.OPERATING_SYSTEM,
            RiskLevel.MEDIUM, true, true, false),
    SHUTDOWN_HOOK_ADD("Add shutdown hook", "Register code that runs when Phoenix closes.", PermissionCategory.RUNTIME,
            RiskLevel.HIGH, true, true, false),
    SHUTDOWN_HOOK_REMOVE("Remove shutdown hook", "Remove a Java shutdown hook.", PermissionCategory.RUNTIME,
            RiskLevel.HIGH, true, true, false),

    // Native code and memory.
    NATIVE_LIBRARY_LOAD("Load native library", "Load native code using JNI, JNA or an equivalent mechanism.",
            PermissionCategory.NATIVE_CODE, RiskLevel.CRITICAL, true, true, true),
    /**
     * The three constants in this group have all three flags true, and with UNSAFE_ACCESS they are
     * the only constants that sandboxExitPermissions returns.
     */
    NATIVE_FOREIGN_FUNCTION("Foreign function access", "Use the Java Foreign Function and Memory API.",
            PermissionCategory.NATIVE_CODE, RiskLevel.CRITICAL, true, true, true),
    NATIVE_MEMORY_ACCESS("Native memory access", "Read or modify memory outside the managed Java heap.",
            PermissionCategory.NATIVE_CODE, RiskLevel.CRITICAL, true, true, true),

    // Reflection, code loading and controlled API access.
    REFLECTION_PUBLIC("Public reflection", "Inspect or invoke publicly accessible Java members.",
            PermissionCategory.CODE_ACCESS, RiskLevel.LOW, true, true, false),
    REFLECTION_PRIVATE("Private reflection", "Access private, protected or inaccessible Java members.",
            PermissionCategory.CODE_ACCESS, RiskLevel.HIGH, true, true, false),
    REFLECTION_SET_ACCESSIBLE("Override Java access checks", "Disable Java language access checks using reflection.",
            PermissionCategory.CODE_ACCESS, RiskLevel.CRITICAL, true, true, false),
    METHOD_HANDLE_LOOKUP("Method handle lookup", "Create or use privileged method handles.",
            PermissionCategory.CODE_ACCESS, RiskLevel.HIGH, true, true, false),
    CLASS_LOADER_CREATE("Create class loader", "Create an additional Java ClassLoader.",
            PermissionCategory.CODE_ACCESS, RiskLevel.HIGH, true, true, false),
    CLASS_DEFINE("Define class", "Define dynamically generated or downloaded bytecode.",
            PermissionCategory.CODE_ACCESS, RiskLevel.CRITICAL, true, true, false),
    CLASS_FOR_NAME("Dynamic class lookup", "Load a Java class dynamically by name.",
            PermissionCategory.CODE_ACCESS, RiskLevel.MEDIUM, true, true, false),
    BYTECODE_GENERATE("Generate bytecode", "Generate or modify Java bytecode dynamically.",
            PermissionCategory.CODE_ACCESS, RiskLevel.HIGH, true, true, false),
    MODULE_OPEN("Open Java module", "Open or export a Java module package dynamically.",
            PermissionCategory.CODE_ACCESS, RiskLevel.CRITICAL, true, false, false),
    INTERNAL_API_ACCESS("Internal Java API access", "Access internal or unsupported Java runtime APIs.",
            PermissionCategory.CODE_ACCESS, RiskLevel.CRITICAL, true, false, false),
    /**
     * UNSAFE_ACCESS is categorized CODE_ACCESS, yet it is the one constant outside NATIVE_CODE
     * whose exitsJavaSandbox flag is true; it also pairs a false persistence flag with that true
     * exit flag.
     */
    UNSAFE_ACCESS("Unsafe memory access", "Use Unsafe or another low-level memory API.",
            PermissionCategory.CODE_ACCESS, RiskLevel.CRITICAL, true, false, true),

    // Desktop and user interface.
    DESKTOP_OPEN("Open local file", "Open a local file with its associated desktop application.",
            PermissionCategory.USER_INTERFACE, RiskLevel.MEDIUM, true, true, false),
    DESKTOP_BROWSE("Open web browser", "Open an address in the default web browser.",
            PermissionCategory.USER_INTERFACE, RiskLevel.LOW, true, true, false),
    DESKTOP_MAIL("Open mail application", "Open the default mail application.",
            PermissionCategory.USER_INTERFACE, RiskLevel.LOW, true, true, false),
    DESKTOP_PRINT("Print document", "Send a document to the printing system.",
            PermissionCategory.USER_INTERFACE, RiskLevel.MEDIUM, true, true, false),
    CLIPBOARD_READ("Read clipboard", "Read data currently stored in the system clipboard.",
            PermissionCategory.USER_INTERFACE, RiskLevel.HIGH, true, true, false),
    CLIPBOARD_WRITE("Write clipboard", "Place data in the system clipboard.",
            PermissionCategory.USER_INTERFACE, RiskLevel.MEDIUM, true, true, false),
    SCREEN_CAPTURE("Screen capture", "Capture pixels or images from the user's screen.",
            PermissionCategory.USER_INTERFACE, RiskLevel.CRITICAL, true, true, false),
    INPUT_CONTROL("Keyboard and mouse control", "Generate synthetic keyboard or mouse input.",
            PermissionCategory.USER_INTERFACE, RiskLevel.CRITICAL, true, true, false),
    WINDOW_ALWAYS_ON_TOP("Always-on-top window", "Keep a window permanently above other applications.",
            PermissionCategory.USER_INTERFACE, RiskLevel.MEDIUM, true, true, false),
    FULLSCREEN_EXCLUSIVE("Exclusive fullscreen", "Take exclusive control of a display device.",
            PermissionCategory.USER_INTERFACE, RiskLevel.HIGH, true, true, false),

    // Sensors and hardware devices.
    CAMERA_ACCESS("Camera access", "Capture images or video from a camera.",
            PermissionCategory.HARDWARE, RiskLevel.CRITICAL, true, true, false),
    MICROPHONE_ACCESS("Microphone access", "Capture audio from a microphone.",
            PermissionCategory.HARDWARE, RiskLevel.CRITICAL, true, true, false),
    AUDIO_PLAYBACK("Audio playback", "Play audio through the system output device.",
            PermissionCategory.HARDWARE, RiskLevel.LOW, true, true, false),
    LOCATION_ACCESS("Location access", "Read the user's geographic location.",
            PermissionCategory.HARDWARE, RiskLevel.CRITICAL, true, true, false),
    ACCELEROMETER_ACCESS("Accelerometer access", "Read accelerometer sensor data.",
            PermissionCategory.HARDWARE, RiskLevel.MEDIUM, true, true, false),
    GYROSCOPE_ACCESS("Gyroscope access", "Read gyroscope sensor data.",
            PermissionCategory.HARDWARE, RiskLevel.MEDIUM, true, true, false),
    ORIENTATION_SENSOR_ACCESS("Orientation sensor access", "Read device orientation information.",
            PermissionCategory.HARDWARE, RiskLevel.MEDIUM, true, true, false),
    SERIAL_PORT_ACCESS("Serial port access", "Communicate with a serial or USB serial device.",
            PermissionCategory.HARDWARE, RiskLevel.HIGH, true, true, false),
    USB_DEVICE_ACCESS("USB device access", "Communicate directly with a USB device.",
            PermissionCategory.HARDWARE, RiskLevel.HIGH, true, true, false),
    BLUETOOTH_ACCESS("Bluetooth access", "Discover or communicate with Bluetooth devices.",
            PermissionCategory.HARDWARE, RiskLevel.HIGH, true, true, false),
    MIDI_DEVICE_ACCESS("MIDI device access", "Communicate with MIDI hardware or software devices.",
            PermissionCategory.HARDWARE, RiskLevel.MEDIUM, true, true, false),
    PRINTER_ACCESS("Printer access", "Discover or use a printer.",
            PermissionCategory.HARDWARE, RiskLevel.MEDIUM, true, true, false),

    // Preferences, credentials and security configuration.
    PREFERENCES_READ("Read preferences", "Read application preferences stored on the device.",
            PermissionCategory.DATA, RiskLevel.LOW, true, true, false),
    PREFERENCES_WRITE("Write preferences", "Create or modify application preferences.",
            PermissionCategory.DATA, RiskLevel.MEDIUM, true, true, false),
    DATABASE_CONNECT("Database connection", "Connect to a local or remote database.",
            PermissionCategory.DATA, RiskLevel.HIGH, true, true, false),
    /**
     * Credential access and key-store writes, like the security-provider and configuration
     * constants below, are CRITICAL with persistence disallowed, while KEYSTORE_READ stays HIGH
     * and persistable.
     */
    CREDENTIAL_ACCESS("Credential access", "Read passwords, keys, tokens or protected credentials.",
            PermissionCategory.DATA, RiskLevel.CRITICAL, true, false, false),
    KEYSTORE_READ("Read key store", "Read certificates or private-key metadata from a key store.",
            PermissionCategory.DATA, RiskLevel.HIGH, true, true, false),
    KEYSTORE_WRITE("Modify key store", "Create, replace or remove certificates or keys.",
            PermissionCategory.DATA, RiskLevel.CRITICAL, true, false, false),
    SECURITY_PROVIDER_ADD("Add security provider", "Install a Java cryptographic security provider.",
            PermissionCategory.SECURITY_CONFIGURATION, RiskLevel.CRITICAL, true, false, false),
    SECURITY_PROVIDER_REMOVE("Remove security provider", "Remove a Java cryptographic security provider.",
            PermissionCategory.SECURITY_CONFIGURATION, RiskLevel.CRITICAL, true, false, false),
    SECURITY_CONFIGURATION_CHANGE("Change security configuration", "Modify Java or Phoenix security configuration.",
            PermissionCategory.SECURITY_CONFIGURATION, RiskLevel.CRITICAL, true, false, false),

    // Phoenix internal security services. None of these is user-authorizable.
    PHOENIX_INTERNAL_ACCESS("Phoenix internal access", "Access internal Phoenix AWR classes or services.",
            PermissionCategory.PHOENIX_INTERNAL, RiskLevel.CRITICAL, false, false, false),
    /**
     * The three PHOENIX_INTERNAL constants are the only ones with userAuthorizable false, and all
     * three of their flags are false, so isUserAuthorizable and isPersistentDecisionAllowed both
     * report false for them.
     */
    PHOENIX_PERMISSION_STORE_ACCESS("Phoenix permission store access", "Read or modify stored Phoenix security decisions.",
            PermissionCategory.PHOENIX_INTERNAL, RiskLevel.CRITICAL, false, false, false),
    PHOENIX_EXECUTION_CONTEXT_ACCESS("Phoenix execution context access", "Access another application's Phoenix execution context.",
            PermissionCategory.PHOENIX_INTERNAL, RiskLevel.CRITICAL, false, false, false);

    /** Human-friendly classification of permissions. */
    public enum PermissionCategory {
        /**
         * Each category holds only an English label, and toString returns it, so string
         * concatenation and UI lists show the label rather than the constant name.
         */
        FILE_SYSTEM("Files and directories"),
        NETWORK("Network"),
        OPERATING_SYSTEM("Operating system"),
        RUNTIME("Java runtime"),
        NATIVE_CODE("Native code"),
        CODE_ACCESS("Reflection and code loading"),
        USER_INTERFACE("Desktop and user interface"),
        HARDWARE("Hardware and sensors"),
        DATA("Data and persistence"),
        SECURITY_CONFIGURATION("Security configuration"),
        PHOENIX_INTERNAL("Phoenix internal services");

        private final String displayName;

        PermissionCategory(String displayName) {
            this.displayName = displayName;
        }

        /** @return English label for display */
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /** Security impact of a permission. */
    public enum RiskLevel {
        /**
         * Weights run 1 to 4 in declaration order, so they currently equal ordinal() + 1.
         * isAtLeast compares weights, not ordinals, so reordering these constants without changing
         * their weights leaves comparisons unchanged.
         */
        LOW(1, "Low"),
        MEDIUM(2, "Medium"),
        HIGH(3, "High"),
        CRITICAL(4, "Critical");

        private final int weight;
        private final String displayName;

        RiskLevel(int weight, String displayName) {
            this.weight = weight;
            this.displayName = displayName;
        }

        /** @return numeric ordering value, where a greater number means greater risk */
        public int getWeight() {
            return weight;
        }

        /** @return English label for display */
        public String getDisplayName() {
            return displayName;
        }

        /** @return true when this level is at least as dangerous as {@code other} */
        public boolean isAtLeast(RiskLevel other) {
            // A null argument yields false rather than an exception. Example:
            // HIGH.isAtLeast(MEDIUM) compares 3 >= 2 and returns true, while
            // MEDIUM.isAtLeast(HIGH) compares 2 >= 3 and returns false; any level is at least
            // itself.
            return other != null && weight >= other.weight;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Every field is final and set once by the constructor, so each constant's metadata stays
     * fixed for the life of the JVM.
     */
    private final String displayName;
    private final String description;
    private final PermissionCategory category;
    private final RiskLevel riskLevel;
    /**
     * The three flags are independent: nothing here ties userAuthorizable to persistence or to
     * risk, so each constant states all three explicitly.
     */
    private final boolean userAuthorizable;
    private final boolean persistentDecisionAllowed;
    private final boolean exitsJavaSandbox;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances; the
     * arguments are stored as given, with no checks.
     */
    PhoenixPermission(
			String displayName,
			String description,
			PermissionCategory category,
			RiskLevel riskLevel,
			boolean userAuthorizable,
			boolean persistentDecisionAllowed,
			boolean exitsJavaSandbox) {
        this.displayName = displayName;
        this.description = description;
        this.category = category;
        this.riskLevel = riskLevel;
        this.userAuthorizable = userAuthorizable;
        this.persistentDecisionAllowed = persistentDecisionAllowed;
        this.exitsJavaSandbox = exitsJavaSandbox;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public PermissionCategory getCategory() {
        return category;
    }

    public RiskLevel getRiskLevel() {
        return riskLevel;
    }

    /** @return true when the user may grant this permission */
    public boolean isUserAuthorizable() {
        return userAuthorizable;
    }

    /** @return true when a decision about this permission may be persisted */
    public boolean isPersistentDecisionAllowed() {
        return persistentDecisionAllowed;
    }

    /** @return true when granting this permission may allow code to leave the Java sandbox */
    public boolean exitsJavaSandbox() {
        return exitsJavaSandbox;
    }

    /**
     * Identity comparison works because enum constants are singletons; this is the same test
     * requiresStrongWarning applies first.
     */
    public boolean isCritical() {
        return riskLevel == RiskLevel.CRITICAL;
    }

    /**
     * Equivalent to riskLevel.isAtLeast(RiskLevel.HIGH): HIGH (3) and CRITICAL (4) pass, while
     * MEDIUM (2) and LOW (1) do not.
     */
    public boolean isHighRisk() {
        return riskLevel == RiskLevel.HIGH || riskLevel == RiskLevel.CRITICAL;
    }

    /**
     * A null category returns false before the comparison; otherwise this is identity equality on
     * the stored category.
     */
    public boolean belongsTo(PermissionCategory expectedCategory) {
        return expectedCategory != null && category == expectedCategory;
    }

    /**
     * True for exactly the three PHOENIX_INTERNAL constants, which are also the only ones with
     * userAuthorizable false.
     */
    public boolean isPhoenixInternalPermission() {
        return category == PermissionCategory.PHOENIX_INTERNAL;
    }

    /** @return true for critical permissions and for those that exit the Java sandbox */
    public boolean requiresStrongWarning() {
        // Each of the four constants whose exitsJavaSandbox flag is true is already CRITICAL, so
        // with the current constants this returns the same as isCritical. The second clause
        // changes the result only if a sandbox-exiting constant is given a lower risk level.
        return riskLevel == RiskLevel.CRITICAL || exitsJavaSandbox;
    }

    /** Stable key for persisting this permission: the enum constant name. */
    public String getPersistenceKey() {
        // name() is the declared identifier, not the display label, so renaming a constant changes
        // its key, and previously stored keys would then come back null from fromString.
        return name();
    }

    /**
     * Converts a persisted identifier back to a known permission. Hyphens and spaces
     * are read as underscores; null, blank or unknown values return {@code null}.
     */
    public static PhoenixPermission fromString(String value) {
        if (value == null) {
            return null;
        }

        // Surrounding whitespace is trimmed first, then hyphens and spaces become underscores, and
        // the text is upper-cased with Locale.ROOT so the result does not depend on the default
        // locale. Example: " file-read " becomes "FILE_READ". Inner runs are not collapsed, so
        // "file  read" becomes "FILE__READ", which matches no constant.
        String normalized = value.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);
        // Blank or whitespace-only input is empty after the trim and returns null here, before
        // valueOf is called.
        if (normalized.isEmpty()) {
            return null;
        }

        // valueOf accepts only an exact constant name and throws IllegalArgumentException
        // otherwise, which is turned into null. A display label parses only when it happens to
        // match the name: "File read" gives FILE_READ, but "Directory listing" gives
        // DIRECTORY_LISTING and returns null.
        try {
            return PhoenixPermission.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /** @return immutable set of permissions belonging to {@code category} */
    public static Set<PhoenixPermission> permissionsForCategory(PermissionCategory category) {
        // A null category yields the shared immutable empty set without scanning the constants.
        if (category == null) {
            return Collections.emptySet();
        }

        // EnumSet iterates in declaration order, so the result lists constants as they appear
        // above; for example, FILE_SYSTEM yields ten constants, from FILE_READ through
        // TEMPORARY_FILE_CREATE.
        EnumSet<PhoenixPermission> permissions = EnumSet.noneOf(PhoenixPermission.class);
        for (PhoenixPermission permission : PhoenixPermission.values()) {
            if (permission.category == category) {
                permissions.add(permission);
            }
        }
        // The wrapper is read-only, and nothing else refers to the fresh EnumSet, so each call
        // returns an independent set that callers cannot change; add or remove throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(permissions);
    }

    /** @return immutable set of permissions that may let code leave the Java sandbox */
    public static Set<PhoenixPermission> sandboxExitPermissions() {
        // Scans every constant on each call; with the present flags it returns four:
        // NATIVE_LIBRARY_LOAD, NATIVE_FOREIGN_FUNCTION, NATIVE_MEMORY_ACCESS and UNSAFE_ACCESS, in
        // that declaration order.
        EnumSet<PhoenixPermission> permissions = EnumSet.noneOf(PhoenixPermission.class);
        for (PhoenixPermission permission : PhoenixPermission.values()) {
            if (permission.exitsJavaSandbox) {
                permissions.add(permission);
            }
        }
        return Collections.unmodifiableSet(permissions);
    }

    /** @return fixed, ordered, immutable default set; it holds no Phoenix internal permission */
    public static Set<PhoenixPermission> initialSandboxPermissions() {
        // A LinkedHashSet keeps the insertion order below, which differs from declaration order
        // (CLASS_DEFINE comes before CLASS_LOADER_CREATE here), so callers iterating the result
        // see exactly this sequence of 25 constants.
        LinkedHashSet<PhoenixPermission> permissions = new LinkedHashSet<PhoenixPermission>();
        permissions.add(FILE_READ);
        permissions.add(FILE_WRITE);
        permissions.add(FILE_DELETE);
        permissions.add(DIRECTORY_LIST);
        permissions.add(NETWORK_CONNECT);
        permissions.add(NETWORK_LISTEN);
        permissions.add(PROCESS_EXECUTE);
        // The list includes constants whose persistence flag is false, such as JVM_EXIT, JVM_HALT
        // and UNSAFE_ACCESS, so membership here does not mean a stored decision is allowed for
        // them.
        permissions.add(JVM_EXIT);
        permissions.add(JVM_HALT);
        permissions.add(NATIVE_LIBRARY_LOAD);
        permissions.add(NATIVE_FOREIGN_FUNCTION);
        permissions.add(REFLECTION_PRIVATE);
        permissions.add(REFLECTION_SET_ACCESSIBLE);
        permissions.add(CLASS_DEFINE);
        permissions.add(CLASS_LOADER_CREATE);
        permissions.add(UNSAFE_ACCESS);
        permissions.add(DESKTOP_OPEN);
        permissions.add(DESKTOP_BROWSE);
        permissions.add(CLIPBOARD_READ);
        permissions.add(SCREEN_CAPTURE);
        permissions.add(INPUT_CONTROL);
        permissions.add(CAMERA_ACCESS);
        permissions.add(MICROPHONE_ACCESS);
        permissions.add(LOCATION_ACCESS);
        permissions.add(SERIAL_PORT_ACCESS);
        // A new set is built and wrapped on every call, so callers never share state through it.
        return Collections.unmodifiableSet(permissions);
    }

    @Override
    public String toString() {
        // Returns the display label, so logging or concatenating a permission shows text such as
        // "File read". Use getPersistenceKey rather than toString wherever the value must parse
        // back through fromString.
        return displayName;
    }
}
