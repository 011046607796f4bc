/*
 * Helpers for the end-to-end tests. They start the launcher script as separate processes with a
 * per-test user.home. Agent reads the agent's length-prefixed ACK from stdout, then sends JSON
 * commands over local HTTP. The X helpers wrap xdotool and python3-xlib: window waits until a
 * window shows and holds still, geometry reads its box, and click aims relative to that box. The
 * remaining helpers build PKCS#12 keystores, start the TSA stub and poll for conditions.
 */
package com.drametix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * Runs the programs as a user does: TramixAT.sh (TRAMIX_MAIN for the CLIs), real HTTP, xdotool on the X display.
 * Each process gets user.home in its own folder, so logs and browser manifests stay there.
 */
public final class TestSupport {

    /**
     * The test JVM's working directory, from which TramixAT.sh, target/lib and stubs/ are
     * resolved.
     */
    public static final Path ROOT = Paths.get("").toAbsolutePath();
    /**
     * Null when the build does not pass project.version.
     */
    public static final String VERSION = System.getProperty("project.version");

    private TestSupport() {
    }

    public static ProcessBuilder launcher(Path dir, String main, String... args) throws IOException {
        Files.createDirectories(dir.resolve("home"));
        List<String> command = new ArrayList<>(List.of(ROOT.resolve("TramixAT.sh").toString()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile());
        // Read by every JVM the script starts, so they all treat dir/home as the user's home.
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + dir.resolve("home"));
        if (main != null) {
            pb.environment().put("TRAMIX_MAIN", main);
        }
        // Each start in the same folder overwrites stderr.txt.
        return pb.redirectError(dir.resolve("stderr.txt").toFile());
    }

