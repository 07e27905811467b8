/*
 * Compiles a small guest program into a jar once, then launches it through PhoenixMain.main in
 * each test, with user.home pointed at a fresh temp directory. The test drives the guest the way a
 * user would: run types a command and clicks Run, answer or answerNetwork works the permission
 * window that appears, and result polls the guest's label for the outcome. Every read or change of
 * Swing state goes through onEdt or await, so it happens on the event thread. A test must call
 * start before run, and closeDesktop tears down any desktop frame a test leaves open.
 */
package cl.mc3d.phoenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import cl.mc3d.as4p.ui.DesktopPhoenix;
import cl.mc3d.phoenix.security.PhoenixPermissionScope;

/**
 * Each job of the start, through PhoenixMain as a user runs it: a guest jar compiled here opens a
 * window whose text field takes a command; "Run" performs it in a Swing handler (the event thread)
 * and shows "ok ..." or the exception. The permission dialogs are answered with their own buttons.
 * Needs a display (xvfb-run) and the weaver agent with META-INF/aop.xml (surefire argLine).
 */
class PhoenixMainTest {

    /**
     * The guest splits each command into a first word and the rest as its argument, and returns
     * any exception as "SimpleName: message". A blocked action therefore shows up as a result that
     * starts with DENIED. The label starts as "-" when no command-line arguments are given, and it
     * says "running" while a click is in progress.
     */
    private static final String GUEST = String.join("\n",
            "package g;",
            "import java.awt.*; import java.io.*; import java.net.*; import java.nio.file.*;",
            "import javax.swing.*;",
            "public class Guest {",
            "  static JFrame frame; static Thread hook = new Thread(() -> { });",
            "  public static void main(String[] args) throws Exception {",
            "    String first = args.length > 0 ? run(String.join(\" \", args)) : \"-\";",
            "    SwingUtilities.invokeAndWait(() -> {",
            "      frame = new JFrame(\"Phoenix guest\");",
            "      JTextField command = new JTextField(30); JLabel out = new JLabel(first);",
            "      JButton go = new JButton(\"Run\");",
            "      go.addActionListener(e -> { out.setText(\"running\"); out.setText(run(command.getText())); });",
            "      frame.add(command, BorderLayout.NORTH); frame.add(go); frame.add(out, BorderLayout.SOUTH);",
            "      frame.pack(); frame.setVisible(true);",
            "    });",
            "  }",
            "  static String run(String line) {",
            "    String[] c = line.split(\" \", 2); String a = c.length > 1 ? c[1] : \"\";",
            "    try {",
            "      switch (c[0]) {",
            "        case \"read\": return \"ok \" + Files.readString(Path.of(a)).trim();",
            "        case \"write\": Files.writeString(Path.of(a), \"written\"); return \"ok\";",
            "        case \"delete\": return \"ok \" + new File(a).delete();",
            "        case \"list\": return \"ok \" + new File(a).list().length;",
            "        case \"chooser\": return \"ok \" + new JFileChooser(a).showOpenDialog(frame);",
            "        case \"socket\": new Socket(\"127.0.0.1\", Integer.parseInt(a)).close(); return \"ok\";",
            "        case \"url\": try (InputStream in = new URL(a).openConnection().getInputStream()) {",
            "          return \"ok \" + new String(in.readAllBytes()); }",
            "        case \"dns\": return \"ok \" + InetAddress.getByName(a).isLoopbackAddress();",
            "        case \"exec\": return \"ok \" + Runtime.getRuntime().exec(new String[] { \"true\" }).waitFor();",
            "        case \"pb\": return \"ok \" + new ProcessBuilder(\"true\", \"pb\").start().waitFor();",
            "        case \"exit\": System.exit(3); return \"ok\";",
            "        case \"halt\": Runtime.getRuntime().halt(3); return \"ok\";",
            "        case \"hook\": Runtime.getRuntime().addShutdownHook(hook); return \"ok\";",
            "        case \"lib\": System.loadLibrary(a); return \"ok\";",
            "        case \"prefs\": return \"ok \" + java.util.prefs.Preferences.userRoot().get(\"phoenix.test\", \"none\");",
            "        case \"mic\": javax.sound.sampled.AudioSystem.getTargetDataLine(",
            "          new javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false)); return \"ok\";",
            "        case \"capture\": return \"ok \" + new Robot().createScreenCapture(new Rectangle(0, 0, 4, 4)).getWidth();",
            "        case \"browse\": Desktop.getDesktop().browse(new URI(a)); return \"ok\";",
            "        case \"open\": Desktop.getDesktop().open(new File(a)); return \"ok\";",
            "        case \"mail\": Desktop.getDesktop().mail(); return \"ok\";",
            "        default: return \"unknown \" + line;",
            "      }",
            "    } catch (Throwable t) {",
            "      return t.getClass().getSimpleName() + \": \" + t.getMessage();",
            "    }",
            "  }",
            "}");

