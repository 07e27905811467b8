/*
 * Represents one capability request from an application running under a PhoenixExecutionContext,
 * fixed at construction from the values gathered by the nested Builder. The constructor rejects a
 * closed context, normalizes the target by permission category, and takes the caller location
 * either from a stack frame or from manually set fields. It also records the thread and finally
 * derives a persistence key from the application id, the permission's own key and the target.
 * Builder.detectCaller walks the current stack to find the application's frame, and create chains
 * the usual builder steps. toAuditSummary gives a one-line log form and toDisplayText a multi-line
 * prompt text.
 */
package cl.mc3d.phoenix.security;

import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.swing.SwingUtilities;

public final class PhoenixPermissionRequest {

    /**
     * A fresh random UUID per instance, so two requests built from identical inputs differ here
     * while sharing the same persistenceKey.
     */
    private final String               requestId;
    private final Instant              createdAt;
    private final PhoenixExecutionContext executionContext;
    private final PhoenixPermission    permission;
    private final String               target;
    private final String               operation;
    private final String               callerClassName;
    private final String               callerMethodName;
    private final String               sourceFileName;
    /**
     * Negative when unknown: the builder defaults it to -1, and StackTraceElement reports a
     * negative number when no line is available; toDisplayText then omits the source line.
     */
    private final int                  sourceLineNumber;
    private final long                 threadId;
    private final String               threadName;
    /**
     * Computed for the thread running the constructor, even when a different thread was set on the
     * builder; threadId and threadName come from that builder thread.
     */
    private final boolean              eventDispatchThread;
    private final Map<String, String>  attributes;
    private final String               persistenceKey;

    /**
     * Order matters: permission must be non-null before the target is normalized, because
     * normalization is chosen by its category, and the persistence key is built last since it
     * reads executionContext, permission and target.
     */
    private PhoenixPermissionRequest(Builder builder) {
        this.requestId = UUID.randomUUID().toString();
        this.createdAt = Instant.now();

        this.executionContext = Objects.requireNonNull(
                builder.executionContext,
                "executionContext no puede ser null");

        // A closed context may not issue new requests; the exception is thrown before any caller
        // or thread data is captured.
        if (executionContext.isClosed()) {
            throw new IllegalStateException(
                    "No se puede crear una solicitud para un PhoenixExecutionContext cerrado");
        }

        this.permission = Objects.requireNonNull(
                builder.permission,
                "permission no puede ser null");

        this.target = normalizeTarget(builder.target, permission);
        this.operation = normalizeOptional(builder.operation);

        StackTraceElement caller = builder.callerStackTraceElement;

        // A stack frame, whether set by caller(...) or found by detectCaller, replaces all four
        // manual fields, even those the frame leaves null; manual values are used only when no
        // frame is present.
        if (caller != null) {
            this.callerClassName = normalizeOptional(caller.getClassName());
            this.callerMethodName = normalizeOptional(caller.getMethodName());
            this.sourceFileName = normalizeOptional(caller.getFileName());
            this.sourceLineNumber = caller.getLineNumber();
        } else {
            this.callerClassName = normalizeOptional(builder.callerClassName);
            this.callerMethodName = normalizeOptional(builder.callerMethodName);
            this.sourceFileName = normalizeOptional(builder.sourceFileName);
            this.sourceLineNumber = builder.sourceLineNumber;
        }

        // With no explicit thread, the thread calling build() is recorded.
        Thread requestThread = builder.thread == null
                ? Thread.currentThread()
                : builder.thread;

        this.threadId = requestThread.getId();
        this.threadName = requestThread.getName();
        this.eventDispatchThread = SwingUtilities.isEventDispatchThread();

        // normalizeAttributes builds a new map, so later changes to the builder's map do not reach
        // this request, and the wrapper blocks changes through getAttributes.
        this.attributes = Collections.unmodifiableMap(
                normalizeAttributes(builder.attributes));

        this.persistenceKey = buildPersistenceKey();
    }

