/*
 * Guards file and folder access in woven application code. AspectJ before-advice runs ahead of
 * each matched java.io constructor or File method, java.nio.file.Files call and JFileChooser
 * dialog. Each advice takes the file, path or folder from the call's target or arguments and
 * passes it to the matching PhoenixSecurity read, write, list, delete, create, move, copy or
 * temporary-file check. Every path is first made absolute and normalized, so relative and
 * dot-segment forms reach the checks in one shape. Because the advice runs before the join point,
 * an exception thrown by a check stops the intercepted call; the aspect keeps no state.
 */
package cl.mc3d.phoenix.security;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Aspecto AspectJ que intercepta operaciones de archivos y carpetas usadas por
 * las aplicaciones Phoenix protegidas.
 */
@Aspect
public final class PhoenixFileSecurityAspect {

    @Before("call(java.io.FileInputStream.new(..))")
    public void beforeFileInputStream(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        // For a constructor-call join point these are the constructor's arguments; a call with no
        // arguments has nothing to check and passes through.
        if (args == null || args.length == 0) {
            return;
        }

        // Only a File or String first argument leads to a read check; any other argument type
        // matches neither branch.
        Object resource = args[0];

        if (resource instanceof File) {
            PhoenixSecurity.checkFileRead(normalize((File) resource));
        } else if (resource instanceof String) {
            // The String is resolved against the working directory, e.g. "a/../b" with working
            // directory /home/u reaches the check as "/home/u/b".
            PhoenixSecurity.checkFileRead(normalizePath((String) resource));
        }
    }

    @Before("call(java.io.FileReader.new(..))")
    public void beforeFileReader(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        if (args == null || args.length == 0) {
            return;
        }

        // Same rule as the FileInputStream advice: a File or String first argument is checked for
        // read, and anything else is skipped.
        Object resource = args[0];

        if (resource instanceof File) {
            PhoenixSecurity.checkFileRead(normalize((File) resource));
        } else if (resource instanceof String) {
            PhoenixSecurity.checkFileRead(normalizePath((String) resource));
        }
    }

    /**
     * RandomAccessFile acepta File o String.
     *
     * Modos soportados:
     * r
     * rw
     * rws
     * rwd
     */
    @Before("call(java.io.RandomAccessFile.new(..))")
    public void beforeRandomAccessFile(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        // Every RandomAccessFile constructor takes a target and a mode, so fewer than two
        // arguments leaves nothing to check.
        if (args == null || args.length < 2) {
            return;
        }

        // toFile also accepts a Path and returns null for any other type, which ends the advice
        // without a check.
        File file = toFile(args[0]);
        // String.valueOf turns a null mode into the text "null", which holds no 'w' and so takes
        // the read branch.
        String mode = String.valueOf(args[1]);

        if (file == null) {
            return;
        }

        // Any mode containing 'w' counts as a write: "rw", "rws" and "rwd" go to checkFileWrite,
        // while "r" goes to checkFileRead.
        if (mode.indexOf('w') >= 0) {
            PhoenixSecurity.checkFileWrite(normalize(file));
        } else {
            PhoenixSecurity.checkFileRead(normalize(file));
        }
    }

    /**
     * Escritura de archivos con java.io.
     */
    @Before("call(java.io.FileOutputStream.new(..))")
    public void beforeFileOutputStream(JoinPoint joinPoint) {
        // FileOutputStream and FileWriter may take a File or a String name first; the helper
        // handles both shapes.
        checkFirstFileArgumentForWrite(joinPoint);
    }

    @Before("call(java.io.FileWriter.new(..))")
    public void beforeFileWriter(JoinPoint joinPoint) {
        checkFirstFileArgumentForWrite(joinPoint);
    }

    /**
     * Two pointcuts limit interception to the File and String forms of PrintWriter; constructors
     * taking a Writer or OutputStream are not matched.
     */
    @Before("call(java.io.PrintWriter.new(java.io.File, ..))")
    public void beforePrintWriterFile(JoinPoint joinPoint) {
        checkFirstFileArgumentForWrite(joinPoint);
    }

    @Before("call(java.io.PrintWriter.new(String, ..))")
    public void beforePrintWriterString(JoinPoint joinPoint) {
        checkFirstFileArgumentForWrite(joinPoint);
    }

    /**
     * Permiso de listado de una carpeta.
     */
    @Before("call(String[] java.io.File.list()) && target(directory)")
    public void beforeFileList(File directory) {
        // target(directory) binds the File the method is called on, so the folder being listed is
        // what gets checked; all five list and listFiles overloads share this rule.
        PhoenixSecurity.checkDirectoryList(normalize(directory));
    }

    @Before("call(String[] java.io.File.list(java.io.FilenameFilter)) && target(directory)")
    public void beforeFileListFiltered(File directory) {
        PhoenixSecurity.checkDirectoryList(normalize(directory));
    }

