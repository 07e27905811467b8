/*
 * Builds an immutable, hash-identified description of a Java application from loose builder input:
 * its name, load locations, main class, type, resources, signer certificates and free-form
 * parameters. Builder and ResourceBuilder only collect raw values. The private constructors trim,
 * canonicalize and deduplicate those values, then sort resources, signers and parameters. They
 * then serialize every identity-relevant field into a length-prefixed text whose SHA-256 becomes
 * identitySha256 and, prefixed with "phoenix:", applicationId. The outer class and its nested
 * types share the same normalize helpers, so a hash or location passed to a query method is
 * compared in the same form it was stored in. equals and hashCode use applicationId alone, so two
 * instances built at different moments from equivalent input are equal even though createdAt
 * differs.
 */
package cl.mc3d.phoenix.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Identidad técnica de una aplicación Java evaluada por Phoenix Security.
 *
 * <p>Esta clase describe qué aplicación se está ejecutando, desde dónde fue
 * cargada, qué recursos contiene, quién la firmó y qué huellas SHA-256
 * identifican de forma determinista la versión exacta recibida por el cliente.</p>
 *
 * <p>Los datos de texto se normalizan de forma conservadora para evitar que
 * variaciones superficiales (espacios externos, separadores de ruta, mayúsculas
 * de scheme o host) generen identificadores distintos para el mismo artefacto.
 * Los recursos, firmantes y parámetros se ordenan canónicamente antes de
 * calcular {@code identitySha256}, de modo que el identificador no dependa del
 * orden de entrada. Las instancias son inmutables y seguras para compartir.</p>
 */
public final class PhoenixApplicationIdentity {
    /**
     * Algorithm name passed to MessageDigest by both sha256Hex overloads; if the algorithm is
     * unavailable, the failure surfaces as an unchecked IllegalStateException instead of a checked
     * exception.
     */
    private static final String HASH_ALGORITHM = "SHA-256";
    /**
     * Written as the first line of the canonical text, so changing it changes every identitySha256
     * and applicationId, even for identical input.
     */
    private static final String IDENTITY_VERSION = "1";

    private final String identityVersion;
    private final String applicationId;
    private final String applicationName;
    private final String source;
    private final String codeBase;
    private final String mainClassName;
    private final ApplicationType applicationType;
    /**
     * These collections are unmodifiable views over lists and maps the constructor creates itself,
     * so later changes to a Builder never reach an already built instance.
     */
    private final List<ResourceIdentity> resources;
    private final List<SignerIdentity> signers;
    private final Map<String, String> parameters;
    /**
     * Excluded from the canonical text, so it never affects the hash, applicationId or equality.
     */
    private final Instant createdAt;
    /**
     * Both signing flags look only at resources whose type is executable (JAR, ZIP, CLASS). Native
     * libraries, JNLP and HTML resources are ignored even when they carry signers.
     */
    private final boolean allExecutableResourcesSigned;
    private final boolean anyResourceSigned;
    private final String identitySha256;

    private PhoenixApplicationIdentity(Builder builder) {
        this.identityVersion = IDENTITY_VERSION;
        // Falls back to the trimmed raw main class name, not the normalized one. A builder with no
        // name and main class "com/app/Main.class" therefore gets that exact text as its name.
        // With neither value set, the fixed fallback is used.
        this.applicationName = normalizeRequired(builder.applicationName, builder.mainClassName, "Unknown application");
        this.source = normalizeLocation(builder.source);
        this.codeBase = normalizeLocation(builder.codeBase);
        this.mainClassName = normalizeClassName(builder.mainClassName);
        this.applicationType = builder.applicationType == null ? ApplicationType.UNKNOWN : builder.applicationType;
        // Resources must be normalized before signers, because normalizeSigners merges in the
        // signers of this already deduplicated and sorted list.
        this.resources = Collections.unmodifiableList(normalizeResources(builder.resources));
        this.signers = Collections.unmodifiableList(normalizeSigners(builder.signers, this.resources));
        this.parameters = Collections.unmodifiableMap(normalizeParameters(builder.parameters));
        // Taken from the clock on every build but kept out of buildCanonicalIdentity, so equal
        // input built twice still yields the same identity.
        this.createdAt = Instant.now();

        boolean foundSigned = false;
        boolean allSigned = true;
        boolean foundExecutable = false;
        // With no executable resources, foundExecutable stays false, so
        // allExecutableResourcesSigned is false rather than vacuously true. For example, one
        // signed JAR plus one unsigned CLASS gives anyResourceSigned true and
        // allExecutableResourcesSigned false.
        for (ResourceIdentity resource : this.resources) {
            if (!resource.isExecutableResource()) {
                continue;
            }
            foundExecutable = true;
            if (resource.isSigned()) {
                foundSigned = true;
            } else {
                allSigned = false;
            }
        }
        this.anyResourceSigned = foundSigned;
        this.allExecutableResourcesSigned = foundExecutable && allSigned;

        // Must run last: the canonical text reads every normalized field set above, and
        // applicationId is derived from its digest.
        String canonicalIdentity = buildCanonicalIdentity();
        this.identitySha256 = sha256Hex(canonicalIdentity.getBytes(StandardCharsets.UTF_8));
        this.applicationId = "phoenix:" + identitySha256;
    }

