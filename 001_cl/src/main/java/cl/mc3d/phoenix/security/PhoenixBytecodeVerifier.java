/*
 * Checks a class's bytecode before and after weaving, with no outside library, by parsing both
 * byte arrays into header metadata and constant-pool strings. The declared class name must match
 * the requested name, the superclass and major version must match between the two arrays, and the
 * transformer must hold a PROCESSED record for the class. The original's string constants are then
 * scanned for sensitive API names, and the transformer's modified flag must agree with a byte
 * comparison. Each check throws PhoenixBytecodeVerificationException, and verify routes that or
 * any other Throwable to handleFailure, which rethrows when failClosed is set or else returns a
 * rejected result. Configuration is final and set in the constructor; the static state is the
 * logger and two unmodifiable collections.
 */
package cl.mc3d.phoenix.security;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Valida que el bytecode transformado siga siendo una clase consistente y
 * acorde con las reglas de seguridad de Phoenix.
 *
 * <p>El verificador no depende de ASM ni de librerías externas. Lee directamente
 * el formato .class, extrayendo la información esencial:
 * constant pool, nombre declarado de la clase, superclase y versión del bytecode.
 *
 * <p>La regla principal es que las clases sensibles deben haber sido modificadas
 * por el tejido. Si una clase usa APIs sensibles y no fue modificada, se rechaza.
 *
 * <p>Este verificador es fail-closed por defecto: cualquier inconsistencia hace
 * que la clase no pueda ser cargada.
 */
public final class PhoenixBytecodeVerifier {

    /**
     * Receives one INFO or FINE record for each accepted class, and one SEVERE record with the
     * exception attached for each rejection.
     */
    private static final Logger LOGGER =
            Logger.getLogger(PhoenixBytecodeVerifier.class.getName());

    /**
     * Valor estándar de la cabecera de un archivo .class.
     */
    private static final int CLASS_MAGIC = 0xCAFEBABE;

    /**
     * Tamaño mínimo razonable de un archivo .class:
     * magic, minor, major y constant_pool_count.
     */
    private static final int MINIMUM_CLASS_LENGTH = 10;

    /**
     * Tamaño máximo por defecto de un archivo .class.
     */
    private static final int DEFAULT_MAXIMUM_CLASS_SIZE = 16 * 1024 * 1024;

    /**
     * Versión máxima de bytecode que Phoenix verifica por defecto.
     * Java 25 corresponde al major version 69.
     */
    private static final int JAVA_25_MAJOR_VERSION = 69;

    /**
     * Matched with startsWith against names already in slash form, so each entry ends in a slash
     * and matches whole package segments: java/util/List matches java/, while javafx/scene/Node
     * does not.
     */
    private static final List<String> FORBIDDEN_CLASS_PREFIXES =
            Collections.unmodifiableList(Arrays.asList(
                    "java/",
                    "javax/",
                    "jdk/",
                    "sun/",
                    "com/sun/",
                    "org/aspectj/",
                    "cl/mc3d/phoenix/security/"
            ));

    /**
     * Built once when the class loads. Entries are either slash-form class or package names or
     * bare member names, and detectSensitiveConstants matches any of them as a substring of a
     * constant.
     */
    private static final Set<String> SENSITIVE_CONSTANTS =
            createSensitiveConstants();

    /**
     * Normalized in the constructor, so it is never null or blank; it is stamped on every result,
     * log record and exception.
     */
    private final String applicationId;
    /**
     * Queried once per verify call for the class's transformation record; the constructor rejects
     * null.
     */
    private final PhoenixBytecodeTransformer transformer;
    /**
     * Inclusive upper bound in bytes, checked separately for each of the two arrays before
     * parsing.
     */
    private final int maximumClassSize;
    /**
     * Inclusive upper bound on the major version read from either array; parsing accepts only
     * versions from 1 up to this value.
     */
    private final int maximumSupportedMajorVersion;
    /**
     * When true, handleFailure rethrows the rejection; when false, verify returns a result with
     * accepted set to false instead.
     */
    private final boolean failClosed;
    /**
     * When true, a class whose original constants name a sensitive API is rejected unless its
     * transformed bytes differ from the original.
     */
    private final boolean requireModificationForSensitiveClasses;

    /**
     * Crea un verificador con el comportamiento más estricto posible.
     *
     * @param applicationId identificador lógico de la aplicación.
     * @param transformer registro de transformaciones de Phoenix.
     */
    public PhoenixBytecodeVerifier(
            final String applicationId,
            final PhoenixBytecodeTransformer transformer) {
        // Uses a size limit of 16 * 1024 * 1024 = 16,777,216 bytes and major version 69 as the
        // ceiling, and turns on both fail-closed handling and the modification rule.
        this(applicationId, transformer,
                DEFAULT_MAXIMUM_CLASS_SIZE,
                JAVA_25_MAJOR_VERSION,
                true,
                true);
    }

