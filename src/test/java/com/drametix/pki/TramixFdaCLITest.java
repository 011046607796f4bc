package com.drametix.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametix.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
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

        assertTrue(cli("der", cert).lines().anyMatch(cert::equals), "a DER certificate comes back unchanged");
    }

    @Test
    void listInfoSignWithTimestampAndValidate() throws Exception {
        String ks = TestSupport.p12(dir.resolve("firma.p12"), "secreto", "juan", "CN=Juan Perez,O=Drametix,C=AR") + ":secreto";
        assertTrue(cli("list", ks).contains("1) juan: C=AR, O=Drametix, CN=Juan Perez"));
        String info = cli("info", "juan@" + ks);
        assertTrue(info.contains("keyUsage:digitalSignature,nonRepudiation"), info);
        assertTrue(info.contains("hasPrivateKey"), info);

        int port = TestSupport.freePort();
        Process tsa = TestSupport.tsa(port);
        try {
            String out = cli("sign", "juan:secreto@" + ks, DIGEST + ":sha256", "http://127.0.0.1:" + port + "/");
            String signature = out.substring(out.indexOf("Signature:\n") + 11).lines().findFirst().get();
            assertTrue(KeystoreTest.hasTimestamp(Base64.getDecoder().decode(signature)), out);

            assertTrue(cli("validate", signature, DIGEST).contains("Signature OK"));
            Files.writeString(dir.resolve("firma.b64"), signature + "\n");
            assertTrue(cli("validate", "file://" + dir.resolve("firma.b64")).contains("Signature OK"));
            String wrong = "00" + DIGEST.substring(2);
            assertTrue(cli("validate", signature, wrong).contains("Signature ERROR"));
        } finally {
            tsa.destroy();
        }
        assertEquals("", Files.readString(dir.resolve("stderr.txt")).replaceAll("Picked up JAVA_TOOL_OPTIONS.*\n", ""));
    }
}
