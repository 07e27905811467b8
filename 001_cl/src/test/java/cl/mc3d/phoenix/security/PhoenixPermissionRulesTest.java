/*
 * Exercises the permission rules with a real PhoenixPermissionManager and PhoenixPermissionStore,
 * whose prompt replays scripted answers and records every request it is shown. Most tests queue
 * answers, trigger checks through the manager or PhoenixSecurity, and then compare the number and
 * kind of recorded requests with what a rule should have covered. Two tests bind a
 * PhoenixSandboxClassLoader to the context and register it with PhoenixSecurity, undoing that in a
 * finally block. One test drives the queue dialog directly on the Swing event thread.
 */
package cl.mc3d.phoenix.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cl.mc3d.phoenix.security.PhoenixPermissionManager.PhoenixPermissionDeniedException;

/**
 * The rules the start rests on, through the manager and store the start joins (the dialog is
 * replaced by scripted answers, so these run headless).
 */
class PhoenixPermissionRulesTest {

    @TempDir
    Path dir;

    /**
     * Scripted replies, in the order they will be asked. Each holds a decision, a scope, an expiry
     * and, optionally, a Runnable that runs while the prompt is showing.
     */
    private final List<Object[]> answers = new ArrayList<>();
    /**
     * Every request the prompt received, in order. Its size is how many times the guest would have
     * been asked.
     */
    private final List<PhoenixPermissionRequest> asked = new ArrayList<>();
    private PhoenixExecutionContext context;
    private PhoenixPermissionStore store;
    private PhoenixPermissionManager manager;

    @BeforeEach
    void open() {
        context = new PhoenixExecutionContext("phoenix:rules", PhoenixExecutionMode.RESTRICTED);
        store = new PhoenixPermissionStore(dir.resolve("permissions.properties").toFile());
        // The prompt takes the next scripted answer. With none left, remove(0) throws
        // IndexOutOfBoundsException, so an unexpected question fails the test.
        manager = new PhoenixPermissionManager(context, store, request -> {
            asked.add(request);
            Object[] answer = answers.remove(0);
            // A fourth element runs before the decision is returned, as code that executes while
            // the dialog is still open.
            if (answer.length > 3) {
                ((Runnable) answer[3]).run();
            }
            return PhoenixPermissionDecision.builder(request)
                    .decision((PhoenixPermissionDecision.Decision) answer[0])
                    .scope((PhoenixPermissionScope) answer[1])
                    .expiresAt((Instant) answer[2])
                    .build();
        }, null, null);
    }

    @AfterEach
    void close() {
        manager.close();
        context.close();
    }

    private void answer(PhoenixPermissionDecision.Decision decision, PhoenixPermissionScope scope, Instant expiresAt) {
        answers.add(new Object[] { decision, scope, expiresAt });
    }

    @Test
    void recursiveDirectoryRuleCoversDescendantsButNotLookalikeSiblings() {
        String folder = dir.resolve("docs").toString();
        answer(PhoenixPermissionDecision.Decision.ALLOW, PhoenixPermissionScope.DIRECTORY_RECURSIVE, null);
        // One recursive allow on docs covers both docs and docs/a/b.txt, so only one request is
        // asked.
        manager.check(PhoenixPermission.FILE_READ, folder, "read");
        manager.check(PhoenixPermission.FILE_READ, folder + "/a/b.txt", "read");
        assertEquals(1, asked.size());
        answer(PhoenixPermissionDecision.Decision.DENY, PhoenixPermissionScope.ONCE, null);
        // docs-old shares the text prefix docs but is not under it. It is therefore asked again,
        // and the scripted deny is thrown.
        assertThrows(PhoenixPermissionDeniedException.class,
                () -> manager.check(PhoenixPermission.FILE_READ, folder + "-old/b.txt", "read"));
        assertEquals(2, asked.size());
    }

    @Test
    void hostPortRuleMatchesTheSamePortOnlyAndSurvivesTheRun() {
        answer(PhoenixPermissionDecision.Decision.ALLOW, PhoenixPermissionScope.HOST_PORT, null);
        manager.check(PhoenixPermission.NETWORK_CONNECT, "example.org:8080", "connect");
        // The second connect to the same host and port is answered by the stored rule without
        // asking.
        manager.check(PhoenixPermission.NETWORK_CONNECT, "example.org:8080", "connect");
        answer(PhoenixPermissionDecision.Decision.DENY, PhoenixPermissionScope.ONCE, null);
        assertThrows(PhoenixPermissionDeniedException.class,
                () -> manager.check(PhoenixPermission.NETWORK_CONNECT, "example.org:8081", "connect"));
        assertEquals(2, asked.size());

        // A fresh context with the same id and a store reloaded from the same file still find the
        // allow, even with the action text c. This shows the HOST_PORT answer was written to the
        // file.
        PhoenixExecutionContext next = new PhoenixExecutionContext("phoenix:rules", PhoenixExecutionMode.RESTRICTED);
        PhoenixPermissionStore reloaded = new PhoenixPermissionStore(dir.resolve("permissions.properties").toFile());
        assertEquals(PhoenixPermissionDecision.Decision.ALLOW, reloaded.find(next,
                PhoenixPermissionRequest.create(next, PhoenixPermission.NETWORK_CONNECT, "example.org:8080", "c"))
                .getDecision());
    }