    /**
     * This is compared against the start of the guest's result, which starts with the exception's
     * simple class name.
     */
    private static final String DENIED = "PhoenixPermissionDeniedException";

    /**
     * The static temp directory is shared by all tests and holds the guest sources, classes and
     * jar.
     */
    @TempDir
    static Path shared;

    private static Path guestJar;

    /**
     * Each test gets its own home, so permission stores and audit logs under .phoenix_awr never
     * carry over between tests; only a restart inside one test sees earlier answers.
     */
    @TempDir
    Path home;

    /**
     * Recreated with the content "hello" before every test, so blocked writes and deletes can be
     * checked against it.
     */
    private Path data;

    @BeforeAll
    static void compileGuest() throws Exception {
        // Skips every test in the class when no display is available, before the compiler runs.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        Path sources = Files.createDirectories(shared.resolve("src/g"));
        Path classes = Files.createDirectories(shared.resolve("classes"));
        Files.writeString(sources.resolve("Guest.java"), GUEST);
        // The compiler returns 0 on success; the null streams send its messages to the standard
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), sources.resolve("Guest.java").toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class names g.Guest as the jar's entry point.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "g.Guest");
        guestJar = shared.resolve("guest.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(guestJar), manifest);
             var files = Files.walk(classes)) {
            // The cast lets the stream be used in a for-each loop. Backslashes are replaced
            // because jar entry names use '/' on every platform.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
    }

    @BeforeEach
    void pointHome() throws Exception {
        // This must be set before start, because the assertions later read .phoenix_awr files
        // under this directory.
        System.setProperty("user.home", home.toString());
        data = Files.writeString(home.resolve("data.txt"), "hello");
    }

    @AfterEach
    void closeDesktop() throws Exception {
        // Some tests close the desktop themselves; the frame lookup skips the close when no
        // displayable desktop frame remains.
        if (onEdt(() -> desktopFrame()) != null) {
            close();
        }
    }

    // Job 1
    @Test
    void desktopOpensThemedAndTheGuestWindowWorks() throws Exception {
        start();
        JFrame desktop = onEdt(() -> desktopFrame());
        assertTrue(desktop.isShowing());
        assertEquals("falcon", ((DesktopPhoenix) desktop.getContentPane()).getTheme());
        assertTrue(onEdt(() -> guestFrame().isShowing()));
        // The guest answers "unknown hello" to a word it does not know, which proves its button
        // handler ran without any permission prompt.
        assertEquals("unknown hello", runAndWait("hello"));
    }

    // Job 2, on the event thread (the known trap) and on the guest's main thread
    @Test
    void fileAccessIsAskedAndBlockThrowsInTheGuest() throws Exception {
        start();
        run("read " + data);
        answer("Allow", PhoenixPermissionScope.ONCE);
        assertEquals("ok hello", result());
        run("write " + data);
        answer("Block", PhoenixPermissionScope.ONCE);
        assertTrue(result().startsWith(DENIED), result());
        // The blocked write left the file unchanged.
        assertEquals("hello", Files.readString(data));
        run("list " + home);
        answer("Allow", PhoenixPermissionScope.ONCE);
        assertTrue(result().startsWith("ok "));
        run("delete " + data);
        answer("Block", PhoenixPermissionScope.ONCE);
        assertTrue(result().startsWith(DENIED));
        assertTrue(Files.exists(data));
        run("chooser " + home);
        answer("Block", PhoenixPermissionScope.ONCE);
        assertTrue(result().startsWith(DENIED));
        run("chooser " + home);
        answer("Allow", PhoenixPermissionScope.ONCE);
        // After Allow, the real chooser opens. Its modal loop keeps the event thread busy, so the
        // cancel is queued with invokeLater, and the guest then reports CANCEL_OPTION.
        JFileChooser chooser = await(() -> find(null, JFileChooser.class, c -> c.isShowing()));
        EventQueue.invokeLater(chooser::cancelSelection);
        assertEquals("ok " + JFileChooser.CANCEL_OPTION, result());
        close();

        // Passing "read" as a guest argument makes the guest's main thread hit the permission
        // check before any guest window exists.
        Thread main = startAsync("read", data.toString());
        answer("Block", PhoenixPermissionScope.ONCE);
        // Waits up to 10 s for PhoenixMain.main to return on that thread before the result is
        // read.
        main.join(10_000);
        assertTrue(result().startsWith(DENIED), result());
    }