    @Before("call(java.io.File[] java.io.File.listFiles()) && target(directory)")
    public void beforeFileListFiles(File directory) {
        PhoenixSecurity.checkDirectoryList(normalize(directory));
    }

    @Before("call(java.io.File[] java.io.File.listFiles(java.io.FileFilter)) && target(directory)")
    public void beforeFileListFilesFileFilter(File directory) {
        PhoenixSecurity.checkDirectoryList(normalize(directory));
    }

    @Before("call(java.io.File[] java.io.File.listFiles(java.io.FilenameFilter)) && target(directory)")
    public void beforeFileListFilesFilenameFilter(File directory) {
        PhoenixSecurity.checkDirectoryList(normalize(directory));
    }

    /**
     * Permiso de borrado de ruta.
     */
    @Before("call(boolean java.io.File.delete()) && target(file)")
    public void beforeFileDelete(File file) {
        // delete and deleteOnExit map to the same check, so a deferred delete is judged when it is
        // registered, not when the JVM exits.
        PhoenixSecurity.checkFileDelete(normalize(file));
    }

    @Before("call(void java.io.File.deleteOnExit()) && target(file)")
    public void beforeFileDeleteOnExit(File file) {
        PhoenixSecurity.checkFileDelete(normalize(file));
    }

    /**
     * Permiso de creación de carpeta.
     */
    @Before("call(boolean java.io.File.mkdir()) && target(directory)")
    public void beforeFileMkdir(File directory) {
        // checkDirectoryCreate takes a Path, hence toPath after normalizing; for mkdirs the check
        // receives only the final folder.
        PhoenixSecurity.checkDirectoryCreate(normalize(directory).toPath());
    }

    @Before("call(boolean java.io.File.mkdirs()) && target(directory)")
    public void beforeFileMkdirs(File directory) {
        PhoenixSecurity.checkDirectoryCreate(normalize(directory).toPath());
    }

    /**
     * Permiso para mover o renombrar archivos desde java.io.File.renameTo.
     */
    @Before("call(boolean java.io.File.renameTo(java.io.File)) && target(source) && args(destination)")
    public void beforeFileRenameTo(File source, File destination) {
        // A null source or destination makes normalize throw SecurityException before renameTo
        // runs.
        Path sourcePath = normalize(source).toPath();
        Path destinationPath = normalize(destination).toPath();

        PhoenixSecurity.checkFileMove(sourcePath, destinationPath);
    }

    /**
     * Permisos para java.nio.file.Files.
     */
    @Before("call(java.io.InputStream java.nio.file.Files.newInputStream(..))")
    public void beforeFilesNewInputStream(JoinPoint joinPoint) {
        // firstPath returns the first Path among the arguments and skips option values; a call
        // without a Path argument is let through.
        Path path = firstPath(joinPoint);

        if (path != null) {
            // Unlike the java.io advice, the nio checks also receive an operation name naming the
            // intercepted method.
            PhoenixSecurity.checkFileRead(normalize(path), "java.nio.file.Files.newInputStream"); 
        }
    }