    @Test
    void anExpiredTemporaryAnswerIsAskedAgain() throws Exception {
        // The allow expires 300 ms after it is given. The 400 ms sleep below passes that point, so
        // the next check is asked again.
        answer(PhoenixPermissionDecision.Decision.ALLOW, PhoenixPermissionScope.TEMPORARY,
                Instant.now().plusMillis(300));
        manager.check(PhoenixPermission.PREFERENCES_READ, "/node", "get");
        manager.check(PhoenixPermission.PREFERENCES_READ, "/node", "get");
        assertEquals(1, asked.size());
        Thread.sleep(400);
        answer(PhoenixPermissionDecision.Decision.DENY, PhoenixPermissionScope.ONCE, null);
        assertThrows(PhoenixPermissionDeniedException.class,
                () -> manager.check(PhoenixPermission.PREFERENCES_READ, "/node", "get"));
        assertEquals(2, asked.size());
    }

    @Test
    void deniedInternalAndClosedPathsNeverReachTheGuest() throws Exception {
        // Phoenix internals are refused without asking.
        assertThrows(PhoenixPermissionDeniedException.class,
                () -> manager.check(PhoenixPermission.PHOENIX_INTERNAL_ACCESS, "store", "read"));
        // The internal refusal came without any prompt, so nothing was recorded.
        assertTrue(asked.isEmpty());

        PhoenixSandboxClassLoader loader = new PhoenixSandboxClassLoader("phoenix:rules",
                new URL[0], PhoenixFileSecurityAspect.class, getClass().getClassLoader());
        context.bindClassLoader(loader);
        PhoenixSecurity.register(context, manager);
        try {
            // Phoenix's own thread, no guest frame on the stack: not asked.
            assertNull(PhoenixSecurity.check(PhoenixPermission.FILE_READ, "/etc/hosts", "read"));
            // Inside the execution the guest is asked; a closed execution refuses outright.
            answer(PhoenixPermissionDecision.Decision.DENY, PhoenixPermissionScope.SESSION, null);
            assertThrows(PhoenixPermissionDeniedException.class, () -> PhoenixSecurity.execute(context,
                    () -> PhoenixSecurity.checkFileRead("/etc/hosts")));
            assertThrows(PhoenixPermissionDeniedException.class, () -> PhoenixSecurity.execute(context,
                    () -> PhoenixSecurity.checkFileRead("/etc/hosts")));
            // Two denied reads produced only one request: the SESSION deny answered the first and
            // covered the second.
            assertEquals(1, asked.size());
            context.close();
            // Once the context is closed, a check through its loader throws SecurityException
            // without reaching the prompt.
            assertThrows(SecurityException.class,
                    () -> PhoenixSecurity.check(loader, PhoenixPermission.FILE_READ, "/etc/hosts", "read"));
        } finally {
            PhoenixSecurity.unregister(context);
            loader.close();
        }
    }

