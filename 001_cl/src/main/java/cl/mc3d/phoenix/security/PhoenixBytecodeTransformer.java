package cl.mc3d.phoenix.security;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;

/**
 * Transformador de bytecode usado por Phoenix para proteger clases de
 * aplicacion mediante el tejido de AspectJ.
 *
 * <p>Esta clase no transforma el JDK ni clases de infraestructura excluidas por
 * prefijo. Su trabajo es aplicar el tejido AspectJ sobre las clases que el
 * aplicativo externo carga desde su propio loader definidor.</p>
 */
public final class PhoenixBytecodeTransformer implements ClassFileTransformer
{
    private static final Logger LOGGER = Logger.getLogger(PhoenixBytecodeTransformer.class.getName());

    /**
     * Firma estándar de un archivo .class Java.
     */
    private static final int CLASS_MAGIC = 0xCAFEBABE;

    /**
     * Tamaño máximo razonable para una clase que se transforma.
     * Protege contra archivos corruptos o intentos de consumir memoria.
     */
    private static final int DEFAULT_MAX_CLASS_SIZE = 16 * 1024 * 1024;

    /**
     * Prefijos que siempre quedan fuera del tejido de Phoenix: clases del runtime
     * Java o de la infraestructura necesaria para ejecutar el tejido.
     */
    private static final List<String> DEFAULT_EXCLUDED_PREFIXES = Arrays.asList(
        "java/",
        "javax/",
        "jdk/",
        "sun/",
        "com/sun/",
        "org/aspectj/",
        "cl/mc3d/phoenix/security/"
    );

    /**
     * Transformador AspectJ encargado de aplicar el tejido.
     */
    private final ClassPreProcessorAgentAdapter aspectJTransformer;

    /**
     * Identificador lógico del applet.
     */
    private final String applicationId;

    /**
     * Tamaño máximo de clase aceptado por esta instancia.
     */
    private final int maximumClassSize;

    /**
     * Indica si los errores de transformación son fatales.
     * En producción debe ser SIEMPRE true.
     */
    private final boolean failClosed;

    /**
     * Registro liviano de transformaciones recientes. Sirve para validación,
     * logs y diagnóstico.
     */
    private final ConcurrentMap<String, TransformationRecord> transformationRecords =
        new ConcurrentHashMap<String, TransformationRecord>();

    /**
     * Crea el transformador con comportamiento fail-closed.
     *
     * @param applicationId Identificador lógico del applet.
     */
    public PhoenixBytecodeTransformer(String applicationId)
    {
        // Defaults are a limit of 16 * 1024 * 1024 = 16,777,216 bytes and fail-closed behaviour.
        this(applicationId, DEFAULT_MAX_CLASS_SIZE, true);
    }

    /**
     * Crea el transformador con políticas configurables.
     *
     * @param applicationId Identificador lógico del applet.
     * @param maximumClassSize Tamaño máximo aceptado por clase.
     * @param failClosed Si es true, cualquier error bloquea la clase.
     */
    public PhoenixBytecodeTransformer(String applicationId,
                                      int maximumClassSize,
                                      boolean failClosed)
    {
        // A null or blank id becomes "unknown-application" before the size check runs.
        this.applicationId = normalizeApplicationId(applicationId);

        if (maximumClassSize <= 0)
        {
            throw new IllegalArgumentException("maximumClassSize debe ser mayor que cero");
        }

        this.maximumClassSize = maximumClassSize;
        this.failClosed = failClosed;
        this.aspectJTransformer = new ClassPreProcessorAgentAdapter();

        LOGGER.log(
            Level.INFO,
            "PhoenixBytecodeTransformer creado para {0}. failClosed={1}, maximumClassSize={2}",
            new Object[] { this.applicationId, this.failClosed, this.maximumClassSize }
        );
    }