    /**
     * Crea un verificador con configuración avanzada.
     *
     * @param applicationId identificador lógico de la aplicación.
     * @param transformer registro de transformaciones de Phoenix.
     * @param maximumClassSize tamaño máximo permitido.
     * @param maximumSupportedMajorVersion versión máxima verificada.
     * @param failClosed si debe rechazar ante cualquier duda.
     * @param requireModificationForSensitiveClasses si una clase sensible sin
     *                                              modificación debe ser rechazada.
     */
    public PhoenixBytecodeVerifier(
            final String applicationId,
            final PhoenixBytecodeTransformer transformer,
            final int maximumClassSize,
            final int maximumSupportedMajorVersion,
            final boolean failClosed,
            final boolean requireModificationForSensitiveClasses) {
        // A null or blank id becomes unknown-application rather than failing, so only the
        // transformer and the two limits can make construction throw.
        this.applicationId = normalizeApplicationId(applicationId);
        this.transformer = Objects.requireNonNull(
                transformer,
                "transformer no puede ser null");

        // A non-positive size limit would reject every array, because inspectClass already
        // requires at least 10 bytes.
        if (maximumClassSize <= 0) {
            throw new IllegalArgumentException(
                    "maximumClassSize debe ser mayor que cero");
        }

        // A non-positive ceiling would likewise reject every class, since parseClassMetadata
        // accepts only major versions from 1 up to this value.
        if (maximumSupportedMajorVersion <= 0) {
            throw new IllegalArgumentException(
                    "maximumSupportedMajorVersion debe ser mayor que cero");
        }

        this.maximumClassSize = maximumClassSize;
        this.maximumSupportedMajorVersion = maximumSupportedMajorVersion;
        this.failClosed = failClosed;
        this.requireModificationForSensitiveClasses =
                requireModificationForSensitiveClasses;
    }