    /** Runs a command line tool to its end and returns what it printed. */
    public static String cli(Path dir, Map<String, String> env, String main, String... args) throws Exception {
        // With redirectErrorStream set, the stderr file set by launcher no longer applies, so
        // errors arrive mixed into the output.
        ProcessBuilder pb = launcher(dir, main, args).redirectErrorStream(true);
        // Added after launcher, so the caller can override JAVA_TOOL_OPTIONS or TRAMIX_MAIN.
        pb.environment().putAll(env);
        Process p = pb.start();
        // Output is drained on another thread so a full pipe cannot stall the tool while waitFor
        // runs.
        CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(() -> readAll(p.getInputStream()));
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timeout: " + Arrays.toString(args));
        }
        return new String(out.get(), StandardCharsets.UTF_8);
    }

    /** The Base64 signature that TramixFdaCLI sign prints under "Signature:". */
    public static String signatureIn(String cliOutput) {
        // 11 is the length of "Signature:\n"; the signature is the first line after it.
        return cliOutput.substring(cliOutput.indexOf("Signature:\n") + 11).lines().findFirst().get();
    }

    /** The agent started by TramixAT.sh; its ACK frame on stdout gives the port. */
    public static final class Agent implements AutoCloseable {
        public final Process process;
        public final Path dir;
        public final JSONObject ack;
        public final int port;

        private Agent(Process process, Path dir, JSONObject ack) {
            this.process = process;
            this.dir = dir;
            this.ack = ack;
            // -1 marks an agent that gave no ACK.
            this.port = ack == null ? -1 : ack.getInt("port");
        }

        public static Agent start(Path dir, Map<String, String> env, String... args) throws Exception {
            ProcessBuilder pb = launcher(dir, null, args);
            pb.environment().putAll(env);
            Process p = pb.start();
            CompletableFuture<JSONObject> ack = CompletableFuture.supplyAsync(() -> {
                try {
                    // The frame is a 4-byte little-endian length followed by that many bytes of
                    // JSON. The end of stream, when the process exits without writing, becomes
                    // null.
                    DataInputStream in = new DataInputStream(p.getInputStream());
                    byte[] len = new byte[4];
                    in.readFully(len);
                    byte[] json = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                    in.readFully(json);
                    return new JSONObject(new String(json, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return null;
                }
            });
            JSONObject frame = null;
            try {
                // Waits up to 60 s. A timeout leaves frame null, while an exception inside the
                // reader task would reach the caller.
                frame = ack.get(60, TimeUnit.SECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                // no ACK: it did not start
            }
            if (frame != null) { // the ACK comes before the command server listens
                int port = frame.getInt("port");
                // Polls every 200 ms for up to 30 s until a connection to the port succeeds.
                waitUntil(() -> listening(port), 30_000);
            }
            return new Agent(p, dir, frame);
        }

        public static Agent start(Path dir, String... args) throws Exception {
            return start(dir, Map.of(), args);
        }

        /** POSTs {"id","com","data"} and returns the reply. */
        public JSONObject send(String id, String com, String data) throws IOException {
            JSONObject req = new JSONObject().put("id", id).put("com", com);
            // data is left out of the request when null.
            if (data != null) {
                req.put("data", data);
            }
            return new JSONObject(post(port, req.toString()));
        }

        public String data(String id, String com, String data) throws IOException {
            // toString also accepts data that is a nested object or a number; a reply without data
            // throws JSONException.
            return send(id, com, data).get("data").toString();
        }

        public boolean endsWithin(long millis) throws InterruptedException {
            // True only if the process ended within the given time.
            return process.waitFor(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            // Has no effect when the process has already ended.
            process.destroyForcibly();
        }
    }

    public static String post(int port, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // Long read timeout because some commands answer only after a dialog is clicked. A non-2xx
        // status throws from getInputStream.
        con.setReadTimeout(120_000);
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = con.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A free port in the range the agent scans (MultiuserResolver keeps to 1025..19000). */
    public static int freePort() {
        while (true) {
            // Picks from 12000 to 17999. The probe socket is closed on return, so the port is only
            // known to be free at that moment.
            int port = 12000 + (int) (Math.random() * 6000);
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken, try another
            }
        }
    }

    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Checks first, then sleeps 200 ms between checks; the deadline is tested only after a
        // failed check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            Thread.sleep(200);
        }
    }

    public static boolean listening(int port) {
        try (java.net.Socket s = new java.net.Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** True when a socket listens on the port at the wildcard address, that is on every interface (/proc/net/tcp, tcp6). */
    public static boolean listensOnAllInterfaces(int port) throws IOException {
        for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] f = line.trim().split("\\s+"); // sl local_address rem_address st ...
                // Rows look like "00000000:1F90 ... 0A" for port 8080. The address width is the
                // field length minus ":XXXX": 8 digits in tcp, 32 in tcp6. 0A is the kernel's
                // LISTEN state, and the header row never matches.
                if (f[1].equals(String.format("%0" + (f[1].length() - 5) + "d:%04X", 0, port)) && f[3].equals("0A")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The log (user.home/tramix-at-data) of the programs started in dir. */
    public static String log(Path dir) throws IOException {
        StringBuilder log = new StringBuilder();
        try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("home/tramix-at-data"))) {
            // Files are concatenated in name order. A missing log folder throws.
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                log.append(Files.readString(file));
            }
        }
        return log.toString();
    }

    /** Runs a call in the background (a request or start that waits on a dialog the test answers). */
    public static <T> CompletableFuture<T> async(java.util.concurrent.Callable<T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                // Checked exceptions are wrapped so get() reports them as ExecutionException with
                // the original cause.
                throw new java.util.concurrent.CompletionException(e);
            }
        });
    }

    public static String xdotool(String... args) {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(Arrays.asList(args));
        try {
            // The exit status is not checked, so a search that finds nothing returns an empty
            // string, which window treats as not found yet.
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Output is read to the end before waitFor, so the process never blocks on a full
            // pipe.
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8).trim();
            p.waitFor();
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Closes a window as its close button does: a WM_DELETE_WINDOW message (python3-xlib; no window manager runs). */
    public static void closeWindow(String window) throws Exception {
        String script = "import sys\nfrom Xlib import X, display, protocol\nd = display.Display()\n"
                + "w = d.create_resource_object('window', int(sys.argv[1]))\n"
                + "data = (32, [d.intern_atom('WM_DELETE_WINDOW'), X.CurrentTime, 0, 0, 0])\n"
                + "w.send_event(protocol.event.ClientMessage(window=w, client_type=d.intern_atom('WM_PROTOCOLS'), data=data))\n"
                + "d.flush()\n";
        // The window id is passed as the script's first argument.
        run(Map.of(), "/usr/bin/python3", "-c", script, window);
    }

    /** Runs a helper program to its end; it must exit with 0. */
    public static void run(Map<String, String> env, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        // Read before waitFor for the same pipe reason; the text goes into the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new AssertionError(Arrays.toString(command) + ": " + out);
        }
    }

    /** The first visible window whose name matches the regex, waiting for it to show. */
    public static String window(String name) throws InterruptedException {
        return window("--name", name);
    }

    /** The first visible window found by xdotool search with that option (--name, --class), waiting for it. */
    public static String window(String option, String value) throws InterruptedException {
        String[] found = new String[1];
        // xdotool search prints window ids one per line; waits up to 30 s until the output starts
        // with one, then keeps the first.
        waitUntil(() -> (found[0] = xdotool("search", "--onlyvisible", option, value)).matches("(?s)\\d+.*"), 30_000);
        String window = found[0].split("\\s+")[0];
        // Single-element arrays let the lambdas update state between polls.
        int[][] last = { geometry(window) };
        waitUntil(() -> { // laid out at its final size and place
            int[] now = geometry(window);
            // Stable when two readings 200 ms apart are equal, that is once the window has stopped
            // moving and resizing.
            boolean stable = Arrays.equals(now, last[0]);
            last[0] = now;
            return stable;
        }, 10_000);
        return window;
    }

    /** Clicks at a point given relative to the window's center (dx, dy) or from its bottom when dy is negative. */
    public static void click(String window, int dx, int dy, int button) {
        int[] g = geometry(window);
        // A negative dy counts up from the bottom edge, otherwise down from the top edge: with y =
        // 100, height 200 and dy = -25 the click lands at 275. x is the horizontal centre plus dx.
        int y = dy < 0 ? g[1] + g[3] + dy : g[1] + dy;
        xdotool("mousemove", String.valueOf(g[0] + g[2] / 2 + dx), String.valueOf(y), "click", String.valueOf(button));
    }

    /** x, y, width, height. */
    public static int[] geometry(String window) {
        String out = xdotool("getwindowgeometry", "--shell", window);
        int[] g = new int[4];
        for (String line : out.split("\n")) {
            String[] kv = line.split("=");
            // Lines of getwindowgeometry --shell output; keys other than X, Y, WIDTH and HEIGHT
            // are skipped, and missing ones stay 0.
            int i = List.of("X", "Y", "WIDTH", "HEIGHT").indexOf(kv[0]);
            if (i >= 0) {
                g[i] = Integer.parseInt(kv[1]);
            }
        }
        return g;
    }

    /** A PKCS#12 file with an RSA key and self-signed certificate (digitalSignature, nonRepudiation) per alias, subject pair. */
    public static Path p12(Path file, String password, String... aliasSubjectPairs) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore.
        ks.load(null, null);
        // Arguments come as alias, subject pairs, so an even count is expected.
        for (int i = 0; i < aliasSubjectPairs.length; i += 2) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair keys = kpg.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name subject = new X500Name(aliasSubjectPairs[i + 1]);
            // Serial numbers from the clock plus the pair index differ within one call. The
            // certificate is valid from one hour ago for about a year.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now + i),
                    new Date(now - 3600_000L), new Date(now + 3600_000L * 24 * 365), subject, keys.getPublic());
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            X509Certificate cert = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
            // The same password protects each key entry and the store itself.
            ks.setKeyEntry(aliasSubjectPairs[i], keys.getPrivate(), password.toCharArray(), new Certificate[] { cert });
        }
        try (OutputStream os = Files.newOutputStream(file)) {
            ks.store(os, password.toCharArray());
        }
        return file;
    }

    /** The RFC 3161 stand-in of stubs/, on a free local port; its URL. */
    public static Process tsa(int port) throws Exception {
        // Runs the stub source file directly with the java launcher, with the project's libraries
        // on the classpath.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", ROOT.resolve("target/lib") + "/*", ROOT.resolve("stubs/TsaStub.java").toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        byte[] line = new byte[256];
        // A single read of at most 256 bytes must contain "listening". The process keeps running
        // until the caller ends it.
        int n = p.getInputStream().read(line);
        if (n <= 0 || !new String(line, 0, n).contains("listening")) {
            throw new AssertionError("TSA stub did not start: " + (n > 0 ? new String(line, 0, n) : ""));
        }
        return p;
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            // A read error yields empty output rather than an exception.
            return new byte[0];
        }
    }
}