    /** @return versión del esquema usado por el hash de identidad. */
    public String getIdentityVersion() {
        return identityVersion;
    }

    /** @return identificador estable derivado del SHA-256 de la identidad completa. */
    public String getApplicationId() {
        return applicationId;
    }

    /** @return nombre legible de la aplicación. Nunca es {@code null}. */
    public String getApplicationName() {
        return applicationName;
    }

    /** @return URL o ruta normalizada desde la que se cargó la aplicación. */
    public String getSource() {
        return source;
    }

    /** @return URL o ruta normalizada del codeBase declarado. */
    public String getCodeBase() {
        return codeBase;
    }

    /** @return nombre canónico de la clase principal con separadores de paquete. */
    public String getMainClassName() {
        return mainClassName;
    }

    /** @return tipo técnico de la aplicación. */
    public ApplicationType getApplicationType() {
        return applicationType;
    }

    /** @return recursos asociados a la aplicación en orden canónico e inmutable. */
    public List<ResourceIdentity> getResources() {
        return resources;
    }

    /** @return firmantes de la aplicación en orden canónico e inmutable. */
    public List<SignerIdentity> getSigners() {
        return signers;
    }

    /** @return parámetros adicionales ordenados por nombre. */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /** @return instante en que se construyó esta descripción. */
    public Instant getCreatedAt() {
        return createdAt;
    }

    /** @return {@code true} si todos los recursos ejecutables están firmados. */
    public boolean isAllExecutableResourcesSigned() {
        return allExecutableResourcesSigned;
    }

    /** @return {@code true} si al menos un recurso está firmado. */
    public boolean isAnyResourceSigned() {
        return anyResourceSigned;
    }

    /** @return SHA-256 determinista de la identidad completa. */
    public String getIdentitySha256() {
        return identitySha256;
    }