    /**
     * Verifica un bytecode transformado.
     *
     * @param requestedBinaryName nombre solicitado al ClassLoader.
     * @param originalBytes bytecode original.
     * @param transformedBytes bytecode después de pasar por Phoenix y AspectJ.
     * @return resultado detallado de la verificación.
     */
    public VerificationResult verify(
            final String requestedBinaryName,
            final byte[] originalBytes,
            final byte[] transformedBytes) {
        // Normalized outside the try so that both the success path and handleFailure report the
        // same name; com.example.Foo becomes com/example/Foo.
        final String normalizedName =
                normalizeInternalClassName(requestedBinaryName);
        // Both lists go into the result. On success, warnings only ever receives the no-weaving
        // note.
        final List<String> warnings = new ArrayList<>();
        final List<String> detectedSensitiveConstants = new ArrayList<>();

        try {
            // The reserved-package check runs first, so a name such as java/lang/Evil is rejected
            // before any bytes are parsed.
            rejectForbiddenClassName(normalizedName);

            // Each array is checked for null, size, header, version and a readable constant pool;
            // the label only shapes the error message.
            final ClassMetadata originalMetadata =
                    inspectClass(originalBytes, "original", normalizedName);
            final ClassMetadata transformedMetadata =
                    inspectClass(transformedBytes, "transformed", normalizedName);

            // The class declared inside each array must be the one requested, so bytes for one
            // class cannot be defined under another name.
            verifyDeclaredClassName(
                    normalizedName,
                    originalMetadata,
                    "original");

            verifyDeclaredClassName(
                    normalizedName,
                    transformedMetadata,
                    "transformed");

            // After the name checks, this compares the superclass and major version, so a
            // transformation that rebases the class or changes its version fails here.
            verifyClassIdentityPreserved(originalMetadata, transformedMetadata);

            // The record is fetched only after both arrays parse. verifyTransformationRecord then
            // rejects a missing record or any status other than PROCESSED.
            final PhoenixBytecodeTransformer.TransformationRecord record =
                    transformer.getTransformationRecord(normalizedName);

            verifyTransformationRecord(normalizedName, record);

            // Modification is decided by content, not identity: a transformer that returns an
            // equal copy counts as unmodified.
            final boolean physicallyModified =
                    !Arrays.equals(originalBytes, transformedBytes);

            // Only the original's constants are scanned, so references that appear only in the
            // transformed bytes do not make the class sensitive.
            detectedSensitiveConstants.addAll(
                    detectSensitiveConstants(
                            originalMetadata.getUtf8Constants()));

            // A class is sensitive when at least one listed name occurs in some constant of its
            // original bytes.
            final boolean sensitive =
                    !detectedSensitiveConstants.isEmpty();

            // With the rule on, a sensitive class whose transformed bytes equal the original is
            // rejected, and the message lists each matched name.
            if (requireModificationForSensitiveClasses
                    && sensitive
                    && !physicallyModified) {
                throw new PhoenixBytecodeVerificationException(
                        applicationId,
                        normalizedName,
                        "La clase contiene referencias sensibles, pero AspectJ no "
                                + "modificó su bytecode. Referencias detectadas: "
                                + detectedSensitiveConstants);
            }

            // The transformer's own modified flag must agree with the byte comparison. A record
            // that claims modification for identical bytes, or the reverse, is rejected.
            if (record != null
                    && record.isModified() != physicallyModified) {
                throw new PhoenixBytecodeVerificationException(
                        applicationId,
                        normalizedName,
                        "El registro del transformador no coincide con los bytes "
                                + "verificados");
            }

            // A class that is neither sensitive nor changed is still accepted, but with a warning.
            // A sensitive, unchanged class reaches this point only when the modification rule is
            // off, and it gets no warning.
            if (!sensitive && !physicallyModified) {
                warnings.add("La clase fue procesada, pero no necesitó tejido");
            }

            // Reaching here means every check passed, so accepted is true. Both major versions are
            // equal because verifyClassIdentityPreserved compared them.
            final VerificationResult result = new VerificationResult(
                    applicationId,
                    normalizedName,
                    true,
                    physicallyModified,
                    sensitive,
                    originalMetadata.getMajorVersion(),
                    transformedMetadata.getMajorVersion(),
                    originalBytes.length,
                    transformedBytes.length,
                    detectedSensitiveConstants,
                    warnings);

            // Sensitive classes log at INFO and the rest at FINE; the array fills the {0} to {4}
            // placeholders in order.
            LOGGER.log(
                    sensitive ? Level.INFO : Level.FINE,
                    "Phoenix verificó {0} para {1}. modified={2}, "
                            + "sensitive={3}, references={4}",
                    new Object[] {
                            normalizedName,
                            applicationId,
                            physicallyModified,
                            sensitive,
                            detectedSensitiveConstants
                    });

            return result;
        } catch (PhoenixBytecodeVerificationException ex) {
            // Rejections raised by the checks are passed on unchanged.
            return handleFailure(
                    normalizedName,
                    originalBytes,
                    transformedBytes,
                    ex);
        } catch (Throwable error) {
            // Any other Throwable, including a runtime exception from the transformer or a JVM
            // Error, is wrapped so that handleFailure sees one exception type and failClosed
            // applies to it too.
            final PhoenixBytecodeVerificationException wrapped =
                    new PhoenixBytecodeVerificationException(
                            applicationId,
                            normalizedName,
                            "Error inesperado durante la verificación",
                            error);

            return handleFailure(
                    normalizedName,
                    originalBytes,
                    transformedBytes,
                    wrapped);
        }
    }

    /**
     * Verifica y devuelve el mismo bytecode transformado.
     *
     * <p>Sólo permite continuar cuando la verificación es exitosa.
     *
     * @param requestedBinaryName nombre solicitado.
     * @param originalBytes bytecode original.
     * @param transformedBytes bytecode transformado.
     * @return los mismos bytes transformados.
     */
    public byte[] verifyAndReturn(
            final String requestedBinaryName,
            final byte[] originalBytes,
            final byte[] transformedBytes) {
        // verify either throws, when failClosed is set, or returns a result whose accepted flag
        // reports the outcome.
        final VerificationResult result =
                verify(requestedBinaryName, originalBytes, transformedBytes);

        // This check makes the method throw on any failure even when failClosed is false, so a
        // non-accepted class never gets its bytes back from here.
        if (!result.isAccepted()) {
            // This exception carries the name as passed in, not its normalized form.
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    requestedBinaryName,
                    "La clase no fue aceptada por Phoenix");
        }

