/*
 * Drives the document editor end to end through a running agent, its command-line front end and
 * its standalone service, checking the state each command leaves behind. Commands go through
 * Agent.data or HTTP posts, and the returned text or Base64 document is compared with what was
 * written. Toolbar presses and window closes are sent to the real editor frame with xdotool, so
 * these steps depend on a display and on fixed pixel offsets. The office-backed tests also poll
 * the agent's log and the process table to check that each edit's thread and the office process
 * end.
 */
package com.drametix.edit;

import static com.drametix.TestSupport.freePort;
import static com.drametix.TestSupport.window;
import static com.drametix.TestSupport.xdotool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametix.TestSupport;
import com.drametix.TestSupport.Agent;
import com.drametix.types.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {

    /**
     * Shared document text: the trailing newline checks that content round-trips byte for byte
     * through Base64 and the editor.
     */
    private static final String TEXT = "Hola mundo\n";

    @TempDir
    Path dir;

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(String b64) {
        return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    /** The editor frame opens "maximized" at 0x0 with no window manager: give it a size, then press a toolbar button. */
    private static void pressToolbarButton(int index) throws InterruptedException {
        // x is the frame's left edge plus 29, plus 27 per button; for index 1 that is 56 pixels
        // right of the frame, at 14 pixels below its top.
        String frame = window("^TramixEA");
        xdotool("windowsize", frame, "800", "600");
        // Lets the resize take effect before the geometry is read, so the click lands inside the
        // resized toolbar.
        Thread.sleep(500);
        int[] g = TestSupport.geometry(frame);
        xdotool("mousemove", String.valueOf(g[0] + 29 + 27 * index), String.valueOf(g[1] + 14), "click", "1");
        // Gives the editor time to act on the click before the caller queries the state.
        Thread.sleep(1000);
    }

    private static int count(Path dir, String text) {
        try {
            // The limit of -1 keeps trailing empty pieces, so a match at the very end of the log
            // still counts; a log "a X b X" splits into 3 pieces, giving 2.
            return TestSupport.log(dir).split(java.util.regex.Pattern.quote(text), -1).length - 1;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitForState(Agent agent, String prefix, long millis) throws InterruptedException {
        TestSupport.waitUntil(() -> {
            try {
                // Polls the state until it starts with the prefix; an IOException counts as not
                // there yet rather than failing, and waitUntil ends after the given millis.
                return agent.data("s", "state", null).startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }, millis);
    }

    @Test
    void dummyEditorCommandsAndWindowButtons() throws Exception {
        Path work = dir.resolve("trabajo");
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()), "--devel", "workdir", work.toString())) {
            assertEquals("ok", agent.data("s", "config", "sbe=false;sacbe=1"));
            // Opening Base64 content copies it into a local .txt file in the work directory and
            // returns that file's path.
            String local = agent.data("s", "open", b64(TEXT));
            assertTrue(local.endsWith(".txt") && Files.exists(Path.of(local)), local);
            assertEquals("EDITING", agent.data("s", "state", null));
            // A second open while one edit is active is refused with a message, not queued.
            assertTrue(agent.data("s", "open", b64("otro")).contains("hay una edición en proceso"));

            // The save command returns the document as Base64 and marks the save as external,
            // unlike the toolbar save below.
            assertEquals(TEXT, text(agent.data("s", "save", null)));
            assertEquals("SAVED_EXTERNAL", agent.data("s", "state", null));
            assertEquals(TEXT, text(agent.data("s", "getdoc", null)));
            assertEquals("", agent.data("s", "getpdf", null), "the dummy editor writes no PDF");

            pressToolbarButton(0);
            assertEquals("SAVED_INTERNAL", agent.data("s", "state", null));
            assertEquals(TEXT, text(agent.data("s", "getdoc", null)), "the document stays in place after the window's save");

            assertEquals(TEXT, text(agent.data("s", "close", null)));
            assertEquals("VOID", agent.data("s", "state", null));

            // A file written in the temp directory but outside the work directory is refused by
            // path.
            Path outside = Files.writeString(dir.resolve("fuera.txt"), "fuera");
            assertTrue(agent.data("s", "open", "file://" + outside).contains("no está en el directorio de trabajo"));
            Path doc = Files.writeString(work.resolve("doc.txt"), "desde archivo");
            agent.data("s", "open", "file://" + doc);
            pressToolbarButton(1);
            assertEquals("CLOSED", agent.data("s", "state", null));
            assertTrue(xdotool("search", "--onlyvisible", "--name", "^TramixEA").isEmpty(), "save and close hides the window");
            // Two edits were opened successfully, the Base64 one and doc.txt, so two end messages
            // must appear in the log.
            TestSupport.waitUntil(() -> count(dir, "Editor finalizado.-") == 2, 10_000); // each edit's thread ends
        }
    }

    @Test
    void libreOfficeEditsSavesExportsPdfAndEndsTheOffice() throws Exception {
        Path doc = Files.writeString(dir.resolve("doc.txt"), "Hola desde LibreOffice\n");
        // The workdir is the temp directory itself, so doc.txt can be opened directly by its file
        // URL.
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()), "--xoffice", "workdir", dir.toString())) {
            String local = agent.data("s", "open", "file://" + doc);
            // The office start is slow; the 90 second wait covers its first automatic save.
            waitForState(agent, "SAVED_AUTO", 90_000);
            window("^TramixEA");

            String saved = text(agent.data("s", "save", null));
            assertTrue(saved.contains("Hola desde LibreOffice"), saved);
            // Reading the local copy shows the PDF export went to a separate file and left the
            // document text intact.
            assertTrue(Files.readString(Path.of(local)).contains("Hola desde LibreOffice"), "the PDF must not overwrite the document");
            assertTrue(text(agent.data("s", "getpdf", null)).startsWith("%PDF"));

            pressToolbarButton(1);
            // The prefix match covers CLOSED_AFTER_SAVE, which the next line then checks exactly.
            waitForState(agent, "CLOSED", 30_000);
            assertEquals("CLOSED_AFTER_SAVE", agent.data("s", "state", null));
            // Exactly one count of each message shows the save-and-close path and the office
            // shutdown each ran once.
            assertEquals(1, count(dir, "(INTERNAL_SAVE_AND_CLOSE)"));
            assertEquals(1, count(dir, "DISPOSE:: Terminando OOEditor"));
            // Close still returns the document after the editor has closed.
            assertTrue(text(agent.data("s", "close", null)).contains("Hola desde LibreOffice"));
            // Waits until no soffice.bin process remains, so the office is not left running.
            TestSupport.waitUntil(() -> ProcessHandle.allProcesses()
                    .noneMatch(p -> p.info().command().orElse("").endsWith("soffice.bin")), 30_000);
        }
    }

    @Test
    void tramixEaCliWaitsForTheEditorToClose() throws Exception {
        // A missing file makes the CLI print the NoSuchFileException with the path instead of
        // opening an editor.
        String missing = TestSupport.cli(dir, Map.of(), "com.drametix.edit.TramixEaCLI", "open", "/no/existe.txt", "--devel");
        assertTrue(missing.contains("NoSuchFileException: /no/existe.txt"), missing);

        Path doc = Files.writeString(dir.resolve("doc.txt"), TEXT);
        Path work = Files.createDirectories(dir.resolve("trabajo"));
        // The CLI blocks until the editor closes, so it runs asynchronously while the test drives
        // the window.
        CompletableFuture<String> cli = TestSupport.async(() -> TestSupport.cli(dir, Map.of(),
                "com.drametix.edit.TramixEaCLI", "open", doc.toString(), "--xoffice", "workdir", work.toString()));
        String frame = window("^TramixEA");
        // LibreOffice has loaded the document once its first save wrote the PDF
        TestSupport.waitUntil(() -> work.toFile().list((d, name) -> name.endsWith(".pdf")).length > 0, 90_000);
        TestSupport.closeWindow(frame);
        // Answers the warning dialog that closing the frame raises; the click offset is fixed in
        // pixels relative to the dialog.
        TestSupport.click(window("^Advertencia$"), -43, -25, 1);
        String out = cli.get(120, TimeUnit.SECONDS);
        // The CLI must report the CLOSED status and finish with "done." as its last output.
        assertTrue(out.contains("status: CLOSED") && out.trim().endsWith("done."), out);
    }

    @Test
    void tramixEaServiceServesItsOwnPortUntilExit() throws Exception {
        int port = freePort();
        // call returns while the service keeps serving its own port until an exit command arrives.
        new TramixEaService(new Config(new String[] { "--devel", "workdir", dir.toString() }), port).call();
        // The service must not listen on all interfaces.
        assertFalse(TestSupport.listensOnAllInterfaces(port));
        assertTrue(TestSupport.post(port, "{\"id\":\"s\",\"com\":\"version\"}").contains(TestSupport.VERSION));
        assertTrue(TestSupport.post(port, "{\"id\":\"s\",\"com\":\"state\"}").contains("VOID"));
        assertTrue(TestSupport.post(port, "{\"id\":\"s\",\"com\":\"exit\"}").contains("\"ok\""));
        // After exit the port stops listening within ten seconds.
        TestSupport.waitUntil(() -> !TestSupport.listening(port), 10_000);
    }
}
