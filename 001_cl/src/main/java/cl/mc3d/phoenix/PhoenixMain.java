/*
 * Starts a guest jar inside a Phoenix desktop window. It reads the jar's bytes from a local path
 * or a URL, takes the main class from the second argument or from the manifest, and builds an
 * application identity and a RESTRICTED execution context from them. An audit, a permission store
 * and a permission manager whose dialogs live on the desktop are wired to the context. A class
 * loader over the jar is bound to the context, the context is registered, and only then does the
 * guest's main run through PhoenixSecurity.execute. Closing the desktop frame unwinds all of these
 * objects and disposes every window.
 */
package cl.mc3d.phoenix;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import cl.mc3d.as4p.ui.DesktopPhoenix;
import cl.mc3d.as4p.ui.PhoenixAwtDialogBoundsGuard;
import cl.mc3d.file.android.PhoenixJFileChooserGuard;
import cl.mc3d.phoenix.security.PhoenixApplicationIdentity;
import cl.mc3d.phoenix.security.PhoenixExecutionContext;
import cl.mc3d.phoenix.security.PhoenixExecutionMode;
import cl.mc3d.phoenix.security.PhoenixFileSecurityAspect;
import cl.mc3d.phoenix.security.PhoenixNetworkPermissionCoordinator;
import cl.mc3d.phoenix.security.PhoenixNetworkPermissionDialog;
import cl.mc3d.phoenix.security.PhoenixPermissionDialog;
import cl.mc3d.phoenix.security.PhoenixPermissionManager;
import cl.mc3d.phoenix.security.PhoenixPermissionStore;
import cl.mc3d.phoenix.security.PhoenixSandboxClassLoader;
import cl.mc3d.phoenix.security.PhoenixSecurity;
import cl.mc3d.phoenix.security.PhoenixSecurityAudit;

/**
 * Arranque de Phoenix: abre el escritorio y ejecuta un jar invitado, en modo RESTRICTED, dentro
 * de su propio cargador con los aspectos de seguridad.
 *
 * <p>Uso: {@code PhoenixMain <guest.jar|URL> [MainClass] [args...]}. The second argument is the
 * main class only when the jar holds a class of that name; otherwise the manifest's Main-Class is
 * used and every argument after the jar goes to the guest.</p>
 */
public final class PhoenixMain {

    private static final Logger LOGGER = Logger.getLogger(PhoenixMain.class.getName());

    private PhoenixMain() {
    }