    /** Extrae el host desde {@code source} o, si no existe, desde {@code codeBase}. */
    public String getOriginHost() {
        // Uses source whenever it is non-null, even if it has no host. A source like "lib/app.jar"
        // therefore returns null without ever consulting codeBase.
        String location = source != null ? source : codeBase;
        if (location == null) {
            return null;
        }
        try {
            URI uri = new URI(location);
            // For locations with a scheme, normalizeLocation already lowercased the host; a URI
            // without an authority part yields null here.
            return normalizeOptional(uri.getHost());
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    /** Indica si esta aplicación contiene un recurso con el SHA-256 indicado. */
    public boolean containsResourceSha256(String sha256) {
        // The argument goes through the same normalization as stored resource hashes, so colon
        // separators and uppercase still match. Anything that is not 64 hex digits after cleanup
        // returns false.
        String normalized = normalizeHash(sha256);
        if (normalized == null) {
            return false;
        }
        // Linear scan over the sorted list; resources without a hash hold null and never match.
        for (ResourceIdentity resource : resources) {
            if (normalized.equals(resource.getSha256())) {
                return true;
            }
        }
        return false;
    }

    /** Busca un recurso por su localización normalizada. */
    public ResourceIdentity findResource(String location) {
        String normalized = normalizeLocation(location);
        if (normalized == null) {
            return null;
        }
        for (ResourceIdentity resource : resources) {
            if (normalized.equals(resource.getLocation())) {
                return resource;
            }
        }
        return null;
    }

    /** Compara si dos descripciones representan la misma versión exacta. */
    public boolean representsSameVersion(PhoenixApplicationIdentity other) {
        // applicationId covers the name, locations, type, every resource, signer and parameter, so
        // a change in any of them counts as a different version.
        return other != null && applicationId.equals(other.applicationId);
    }

    /**
     * Compara si dos descripciones representan la misma aplicación-origen, aunque
     * el hash pueda cambiar por una nueva versión.
     */
    public boolean representsSameApplication(PhoenixApplicationIdentity other) {
        if (other == null) {
            return false;
        }
        // Ignores name, resources, signers and parameters. All four compared values are already
        // normalized, so differences in scheme or host case, or an explicit default port, do not
        // cause a mismatch.
        return Objects.equals(source, other.source)
                && Objects.equals(codeBase, other.codeBase)
                && Objects.equals(mainClassName, other.mainClassName)
                && applicationType == other.applicationType;
    }

    /** @return resumen breve para mostrar al usuario. */
    public String toDisplaySummary() {
        StringBuilder result = new StringBuilder();
        result.append(applicationName);
        if (mainClassName != null) {
            result.append("\nMain class: ").append(mainClassName);
        }
        if (source != null) {
            result.append("\nSource: ").append(source);
        }
        result.append("\nApplication ID: ").append(applicationId);
        result.append("\nResources: ").append(resources.size());
        // Like the flag itself, this reflects executable resources only, per the loop in the
        // constructor.
        result.append("\nSigned resources: ").append(anyResourceSigned ? "Yes" : "No");
        if (!signers.isEmpty()) {
            // Signers are sorted by certificate fingerprint, so this is the signer with the lowest
            // fingerprint, not necessarily the signer of any particular resource.
            result.append("\nSigner: ").append(signers.get(0).getDisplayName());
        }
        return result.toString();
    }

    /**
     * Fields are written in a fixed order, followed by resources, signers and parameters in their
     * already sorted order; this makes the text and its hash independent of the order in which the
     * builder received them.
     */
    private String buildCanonicalIdentity() {
        StringBuilder canonical = new StringBuilder();
        appendCanonical(canonical, "identityVersion", identityVersion);
        appendCanonical(canonical, "applicationName", applicationName);
        appendCanonical(canonical, "source", source);
        appendCanonical(canonical, "codeBase", codeBase);
        appendCanonical(canonical, "mainClassName", mainClassName);
        appendCanonical(canonical, "applicationType", applicationType.name());
        for (ResourceIdentity resource : resources) {
            // Each resource string embeds that resource's own signers. The aggregated signer list
            // that follows also contains them, so resource signers appear in the text in both
            // places.
            canonical.append(resource.toCanonicalString());
        }
        for (SignerIdentity signer : signers) {
            canonical.append(signer.toCanonicalString());
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Keys come from a TreeMap, so parameters appear in natural String order.
            appendCanonical(canonical, "parameter." + entry.getKey(), entry.getValue());
        }
        return canonical.toString();
    }

    /**
     * Writes one "key=length:value" line. The length prefix keeps values containing newlines or
     * '=' from blurring field boundaries, and null is written as -1 so it differs from any real
     * value. Example: key source with value "file:/a" gives "source=7:file:/a"; a null value gives
     * "source=-1:".
     */
    private static void appendCanonical(StringBuilder target, String key, String value) {
        target.append(key).append('=');
        if (value != null) {
            target.append(value.length()).append(':').append(value);
        } else {
            target.append("-1:");
        }
        target.append('\n');
    }

    private static List<ResourceIdentity> normalizeResources(List<ResourceIdentity> input) {
        // The deduplication key is the normalized location, else the hash, else the whole
        // canonical string. A later duplicate replaces the earlier stored object, and the sort
        // below makes the map position irrelevant.
        Map<String, ResourceIdentity> unique = new LinkedHashMap<String, ResourceIdentity>();
        if (input != null) {
            for (ResourceIdentity resource : input) {
                if (resource == null) {
                    continue;
                }
                String key = resource.getLocation() != null ? resource.getLocation() : resource.getSha256();
                if (key == null) {
                    key = resource.toCanonicalString();
                }
                unique.put(key, resource);
            }
        }
        List<ResourceIdentity> normalized = new ArrayList<ResourceIdentity>(unique.values());
        // Order follows the raw canonical text, which begins with the length-prefixed location. A
        // null location ("-1:") sorts first, and "10:..." sorts before "9:...", so the order is
        // stable for any input permutation but is not alphabetical by location.
        Collections.sort(normalized, new Comparator<ResourceIdentity>() {
            @Override
            public int compare(ResourceIdentity first, ResourceIdentity second) {
                return first.toCanonicalString().compareTo(second.toCanonicalString());
            }
        });
        return normalized;
    }

    private static List<SignerIdentity> normalizeSigners(List<SignerIdentity> directSigners,
                                                         List<ResourceIdentity> resources) {
        // Direct signers are inserted first, then the signers of each resource. A resource signer
        // whose fingerprint is already present replaces the stored object but keeps that map
        // position, which the sort then discards.
        Map<String, SignerIdentity> unique = new LinkedHashMap<String, SignerIdentity>();
        if (directSigners != null) {
            for (SignerIdentity signer : directSigners) {
                if (signer == null) {
                    continue;
                }
                unique.put(signer.getCertificateSha256(), signer);
            }
        }
        if (resources != null) {
            for (ResourceIdentity resource : resources) {
                for (SignerIdentity signer : resource.getSigners()) {
                    unique.put(signer.getCertificateSha256(), signer);
                }
            }
        }

        List<SignerIdentity> normalized = new ArrayList<SignerIdentity>(unique.values());
        // Fingerprints are always 64 lowercase hex digits, so this string order matches the
        // numeric order of the fingerprints.
        Collections.sort(normalized, new Comparator<SignerIdentity>() {
            @Override
            public int compare(SignerIdentity first, SignerIdentity second) {
                return first.getCertificateSha256().compareTo(second.getCertificateSha256());
            }
        });
        return normalized;
    }

    private static Map<String, String> normalizeParameters(Map<String, String> input) {
        // A TreeMap supplies the canonical key order used for hashing and returned by
        // getParameters. Null keys never reach it, because blank or null keys are skipped.
        Map<String, String> normalized = new TreeMap<String, String>();
        if (input == null) {
            return normalized;
        }
        for (Map.Entry<String, String> entry : input.entrySet()) {
            // Keys that trim to the same text collapse into one entry, and the one that comes
            // later in the input's iteration order wins.
            String key = normalizeOptional(entry.getKey());
            if (key == null) {
                continue;
            }
            // A blank value is stored as null and later hashed as "-1:".
            String value = normalizeOptional(entry.getValue());
            normalized.put(key, value);
        }
        return normalized;
    }

    /**
     * Example: " /com/app/Main.class " is trimmed, slashes become dots giving
     * ".com.app.Main.class", the suffix is cut giving ".com.app.Main", and the leading dot is
     * stripped, giving "com.app.Main".
     */
    private static String normalizeClassName(String className) {
        String normalized = normalizeOptional(className);
        if (normalized == null) {
            return null;
        }
        normalized = normalized.replace('/', '.');
        // The suffix test ignores case and removes exactly six characters, the length of ".class".
        if (normalized.toLowerCase(Locale.ROOT).endsWith(".class")) {
            normalized = normalized.substring(0, normalized.length() - 6);
        }
        // Removes every leading dot left over from a leading slash in a path-style name.
        while (normalized.startsWith(".")) {
            normalized = normalized.substring(1);
        }
        // Re-normalizes so that a result reduced to nothing returns null: "/.class" becomes
        // "..class", then ".", then "", and finally null.
        return normalizeOptional(normalized);
    }

    private static String normalizeLocation(String location) {
        String normalized = normalizeOptional(location);
        if (normalized == null) {
            return null;
        }

        // Backslashes become slashes before parsing so that Windows-style separators map to URI
        // paths.
        normalized = normalized.replace('\\', '/');
        try {
            URI uri = new URI(normalized).normalize();
            String scheme = uri.getScheme();
            // Without a scheme, the slash-converted input is returned rather than the
            // URI-normalized form, so dot segments in relative paths remain.
            if (scheme == null) {
                return normalized;
            }

            String lowerScheme = scheme.toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            if (host != null) {
                host = host.toLowerCase(Locale.ROOT);
            }
            int port = uri.getPort();
            // Default ports for http and https are dropped, so ":80" and ":443" variants map to
            // the same text; any other port is kept.
            if (("http".equals(lowerScheme) && port == 80)
                    || ("https".equals(lowerScheme) && port == 443)) {
                port = -1;
            }

            // The fragment is passed as null, so anything after '#' is discarded. User info, path
            // and query are kept, and toASCIIString percent-encodes non-ASCII characters.
            URI rebuilt = new URI(
                    lowerScheme,
                    uri.getUserInfo(),
                    host,
                    port,
                    uri.getPath(),
                    uri.getQuery(),
                    null
            );
            return rebuilt.toASCIIString();
        } catch (URISyntaxException ex) {
            return normalized;
        }
    }

    /**
     * Returns the first of the two values that is non-blank after trimming, otherwise the
     * fallback, which is returned as given.
     */
    private static String normalizeRequired(String first, String second, String fallback) {
        String normalized = normalizeOptional(first);
        if (normalized != null) {
            return normalized;
        }
        normalized = normalizeOptional(second);
        return normalized != null ? normalized : fallback;
    }

    /**
     * Used for every text field: trims surrounding whitespace and turns blank text into null, so
     * empty and missing values hash alike.
     */
    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    private static String normalizeHash(String hash) {
        String normalized = normalizeOptional(hash);
        if (normalized == null) {
            return null;
        }
        // Accepts fingerprints written with colons or spaces and in any case; for example, 32
        // colon-separated uppercase pairs become 64 lowercase hex digits. Any other length or
        // character yields null.
        normalized = normalized.replace(":", "").replace(" ", "").toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            return null;
        }
        return normalized;
    }

    /**
     * Digests the whole array in one call; a null array fails at once with a NullPointerException
     * carrying the given message.
     */
    public static String sha256Hex(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes no puede ser null");
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            return toHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 no está disponible", ex);
        }
    }