    @Before("call(java.io.BufferedReader java.nio.file.Files.newBufferedReader(..))")
    public void beforeFilesNewBufferedReader(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkFileRead(normalize(path), "java.nio.file.Files.newBufferedReader");
        }
    }

    @Before("call(byte[] java.nio.file.Files.readAllBytes(java.nio.file.Path))")
    public void beforeFilesReadAllBytes(JoinPoint joinPoint) {
        checkFirstPathForRead(joinPoint, "java.nio.file.Files.readAllBytes");
    }

    @Before("call(String java.nio.file.Files.readString(..))")
    public void beforeFilesReadString(JoinPoint joinPoint) {
        checkFirstPathForRead(joinPoint, "java.nio.file.Files.readString");
    }

    @Before("call(java.util.List java.nio.file.Files.readAllLines(..))")
    public void beforeFilesReadAllLines(JoinPoint joinPoint) {
        checkFirstPathForRead(joinPoint, "java.nio.file.Files.readAllLines");
    }

    @Before("call(java.io.OutputStream java.nio.file.Files.newOutputStream(..))")
    public void beforeFilesNewOutputStream(JoinPoint joinPoint) {
        checkFirstPathForWrite(joinPoint, "java.nio.file.Files.newOutputStream");
    }

    @Before("call(java.io.BufferedWriter java.nio.file.Files.newBufferedWriter(..))")
    public void beforeFilesNewBufferedWriter(JoinPoint joinPoint) {
        checkFirstPathForWrite(joinPoint, "java.nio.file.Files.newBufferedWriter");
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.write(..))")
    public void beforeFilesWrite(JoinPoint joinPoint) {
        checkFirstPathForWrite(joinPoint, "java.nio.file.Files.write");
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.writeString(..))")
    public void beforeFilesWriteString(JoinPoint joinPoint) {
        checkFirstPathForWrite(joinPoint, "java.nio.file.Files.writeString");
    }

    @Before("call(java.util.stream.Stream java.nio.file.Files.list(java.nio.file.Path))")
    public void beforeFilesList(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkDirectoryList(normalize(path));
        }
    }

    @Before("call(java.nio.file.DirectoryStream java.nio.file.Files.newDirectoryStream(..))")
    public void beforeFilesNewDirectoryStream(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkDirectoryList(normalize(path));
        }
    }

    @Before("call(java.util.stream.Stream java.nio.file.Files.walk(..))")
    public void beforeFilesWalk(JoinPoint joinPoint) {
        // Walking and searching are checked only on their start folder, using the same list check
        // as a single folder listing.
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkDirectoryList(normalize(path));
        }
    }

    @Before("call(java.util.stream.Stream java.nio.file.Files.find(..))")
    public void beforeFilesFind(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkDirectoryList(normalize(path));
        }
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.walkFileTree(..))")
    public void beforeFilesWalkFileTree(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkDirectoryList(normalize(path));
        }
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.createDirectory(..))")
    public void beforeFilesCreateDirectory(JoinPoint joinPoint) {
        checkFirstPathForDirectoryCreate(joinPoint);
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.createDirectories(..))")
    public void beforeFilesCreateDirectories(JoinPoint joinPoint) {
        checkFirstPathForDirectoryCreate(joinPoint);
    }

    @Before("call(void java.nio.file.Files.delete(java.nio.file.Path))")
    public void beforeFilesDelete(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkFileDelete(normalize(path), "java.nio.file.Files.delete");
        }
    }

    @Before("call(boolean java.nio.file.Files.deleteIfExists(java.nio.file.Path))")
    public void beforeFilesDeleteIfExists(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkFileDelete(normalize(path), "java.nio.file.Files.deleteIfExists");
        }
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.createFile(..))")
    public void beforeFilesCreateFile(JoinPoint joinPoint) {
        // Creating an empty file is checked as a write to that path.
        checkFirstPathForWrite(joinPoint, "java.nio.file.Files.createFile");
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.createTempFile(..))")
    public void beforeFilesCreateTempFile(JoinPoint joinPoint) {
        // Files.createTempFile has a form with a leading directory and one without; index shifts
        // the positions of prefix and suffix to match.
        Object[] args = joinPoint.getArgs();

        Path directory = null;
        String prefix = null;
        String suffix = null;

        if (args != null) {
            int index = 0;

            // With (dir, "pre", ".tmp") the directory fills slot 0 and index becomes 1, so prefix
            // and suffix are read from positions 1 and 2.
            if (args.length > 0 && args[0] instanceof Path) {
                directory = normalize((Path) args[0]);
                index = 1;
            }

            if (args.length > index && args[index] instanceof String) {
                prefix = (String) args[index];
            }

            if (args.length > index + 1 && args[index + 1] instanceof String) {
                suffix = (String) args[index + 1];
            }
        }

        // Missing parts stay null, e.g. createTempFile("pre", ".tmp") gives directory null, prefix
        // "pre", suffix ".tmp"; a trailing attribute array is not a String and is ignored.
        PhoenixSecurity.checkTemporaryFileCreate(prefix, suffix, directory);
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.copy(java.nio.file.Path, java.nio.file.Path, ..))")
    public void beforeFilesCopyPath(JoinPoint joinPoint) {
        // firstTwoPaths always returns a two-slot array, so reading slots 0 and 1 never fails; the
        // copy check runs only when both are filled.
        Path[] paths = firstTwoPaths(joinPoint);

        if (paths[0] != null && paths[1] != null) {
            PhoenixSecurity.checkFileCopy(
                    normalize(paths[0]),
                    normalize(paths[1])
            );
        }
    }

    @Before("call(long java.nio.file.Files.copy(java.io.InputStream, java.nio.file.Path, ..))")
    public void beforeFilesCopyInputStream(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        // In a stream-to-path copy only the destination, the second argument, is a file, so it
        // alone is checked for write.
        if (args != null && args.length >= 2 && args[1] instanceof Path) {
            PhoenixSecurity.checkFileWrite(normalize((Path) args[1]), "java.nio.file.Files.copy InputStream destination");
        }
    }

    @Before("call(long java.nio.file.Files.copy(java.nio.file.Path, java.io.OutputStream))")
    public void beforeFilesCopyOutputStream(JoinPoint joinPoint) {
        // In a path-to-stream copy the Path is the source, so it is checked for read.
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkFileRead(normalize(path), "java.nio.file.Files.copy source");
        }
    }

    @Before("call(java.nio.file.Path java.nio.file.Files.move(..))")
    public void beforeFilesMove(JoinPoint joinPoint) {
        // Source and target go to checkFileMove as a pair, the same check renameTo uses.
        Path[] paths = firstTwoPaths(joinPoint);

        if (paths[0] != null && paths[1] != null) {
            PhoenixSecurity.checkFileMove(
                    normalize(paths[0]),
                    normalize(paths[1])
            );
        }
    }

    @Before("call(int javax.swing.JFileChooser.showOpenDialog(java.awt.Component)) && target(chooser)")
    public void beforeShowOpenDialog(JFileChooser chooser) {
        // Only the folder the dialog opens on is checked here; the file the user later picks is
        // not seen by this advice.
        checkChooserDirectory(chooser);
    }

    @Before("call(int javax.swing.JFileChooser.showSaveDialog(java.awt.Component)) && target(chooser)")
    public void beforeShowSaveDialog(JFileChooser chooser) {
        checkChooserDirectory(chooser);

        // A file already preset on the chooser is also checked for write before the save dialog
        // opens; with none preset only the folder check applies.
        File selected = chooser.getSelectedFile();

        if (selected != null) {
            PhoenixSecurity.checkFileWrite(normalize(selected));
        }
    }

    @Before("call(int javax.swing.JFileChooser.showDialog(java.awt.Component, String)) && target(chooser)")
    public void beforeShowDialog(JFileChooser chooser) {
        checkChooserDirectory(chooser);
    }

    private static void checkFirstFileArgumentForWrite(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        if (args == null || args.length == 0) {
            return;
        }

        // toFile accepts File, String or Path, so this one helper serves every java.io writer
        // constructor above.
        File file = toFile(args[0]);

        if (file != null) {
            PhoenixSecurity.checkFileWrite(normalize(file));
        }
    }

    private static void checkFirstPathForRead(JoinPoint joinPoint, String operationName) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkFileRead(normalize(path), operationName);
        }
    }

    private static void checkFirstPathForWrite(JoinPoint joinPoint, String operationName) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkFileWrite(normalize(path), operationName);
        }
    }

    private static void checkFirstPathForDirectoryCreate(JoinPoint joinPoint) {
        Path path = firstPath(joinPoint);

        if (path != null) {
            PhoenixSecurity.checkDirectoryCreate(normalize(path));
        }
    }

    private static void checkChooserDirectory(JFileChooser chooser) {
        if (chooser == null) {
            return;
        }

        File directory = chooser.getCurrentDirectory();

        // A null current directory falls back to the user.home folder, so a non-null chooser
        // always leads to a list check.
        if (directory == null) {
            directory = new File(System.getProperty("user.home"));
        }

        PhoenixSecurity.checkDirectoryList(normalize(directory));
    }

    /**
     * Returns the first Path argument in order, or null when there is none or the argument array
     * is null.
     */
    private static Path firstPath(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        if (args == null) {
            return null;
        }

        for (Object arg : args) {
            if (arg instanceof Path) {
                return (Path) arg;
            }
        }

        return null;
    }

    /**
     * Fills slots in argument order and stops after two, e.g. (Path a, Path b, CopyOption) gives
     * [a, b], and a single Path gives [a, null].
     */
    private static Path[] firstTwoPaths(JoinPoint joinPoint) {
        Path[] result = new Path[2];
        Object[] args = joinPoint.getArgs();

        if (args == null) {
            return result;
        }

        int index = 0;

        for (Object arg : args) {
            if (arg instanceof Path) {
                result[index++] = (Path) arg;

                if (index == result.length) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns null for null or any other type, which callers treat as nothing to check.
     */
    private static File toFile(Object value) {
        if (value instanceof File) {
            return (File) value;
        }

        if (value instanceof String) {
            return new File((String) value);
        }

        if (value instanceof Path) {
            return ((Path) value).toFile();
        }

        return null;
    }

    private static File normalize(File file) {
        // Null is refused with SecurityException; otherwise the file is made absolute and dot
        // segments are collapsed, e.g. ./x/../y.txt under /work becomes /work/y.txt.
        if (file == null) {
            throw new SecurityException("Phoenix Security recibió una ruta File nula");
        }

        return file.getAbsoluteFile()
                .toPath()
                .normalize()
                .toFile();
    }

    /**
     * Path form of the same rule; toAbsolutePath resolves against the working directory.
     */
    private static Path normalize(Path path) {
        if (path == null) {
            throw new SecurityException("Phoenix Security recibió una ruta Path nula");
        }

        return path.toAbsolutePath().normalize();
    }

    /**
     * Returns a String because the String-named read checks above pass the name on as a String.
     */
    private static String normalizePath(String path) {
        if (path == null) {
            throw new SecurityException("Phoenix Security recibió una ruta String nula");
        }

        return new File(path)
                .getAbsoluteFile()
                .toPath()
                .normalize()
                .toString();
    }
}
