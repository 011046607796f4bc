/*
 * Runs the signing CLI as a separate process for each command and checks its printed output. It
 * covers ASN.1 parsing and DER re-encoding, listing and inspecting keys, signing with and without
 * a timestamp, and validating signatures given inline or from a file. It also checks failure
 * output for a wrong digest, an expired certificate and a TSA that never answers, and how keystore
 * specs with system properties and drive-like paths resolve. Each run's files, including
 * stderr.txt, go to the test's temp directory.
 */
package com.drametix.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametix.TestSupport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TramixFdaCLITest {

    private static final String CLI = "com.drametix.pki.TramixFdaCLI";
    private static final String DIGEST = "b221d9dbb083a7f33428d7c2a3c3198ae925614d70210e28716ccaa7cd4ddb79"; // sha256("hola")

    @TempDir
    Path dir;

    private String cli(String... args) throws Exception {
        return TestSupport.cli(dir, Map.of(), CLI, args);
    }

    @Test
    void parseAndDerOfACertificate() throws Exception {
        Path p12 = TestSupport.p12(dir.resolve("c.p12"), "secreto", "juan", "CN=Juan Perez,O=Drametix,C=AR");
        KeyStore ks = KeyStore.getInstance(p12.toFile(), "secreto".toCharArray());
        String cert = Base64.getEncoder().encodeToString(ks.getCertificate("juan").getEncoded());

        String tree = cli("parse", cert);
        assertTrue(tree.contains("Oid 3 2.5.4.3 (550403)"), tree);
        assertTrue(tree.contains("'Juan Perez'"), tree);
        assertTrue(tree.contains("Oid 9 1.2.840.113549.1.1.11 (2a864886f70d01010b)"), tree);

        // Output is compared line by line, so extra lines before or after the encoding do not
        // matter.
        assertTrue(cli("der", cert).lines().anyMatch(cert::equals), "a DER certificate comes back unchanged");
        // BER: SEQUENCE of indefinite length holding OCTET STRING 00 00
        assertTrue(cli("der", "MIAEAgAAAAA=").lines().anyMatch("MAQEAgAA"::equals), "the content 00 00 is not the end of contents");
    }

    @Test
    void listInfoSignWithTimestampAndValidate() throws Exception {
        // The spec is path:password.
        String ks = TestSupport.p12(dir.resolve("firma.p12"), "secreto", "juan", "CN=Juan Perez,O=Drametix,C=AR") + ":secreto";
        assertTrue(cli("list", ks).contains("1) juan: C=AR, O=Drametix, CN=Juan Perez"));
        String info = cli("info", "juan@" + ks);
        assertTrue(info.contains("keyUsage:digitalSignature,nonRepudiation"), info);
        assertTrue(info.contains("hasPrivateKey"), info);

        int port = TestSupport.freePort();
        Process tsa = TestSupport.tsa(port);
        try {
            // The signing key is named as alias:keypassword@keystore spec and the digest as
            // hex:algorithm; the optional last argument is the TSA URL.
            String out = cli("sign", "juan:secreto@" + ks, DIGEST + ":sha256", "http://127.0.0.1:" + port + "/");
            String signature = TestSupport.signatureIn(out);
            assertTrue(KeystoreTest.hasTimestamp(Base64.getDecoder().decode(signature)), out);

            assertTrue(cli("validate", signature, DIGEST).contains("Signature OK"));
            Files.writeString(dir.resolve("firma.b64"), signature + "\n");
            assertTrue(cli("validate", "file://" + dir.resolve("firma.b64")).contains("Signature OK"));
            Files.writeString(dir.resolve("firma.b64"), signature);
            assertTrue(cli("validate", "file://" + dir.resolve("firma.b64")).contains("Signature OK"), "no final newline");
            // Changing only the first byte of the digest must make validation fail.
            String wrong = "00" + DIGEST.substring(2);
            assertTrue(cli("validate", signature, wrong).contains("Signature ERROR"));
        } finally {
            tsa.destroy();
        }
        // Apart from the JVM's own JAVA_TOOL_OPTIONS notice, none of the CLI runs so far may write
        // to stderr.
        assertEquals("", Files.readString(dir.resolve("stderr.txt")).replaceAll("Picked up JAVA_TOOL_OPTIONS.*\n", ""));

        // A backlog of 1 on loopback lets the connection be made, but nothing accepts or reads
        // from it.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // accepts connections and never answers
            String out = cli("sign", "juan:secreto@" + ks, DIGEST + ":sha256", "http://127.0.0.1:" + stalled.getLocalPort() + "/");
            assertTrue(out.contains("Exc sending TSA request") && !out.contains("Signature:"), out);
        }
    }

    @Test
    void signatureOfAnExpiredCertificateIsNotValid() throws Exception {
        // Start date two days ago with one day of validity makes a certificate that expired a day
        // ago.
        TestSupport.run(Map.of(), Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "viejo", "-keyalg", "RSA", "-dname", "CN=Viejo,C=AR", "-startdate", "-2d", "-validity", "1",
                "-keystore", dir.resolve("vencido.p12").toString(), "-storetype", "PKCS12", "-storepass", "secreto");
        // Signing with the expired certificate still produces a signature; only validation rejects
        // it.
        String out = cli("sign", "viejo:secreto@" + dir.resolve("vencido.p12") + ":secreto", DIGEST + ":sha256");
        String signature = TestSupport.signatureIn(out);
        assertTrue(cli("validate", signature, DIGEST).contains("Signature ERROR"));
    }

    @Test
    void keystoreSpecWithSystemPropertiesAndWindowsDrives() throws Exception {
        // The parent of caja$1/C: becomes the working directory, so its name holds '$' and it
        // contains a subdirectory named "C:".
        Path cwd = Files.createDirectories(dir.resolve("caja$1/C:")).getParent();
        TestSupport.p12(cwd.resolve("firma.p12"), "secreto", "juan", "CN=Juan Perez,C=AR");
        TestSupport.p12(cwd.resolve("C:/firma.p12"), "secreto", "pedro", "CN=Pedro Diaz,C=AR");
        // ${user.dir} expands to the working directory, and its '$' must be kept literally.
        assertTrue(TestSupport.cli(cwd, Map.of(), CLI, "list", "${user.dir}/firma.p12:secreto").contains("1) juan"));
        // "C:/firma.p12:secreto" resolves to the C: subdirectory with the last colon as the
        // password separator.
        assertTrue(TestSupport.cli(cwd, Map.of(), CLI, "list", "C:/firma.p12:secreto").contains("1) pedro"));
    }
}