    public String getRequestId() {
        return requestId;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public PhoenixExecutionContext getExecutionContext() {
        return executionContext;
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

    public String getCallerClassName() {
        return callerClassName;
    }

    public String getCallerMethodName() {
        return callerMethodName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public int getSourceLineNumber() {
        return sourceLineNumber;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public boolean isEventDispatchThread() {
        return eventDispatchThread;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Stored keys were trimmed, so the lookup name is trimmed too: " user " finds the entry stored
     * as "user". A null name returns null without touching the map.
     */
    public String getAttribute(String name) {
        if (name == null) {
            return null;
        }

        return attributes.get(name.trim());
    }

    public String getPersistenceKey() {
        return persistenceKey;
    }

    public String getApplicationId() {
        return executionContext.getApplicationId();
    }

    public String getApplicationName() {
        return executionContext.getApplicationName();
    }

    public PhoenixExecutionMode getExecutionMode() {
        return executionContext.getExecutionMode();
    }

    public boolean isRestrictedExecution() {
        return executionContext.isRestricted();
    }

    public PhoenixPermission.RiskLevel getRiskLevel() {
        return permission.getRiskLevel();
    }

    public PhoenixPermission.PermissionCategory getCategory() {
        return permission.getCategory();
    }

    public boolean isCritical() {
        return permission.isCritical();
    }

    public boolean isUserAuthorizable() {
        return permission.isUserAuthorizable();
    }

    public boolean isPersistentDecisionAllowed() {
        return permission.isPersistentDecisionAllowed();
    }

    public boolean exitsJavaSandbox() {
        return permission.exitsJavaSandbox();
    }

    /**
     * True when the permission is not user-authorizable or is internal to Phoenix;
     * PhoenixPermissionScope.validateFor then accepts only ONCE or SESSION, and defaultFor picks
     * SESSION.
     */
    public boolean mustBeAutomaticallyBlocked() {
        return !permission.isUserAuthorizable()
                || permission.isPhoenixInternalPermission();
    }

    public boolean requiresStrongWarning() {
        return permission.requiresStrongWarning();
    }

    /**
     * The target is always written, appearing as "null" when absent, whereas operation and caller
     * are left out when null; the method name follows only a class name, as in
     * caller=com.example.App#save.
     */
    public String toAuditSummary() {
        StringBuilder result = new StringBuilder();

        result.append("requestId=").append(requestId);
        result.append(", applicationId=").append(getApplicationId());
        result.append(", permission=").append(permission.name());
        result.append(", target=").append(target);

        if (operation != null) {
            result.append(", operation=").append(operation);
        }

        if (callerClassName != null) {
            result.append(", caller=").append(callerClassName);

            if (callerMethodName != null) {
                result.append('#').append(callerMethodName);
            }
        }

        result.append(", thread=")
                .append(threadName)
                .append('(')
                .append(threadId)
                .append(')');

        return result.toString();
    }

    /**
     * Display name and description come first on their own lines, then labelled lines for
     * application and risk level, the optional target, operation, caller and source, and a sandbox
     * warning after a blank line.
     */
    public String toDisplayText() {
        StringBuilder result = new StringBuilder();

        result.append(permission.getDisplayName()).append('\n');
        result.append(permission.getDescription()).append('\n');

        result.append("\nApplication: ").append(getApplicationName());
        result.append("\nRisk level: ")
                .append(permission.getRiskLevel().getDisplayName());

        if (target != null) {
            result.append("\nTarget: ").append(target);
        }

        if (operation != null) {
            result.append("\nOperation: ").append(operation);
        }

        if (callerClassName != null) {
            result.append("\nRequested by: ").append(callerClassName);

            if (callerMethodName != null) {
                result.append('#').append(callerMethodName);
            }
        }

        // Needs both a file name and a non-negative line number, so a frame without line
        // information shows no source.
        if (sourceFileName != null && sourceLineNumber >= 0) {
            result.append("\nSource: ")
                    .append(sourceFileName)
                    .append(':')
                    .append(sourceLineNumber);
        }

        if (permission.exitsJavaSandbox()) {
            result.append("\n\nWarning: Authorizing this capability allows the application to leave the restricted Java execution environment.");
        }

        return result.toString();
    }

    /**
     * Joins three parts with '|', each written as length, colon and value: application "app",
     * permission key "K" and target "/tmp" give "3:app|1:K|4:/tmp". The length prefix keeps a '|'
     * inside a value from shifting part boundaries.
     */
    private String buildPersistenceKey() {
        StringBuilder key = new StringBuilder();

        appendKeyPart(key, executionContext.getApplicationId());
        appendKeyPart(key, permission.getPersistenceKey());
        appendKeyPart(key, normalizeTargetForPersistence(target, permission));

        return key.toString();
    }

    private static void appendKeyPart(StringBuilder result,
                                      String value) {
        if (result.length() > 0) {
            result.append('|');
        }

        // "-1:" marks a missing value, keeping a null part distinct from an empty string, which is
        // written "0:".
        if (value == null) {
            result.append("-1:");
        } else {
            result.append(value.length())
                    .append(':')
                    .append(value);
        }
    }

    /**
     * Null or blank targets become null before any category handling; FILE_SYSTEM and NATIVE_CODE
     * targets share path normalization, NETWORK targets get URI normalization and other categories
     * are only trimmed.
     */
    private static String normalizeTarget(String target,
                                          PhoenixPermission permission) {
        String normalized = normalizeOptional(target);

        if (normalized == null) {
            return null;
        }

        switch (permission.getCategory()) {
            case FILE_SYSTEM:
                return normalizeFileTarget(normalized);

            case NETWORK:
                return normalizeNetworkTarget(normalized);

            case NATIVE_CODE:
                return normalizeFileTarget(normalized);

            default:
                return normalized;
        }
    }

    private static String normalizeTargetForPersistence(String target,
                                                        PhoenixPermission permission) {
        if (target == null) {
            return null;
        }

        String normalized = normalizeTarget(target, permission);

        if (permission.getCategory() == PhoenixPermission.PermissionCategory.NETWORK) {
            return normalized.toLowerCase(Locale.ROOT);
        }

        return normalized;
    }

    /**
     * Turns backslashes into slashes and collapses runs of slashes, but keeps a leading pair as a
     * share prefix: \\srv\share\\x becomes //srv/share/x, while C:\dir\\file becomes C:/dir/file.
     */
    private static String normalizeFileTarget(String target) {
        String normalized = target.trim().replace('\\', '/');

        // One replace pass turns three slashes into two, so the loop repeats until no doubled
        // slash remains or the prefix branch ends it.
        while (normalized.contains("//")) {
            if (normalized.startsWith("//") && !normalized.startsWith("///")) {
                String remainder = normalized.substring(2).replace("//", "/");
                normalized = "//" + remainder;
                break;
            }

            normalized = normalized.replace("//", "/");
        }

        return normalized;
    }

    private static String normalizeNetworkTarget(String target) {
        String normalized = target.trim();

        try {
            URI uri = new URI(normalized);

            if (uri.getScheme() != null) {
                String scheme = uri.getScheme()
                        .toLowerCase(Locale.ROOT);

                String host = uri.getHost();

                if (host != null) {
                    host = host.toLowerCase(Locale.ROOT);
                }

                int port = uri.getPort();

                if ("http".equals(scheme) && port == 80) {
                    port = -1;
                } else if ("https".equals(scheme) && port == 443) {
                    port = -1;
                }

                return new URI(
                        scheme,
                        uri.getUserInfo(),
                        host,
                        port,
                        uri.getPath(),
                        uri.getQuery(),
                        null).toASCIIString();
            }
        } catch (Exception ignored) {
            // Continuar con la normalización simple.
        }

        // Reached when parsing throws or there is no scheme: with a colon neither first nor last,
        // the text before the last colon is lowercased and the part after it kept; otherwise the
        // whole text is lowercased.
        int separator = normalized.lastIndexOf(':');

        if (separator > 0 && separator < normalized.length() - 1) {
            String host = normalized.substring(0, separator)
                    .toLowerCase(Locale.ROOT);

            String port = normalized.substring(separator + 1);

            return host + ':' + port;
        }

        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the source's iteration order; null or blank keys are dropped, values are trimmed with
     * blank ones stored as null, and keys equal after trimming, such as " a" and "a", keep the
     * later entry's value.
     */
    private static Map<String, String> normalizeAttributes(Map<String, String> source) {
        Map<String, String> result = new LinkedHashMap<>();

        if (source == null) {
            return result;
        }

        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = normalizeOptional(entry.getKey());

            if (key == null) {
                continue;
            }

            result.put(key, normalizeOptional(entry.getValue()));
        }

        return result;
    }

    /**
     * Shared rule for optional text: trim, and treat an empty result as absent.
     */
    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    public static Builder builder(PhoenixExecutionContext executionContext,
                                  PhoenixPermission permission) {
        return new Builder(executionContext, permission);
    }

    /**
     * detectCaller runs inside this method, so frames of create and the Builder are on the stack;
     * they are skipped because their classes sit under the cl.mc3d.phoenix.security. prefix.
     */
    public static PhoenixPermissionRequest create(PhoenixExecutionContext executionContext,
                                                  PhoenixPermission permission,
                                                  String target,
                                                  String operation) {
        return builder(executionContext, permission)
                .target(target)
                .operation(operation)
                .detectCaller()
                .build();
    }

    @Override
    public String toString() {
        return "PhoenixPermissionRequest{"
                + "requestId='" + requestId
                + "', applicationId='" + getApplicationId()
                + "', permission=" + permission
                + ", target='" + target
                + "', operation='" + operation
                + "', callerClassName='" + callerClassName
                + "', callerMethodName='" + callerMethodName
                + "', threadName='" + threadName
                + "', persistenceKey='" + persistenceKey
                + "'}";
    }

    public static final class Builder {

        private final PhoenixExecutionContext executionContext;
        private final PhoenixPermission       permission;

        private String target;
        private String operation;

        private String callerClassName;
        private String callerMethodName;
        private String sourceFileName;
        /**
         * -1 means unknown until sourceLineNumber or a stack frame supplies a value.
         */
        private int sourceLineNumber = -1;

        private StackTraceElement callerStackTraceElement;
        private Thread thread;

        private final Map<String, String> attributes =
                new LinkedHashMap<>();

        /**
         * Null arguments fail here, when builder() is called, rather than at build().
         */
        private Builder(PhoenixExecutionContext executionContext,
                        PhoenixPermission permission) {
            this.executionContext = Objects.requireNonNull(
                    executionContext,
                    "executionContext no puede ser null");

            this.permission = Objects.requireNonNull(
                    permission,
                    "permission no puede ser null");
        }

        public Builder target(String target) {
            this.target = target;
            return this;
        }

        public Builder operation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder callerClassName(String callerClassName) {
            this.callerClassName = callerClassName;
            return this;
        }

        public Builder callerMethodName(String callerMethodName) {
            this.callerMethodName = callerMethodName;
            return this;
        }

        public Builder sourceFileName(String sourceFileName) {
            this.sourceFileName = sourceFileName;
            return this;
        }

        public Builder sourceLineNumber(int sourceLineNumber) {
            this.sourceLineNumber = sourceLineNumber;
            return this;
        }

        public Builder caller(StackTraceElement caller) {
            this.callerStackTraceElement = caller;
            return this;
        }

        public Builder thread(Thread thread) {
            this.thread = thread;
            return this;
        }

        /**
         * A null name is ignored, a repeated name replaces the earlier value, and a blank name is
         * kept here but dropped at build().
         */
        public Builder attribute(String name,
                                 String value) {
            if (name != null) {
                attributes.put(name, value);
            }

            return this;
        }

        public Builder attributes(Map<String, String> attributes) {
            this.attributes.clear();

            if (attributes != null) {
                this.attributes.putAll(attributes);
            }

            return this;
        }

        /**
         * Scans the stack from the innermost frame outward, skipping infrastructure classes and
         * keeping the first remaining frame as fallback. It stops at the first frame whose class,
         * looked up through the application loader, was defined by that exact loader rather than a
         * parent it delegates to. Otherwise the fallback is used; if every frame is infrastructure
         * it is null and manual fields apply. Any earlier caller(...) value is overwritten.
         */
        public Builder detectCaller() {
            StackTraceElement[] stackTrace =
                    Thread.currentThread().getStackTrace();

            ClassLoader applicationLoader =
                    executionContext.getApplicationClassLoader();

            StackTraceElement fallback = null;

            for (StackTraceElement element : stackTrace) {
                String className = element.getClassName();

                if (isInfrastructureClass(className)) {
                    continue;
                }

                if (fallback == null) {
                    fallback = element;
                }

                if (applicationLoader == null) {
                    continue;
                }

                // initialize=false loads the class without running static initializers; any
                // Throwable, such as a missing class or linkage error, moves on to the next frame.
                try {
                    Class<?> candidate = Class.forName(
                            className,
                            false,
                            applicationLoader);

                    if (candidate.getClassLoader() == applicationLoader) {
                        this.callerStackTraceElement = element;
                        return this;
                    }
                } catch (Throwable ignored) {
                    // Continuar buscando.
                }
            }

            this.callerStackTraceElement = fallback;
            return this;
        }

        public PhoenixPermissionRequest build() {
            return new PhoenixPermissionRequest(this);
        }

        /**
         * A null name counts as infrastructure; the prefixes cover the Thread.getStackTrace frame
         * itself, reflection frames, AspectJ and the whole Phoenix security package.
         */
        private static boolean isInfrastructureClass(String className) {
            if (className == null) {
                return true;
            }

            return className.startsWith("java.lang.Thread")
                    || className.startsWith("java.lang.reflect.")
                    || className.startsWith("jdk.internal.reflect.")
                    || className.startsWith("org.aspectj.")
                    || className.startsWith("cl.mc3d.phoenix.security.");
        }
    }
}
