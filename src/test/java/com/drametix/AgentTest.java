/*
 * End-to-end tests that start the real agent through TestSupport.Agent, each in its own temporary
 * folder. They talk to the agent over local HTTP with {"id","com","data"} requests. They also
 * drive its dialogs and tray menu by clicking on the X display with xdotool, waiting on the
 * started process to check whether the agent ends. Try-with-resources kills each agent at the end
 * of its block, so a failed assertion does not leave processes running.
 */
package com.drametix;

import static com.drametix.TestSupport.click;
import static com.drametix.TestSupport.freePort;
import static com.drametix.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametix.TestSupport.Agent;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentTest {

    /**
     * The account running the tests, which the ulocal command must report.
     */
    private static final String USER = System.getProperty("user.name");

    /**
     * JUnit creates a fresh folder for each test. The launcher makes its home subfolder the
     * agent's user.home, so files written there can be checked.
     */
    @TempDir
    Path dir;

    @Test
    void startAcksAndAnswersVersion() throws Exception {
        int port = freePort();
        try (Agent agent = Agent.start(dir, "port", String.valueOf(port))) {
            // The ACK text has a space after the opening parenthesis.
            assertEquals("ACK( " + TestSupport.VERSION + ")", agent.ack.getString("result"));
            assertEquals(port, agent.port);
            assertEquals(TestSupport.VERSION, agent.data("s", "version", null));
            // Reads the kernel socket tables: the port must not be bound to the wildcard address.
            assertFalse(TestSupport.listensOnAllInterfaces(port), "only this machine's clients reach the agent");
        }
    }

    @Test
    void configFromRemoteFileLocalFileArgumentsAndCustomProtocol() throws Exception {
        // A local HTTP server on an ephemeral port serves a remote config with id=~/remoto and
        // port=1.
        HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/tramixat.properties", ex -> {
            byte[] body = "id=~/remoto\nport=1\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        remote.start();
        // A local file in the agent's folder sets workdir, so remote and local settings are both
        // in play.
        Files.writeString(dir.resolve("tramixat.properties"), "workdir=${user.home}/trabajo\n");
        int port = freePort();
        try (Agent agent = Agent.start(dir, "-config", "http://127.0.0.1:" + remote.getAddress().getPort()
                + "/tramixat.properties", "port", String.valueOf(port))) {
            // port=1 from the remote file loses to the "port" argument pair.
            assertEquals(port, agent.port, "argument pairs override the remote file");
            // "~" in the remote id expands to user.home, which the launcher set to dir/home.
            assertEquals(dir.resolve("home/remoto").toString(), agent.data("s", "getid", null));
            assertTrue(Files.isDirectory(dir.resolve("home/trabajo")), "workdir is created");
            assertFalse(TestSupport.log(dir).contains("Cannot process config"), "the remote file is not read again as a local one");
        } finally {
            remote.stop(0);
        }

        // Second case: -config given a local path takes both id and port from that file.
        Path local = dir.resolve("local");
        Files.createDirectories(local);
        Files.writeString(local.resolve("otro.properties"), "id=local\nport=" + freePort() + "\n");
        try (Agent agent = Agent.start(local, "-config", local.resolve("otro.properties").toString())) {
            assertEquals("local", agent.data("s", "getid", null));
        }

        port = freePort();
        try (Agent agent = Agent.start(dir.resolve("web"), "tramixat://open?port=" + port + "&id=web")) {
            assertEquals(port, agent.port);
            assertEquals("web", agent.data("s", "getid", null));
        }
    }

    @Test
    void startModesResolveThePort() throws Exception {
        int port = freePort();
        try (Agent first = Agent.start(dir.resolve("a"), "port", String.valueOf(port), "start_mode", "user")) {
            // A second user-mode agent of the same user on the same port gives no ACK and exits.
            Agent sameUser = Agent.start(dir.resolve("b"), "port", String.valueOf(port), "start_mode", "user");
            assertNull(sameUser.ack, "a second agent of the same user must not start");
            assertTrue(sameUser.endsWithin(10_000));

            // Without start_mode, a port that is already held also ends the new agent without an
            // ACK.
            Agent portMode = Agent.start(dir.resolve("c"), "port", String.valueOf(port));
            assertNull(portMode.ack);
            assertTrue(portMode.endsWithin(10_000));

            // Mode none moves to a higher port. The other user's agent, with id otro, is placed by
            // the agent itself, so the tests read its port from its ACK.
            try (Agent none = Agent.start(dir.resolve("d"), "port", String.valueOf(port), "start_mode", "none");
                    Agent otherUser = Agent.start(dir.resolve("e"), "port", String.valueOf(port + 1), "start_mode", "user", "id", "otro")) {
                assertTrue(none.port > port);
                // Declared outside the try so it can be used as a resource (Java 9 form); it is
                // still killed when the block ends.
                Agent skipping = Agent.start(dir.resolve("f"), "port", String.valueOf(otherUser.port), "start_mode", "user");
                try (skipping) {
                    assertNotNull(skipping.ack, "a port held by another user's agent is skipped");
                    assertNotEquals(otherUser.port, skipping.port);
                }
            }
        }
    }

    @Test
    void declinedLicenceEndsTheAgentAcceptedIsSaved() throws Exception {
        // Starts with the licence not accepted, so the agent shows the licence dialog before its
        // ACK.
        Files.writeString(dir.resolve("tramixat.properties"), "accepted.license=false\n");
        // Run in the background because Agent.start blocks, waiting up to 60 s for the ACK, while
        // the dialog is open.
        CompletableFuture<Agent> declining = TestSupport.async(() -> Agent.start(dir, "port", String.valueOf(freePort())));
        // Clicks 43 px left of centre, 25 px above the bottom, then the Aviso window that follows.
        // The agent must then end with no ACK.
        click(window("^Licencia$"), -43, -25, 1);
        click(window("^Aviso$"), 0, -25, 1);
        Agent declined = declining.get(60, TimeUnit.SECONDS);
        assertNull(declined.ack, "Declinar must not start the agent");
        assertTrue(declined.endsWithin(10_000));

        CompletableFuture<Agent> accepting = TestSupport.async(() -> Agent.start(dir, "port", String.valueOf(freePort())));
        // Clicking 43 px right of centre instead lets the agent start and writes
        // accepted.license=true to the properties file.
        click(window("^Licencia$"), 43, -25, 1);
        try (Agent accepted = accepting.get(60, TimeUnit.SECONDS)) {
            assertNotNull(accepted.ack);
            assertTrue(Files.readString(dir.resolve("tramixat.properties")).contains("accepted.license=true"));
        }
    }

    @Test
    void checkInstallWritesBrowserManifests() throws Exception {
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()), "check.install", "true")) {
            // toRealPath resolves links in the temp path, so the string matches what the agent
            // writes.
            String executable = dir.toRealPath() + "/drametix-tools/tramix-at/TramixAT.sh";
            // Both browsers' native-messaging folders under the test home must get a manifest
            // whose path points at the launcher script.
            for (String folder : new String[] { ".config/google-chrome/NativeMessagingHosts", ".mozilla/native-messaging-hosts" }) {
                JSONObject manifest = new JSONObject(Files.readString(
                        dir.resolve("home").resolve(folder).resolve("com.drametix.pki.tramixfda.json")));
                assertEquals(executable, manifest.getString("path"));
            }
            assertTrue(Files.readString(dir.resolve("tramixat.properties")).contains("restart_command=" + executable));
        }
    }

    @Test
    void serviceCommands() throws Exception {
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()))) {
            // ulocal answers the OS user name.
            assertEquals(USER, agent.data("s", "ulocal", null));
            // health reports the listening port and busy=false when no command is running.
            JSONObject health = agent.send("s", "health", null).getJSONObject("data");
            assertEquals(agent.port, health.getInt("port"));
            assertFalse(health.getBoolean("busy"));
            // sysinfo is Base64 of a JSON object holding the agent version.
            JSONObject sysinfo = new JSONObject(new String(Base64.getDecoder().decode(agent.data("s", "sysinfo", null))));
            assertEquals(TestSupport.VERSION, sysinfo.getString("tramixat.version"));
            assertEquals("check", agent.send("s", "check", null).getString("com"));

            // getlog returns a Base64 zip. Its first entry is a log file that already records the
            // server start.
            byte[] zip = Base64.getDecoder().decode(agent.data("s", "getlog", null));
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
                ZipEntry entry = zis.getNextEntry();
                assertTrue(entry.getName().endsWith("-tramixat.log"));
                assertTrue(new String(zis.readAllBytes(), StandardCharsets.UTF_8).contains("Command server started"));
            }

            // An unknown command answers with com "error" rather than failing the HTTP call.
            assertEquals("error", agent.send("s", "firmar", null).getString("com"));
            // send parses the reply as JSON, so a quote in the command name that broke the JSON
            // would throw here.
            assertEquals("error", agent.send("s", "fir\"mar", null).getString("com"), "an error text with a quote stays JSON");
            // A body that is not JSON still gets an error reply.
            assertTrue(TestSupport.post(agent.port, "esto no es json").contains("\"com\":\"error\""));
        }
    }

    @Test
    void sessionGuardProtectsSetupAndExit() throws Exception {
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()))) {
            // The first id to call setup owns the session. The data is a list of key=value pairs
            // separated by semicolons.
            assertEquals("ok", agent.data("primero", "setup", "id=nuevo;systray_messages=true"));
            assertEquals("nuevo", agent.data("primero", "getid", null));
            // Another id is refused for setup and exit, but getid still answers it.
            assertEquals("error: invalid ID", agent.data("segundo", "setup", "id=intruso"));
            assertEquals("error: invalid ID", agent.data("segundo", "exit", null));
            assertEquals("nuevo", agent.data("segundo", "getid", null));
            assertTrue(agent.process.isAlive());
            assertEquals("ok", agent.data("primero", "exit", null));
            assertTrue(agent.endsWithin(10_000));
        }
    }

    @Test
    void messageAnswersOnceTheDialogIsClosed() throws Exception {
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()))) {
            // Each pair holds the message text and the expected dialog title; an "error:" prefix
            // brings up the Error dialog instead of Aviso.
            for (String[] kind : new String[][] { { "Documento listo", "^Aviso$" }, { "error:No se pudo firmar", "^Error$" } }) {
                CompletableFuture<String> reply = TestSupport.async(() -> agent.data("s", "message", kind[0]));
                String dialog = window(kind[1]);
                // The HTTP reply is held back until the dialog is closed by the click below.
                assertFalse(reply.isDone(), "the answer waits for the dialog");
                click(dialog, 0, -25, 1);
                assertEquals("ok", reply.get(30, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void updateUnzipsOnlyANewerVersion() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry("lib/nuevo.txt"));
            zos.write("nuevo".getBytes(StandardCharsets.UTF_8));
        }
        String zip = Base64.getEncoder().encodeToString(bytes.toByteArray());
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()))) {
            // The data is "version,Base64 zip". Version 0.9.9 is refused and nothing is written.
            assertEquals("false", agent.data("s", "update", "0.9.9," + zip));
            assertFalse(Files.exists(dir.resolve("update")));
            // Version 1.10.0 is accepted, and the zip is extracted under dir/update.
            assertEquals("true", agent.data("s", "update", "1.10.0," + zip));
            assertEquals("nuevo", Files.readString(dir.resolve("update/lib/nuevo.txt")));
            // Without a comma, version and zip cannot be split, so the reply is an update error.
            assertTrue(agent.data("s", "update", "sin coma").startsWith("update error"));
        }
    }

    @Test
    void restartRunsTheRestartCommand() throws Exception {
        Path script = dir.resolve("reiniciar.sh");
        // The script writes a marker file in its working directory, which the test expects to be
        // dir.
        Files.writeString(script, "#!/bin/sh\necho reiniciado > reiniciado.txt\n");
        script.toFile().setExecutable(true);
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()), "restart_command", script.toString())) {
            assertEquals("ok", agent.data("s", "restart", null));
            assertTrue(agent.endsWithin(10_000));
            TestSupport.waitUntil(() -> Files.exists(dir.resolve("reiniciado.txt")), 10_000);
        }
        // A restart command pointing at a missing file must still end the agent and answer ok
        // first.
        try (Agent agent = Agent.start(dir.resolve("b"), "port", String.valueOf(freePort()), "restart_command", dir.resolve("no-existe.sh").toString())) {
            assertEquals("ok", agent.data("s", "restart", null));
            assertTrue(agent.endsWithin(10_000), "a restart command that cannot start still ends the agent");
        }
    }

    @Test
    void heartbeatEndsTheAgentOnlyWhenNoEditIsOpen() throws Exception {
        // -timeout 2 sets a two-second limit for the heartbeat.
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()), "--devel", "-timeout", "2")) {
            String doc = Base64.getEncoder().encodeToString("texto".getBytes(StandardCharsets.UTF_8));
            // open takes a Base64 document and answers the name of the edit file it created.
            assertTrue(agent.data("s", "open", doc).endsWith(".txt"));
            // Five seconds, more than twice the timeout, pass without the agent ending while the
            // edit is open.
            assertFalse(agent.endsWithin(5_000), "an open edit keeps the agent alive");
            agent.data("s", "close", null);
            assertTrue(agent.endsWithin(10_000), "no editor command for -timeout seconds ends the agent");
        }
    }

    @Test
    void trayMenuSalirEndsTheAgent() throws Exception {
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()))) {
            // Right-clicks (button 3) the tray icon window found by class, 12 px above its bottom.
            click(window("--class", "TramixAT"), 0, -12, 3);
            // Left-clicks 11 px above the bottom of the popup menu, the Salir entry this test is
            // named after.
            click(window("XPopupMenuPeer"), 0, -11, 1);
            assertTrue(agent.endsWithin(10_000));
        }
    }
}