    /**
     * Variante con el parametro {@code Module} de JDK 9+; delega en la firma
     * clasica.
     */
    @Override
    public byte[] transform(Module module,
                            ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException
    {
        return transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }

    /**
     * Transforma el bytecode de una clase antes de su definición en la JVM.
     *
     * <p>Recibe el bytecode original y devuelve el bytecode tejido por AspectJ.
     * Las redefiniciones de clases ya cargadas se rechazan.</p>
     */
    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException
    {
        // Normalized first so every record for a class uses the same key. A null name becomes
        // "unknown-class", which is not excluded and is therefore processed.
        String normalizedName = normalizeClassName(className);

        // When failClosed is false, handleFailure returns the same null, which the
        // ClassFileTransformer contract treats as no transformation.
        if (classfileBuffer == null)
        {
            return handleFailure(
                normalizedName,
                null,
                new IllegalClassFormatException("El bytecode recibido es null")
            );
        }

        // Exclusion is decided before validation, so classes under excluded prefixes are returned
        // unchanged without any size or magic check.
        if (isExcluded(normalizedName))
        {
            registerSkipped(normalizedName, classfileBuffer, "excluded-prefix");
            return classfileBuffer;
        }

        // Runs outside the try. Its exception reaches the caller directly, whatever failClosed is,
        // and no record is stored for that class.
        validateInputClass(normalizedName, classfileBuffer);

        // A null loader is the bootstrap loader, so no application loader is defining this class.
        if (loader == null)
        {
            return handleFailure(
                normalizedName,
                classfileBuffer,
                new IllegalStateException("La clase del Applet no tiene PhoenixSandboxClassLoader")
            );
        }

        if (classBeingRedefined != null)
        {
            return handleFailure(
                normalizedName,
                classfileBuffer,
                new IllegalStateException("Phoenix no permite redefinir una clase de aplicación ya cargada: " + normalizedName)
            );
        }

        long startedAt = System.nanoTime();

        try
        {
            // null is passed for classBeingRedefined because redefinitions were already rejected
            // above.
            byte[] transformed = aspectJTransformer.transform(
                loader,
                normalizedName,
                null,
                protectionDomain,
                classfileBuffer
            );

            // A null result is treated as no change, so the original bytes are validated and
            // returned.
            if (transformed == null)
            {
                transformed = classfileBuffer;
            }

            // Output is validated before anything is recorded. A failure here reaches
            // handleFailure through the catch below, so a bad output is never stored as PROCESSED.
            validateOutputClass(normalizedName, transformed);

            // Compares content, not identity. A woven result identical to the input counts as not
            // modified.
            boolean modified = !Arrays.equals(classfileBuffer, transformed);
            // Nanoseconds to microseconds, for example 2,500,000 ns gives 2500 µs.
            long elapsedMicros = (System.nanoTime() - startedAt) / 1000L;

            TransformationRecord record = new TransformationRecord(
                normalizedName,
                TransformationStatus.PROCESSED,
                modified,
                classfileBuffer.length,
                transformed.length,
                sha256(classfileBuffer),
                sha256(transformed),
                elapsedMicros,
                null
            );

            // There is one entry per normalized class name. A later transformation of the same
            // name, from any loader, replaces the earlier record.
            transformationRecords.put(normalizedName, record);

            // Only classes that were actually changed are logged at INFO, and unchanged ones at
            // FINE.
            LOGGER.log(
                modified ? Level.INFO : Level.FINE,
                "Phoenix procesó {0} para {1}. modified={2}, input={3}, output={4}, time={5} µs",
                new Object[] {
                    normalizedName,
                    applicationId,
                    Boolean.valueOf(modified),
                    Integer.valueOf(classfileBuffer.length),
                    Integer.valueOf(transformed.length),
                    Long.valueOf(elapsedMicros)
                }
            );

            return transformed;
        }
        catch (IllegalClassFormatException e)
        {
            return handleFailure(normalizedName, classfileBuffer, e);
        }
        catch (Throwable t)
        {
            return handleFailure(normalizedName, classfileBuffer, t);
        }
    }

    /**
     * Método conveniente para validación de archivos {@code .class} sin necesidad
     * de instalar ClassFileTransformer.
     *
     * @param definingLoader ClassLoader que se usaría para definir la clase.
     * @param binaryClassName Nombre binario, por ejemplo cl.mc3d.Example.
     * @param protectionDomain Dominio de protección propuesto.
     * @param originalBytes Bytes del archivo .class.
     * @return Bytecode transformado.
     */
    public byte[] transformClass(ClassLoader definingLoader,
                                 String binaryClassName,
                                 ProtectionDomain protectionDomain,
                                 byte[] originalBytes)
    {
        if (definingLoader == null)
        {
            throw new NullPointerException("definingLoader no puede ser null");
        }

        if (binaryClassName == null)
        {
            throw new NullPointerException("binaryClassName no puede ser null");
        }

        if (originalBytes == null)
        {
            throw new NullPointerException("originalBytes no puede ser null");
        }

        // Converts a binary name to internal form, for example "cl.mc3d.Example" becomes
        // "cl/mc3d/Example".
        String internalClassName = binaryClassName.replace('.', '/');

        try
        {
            // classBeingRedefined is always null here, so the redefinition check never triggers on
            // this path.
            return transform(
                definingLoader,
                internalClassName,
                null,
                protectionDomain,
                originalBytes
            );
        }
        catch (IllegalClassFormatException e)
        {
            // IllegalClassFormatException is checked, so it is rethrown as this unchecked
            // SecurityException. With failClosed false, failures return the original bytes instead
            // of reaching here.
            throw new PhoenixBytecodeTransformationException(
                applicationId,
                internalClassName,
                "Formato de clase inválido",
                e
            );
        }
    }

    /**
     * Indica si una clase fue procesada exitosamente.
     */
    public boolean wasProcessed(String className)
    {
        TransformationRecord record = getTransformationRecord(className);
        // Both SKIPPED and FAILED classes report false.
        return record != null && record.getStatus() == TransformationStatus.PROCESSED;
    }

    /**
     * Indica si una clase fue modificada por el tejido.
     */
    public boolean wasModified(String className)
    {
        TransformationRecord record = getTransformationRecord(className);
        return record != null && record.isModified();
    }

    /**
     * Obtiene el registro de la última transformación conocida.
     */
    public TransformationRecord getTransformationRecord(String className)
    {
        if (className == null)
        {
            return null;
        }

        String normalized = normalizeClassName(className);
        return transformationRecords.get(normalized);
    }

    /**
     * Cantidad de clases procesadas exitosamente.
     */
    public int getProcessedClassCount()
    {
        int count = 0;

        // Iterates the live concurrent map, so the count may or may not include records added
        // while it is counting.
        for (TransformationRecord record : transformationRecords.values())
        {
            if (record.getStatus() == TransformationStatus.PROCESSED)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Cantidad de clases modificadas por el tejido.
     */
    public int getModifiedClassCount()
    {
        int count = 0;

        for (TransformationRecord record : transformationRecords.values())
        {
            if (record.isModified())
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Retorna el identificador lógico del applet asociado.
     */
    public String getApplicationId()
    {
        return applicationId;
    }

    /**
     * Indica si la instancia usa comportamiento fail-closed.
     */
    public boolean isFailClosed()
    {
        return failClosed;
    }

    /**
     * Decide si una clase queda fuera del tejido de Phoenix.
     */
    private boolean isExcluded(String normalizedClassName)
    {
        if (normalizedClassName == null)
        {
            return true;
        }

        for (String prefix : DEFAULT_EXCLUDED_PREFIXES)
        {
            if (normalizedClassName.startsWith(prefix))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Valida el bytecode recibido antes de entregarlo a AspectJ.
     */
    private void validateInputClass(String className, byte[] bytes) throws IllegalClassFormatException
    {
        // 8 bytes covers the 4-byte magic plus the minor and major version fields.
        if (bytes.length < 8)
        {
            throw new IllegalClassFormatException(
                "Archivo .class demasiado pequeño: " + className
            );
        }

        if (bytes.length > maximumClassSize)
        {
            throw new IllegalClassFormatException(
                "Archivo .class excede el límite de " + maximumClassSize + " bytes: " + className
            );
        }

        if (readMagic(bytes) != CLASS_MAGIC)
        {
            throw new IllegalClassFormatException(
                "Cabecera CAFEBABE inválida: " + className
            );
        }
    }

    /**
     * Valida el bytecode producido por AspectJ. También evita devolver un arreglo
     * vacío que luego causaría un error más confuso dentro de la JVM.
     */
    private void validateOutputClass(String className, byte[] bytes) throws IllegalClassFormatException
    {
        if (bytes == null || bytes.length < 8)
        {
            throw new IllegalClassFormatException(
                "AspectJ produjo bytecode vacío o inválido: " + className
            );
        }

        if (bytes.length > maximumClassSize)
        {
            throw new IllegalClassFormatException(
                "El bytecode tejido excede el límite: " + className
            );
        }

        if (readMagic(bytes) != CLASS_MAGIC)
        {
            throw new IllegalClassFormatException(
                "AspectJ produjo una clase sin cabecera CAFEBABE válida: " + className
            );
        }
    }

    /**
     * Maneja fallos manteniendo el diseño fail-closed cuando corresponde.
     */
    private byte[] handleFailure(String className, byte[] originalBytes, Throwable error)
        throws IllegalClassFormatException
    {
        // The record is stored before any throw, so wasProcessed reports false for a blocked class
        // afterwards.
        String normalizedName = normalizeClassName(className);
        // An exception without a message is recorded as the string "null".
        String message = error == null ? "Error desconocido" : String.valueOf(error.getMessage());

        TransformationRecord record = new TransformationRecord(
            normalizedName,
            TransformationStatus.FAILED,
            false,
            originalBytes == null ? 0 : originalBytes.length,
            0,
            originalBytes == null ? null : sha256(originalBytes),
            null,
            0L,
            message
        );

        transformationRecords.put(normalizedName, record);

        LOGGER.log(
            Level.SEVERE,
            "Phoenix no pudo proteger la clase " + normalizedName +
            " de " + applicationId +
            ". failClosed=" + failClosed,
            error
        );

        // With failClosed, the error is always thrown and the original bytes are never returned.
        // Without it, originalBytes may itself be null.
        if (failClosed)
        {
            IllegalClassFormatException exception =
                new IllegalClassFormatException(
                    "Phoenix bloqueó la clase " + normalizedName +
                    " porque no pudo procesarla"
                );

            if (error != null)
            {
                exception.initCause(error);
            }

            throw exception;
        }

        LOGGER.log(
            Level.WARNING,
            "Phoenix continúa sin transformación para {0}. Esto solo debe utilizarse durante pruebas.",
            normalizedName
        );

        return originalBytes;
    }

    /**
     * Registra una clase omitida para fines de diagnóstico.
     */
    private void registerSkipped(String className, byte[] bytes, String reason)
    {
        // Original and transformed fields carry the same size and hash because skipped bytes pass
        // through unchanged.
        TransformationRecord record = new TransformationRecord(
            className,
            TransformationStatus.SKIPPED,
            false,
            bytes == null ? 0 : bytes.length,
            bytes == null ? 0 : bytes.length,
            bytes == null ? null : sha256(bytes),
            bytes == null ? null : sha256(bytes),
            0L,
            reason
        );

        transformationRecords.put(className, record);
    }

    /**
     * Obtiene el magic number big-endian de los primeros cuatro bytes.
     */
    private static int readMagic(byte[] bytes)
    {
        // Callers check that the array is at least 8 bytes long before calling. The & 0xFF stops
        // sign extension: bytes CA FE BA BE give 0xCAFEBABE, whereas a raw 0xFE byte is -2 and
        // would set the high bits.
        return ((bytes[0] & 0xFF) << 24) |
               ((bytes[1] & 0xFF) << 16) |
               ((bytes[2] & 0xFF) << 8) |
               (bytes[3] & 0xFF);
    }

    /**
     * Normaliza nombres al formato interno ASM/JVM: java/lang/String.
     */
    private static String normalizeClassName(String className)
    {
        if (className == null)
        {
            return "unknown-class";
        }

        // For example, " .cl.mc3d.Example " becomes "cl/mc3d/Example" after the leading slash is
        // stripped. A null or empty result becomes "unknown-class". Lookups by dotted or slashed
        // name therefore hit the same key.
        String normalized = className.trim().replace('.', '/');

        while (normalized.startsWith("/"))
        {
            normalized = normalized.substring(1);
        }

        return normalized.length() == 0 ? "unknown-class" : normalized;
    }

    /**
     * Normaliza el identificador lógico del applet.
     */
    private static String normalizeApplicationId(String applicationId)
    {
        if (applicationId == null)
        {
            return "unknown-application";
        }

        String normalized = applicationId.trim();
        return normalized.length() == 0 ? "unknown-application" : normalized;
    }

    /**
     * Calcula SHA-256 en hexadecimal.
     */
    private static String sha256(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        try
        {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(bytes);

            StringBuilder builder = new StringBuilder(hashed.length * 2);

            for (byte value : hashed)
            {
                int unsigned = value & 0xFF;
                // Lowercase hex with two digits per byte: byte -1 gives "ff", and the 32-byte
                // digest gives 64 characters.
                builder.append(String.format("%02x", Integer.valueOf(unsigned)));
            }

            return builder.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("SHA-256 no está disponible", e);
        }
    }

    /**
     * Estado de una transformación.
     */
    public enum TransformationStatus
    {
        PROCESSED,
        SKIPPED,
        FAILED
    }

    /**
     * Registro inmutable y pequeño de una transformación.
     */
    public static final class TransformationRecord
    {
        private final String className;
        private final TransformationStatus status;
        private final boolean modified;
        private final int originalSize;
        private final int transformedSize;
        private final String originalSha256;
        private final String transformedSha256;
        private final long elapsedMicros;
        private final String detail;

        private TransformationRecord(String className,
                                     TransformationStatus status,
                                     boolean modified,
                                     int originalSize,
                                     int transformedSize,
                                     String originalSha256,
                                     String transformedSha256,
                                     long elapsedMicros,
                                     String detail)
        {
            this.className = className;
            this.status = status;
            this.modified = modified;
            this.originalSize = originalSize;
            this.transformedSize = transformedSize;
            this.originalSha256 = originalSha256;
            this.transformedSha256 = transformedSha256;
            this.elapsedMicros = elapsedMicros;
            this.detail = detail;
        }

        public String getClassName()
        {
            return className;
        }

        public TransformationStatus getStatus()
        {
            return status;
        }

        public boolean isModified()
        {
            return modified;
        }

        public int getOriginalSize()
        {
            return originalSize;
        }

        public int getTransformedSize()
        {
            return transformedSize;
        }

        public String getOriginalSha256()
        {
            return originalSha256;
        }

        public String getTransformedSha256()
        {
            return transformedSha256;
        }

        public long getElapsedMicros()
        {
            return elapsedMicros;
        }

        public String getDetail()
        {
            return detail;
        }

        @Override
        public String toString()
        {
            // The hashes are not included in this text.
            return "TransformationRecord{" +
                "className='" + className + '\'' +
                ", status=" + status +
                ", modified=" + modified +
                ", originalSize=" + originalSize +
                ", transformedSize=" + transformedSize +
                ", elapsedMicros=" + elapsedMicros +
                ", detail='" + detail + '\'' +
                '}';
        }
    }

    /**
     * Excepción de seguridad lanzada cuando una clase no puede transformarse.
     */
    public static final class PhoenixBytecodeTransformationException extends SecurityException
    {
        private final String applicationId;
        private final String className;

        public PhoenixBytecodeTransformationException(String applicationId,
                                                      String className,
                                                      String message,
                                                      Throwable cause)
        {
            // The message ends with ". applicationId=<id>, className=<name>". The class extends
            // SecurityException, so it is unchecked.
            super(
                message +
                ". applicationId=" +
                applicationId +
                ", className=" +
                className,
                cause
            );

            this.applicationId = applicationId;
            this.className = className;
        }

        public String getApplicationId()
        {
            return applicationId;
        }

        public String getClassName()
        {
            return className;
        }
    }
}