        // The caller's array is returned as is, not a copy.
        return transformedBytes;
    }

    /**
     * Indica si el nombre pertenece a un paquete reservado.
     *
     * @param className nombre externo o interno.
     * @return true si es prohibido.
     */
    public boolean isForbiddenClassName(final String className) {
        // Normalizing first lets dotted, slash, backslash and .class forms all match:
        // java.lang.String.class becomes java/lang/String, which starts with java/.
        final String normalized = normalizeInternalClassName(className);

        // The first matching prefix ends the loop. A null name becomes unknown-class, which
        // matches none of the prefixes.
        for (final String prefix : FORBIDDEN_CLASS_PREFIXES) {
            if (normalized.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    private VerificationResult handleFailure(
            final String className,
            final byte[] originalBytes,
            final byte[] transformedBytes,
            final PhoenixBytecodeVerificationException error) {
        // Every rejection is logged at SEVERE with its cause before it is thrown or turned into a
        // result, whatever the value of failClosed.
        LOGGER.log(
                Level.SEVERE,
                "Phoenix rechazó la clase " + className
                        + " de " + applicationId
                        + ". failClosed=" + failClosed,
                error);

        // In fail-closed mode the exception escapes verify itself, so callers never receive a
        // non-accepted result.
        if (failClosed) {
            throw error;
        }

        // The two warnings record the reason for the failure and the fact that loading goes on
        // only because failClosed is false.
        final List<String> warnings = new ArrayList<>();
        warnings.add("Verificación fallida: " + error.getMessage());
        warnings.add("Phoenix continúa únicamente porque failClosed=false");

        // Metadata may never have been parsed, so both versions are -1, sensitive is false and the
        // reference list is empty. A null array is recorded as size 0, and modified is true only
        // when both arrays exist and differ.
        return new VerificationResult(
                applicationId,
                className,
                false,
                originalBytes != null
                        && transformedBytes != null
                        && !Arrays.equals(originalBytes, transformedBytes),
                false,
                -1,
                -1,
                originalBytes == null ? 0 : originalBytes.length,
                transformedBytes == null ? 0 : transformedBytes.length,
                Collections.<String>emptyList(),
                warnings);
    }

    /**
     * Called only after both arrays parse. A class the transformer never recorded is rejected,
     * just as one that ended in another state is.
     */
    private void verifyTransformationRecord(
            final String className,
            final PhoenixBytecodeTransformer.TransformationRecord record) {
        if (record == null) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    className,
                    "No existe un registro de transformación para la clase");
        }

        // The message includes the status and its detail, so the log shows where processing
        // stopped.
        if (record.getStatus()
                != PhoenixBytecodeTransformer.TransformationStatus.PROCESSED) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    className,
                    "La clase no terminó con estado PROCESSED. Estado actual: "
                            + record.getStatus()
                            + ", detalle: "
                            + record.getDetail());
        }
    }

    /**
     * Compares the requested slash-form name with this_class as resolved from the pool, by exact
     * string equality, so letter case and separators must match.
     */
    private void verifyDeclaredClassName(
            final String expectedInternalName,
            final ClassMetadata metadata,
            final String sourceLabel) {
        if (!expectedInternalName.equals(metadata.getInternalClassName())) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    expectedInternalName,
                    "El nombre declarado en el bytecode " + sourceLabel
                            + " no coincide. Declarado: "
                            + metadata.getInternalClassName());
        }
    }

    /**
     * By this point the names are already equal, since both matched the requested name. The first
     * check still guards the method if it is called on its own.
     */
    private void verifyClassIdentityPreserved(
            final ClassMetadata original,
            final ClassMetadata transformed) {
        if (!original.getInternalClassName()
                .equals(transformed.getInternalClassName())) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    original.getInternalClassName(),
                    "La transformación cambió la identidad de la clase");
        }

        // Objects.equals handles a null superclass, which parseClassMetadata produces when
        // super_class is 0; two nulls count as equal.
        if (!Objects.equals(
                original.getSuperClassName(),
                transformed.getSuperClassName())) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    original.getInternalClassName(),
                    "La transformación cambió la superclase de "
                            + original.getSuperClassName()
                            + " a "
                            + transformed.getSuperClassName());
        }

        // Only the major version is compared, so a change in the minor version passes.
        if (original.getMajorVersion()
                != transformed.getMajorVersion()) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    original.getInternalClassName(),
                    "La transformación cambió la versión del bytecode");
        }
    }

    /**
     * Turns the boolean prefix test into a rejection that names the application and the class.
     */
    private void rejectForbiddenClassName(
            final String normalizedName) {
        if (isForbiddenClassName(normalizedName)) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    normalizedName,
                    "La aplicación intenta definir una clase dentro de un "
                            + "paquete reservado");
        }
    }

    /**
     * Checks run from cheapest to costliest: null first, then the 10-byte minimum, then the size
     * limit, and only then parsing.
     */
    private ClassMetadata inspectClass(
            final byte[] bytes,
            final String sourceLabel,
            final String requestedName) {
        if (bytes == null) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    requestedName,
                    "El bytecode " + sourceLabel + " es null");
        }

        // Ten bytes is the magic plus two version shorts plus the pool count (4 + 2 + 2 + 2);
        // anything shorter cannot hold a header.
        if (bytes.length < MINIMUM_CLASS_LENGTH) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    requestedName,
                    "El bytecode " + sourceLabel + " es demasiado pequeño");
        }

        // The limit is inclusive, so an array of exactly maximumClassSize bytes passes.
        if (bytes.length > maximumClassSize) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    requestedName,
                    "El bytecode " + sourceLabel
                            + " supera el máximo de "
                            + maximumClassSize
                            + " bytes");
        }

        // Parser IOExceptions, including truncation and unknown tags, become verification
        // exceptions with the parser error kept as the cause.
        try {
            return parseClassMetadata(bytes);
        } catch (IOException ex) {
            throw new PhoenixBytecodeVerificationException(
                    applicationId,
                    requestedName,
                    "No se pudo analizar el bytecode " + sourceLabel,
                    ex);
        }
    }

    /**
     * Reads the class-file header in its fixed order: magic, minor, major, constant pool, access
     * flags, this_class and super_class. Nothing after super_class is read.
     */
    private ClassMetadata parseClassMetadata(
            final byte[] bytes) throws IOException {
        try (DataInputStream input = new DataInputStream(
                new ByteArrayInputStream(bytes))) {
            // readInt returns a signed int, and 0xCAFEBABE as an int literal is also negative, so
            // the two compare equal bit for bit.
            final int magic = input.readInt();

            if (magic != CLASS_MAGIC) {
                throw new IOException("Cabecera CAFEBABE inválida");
            }

            final int minorVersion = input.readUnsignedShort();
            final int majorVersion = input.readUnsignedShort();

            // With the default ceiling, a class with major version 70 is refused here, and so is a
            // major version of 0.
            if (majorVersion <= 0
                    || majorVersion > maximumSupportedMajorVersion) {
                throw new IOException(
                        "Versión de bytecode no soportada: "
                                + majorVersion
                                + ". Máxima permitida: "
                                + maximumSupportedMajorVersion);
            }

            // Valid pool indexes run from 1 to count - 1, so a count of 0 or 1 leaves no entries
            // and this_class could not resolve.
            final int constantPoolCount = input.readUnsignedShort();

            if (constantPoolCount <= 1) {
                throw new IOException("Constant pool inválido");
            }

            final ConstantPool pool =
                    readConstantPool(input, constantPoolCount);

            // These three shorts follow the pool directly, which is why the pool reader must
            // consume exactly the bytes of each entry.
            final int accessFlags = input.readUnsignedShort();
            final int thisClassIndex = input.readUnsignedShort();
            final int superClassIndex = input.readUnsignedShort();

            // resolveClassName throws on a bad index or a non-class entry, so a corrupt this_class
            // fails parsing.
            final String internalClassName =
                    pool.resolveClassName(thisClassIndex);
            // Index 0 means there is no superclass, and it is kept as null rather than resolved.
            final String superClassName =
                    superClassIndex == 0
                            ? null
                            : pool.resolveClassName(superClassIndex);

            // Catches a this_class that resolves to an empty or blank name.
            if (internalClassName == null
                    || internalClassName.trim().isEmpty()) {
                throw new IOException(
                        "No se pudo resolver this_class");
            }

            // The UTF-8 set passed in here is the pool's own unmodifiable copy.
            return new ClassMetadata(
                    minorVersion,
                    majorVersion,
                    accessFlags,
                    internalClassName,
                    superClassName,
                    pool.getUtf8Constants());
        } catch (EOFException ex) {
            // A short read anywhere, whether inside the pool or in the trailing shorts, surfaces
            // as a truncated-file error.
            throw new IOException("Archivo .class truncado", ex);
        }
    }

    /**
     * Walks the pool entries in order and keeps only what name resolution and the scan need: each
     * slot's tag, the text of tag 1 entries, and the leading index of single-index entries.
     */
    private ConstantPool readConstantPool(
            final DataInputStream input,
            final int constantPoolCount) throws IOException {
        // Both arrays are indexed by pool slot. Slot 0 is never written, so its tag stays 0 and
        // its value stays null.
        final Object[] values = new Object[constantPoolCount];
        final byte[] tags = new byte[constantPoolCount];
        // Insertion order is kept and duplicates collapse, so the scan sees each distinct string
        // once, in pool order.
        final Set<String> utf8Constants = new LinkedHashSet<>();

        for (int index = 1; index < constantPoolCount; index++) {
            final int tag = input.readUnsignedByte();
            tags[index] = (byte) tag;

            switch (tag) {
                // A tag 1 entry is a two-byte length followed by that many bytes of text. The text
                // is stored by slot and also added to the scan set.
                case 1:
                    final int length = input.readUnsignedShort();
                    final byte[] utf8Bytes = new byte[length];
                    input.readFully(utf8Bytes);
                    final String text = new String(
                            utf8Bytes,
                            StandardCharsets.UTF_8);
                    values[index] = text;
                    utf8Constants.add(text);
                    break;

                // For these tags only the leading two-byte index is kept. For tag 7 it points at
                // the slot holding the class name, which resolveClassName follows.
                case 7:
                case 8:
                case 16:
                case 19:
                case 20:
                    values[index] = input.readUnsignedShort();
                    break;

                // A tag 15 entry has three bytes after the tag, which are skipped without storing
                // a value.
                case 15:
                    input.skipBytes(3);
                    break;

                // These tags have four bytes of payload, which are skipped, so their slots keep a
                // null value.
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                    input.skipBytes(4);
                    break;

                case 5:
                case 6:
                    // Long y Double ocupan dos entradas del constant pool.
                    input.skipBytes(8);
                    // The extra increment passes over the second slot, so its tag stays 0 and
                    // resolveClassName rejects any reference to it.
                    index++;
                    break;

                // Any other tag stops parsing, because an entry of unknown length would leave the
                // reader out of step with the rest of the pool.
                default:
                    throw new IOException(
                            "Constant pool tag no soportado: "
                                    + tag
                                    + " en índice "
                                    + index);
            }
        }

        return new ConstantPool(tags, values, utf8Constants);
    }

    /**
     * Returns each listed name that occurs in any constant. Because matching is by substring, the
     * descriptor (Ljava/lang/ClassLoader;)V yields both java/lang/ClassLoader and java/lang/Class,
     * and a constant loadConfig yields load.
     */
    private List<String> detectSensitiveConstants(
            final Set<String> utf8Constants) {
        final Set<String> detected =
                new LinkedHashSet<String>();

        for (final String value : utf8Constants) {
            // Skips null entries.
            if (value == null) {
                continue;
            }

            // Dots become slashes first, so a string constant java.lang.Runtime matches
            // java/lang/Runtime.
            final String normalized =
                    value.replace('.', '/');

            for (final String sensitive : SENSITIVE_CONSTANTS) {
                if (normalized.equals(sensitive)
                        || normalized.contains(sensitive)) {
                    detected.add(sensitive);
                }
            }
        }

        // The set drops duplicates, so a name found in several constants is listed once; the order
        // follows first detection.
        return new ArrayList<String>(detected);
    }

    /**
     * The returned set is unmodifiable, and its iteration order is the order of the add calls,
     * which is the order the scan tests names in.
     */
    private static Set<String> createSensitiveConstants() {
        final LinkedHashSet<String> values =
                new LinkedHashSet<String>();

        values.add("java/lang/System");
        values.add("exit");
        values.add("java/lang/Runtime");
        values.add("exec");
        values.add("halt");
        values.add("java/lang/ProcessBuilder");
        values.add("start");
        values.add("load");
        values.add("loadLibrary");
        values.add("java/lang/foreign");
        values.add("jdk/internal/foreign");
        values.add("java/io/FileInputStream");
        values.add("java/io/FileOutputStream");
        values.add("java/io/RandomAccessFile");
        values.add("java/nio/file/Files");
        values.add("java/nio/channels/FileChannel");
        values.add("java/net/Socket");
        values.add("java/net/ServerSocket");
        values.add("java/net/DatagramSocket");
        values.add("java/net/URLConnection");
        values.add("java/net/HttpURLConnection");
        values.add("java/net/http/HttpClient");
        values.add("java/awt/Desktop");
        values.add("java/awt/Robot");
        values.add("java/awt/datatransfer/Clipboard");
        values.add("javax/print");
        values.add("java/lang/reflect/Method");
        values.add("java/lang/reflect/Constructor");
        values.add("java/lang/invoke/MethodHandle");
        values.add("java/lang/invoke/MethodHandles");
        values.add("java/lang/ClassLoader");
        values.add("defineClass");
        values.add("java/lang/Class");
        values.add("forName");
        values.add("sun/misc/Unsafe");
        values.add("jdk/internal/misc/Unsafe");

        return Collections.unmodifiableSet(values);
    }

    /**
     * Null, empty and all-blank ids all map to unknown-application; other ids are trimmed, so "
     * demo " becomes demo.
     */
    private static String normalizeApplicationId(
            final String applicationId) {
        if (applicationId == null) {
            return "unknown-application";
        }

        final String normalized = applicationId.trim();

        return normalized.isEmpty()
                ? "unknown-application"
                : normalized;
    }

    /**
     * " com.example.Foo.class " is trimmed, loses .class and becomes com/example/Foo. A backslash
     * form \a\b becomes /a/b and then a/b.
     */
    private static String normalizeInternalClassName(
            final String className) {
        if (className == null) {
            return "unknown-class";
        }

        String normalized = className.trim();

        // The suffix is removed before dots become slashes, otherwise .class would turn into a
        // trailing /class segment.
        if (normalized.endsWith(".class")) {
            normalized = normalized.substring(
                    0,
                    normalized.length() - 6);
        }

        normalized =
                normalized
                        .replace('.', '/')
                        .replace('\\', '/');

        // Every leading slash is stripped, including those that came from a leading dot or
        // backslash.
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        // A name that ends up empty, such as .class or ///, becomes unknown-class.
        return normalized.isEmpty() ? "unknown-class" : normalized;
    }

    /**
     * Returns the normalized id, which is never null or blank.
     */
    public String getApplicationId() {
        return applicationId;
    }

    public boolean isFailClosed() {
        return failClosed;
    }

    public boolean isRequireModificationForSensitiveClasses() {
        return requireModificationForSensitiveClasses;
    }

    /**
     * Holds the parsed constant pool of one class for a single parseClassMetadata call. The tags
     * and values arrays come from readConstantPool without copying and are indexed by pool slot.
     */
    private static final class ConstantPool {
        private final byte[] tags;
        private final Object[] values;
        private final Set<String> utf8Constants;

        private ConstantPool(
                final byte[] tags,
                final Object[] values,
                final Set<String> utf8Constants) {
            this.tags = tags;
            this.values = values;
            // The UTF-8 set is copied into a new set and then wrapped, so later changes to the
            // reader's set would not show here.
            this.utf8Constants =
                    Collections.unmodifiableSet(
                            new LinkedHashSet<String>(utf8Constants));
        }

        /**
         * Follows a class entry to its name in two steps, checking each index against the pool
         * size and each tag. The class slot must have tag 7 and hold an Integer, and that Integer
         * must point at a tag 1 slot holding a String.
         */
        private String resolveClassName(
                final int classIndex)
                throws IOException {
            // Slot 0 and any index at or beyond the pool count are out of range.
            if (classIndex <= 0
                    || classIndex >= tags.length) {
                throw new IOException(
                        "Índice de clase inválido: "
                                + classIndex);
            }

            if (tags[classIndex] != 7) {
                throw new IOException(
                        "El índice "
                                + classIndex
                                + " no corresponde a CONSTANT_Class");
            }

            final Object nameIndexValue = values[classIndex];

            // The instanceof test also rejects a null value.
            if (!(nameIndexValue instanceof Integer)) {
                throw new IOException(
                        "CONSTANT_Class sin name_index válido");
            }

            final int nameIndex = (Integer) nameIndexValue;

            if (nameIndex <= 0
                    || nameIndex >= tags.length
                    || tags[nameIndex] != 1) {
                throw new IOException(
                        "name_index inválido para CONSTANT_Class");
            }

            final Object className = values[nameIndex];

            if (!(className instanceof String)) {
                throw new IOException(
                        "Nombre de clase inválido");
            }

            // The name comes back in the pool's slash form, such as com/example/Foo, which is the
            // same form as the normalized requested name.
            return (String) className;
        }

        private Set<String> getUtf8Constants() {
            return utf8Constants;
        }
    }

    /**
     * Holds the fields parseClassMetadata reads from one array; the verifier builds one for the
     * original bytes and one for the transformed bytes and compares them.
     */
    private static final class ClassMetadata {
        private final int minorVersion;
        private final int majorVersion;
        private final int accessFlags;
        private final String internalClassName;
        private final String superClassName;
        /**
         * This is the pool's unmodifiable set, held as is without another copy.
         */
        private final Set<String> utf8Constants;

        private ClassMetadata(
                final int minorVersion,
                final int majorVersion,
                final int accessFlags,
                final String internalClassName,
                final String superClassName,
                final Set<String> utf8Constants) {
            this.minorVersion = minorVersion;
            this.majorVersion = majorVersion;
            this.accessFlags = accessFlags;
            this.internalClassName = internalClassName;
            this.superClassName = superClassName;
            this.utf8Constants = utf8Constants;
        }

        private int getMinorVersion() {
            return minorVersion;
        }

        private int getMajorVersion() {
            return majorVersion;
        }

        private int getAccessFlags() {
            return accessFlags;
        }

        private String getInternalClassName() {
            return internalClassName;
        }

        private String getSuperClassName() {
            return superClassName;
        }

        private Set<String> getUtf8Constants() {
            return utf8Constants;
        }
    }

    /**
     * Resultado inmutable de verificación.
     */
    public static final class VerificationResult {
        private final String applicationId;
        private final String className;
        private final boolean accepted;
        private final boolean modified;
        private final boolean sensitive;
        /**
         * On a rejected result both versions are -1, because handleFailure has no parsed metadata.
         */
        private final int originalMajorVersion;
        private final int transformedMajorVersion;
        /**
         * Array lengths in bytes; a null array on a rejected result is recorded as 0.
         */
        private final int originalSize;
        private final int transformedSize;
        private final List<String> sensitiveReferences;
        private final List<String> warnings;

        private VerificationResult(
                final String applicationId,
                final String className,
                final boolean accepted,
                final boolean modified,
                final boolean sensitive,
                final int originalMajorVersion,
                final int transformedMajorVersion,
                final int originalSize,
                final int transformedSize,
                final List<String> sensitiveReferences,
                final List<String> warnings) {
            this.applicationId = applicationId;
            this.className = className;
            this.accepted = accepted;
            this.modified = modified;
            this.sensitive = sensitive;
            this.originalMajorVersion = originalMajorVersion;
            this.transformedMajorVersion = transformedMajorVersion;
            this.originalSize = originalSize;
            this.transformedSize = transformedSize;
            // Both lists are copied and wrapped, so later changes to the caller's lists do not
            // show here and the getters return read-only lists.
            this.sensitiveReferences =
                    Collections.unmodifiableList(
                            new ArrayList<String>(sensitiveReferences));
            this.warnings =
                    Collections.unmodifiableList(
                            new ArrayList<String>(warnings));
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getClassName() {
            return className;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public boolean isModified() {
            return modified;
        }

        public boolean isSensitive() {
            return sensitive;
        }

        public int getOriginalMajorVersion() {
            return originalMajorVersion;
        }

        public int getTransformedMajorVersion() {
            return transformedMajorVersion;
        }

        public int getOriginalSize() {
            return originalSize;
        }

        public int getTransformedSize() {
            return transformedSize;
        }

        public List<String> getSensitiveReferences() {
            return sensitiveReferences;
        }

        public List<String> getWarnings() {
            return warnings;
        }

        /**
         * Lists every field for logging; the two lists print through their own toString.
         */
        @Override
        public String toString() {
            return "VerificationResult{"
                    + "applicationId='" + applicationId + '\''
                    + ", className='" + className + '\''
                    + ", accepted=" + accepted
                    + ", modified=" + modified
                    + ", sensitive=" + sensitive
                    + ", originalMajorVersion="
                    + originalMajorVersion
                    + ", transformedMajorVersion="
                    + transformedMajorVersion
                    + ", originalSize=" + originalSize
                    + ", transformedSize=" + transformedSize
                    + ", sensitiveReferences="
                    + sensitiveReferences
                    + ", warnings=" + warnings
                    + '}';
        }
    }

    /**
     * Excepción lanzada cuando Phoenix rechaza un bytecode.
     */
    public static final class PhoenixBytecodeVerificationException
            extends SecurityException {
        /**
         * Thrown for each rejection. As a SecurityException it is unchecked, so verify and
         * verifyAndReturn can throw it without declaring it.
         */
        private final String applicationId;
        private final String className;

        public PhoenixBytecodeVerificationException(
                final String applicationId,
                final String className,
                final String message) {
            super(buildMessage(applicationId, className, message));
            this.applicationId = applicationId;
            this.className = className;
        }

        public PhoenixBytecodeVerificationException(
                final String applicationId,
                final String className,
                final String message,
                final Throwable cause) {
            super(buildMessage(applicationId, className, message), cause);
            this.applicationId = applicationId;
            this.className = className;
        }

        /**
         * Appends both ids to the message, so message X with demo and a/B gives "X.
         * applicationId=demo, className=a/B".
         */
        private static String buildMessage(
                final String applicationId,
                final String className,
                final String message) {
            return message
                    + ". applicationId="
                    + applicationId
                    + ", className="
                    + className;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getClassName() {
            return className;
        }
    }
}