    /**
     * Reads the stream to its end in 32 KiB chunks without closing it, so the caller keeps
     * ownership of the stream. Read errors propagate as IOException.
     */
    public static String sha256Hex(InputStream input) throws IOException {
        Objects.requireNonNull(input, "input no puede ser null");
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 no está disponible", ex);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The unsigned shift and mask isolate the high nibble so that negative bytes do not
            // sign-extend: byte 0xAF (-81) yields 'a' then 'f'. forDigit produces lowercase, which
            // is the form normalizeHash accepts.
            result.append(Character.forDigit((value >>> 4) & 0xF, 16));
            result.append(Character.forDigit(value & 0xF, 16));
        }
        return result.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for the three most commonly set fields; values are stored raw and normalized only
     * when build() runs.
     */
    public static Builder builder(String applicationName, String source, String mainClassName) {
        return new Builder()
                .applicationName(applicationName)
                .source(source)
                .mainClassName(mainClassName);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both rely solely on applicationId, which embeds the full
        // identity hash.
        return applicationId.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PhoenixApplicationIdentity)) {
            return false;
        }
        PhoenixApplicationIdentity other = (PhoenixApplicationIdentity) object;
        return applicationId.equals(other.applicationId);
    }

    @Override
    public String toString() {
        return "PhoenixApplicationIdentity{"
                + "applicationId='" + applicationId + '\''
                + ", applicationName='" + applicationName + '\''
                + ", source='" + source + '\''
                + ", codeBase='" + codeBase + '\''
                + ", mainClassName='" + mainClassName + '\''
                + ", applicationType=" + applicationType
                + ", resources=" + resources.size()
                + ", signers=" + signers.size()
                + ", allExecutableResourcesSigned=" + allExecutableResourcesSigned
                + '}';
    }

    /** Tipo técnico de aplicación evaluado por Phoenix. */
    public enum ApplicationType {
        APPLET,
        JAPPLET,
        JNLP_APPLET,
        JNLP_APPLICATION,
        JAVA_MAIN,
        JAVAFX,
        LOCAL_JAR,
        REMOTE_JAR,
        UNKNOWN
    }

    /** Tipo de recurso incluido en una aplicación. */
    public enum ResourceType {
        /**
         * The constructor flag marks only JAR, ZIP and CLASS as executable, and only those count
         * toward the outer identity's signing flags.
         */
        JAR(true),
        ZIP(true),
        CLASS(true),
        NATIVE_LIBRARY(false),
        JNLP(false),
        HTML(false),
        OTHER(false);

        private final boolean executableResource;

        ResourceType(boolean executableResource) {
            this.executableResource = executableResource;
        }

        public boolean isExecutableResource() {
            return executableResource;
        }

        public static ResourceType fromLocation(String location) {
            String normalized = normalizeOptional(location);
            if (normalized == null) {
                return OTHER;
            }
            String lower = normalized.toLowerCase(Locale.ROOT);
            int queryIndex = lower.indexOf('?');
            if (queryIndex >= 0) {
                lower = lower.substring(0, queryIndex);
            }
            // Names ending in "-jar" are also treated as JAR archives.
            if (lower.endsWith(".jar") || lower.endsWith("-jar")) {
                return JAR;
            }
            if (lower.endsWith(".zip")) {
                return ZIP;
            }
            if (lower.endsWith(".class")) {
                return CLASS;
            }
            if (lower.endsWith(".jnlp")) {
                return JNLP;
            }
            if (lower.endsWith(".html") || lower.endsWith(".htm")) {
                return HTML;
            }
            if (lower.endsWith(".dll")
                    || lower.endsWith(".so")
                    || lower.endsWith(".dylib")
                    || lower.endsWith(".jnilib")) {
                return NATIVE_LIBRARY;
            }
            return OTHER;
        }
    }

    /** Identidad inmutable de un recurso de la aplicación. */
    public static final class ResourceIdentity {
        private final String location;
        private final String fileName;
        private final ResourceType resourceType;
        private final long size;
        private final String sha256;
        private final List<SignerIdentity> signers;

        private ResourceIdentity(ResourceBuilder builder) {
            // Normalized first, because the derived file name and the inferred type below are both
            // computed from this normalized form.
            this.location = normalizeLocation(builder.location);
            // An explicit name wins; otherwise the last path segment of the location is used,
            // otherwise "unknown-resource".
            this.fileName = normalizeRequired(builder.fileName, deriveFileName(location), "unknown-resource");
            // An explicit type wins; otherwise the suffix of the normalized location decides.
            this.resourceType = builder.resourceType == null ? ResourceType.fromLocation(location) : builder.resourceType;
            // -1 means unknown size and is the ResourceBuilder default; any smaller value is
            // rejected.
            if (builder.size < -1L) {
                throw new IllegalArgumentException("size no puede ser menor que -1");
            }
            this.size = builder.size;
            this.sha256 = normalizeHash(builder.sha256);
            // A hash that was supplied but fails normalization, including a blank string, is
            // rejected instead of dropped; only a hash that was never set stays null.
            if (builder.sha256 != null && sha256 == null) {
                throw new IllegalArgumentException("SHA-256 inválido para " + fileName);
            }

            // Duplicate fingerprints collapse: the first occurrence fixes the position and the
            // last one supplies the stored object. Unlike the outer signer list, this list is not
            // sorted, so it keeps builder order.
            Map<String, SignerIdentity> unique = new LinkedHashMap<String, SignerIdentity>();
            for (SignerIdentity signer : builder.signers) {
                if (signer == null) {
                    continue;
                }
                unique.put(signer.getCertificateSha256(), signer);
            }
            this.signers = Collections.unmodifiableList(new ArrayList<SignerIdentity>(unique.values()));
        }

        public String getLocation() {
            return location;
        }

        public String getFileName() {
            return fileName;
        }

        public ResourceType getResourceType() {
            return resourceType;
        }

        public long getSize() {
            return size;
        }

        public String getSha256() {
            return sha256;
        }

        public List<SignerIdentity> getSigners() {
            return signers;
        }

        public boolean isSigned() {
            return !signers.isEmpty();
        }

        public boolean isExecutableResource() {
            return resourceType.isExecutableResource();
        }

        /**
         * Holds only this resource's own fields and signers, in stored order; it is both the sort
         * key and part of the outer canonical text.
         */
        private String toCanonicalString() {
            StringBuilder canonical = new StringBuilder();
            appendCanonical(canonical, "resource.location", location);
            appendCanonical(canonical, "resource.fileName", fileName);
            appendCanonical(canonical, "resource.type", resourceType.name());
            appendCanonical(canonical, "resource.size", String.valueOf(size));
            appendCanonical(canonical, "resource.sha256", sha256);
            for (SignerIdentity signer : signers) {
                canonical.append(signer.toCanonicalString());
            }
            return canonical.toString();
        }

        public static ResourceBuilder builder() {
            return new ResourceBuilder();
        }

        /**
         * Hashes the bytes and records their length. With a null location, fileName becomes
         * "unknown-resource", and if resourceType is also null the type is OTHER.
         */
        public static ResourceIdentity fromBytes(String location, byte[] bytes, ResourceType resourceType) {
            Objects.requireNonNull(bytes, "bytes no puede ser null");
            return builder()
                    .location(location)
                    .resourceType(resourceType)
                    .size(bytes.length)
                    .sha256(sha256Hex(bytes))
                    .build();
        }

        private static String deriveFileName(String location) {
            if (location == null) {
                return null;
            }
            String normalized = location.replace('\\', '/');
            int query = normalized.indexOf('?');
            if (query >= 0) {
                normalized = normalized.substring(0, query);
            }
            int index = normalized.lastIndexOf('/');
            if (index >= 0 && index < normalized.length() - 1) {
                return normalized.substring(index + 1);
            }
            return normalized;
        }

        @Override
        public String toString() {
            return "ResourceIdentity{"
                    + "location='" + location + '\''
                    + ", fileName='" + fileName + '\''
                    + ", resourceType=" + resourceType
                    + ", size=" + size
                    + ", sha256='" + sha256 + '\''
                    + ", signed=" + isSigned()
                    + '}';
        }
    }

    public static final class ResourceBuilder {
        private String location;
        private String fileName;
        private ResourceType resourceType;
        /**
         * Default -1 marks an unknown size and passes the constructor's lower-bound check.
         */
        private long size = -1L;
        private String sha256;
        /**
         * Duplicates are resolved only when build() runs.
         */
        private final List<SignerIdentity> signers = new ArrayList<SignerIdentity>();

        private ResourceBuilder() {
        }

        public ResourceBuilder location(String location) {
            this.location = location;
            return this;
        }

        public ResourceBuilder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ResourceBuilder resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public ResourceBuilder size(long size) {
            this.size = size;
            return this;
        }

        public ResourceBuilder sha256(String sha256) {
            this.sha256 = sha256;
            return this;
        }

        public ResourceBuilder addSigner(SignerIdentity signer) {
            if (signer != null) {
                signers.add(signer);
            }
            return this;
        }

        /**
         * Replaces rather than appends, and a null list simply clears the signers. Null elements
         * are copied as-is and skipped at build time.
         */
        public ResourceBuilder signers(List<SignerIdentity> signers) {
            this.signers.clear();
            if (signers != null) {
                this.signers.addAll(signers);
            }
            return this;
        }

        public ResourceIdentity build() {
            return new ResourceIdentity(this);
        }
    }

    /** Identidad inmutable de un firmante y su certificado. */
    public static final class SignerIdentity {
        private final String subject;
        private final String issuer;
        private final String serialNumber;
        private final String certificateSha256;
        private final String signatureAlgorithm;
        private final Instant notBefore;
        private final Instant notAfter;

        private SignerIdentity(String subject,
                               String issuer,
                               String serialNumber,
                               String certificateSha256,
                               String signatureAlgorithm,
                               Instant notBefore,
                               Instant notAfter) {
            this.subject = normalizeOptional(subject);
            this.issuer = normalizeOptional(issuer);
            this.serialNumber = normalizeOptional(serialNumber);
            // The fingerprint is the only required field; a null, blank or malformed value throws
            // IllegalArgumentException.
            String normalizedHash = normalizeHash(certificateSha256);
            if (normalizedHash == null) {
                throw new IllegalArgumentException("certificateSha256 es obligatorio");
            }
            this.certificateSha256 = normalizedHash;
            this.signatureAlgorithm = normalizeOptional(signatureAlgorithm);
            this.notBefore = notBefore;
            this.notAfter = notAfter;
        }

        public static SignerIdentity fromCertificate(Certificate certificate) {
            Objects.requireNonNull(certificate, "certificate no puede ser null");
            try {
                // The fingerprint covers the certificate's full encoded form, so it tells apart
                // two certificates that share a subject.
                String hash = sha256Hex(certificate.getEncoded());
                if (certificate instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) certificate;
                    // The serial number is rendered with BigInteger.toString(16), giving lowercase
                    // hex without leading zeros.
                    return new SignerIdentity(
                            x509.getSubjectX500Principal().getName(),
                            x509.getIssuerX500Principal().getName(),
                            x509.getSerialNumber().toString(16),
                            hash,
                            x509.getSigAlgName(),
                            x509.getNotBefore().toInstant(),
                            x509.getNotAfter().toInstant()
                    );
                }
                // For certificates that are not X.509, the type string is used as the subject, so
                // getDisplayName returns it; issuer, serial, algorithm and validity stay null.
                return new SignerIdentity(certificate.getType(), null, null, hash, null, null, null);
            } catch (CertificateEncodingException ex) {
                throw new IllegalArgumentException("No se pudo obtener la huella del certificado", ex);
            }
        }

        public String getSubject() {
            return subject;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getCertificateSha256() {
            return certificateSha256;
        }

        public String getSignatureAlgorithm() {
            return signatureAlgorithm;
        }

        public Instant getNotBefore() {
            return notBefore;
        }

        public Instant getNotAfter() {
            return notAfter;
        }

        public String getDisplayName() {
            // Falls back to the fingerprint, which is never null, so the result is always
            // non-null.
            if (subject != null) {
                return subject;
            }
            return certificateSha256;
        }

        /**
         * Both bounds are inclusive, and a missing bound is treated as open, so a signer without
         * dates is valid at any non-null instant. A null instant is never valid.
         */
        public boolean isValidAt(Instant instant) {
            if (instant == null) {
                return false;
            }
            if (notBefore != null && instant.isBefore(notBefore)) {
                return false;
            }
            if (notAfter != null && instant.isAfter(notAfter)) {
                return false;
            }
            return true;
        }

        /**
         * Only subject, issuer, serial and fingerprint enter the hash; the signature algorithm and
         * validity dates do not.
         */
        private String toCanonicalString() {
            StringBuilder canonical = new StringBuilder();
            appendCanonical(canonical, "signer.subject", subject);
            appendCanonical(canonical, "signer.issuer", issuer);
            appendCanonical(canonical, "signer.serialNumber", serialNumber);
            appendCanonical(canonical, "signer.certificateSha256", certificateSha256);
            return canonical.toString();
        }

        @Override
        public String toString() {
            return "SignerIdentity{"
                    + "subject='" + subject + '\''
                    + ", issuer='" + issuer + '\''
                    + ", serialNumber='" + serialNumber + '\''
                    + ", certificateSha256='" + certificateSha256 + '\''
                    + '}';
        }
    }

    /** Builder principal para crear identidades Phoenix inmutables. */
    public static final class Builder {
        private String applicationName;
        private String source;
        private String codeBase;
        private String mainClassName;
        /**
         * UNKNOWN by default; passing null explicitly is also mapped to UNKNOWN at build time.
         */
        private ApplicationType applicationType = ApplicationType.UNKNOWN;
        /**
         * The constructor copies these collections into new normalized ones, so this builder can
         * be changed and built again without affecting earlier results.
         */
        private final List<ResourceIdentity> resources = new ArrayList<ResourceIdentity>();
        private final List<SignerIdentity> signers = new ArrayList<SignerIdentity>();
        private final Map<String, String> parameters = new LinkedHashMap<String, String>();

        private Builder() {
        }

        public Builder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder codeBase(String codeBase) {
            this.codeBase = codeBase;
            return this;
        }

        public Builder mainClassName(String mainClassName) {
            this.mainClassName = mainClassName;
            return this;
        }

        public Builder applicationType(ApplicationType applicationType) {
            this.applicationType = applicationType;
            return this;
        }

        public Builder addResource(ResourceIdentity resource) {
            if (resource != null) {
                resources.add(resource);
            }
            return this;
        }

        public Builder resources(List<ResourceIdentity> resources) {
            this.resources.clear();
            if (resources != null) {
                this.resources.addAll(resources);
            }
            return this;
        }

        public Builder addSigner(SignerIdentity signer) {
            if (signer != null) {
                signers.add(signer);
            }
            return this;
        }

        /**
         * Converts the certificate immediately, so a certificate whose encoding fails throws
         * IllegalArgumentException here rather than in build().
         */
        public Builder addCertificate(Certificate certificate) {
            if (certificate != null) {
                signers.add(SignerIdentity.fromCertificate(certificate));
            }
            return this;
        }

        public Builder parameters(Map<String, String> parameters) {
            this.parameters.clear();
            if (parameters != null) {
                this.parameters.putAll(parameters);
            }
            return this;
        }

        /**
         * A null name is ignored, but a blank one is stored and dropped later during
         * normalization. A repeated name overwrites the earlier value.
         */
        public Builder parameter(String name, String value) {
            if (name != null) {
                this.parameters.put(name, value);
            }
            return this;
        }

        /**
         * Each call creates a new instance with a fresh createdAt; applicationId and
         * identitySha256 stay the same as long as the builder state is unchanged.
         */
        public PhoenixApplicationIdentity build() {
            return new PhoenixApplicationIdentity(this);
        }
    }
}