    @Test
    void multicastSocketPreferencesExportImportAndAnInternalRunInAWovenGuestAreAsked() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/g"));
        Path classes = Files.createDirectories(dir.resolve("classes"));
        Files.writeString(src.resolve("Guest.java"), String.join("\n",
                "package g;",
                "public class Guest {",
                "  public static String run(String c) {",
                "    try {",
                "      switch (c) {",
                "        case \"multicast\": new java.net.MulticastSocket(0).close(); return \"ok\";",
                "        case \"export\": java.util.prefs.Preferences.userRoot()",
                "          .exportNode(new java.io.ByteArrayOutputStream()); return \"ok\";",
                "        case \"import\": java.util.prefs.Preferences.importPreferences(",
                "          new java.io.ByteArrayInputStream(new byte[0])); return \"ok\";",
                "        case \"internal\": return cl.mc3d.phoenix.security.PhoenixSecurity.runInternal(",
                "          () -> java.util.prefs.Preferences.userRoot().get(\"k\", \"ok\"));",
                "        default: return \"unknown\";",
                "      }",
                "    } catch (Throwable t) { return t.getClass().getSimpleName(); }",
                "  }",
                "}"));
        // The guest compiles against the test class path so it can call
        // PhoenixSecurity.runInternal.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), src.resolve("Guest.java").toString()));
        PhoenixSandboxClassLoader loader = new PhoenixSandboxClassLoader("phoenix:rules",
                new URL[] { classes.toUri().toURL() }, PhoenixNetworkSecurityAspect.class, getClass().getClassLoader());
        context.bindClassLoader(loader);
        PhoenixSecurity.register(context, manager);
        try {
            java.lang.reflect.Method run = loader.loadClass("g.Guest").getMethod("run", String.class);
            // One DENY ONCE is queued per command, so asked.get(i) is the request raised by
            // command i. Export is expected as a read, import as a write, and the internal run as
            // a plain read.
            PhoenixPermission[] expected = { PhoenixPermission.NETWORK_LISTEN, PhoenixPermission.PREFERENCES_READ,
                    PhoenixPermission.PREFERENCES_WRITE, PhoenixPermission.PREFERENCES_READ };
            // Phoenix's internal scope is not the guest's to enter.
            String[] commands = { "multicast", "export", "import", "internal" };
            for (int i = 0; i < commands.length; i++) {
                String command = commands[i];
                answer(PhoenixPermissionDecision.Decision.DENY, PhoenixPermissionScope.ONCE, null);
                // Reflection failures are wrapped in IllegalStateException, so they surface as a
                // test failure rather than as a guest result.
                String result = PhoenixSecurity.execute(context, () -> {
                    try {
                        return (String) run.invoke(null, command);
                    } catch (ReflectiveOperationException error) {
                        throw new IllegalStateException(error);
                    }
                });
                // The guest catches the refusal and returns its simple class name, so each command
                // must have been refused.
                assertEquals("PhoenixPermissionDeniedException", result, command);
                assertEquals(expected[i], asked.get(i).getPermission(), command);
            }
        } finally {
            PhoenixSecurity.unregister(context);
            loader.close();
        }
    }

    @Test
    void theQueueShowsAGuestTargetAsTextNeverAsMarkup() throws Exception {
        JDesktopPane desktop = new JDesktopPane();
        PhoenixPermissionQueueDialog view = new PhoenixPermissionQueueDialog(desktop);
        PhoenixPermissionCoordinator coordinator = new PhoenixPermissionCoordinator(context, view, (request, decision) -> { });
        // The target begins with <html>, which a Swing label would otherwise render as markup.
        coordinator.submit(PhoenixPermissionRequest.create(context, PhoenixPermission.FILE_READ, "<html><b>spoof", "read"));
        JLabel[] cell = new JLabel[1];
        EventQueue.invokeAndWait(() -> {
            // The dialog is filled on the event thread, and the renderer for row 0, column 2 is
            // the cell expected to hold the target.
            view.openOrUpdate(context, coordinator.snapshot(), coordinator);
            JTable table = tableIn(desktop);
            cell[0] = (JLabel) table.prepareRenderer(table.getCellRenderer(0, 2), 0, 2);
        });
        assertEquals("<html><b>spoof", cell[0].getText());
        // Swing keeps an "html" client property on a label whose text it renders as HTML, so null
        // means the text was shown literally.
        assertNull(cell[0].getClientProperty("html"));
        assertFalse(cell[0].getToolTipText().contains("<b>"), cell[0].getToolTipText());
    }

    /**
     * Searches depth-first for the first JTable below root and returns null if there is none.
     */
    private static JTable tableIn(Container root) {
        for (Component child : root.getComponents()) {
            JTable table = child instanceof JTable ? (JTable) child
                    : child instanceof Container ? tableIn((Container) child) : null;
            if (table != null) {
                return table;
            }
        }
        return null;
    }

    @Test
    void checksRaisedWhileTheDialogIsOpenAreAskedAndNeverWaitForIt() {
        // The modal dialog dispatches the guest's events on its own thread, so the guest's checks
        // run there while it is open: they are not Phoenix's own and must not pass unasked.
        String file = dir.resolve("a.txt").toString();
        String other = dir.resolve("b.txt").toString();
        List<Throwable> nested = new ArrayList<>();
        // The allow for a.txt runs two nested checks while its prompt is open. b.txt takes the
        // next queued answer, and a.txt is the request already being asked.
        answers.add(new Object[] { PhoenixPermissionDecision.Decision.ALLOW, PhoenixPermissionScope.ONCE, null,
                (Runnable) () -> {
                    for (String target : new String[] { other, file }) {
                        try {
                            manager.check(PhoenixPermission.FILE_READ, target, "read");
                        } catch (PhoenixPermissionDeniedException denied) {
                            nested.add(denied);
                        }
                    }
                } });
        answer(PhoenixPermissionDecision.Decision.DENY, PhoenixPermissionScope.ONCE, null);
        // The timeout turns a nested check that blocks on the open dialog into a failure rather
        // than a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> manager.check(PhoenixPermission.FILE_READ, file, "read"));
        // b.txt is asked and blocked; a.txt, whose dialog is the open one, is refused once.
        assertEquals(2, nested.size());
        // There are two prompts, for the outer a.txt and the nested b.txt. The nested a.txt was
        // refused without one.
        assertEquals(2, asked.size());
    }
}