    // Job 3
    @Test
    void sessionAnswersAreNotAskedAgainAndAlwaysAnswersPersist() throws Exception {
        start();
        run("read " + data);
        answer("Allow", PhoenixPermissionScope.SESSION);
        assertEquals("ok hello", result());
        // The session answer covers the second read, so runAndWait sees no dialog.
        assertEquals("ok hello", runAndWait("read " + data));
        run("list " + home);
        answer("Block", PhoenixPermissionScope.EXACT_TARGET);
        assertTrue(result().startsWith(DENIED));
        close();
        String stored = Files.readString(home.resolve(".phoenix_awr/security/permissions.properties"));
        // Only the exact-target block must be written to disk; both the permission kind and the
        // scope appear in the file.
        assertTrue(stored.contains("DIRECTORY_LIST") && stored.contains("EXACT_TARGET"), stored);

        start();
        // After a restart with the same home, the stored block applies without asking. The session
        // allow for read was not stored, so read asks again.
        assertTrue(runAndWait("list " + home).startsWith(DENIED));
        run("read " + data);
        answer("Allow", PhoenixPermissionScope.ONCE);
        assertEquals("ok hello", result());
    }

    // Job 2: a broad scope asks for the warning, and the dialog shows its box to tick
    @Test
    void aBroadScopeCanBeAllowedFromTheDialog() throws Exception {
        start();
        run("read " + data);
        // For this broad scope, answer ticks the enabled warning box before it clicks OK.
        answer("Allow", PhoenixPermissionScope.DIRECTORY_RECURSIVE);
        assertEquals("ok hello", result());
    }

    // Job 4
    @Test
    void decisionsAndTheExecutionLifeAreAudited() throws Exception {
        start();
        run("read " + data);
        answer("Allow", PhoenixPermissionScope.ONCE);
        result();
        run("write " + data);
        answer("Block", PhoenixPermissionScope.ONCE);
        result();
        // Allowing native code turns the execution NATIVE_TRUSTED: a mode change.
        run("lib phoenix-none");
        answer("Allow", PhoenixPermissionScope.ONCE);
        // The library is allowed, but no library of that name loads, so the guest reports
        // UnsatisfiedLinkError. The allow still counts as the decision and mode change that are
        // checked below.
        assertTrue(result().startsWith("UnsatisfiedLinkError"), result());
        close();
        String audit = Files.readString(home.resolve(".phoenix_awr/security/audit/security-audit.jsonl"));
        for (String type : new String[] { "EXECUTION_CREATED", "EXECUTION_REGISTERED", "PERMISSION_ALLOWED",
                "EXECUTION_MODE_CHANGED", "PERMISSION_DENIED", "EXECUTION_UNREGISTERED", "EXECUTION_CLOSED" }) {
            assertTrue(audit.contains("\"" + type + "\""), type + " in " + audit);
        }
        // In the file, the creation event comes before the close event.
        assertTrue(audit.indexOf("\"EXECUTION_CREATED\"") < audit.indexOf("\"EXECUTION_CLOSED\""));
        assertTrue(audit.contains("FILE_WRITE") && audit.contains("NATIVE_TRUSTED"), audit);
    }