    public static void main(String[] args) throws Exception {
        // With no jar argument there is nothing to run. The usage line is printed and the process
        // exits with status 2, the same status used below when no main class can be found.
        if (args.length == 0) {
            System.err.println("Usage: phoenix.sh <guest.jar|URL> [MainClass] [args...]");
            System.exit(2);
            return;
        }

        // A path that names an existing file is a local jar; anything else must be a URL.
        File localJar = new File(args[0]);
        // A name such as g.jar that exists on disk becomes an absolute file URL and counts as
        // LOCAL_JAR. Anything else is parsed as a URL, so a missing file given without a scheme
        // throws MalformedURLException out of main.
        URL jarUrl = localJar.isFile() ? localJar.getAbsoluteFile().toURI().toURL() : new URL(args[0]);
        byte[] jarBytes;
        // The whole jar is read into memory once. These bytes feed the manifest and entry scan and
        // ResourceIdentity.fromBytes, while the class loader later receives the URL itself.
        try (InputStream input = jarUrl.openStream()) {
            jarBytes = input.readAllBytes();
        }

        String mainClassName = null;
        String manifestMainClass = null;
        try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(jarBytes))) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                manifestMainClass = manifest.getMainAttributes().getValue("Main-Class");
            }
            // Example: a second argument demo.App becomes demo/App.class. With only one argument,
            // wanted is null, no entry name equals it, and the manifest decides.
            String wanted = args.length > 1 ? args[1].replace('.', '/') + ".class" : null;
            // Every entry is read with no early break; a second matching entry only sets the same
            // name again.
            for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
                if (entry.getName().equals(wanted)) {
                    mainClassName = args[1];
                }
            }
        }
        // Example: for g.jar demo.App x with demo/App.class in the jar, the guest gets [x]. If
        // that class is absent, the guest gets [demo.App, x] and the manifest's Main-Class runs
        // instead.
        String[] guestArgs = Arrays.copyOfRange(args, mainClassName == null ? 1 : 2, args.length);
        if (mainClassName == null) {
            mainClassName = manifestMainClass;
        }
        if (mainClassName == null) {
            System.err.println("Phoenix: " + args[0] + " has no Main-Class; give the main class after the jar");
            System.exit(2);
            return;
        }

        // The application name is the last segment of the URL path, so file:/apps/g.jar gives
        // g.jar and a path ending in a slash gives an empty name.
        String path = jarUrl.getPath();
        PhoenixApplicationIdentity identity = PhoenixApplicationIdentity
                .builder(path.substring(path.lastIndexOf('/') + 1), jarUrl.toExternalForm(), mainClassName)
                .applicationType(localJar.isFile()
                        ? PhoenixApplicationIdentity.ApplicationType.LOCAL_JAR
                        : PhoenixApplicationIdentity.ApplicationType.REMOTE_JAR)
                .addResource(PhoenixApplicationIdentity.ResourceIdentity.fromBytes(
                        jarUrl.toExternalForm(), jarBytes, PhoenixApplicationIdentity.ResourceType.JAR))
                .build();

        PhoenixExecutionContext context = new PhoenixExecutionContext(
                identity.getApplicationId(),
                identity.getApplicationName(),
                identity.getSource(),
                identity.getMainClassName(),
                PhoenixExecutionMode.RESTRICTED);

        PhoenixPermissionStore store = new PhoenixPermissionStore();
        PhoenixSecurityAudit audit = new PhoenixSecurityAudit();
        // The audit is started before its first record. The listener then forwards every later
        // mode change and the final close of the context to it.
        audit.start();
        audit.recordExecutionCreated(context);
        context.addListener(new PhoenixExecutionContext.ExecutionContextListener() {
            @Override
            public void onExecutionModeChanged(PhoenixExecutionContext changed,
                                               PhoenixExecutionMode previousMode,
                                               PhoenixExecutionMode newMode,
                                               String reason) {
                audit.recordExecutionModeChanged(changed, previousMode, newMode, reason);
            }

            @Override
            public void onExecutionClosed(PhoenixExecutionContext closed, String reason) {
                audit.recordExecutionClosed(closed, reason);
            }
        });

        DesktopPhoenix desktop = new DesktopPhoenix();
        JFrame frame = new JFrame("Phoenix - " + identity.getApplicationName());
        // The frame is built and shown on the event dispatch thread while main waits, so the
        // desktop is on screen before the dialogs that take it are created and before the guest
        // starts.
        EventQueue.invokeAndWait(() -> {
            desktop.setTheme("falcon", false);
            frame.setContentPane(desktop);
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
            frame.setVisible(true);
            PhoenixAwtDialogBoundsGuard.installIfAndroid(frame);
            PhoenixJFileChooserGuard.installIfAndroid(frame);
        });

        // The manager exists before the network coordinator, because the coordinator is handed
        // manager::applyCoordinatedNetworkDecision as its callback.
        PhoenixPermissionManager manager = new PhoenixPermissionManager(
                context, store, new PhoenixPermissionDialog(desktop), audit, null);
        PhoenixNetworkPermissionDialog networkDialog = new PhoenixNetworkPermissionDialog(desktop);
        manager.setNetworkPermissionCoordinator(new PhoenixNetworkPermissionCoordinator(
                context, networkDialog, manager::applyCoordinatedNetworkDecision));

        // The loader reads classes from the jar URL and has the launcher's own loader as parent;
        // PhoenixFileSecurityAspect is passed to it by class.
        PhoenixSandboxClassLoader loader = new PhoenixSandboxClassLoader(
                context.getApplicationId(),
                new URL[] { jarUrl },
                PhoenixFileSecurityAspect.class,
                PhoenixMain.class.getClassLoader());
        // The loader is bound to the context and the context is registered with the manager before
        // the audit records the registration and before execute runs any guest code.
        context.bindClassLoader(loader);
        PhoenixSecurity.register(context, manager);
        audit.recordExecutionRegistered(context);

        // Closing the desktop ends the execution: everything opened above is closed in reverse
        // order and the guest's own windows go with it.
        frame.addWindowListener(new WindowAdapter() {
            // DISPOSE_ON_CLOSE makes windowClosed fire once the frame is disposed. A failure to
            // close the loader is only logged, so the store, the audit and the window disposal
            // still happen.
            @Override
            public void windowClosed(WindowEvent event) {
                PhoenixSecurity.unregister(context);
                audit.recordExecutionUnregistered(context);
                manager.close();
                context.close("Phoenix desktop closed");
                networkDialog.close();
                try {
                    loader.close();
                } catch (Exception error) {
                    LOGGER.log(Level.WARNING, "Phoenix could not close the guest class loader", error);
                }
                store.close();
                audit.close();
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            }
        });

        // This copy exists because the lambda needs an effectively final variable and
        // mainClassName is reassigned above.
        final String guestMainClass = mainClassName;
        PhoenixSecurity.execute(context, () -> {
            try {
                // forName with initialize set to true runs the guest's static initializers inside
                // the execute block. main must be public and take String[]. The cast to Object
                // passes the array as the single argument instead of spreading it as varargs.
                Method main = Class.forName(guestMainClass, true, loader).getMethod("main", String[].class);
                main.invoke(null, (Object) guestArgs);
            } catch (InvocationTargetException error) {
                LOGGER.log(Level.SEVERE, "Guest main failed: " + guestMainClass, error.getCause());
            } catch (ReflectiveOperationException error) {
                LOGGER.log(Level.SEVERE, "Phoenix could not start " + guestMainClass, error);
            }
        });
    }
}