    // Job 5
    @Test
    void networkAttemptsWaitForTheNetworkWindowAndTheAnswerHolds() throws Exception {
        // Port 0 lets the system pick a free port, and the server answers every path with "pong".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            String url = "http://127.0.0.1:" + port + "/";
            start();
            // Each row holds a command, the scope to allow it with, and the expected result of the
            // retry. The first attempt is denied at once with "pending" in its message, and no
            // dialog appears.
            String[][] attempts = { { "socket " + port, "ONCE", "ok" }, { "url " + url, "SESSION", "ok pong" },
                    { "dns localhost", "HOST", "ok true" } };
            for (String[] attempt : attempts) {
                String pending = runAndWait(attempt[0]);
                assertTrue(pending.startsWith(DENIED) && pending.contains("pending"), pending);
                answerNetwork(PhoenixPermissionScope.valueOf(attempt[1]));
                assertEquals(attempt[2], runAndWait(attempt[0]), attempt[1]);
            }
            // A once answer served exactly one attempt.
            assertTrue(runAndWait("socket " + port).contains("pending"));
            // A target is shown as text, in its cell and its tooltip, never as markup.
            assertTrue(runAndWait("dns <html><b>spoof").contains("pending"));
            // The table now holds at least two pending rows, so the row whose column 1 mentions
            // "spoof" is picked by its text.
            JTable table = await(() -> find(null, JTable.class, t -> t.isShowing() && t.getRowCount() > 1));
            JLabel cell = onEdt(() -> {
                int row = table.getValueAt(0, 1).toString().contains("spoof") ? 0 : 1;
                return (JLabel) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
            });
            // Swing stores an HTML view under the "html" client property when a label renders
            // markup, so null means the cell shows plain text.
            assertNull(cell.getClientProperty("html"));
            assertFalse(cell.getToolTipText().contains("<b>"), cell.getToolTipText());
        } finally {
            // stop(0) shuts the server down without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    // Job 6
    @Test
    void processJvmNativePreferencesMicrophoneAndScreenAreAskedAndTheAnswerHolds() throws Exception {
        start();
        // Blocking exit and halt is what keeps this test's JVM alive. For each command, the first
        // attempt goes through the dialog, and the second must be denied without one.
        for (String command : new String[] { "exec", "pb", "exit", "halt", "hook", "lib phoenix-none",
                "prefs", "mic", "capture" }) {
            run(command);
            answer("Block", PhoenixPermissionScope.SESSION);
            assertTrue(result().startsWith(DENIED), command + ": " + result());
            assertTrue(runAndWait(command).startsWith(DENIED), command);
        }
        close();
        // Session answers are not kept across a restart, so exec asks again.
        start();
        run("exec");
        answer("Allow", PhoenixPermissionScope.SESSION);
        assertEquals("ok 0", result());
        assertEquals("ok 0", runAndWait("exec"));
        run("capture");
        answer("Allow", PhoenixPermissionScope.SESSION);
        // The 4 by 4 capture rectangle gives a width of 4.
        assertEquals("ok 4", result());
    }

    // Job 7
    @Test
    void desktopBrowseOpenAndMailReachTheBrowserBridge() throws Exception {
        Path log = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
                System.getProperty("java.io.tmpdir") + "/phoenix-device"), "browser.log");
        // Deleting the old log means the lines read below come only from this test.
        Files.deleteIfExists(log);
        start();
        assertEquals("ok", runAndWait("browse https://example.org/a"));
        assertEquals("ok", runAndWait("open " + data));
        assertEquals("ok", runAndWait("mail"));
        // open passes the file as a file URI, and mail with no address is logged as "mailto:?".
        assertEquals(List.of("https://example.org/a", data.toFile().toURI().toString(), "mailto:?"), Files.readAllLines(log));
    }

    // ------------------------------------------------------------------------

    private void start() throws Exception {
        // main is called on the test thread; the guest window is then polled for up to 10 s.
        PhoenixMain.main(new String[] { guestJar.toString() });
        await(() -> guestFrame());
    }

    /**
     * Runs PhoenixMain.main on its own thread, because the guest's main thread waits on a
     * permission prompt before its window exists. It returns once the desktop frame appears.
     */
    private Thread startAsync(String... guestArgs) throws Exception {
        String[] args = new String[guestArgs.length + 1];
        args[0] = guestJar.toString();
        System.arraycopy(guestArgs, 0, args, 1, guestArgs.length);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                PhoenixMain.main(args);
            } catch (Throwable error) {
                failure.set(error);
            }
        });
        thread.start();
        await(() -> desktopFrame());
        return thread;
    }

    private void close() throws Exception {
        JFrame frame = onEdt(() -> desktopFrame());
        // The closing event is dispatched as if the user closed the window. The wait then lasts
        // until no displayable desktop frame remains, and the empty task drains events queued
        // during disposal.
        EventQueue.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        await(() -> desktopFrame() == null ? Boolean.TRUE : null);
        EventQueue.invokeAndWait(() -> { });
    }

    private void run(String command) throws Exception {
        // The text and the "running" label are set in one event-thread task, so result cannot read
        // the previous command's outcome.
        EventQueue.invokeAndWait(() -> {
            find(guestFrame(), JTextField.class, field -> true).setText(command);
            label().setText("running");
        });
        AbstractButton go = onEdt(() -> find(guestFrame(), AbstractButton.class, b -> "Run".equals(b.getText())));
        // The click is queued with invokeLater, because the handler may sit in a modal permission
        // dialog; invokeAndWait would then block the test thread that has to answer it.
        EventQueue.invokeLater(go::doClick);
    }

    /** Runs a command that must finish without any permission window being shown. */
    private String runAndWait(String command) throws Exception {
        run(command);
        String result = result();
        assertFalse(onEdt(() -> find(null, JOptionPane.class, Component::isShowing) != null), command + " asked");
        return result;
    }

    private String result() throws Exception {
        return await(() -> {
            String text = label().getText();
            // Both "running" and the initial "-" mean no result yet, so polling continues for up
            // to 10 s.
            return "running".equals(text) || "-".equals(text) ? null : text;
        });
    }

    /**
     * Waits for a showing option pane. Inside it, the choice button is clicked, the scope is
     * picked, any enabled warning box is ticked, and OK is clicked, all in one event-thread task.
     */
    private void answer(String choice, PhoenixPermissionScope scope) throws Exception {
        JOptionPane pane = await(() -> find(null, JOptionPane.class, Component::isShowing));
        EventQueue.invokeAndWait(() -> {
            find(pane, AbstractButton.class, b -> choice.equals(b.getText())).doClick();
            find(pane, JComboBox.class, c -> true).setSelectedItem(scope);
            JCheckBox warning = find(pane, JCheckBox.class, JCheckBox::isEnabled);
            if (warning != null) {
                warning.setSelected(true);
            }
            find(pane, AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        });
    }

    private void answerNetwork(PhoenixPermissionScope scope) throws Exception {
        // Waits for a showing table with a pending row and finds its internal frame or window. It
        // selects every row, sets the scope, and clicks "Allow selected", then waits until the
        // table is no longer showing.
        JTable table = await(() -> find(null, JTable.class, t -> t.isShowing() && t.getRowCount() > 0));
        EventQueue.invokeAndWait(() -> {
            Container window = SwingUtilities.getAncestorOfClass(javax.swing.JInternalFrame.class, table);
            window = window != null ? window : SwingUtilities.getWindowAncestor(table);
            table.selectAll();
            find(window, JComboBox.class, c -> true).setSelectedItem(scope);
            find(window, AbstractButton.class, b -> "Allow selected".equals(b.getText())).doClick();
        });
        await(() -> table.isShowing() ? null : Boolean.TRUE);
    }

    /**
     * isDisplayable rather than isShowing, so a frame counts until it is disposed; close waits for
     * exactly that.
     */
    private static JFrame desktopFrame() {
        for (Window window : Window.getWindows()) {
            if (window.isDisplayable() && window instanceof JFrame
                    && ((JFrame) window).getContentPane() instanceof DesktopPhoenix) {
                return (JFrame) window;
            }
        }
        return null;
    }

    private static JFrame guestFrame() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JFrame && "Phoenix guest".equals(((JFrame) window).getTitle())) {
                return (JFrame) window;
            }
        }
        return null;
    }

    /**
     * The guest adds a single label, so the first JLabel in its frame is the output.
     */
    private static JLabel label() {
        return find(guestFrame(), JLabel.class, l -> true);
    }

    /** Depth-first search below root, or below every window when root is null. */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // Returns the first match in depth-first order, or null when nothing matches.
        Component[] children = root == null ? Window.getWindows() : root.getComponents();
        for (Component child : children) {
            if (type.isInstance(child) && test.test((T) child)) {
                return (T) child;
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the call on the event thread and rethrows its checked exception on the calling thread.
     */
    private static <T> T onEdt(java.util.concurrent.Callable<T> call) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                value.set(call.call());
            } catch (Exception failure) {
                error.set(failure);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return value.get();
    }

    /**
     * The probe is run on the event thread every 50 ms for up to 10 s, and null means not ready
     * yet. fail throws, so the final return is never reached.
     */
    private static <T> T await(java.util.concurrent.Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(probe);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("timed out: " + probe);
        return null;
    }
}
