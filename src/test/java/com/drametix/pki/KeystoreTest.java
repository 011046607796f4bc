/*
 * Exercises key selection and signing through the agent, the standalone signing service and the
 * signing CLI. A PKCS#12 keystore with two aliases and a local timestamp server are created once
 * per class and shared by every test. Commands pass aliases, filters and digests as
 * comma-separated or Base64 text and get back JSON arrays or Base64 values. Each signature is then
 * checked with JCrypto.validate against the digest it was made for and for a timestamp token. The
 * last test loads a key into a SoftHSM token and types its PIN into the agent's dialog through
 * xdotool.
 */
package com.drametix.pki;

import static com.drametix.TestSupport.click;
import static com.drametix.TestSupport.freePort;
import static com.drametix.TestSupport.window;
import static com.drametix.TestSupport.xdotool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametix.TestSupport;
import com.drametix.TestSupport.Agent;
import com.drametix.pki.signature.JCrypto;
import com.drametix.types.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreTest {

    /**
     * Hex digests signed in the tests; signatures are validated against the matching bytes.
     */
    private static final String D1 = "b221d9dbb083a7f33428d7c2a3c3198ae925614d70210e28716ccaa7cd4ddb79";
    private static final String D2 = "f2f7a1e2d1d4d5c5e7f0a3b6c9d2e5f8a1b4c7d0e3f6a9b2c5d8e1f4a7b0c3d6";
    /**
     * SoftHSM PKCS#11 module path, used both as the token library in p11.cfg and as the agent's
     * keystore_spec.
     */
    private static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

    @TempDir
    static Path shared;
    static Path keystore;
    static Process tsa;
    static String tsaUrl;

    @TempDir
    Path dir;

    @BeforeAll
    static void keystoreAndTsa() throws Exception {
        // Empty store password; two aliases whose subjects differ in both name and organization,
        // which the alias filters below tell apart.
        keystore = TestSupport.p12(shared.resolve("agente.p12"), "", "maria", "CN=Maria Gomez,O=Drametix,C=AR",
                "juan", "CN=Juan Perez,O=Otra,C=AR");
        int port = freePort();
        // The timestamp server runs as a separate process on a free port and stays up for the
        // whole class.
        tsa = TestSupport.tsa(port);
        tsaUrl = "http://127.0.0.1:" + port + "/";
    }

    @AfterAll
    static void stopTsa() {
        tsa.destroy();
    }

    static boolean hasTimestamp(byte[] signature) throws Exception {
        // Takes only the first signer, so it assumes at least one; iterator().next() throws
        // NoSuchElementException on a signature with none.
        SignerInformation signer = new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
        // Returns false when the signer has no unsigned attributes at all, and otherwise checks
        // for a signature timestamp token among them.
        return signer.getUnsignedAttributes() != null
                && signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aliasesInfoAndCertificates() throws Exception {
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()), "keystore_spec", keystore.toString())) {
            assertEquals("[\"juan\",\"maria\"]", agent.data("s", "aliases", ""));
            // A filter is a list of field:regex conditions separated by ';'; the next lines show
            // each condition must match, since two conditions that no single alias meets give an
            // empty list.
            assertEquals("[\"maria\"]", agent.data("s", "aliases", "subject:.*Maria;keyUsage:.*nonRepudiation"));
            // A filter can also be passed Base64-encoded after a "b64" prefix.
            assertEquals("[\"juan\"]", agent.data("s", "aliases", "b64" + b64("issuer:.*O=Otra")));
            assertEquals("[]", agent.data("s", "aliases", "subject:.*Maria;issuer:.*O=Otra"));

            // info answers a Base64 JSON array of "name:value" strings.
            JSONArray info = new JSONArray(new String(Base64.getDecoder().decode(agent.data("s", "info", "juan"))));
            assertTrue(info.toList().contains("hasPrivateKey:true"), info.toString());
            assertTrue(info.toList().contains("subject:C=AR,O=Otra,CN=Juan Perez"), info.toString());

            // Aliases are comma-separated, so certs[1] is the second known alias, maria, once the
            // unknown one is dropped.
            String[] certs = agent.data("s", "cert", "juan,nadie,maria").split(",");
            assertEquals(2, certs.length, "an unknown alias is skipped");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certs[1])));
            assertEquals("C=AR,O=Drametix,CN=Maria Gomez", cert.getSubjectX500Principal().getName());
        }
    }

    @Test
    void signValidatesEachSignatureAndReleasesTheSession() throws Exception {
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()), "keystore_spec", keystore.toString())) {
            // Text form alias,digest,digest,algorithm,TSA URL: one Base64 signature comes back per
            // digest, in the same order.
            String[] signatures = agent.data("a", "sign", b64("juan," + D1 + "," + D2 + ",SHA256withRSA," + tsaUrl)).split(",");
            assertEquals(2, signatures.length);
            for (int i = 0; i < 2; i++) {
                byte[] signature = Base64.getDecoder().decode(signatures[i]);
                assertTrue(JCrypto.validate(com.drametix.utils.Utils.hexStringToByte(i == 0 ? D1 : D2), signature));
                assertTrue(hasTimestamp(signature));
            }
            // Another client's setup only succeeds once the signing client has released the
            // session.
            assertEquals("ok", agent.data("b", "setup", "tsa.retries=0"), "sign releases the session");

            // The JSON form omits a TSA URL, so the signature carries no timestamp.
            String json = "{\"alias\":\"maria\",\"digests\":[\"" + D1 + "\"],\"alg\":\"SHA256withRSA\"}";
            byte[] plain = Base64.getDecoder().decode(agent.data("b", "sign", b64(json)));
            assertFalse(hasTimestamp(plain));
            assertTrue(JCrypto.validate(com.drametix.utils.Utils.hexStringToByte(D1), plain));

            assertTrue(agent.data("c", "sign", b64("nadie," + D1 + ",SHA256withRSA")).startsWith("error:"));
            // Port 1 on loopback has no TSA, so that item answers an error instead of a signature.
            assertTrue(agent.data("c", "sign", b64("juan," + D1 + ",SHA256withRSA,http://127.0.0.1:1/")).startsWith("error:"),
                    "an unreachable TSA gives an error item");
        }
    }

    @Test
    void setupChangesTheKeystoreAndAnUnreadableOneAnswersAnError() throws Exception {
        Path other = TestSupport.p12(dir.resolve("otro.p12"), "secreto", "pedro", "CN=Pedro Diaz,C=AR");
        try (Agent agent = Agent.start(dir, "port", String.valueOf(freePort()))) {
            // Without a keystore_spec the agent tries its default token libraries and, where they
            // are absent, answers an error command.
            assertEquals("error", agent.send("s", "aliases", "").getString("com"), "the default token libraries are absent here");
            // keystore_spec takes path:password.
            assertEquals("ok", agent.data("s", "setup", "keystore_spec=" + other + ":secreto"));
            assertEquals("[\"pedro\"]", agent.data("s", "aliases", ""));
        }
    }

    @Test
    void tramixFdaServiceServesItsOwnPortUntilExit() throws Exception {
        int port = freePort();
        // The service reads its keystore_spec from the Config built here.
        new TramixFdaService(new Config(new String[] { "keystore_spec", keystore.toString(), "workdir", dir.toString() }), port).call();
        assertFalse(TestSupport.listensOnAllInterfaces(port));
        assertTrue(TestSupport.post(port, "{\"id\":\"s\",\"com\":\"aliases\",\"data\":\"\"}").contains("[\"juan\",\"maria\"]"));
        assertTrue(TestSupport.post(port, "{\"id\":\"s\",\"com\":\"exit\"}").contains("\"ok\""));
        TestSupport.waitUntil(() -> !TestSupport.listening(port), 10_000);
    }

    @Test
    void pkcs11TokenWithThePinTypedInTheDialog() throws Exception {
        Path tokens = Files.createDirectories(dir.resolve("tokens"));
        Path conf = dir.resolve("softhsm2.conf");
        // SOFTHSM2_CONF points the module at a private token directory, so the test leaves any
        // system tokens alone.
        Files.writeString(conf, "directories.tokendir = " + tokens + "\n");
        Map<String, String> env = Map.of("SOFTHSM2_CONF", conf.toString());
        TestSupport.run(env, "softhsm2-util", "--init-token", "--free", "--label", "prueba", "--pin", "1234", "--so-pin", "5678");
        Path cfg = dir.resolve("p11.cfg");
        // slotListIndex=0 selects the token just initialized, the only one in this directory.
        Files.writeString(cfg, "name=SoftHSM\nlibrary=" + SOFTHSM + "\nslotListIndex=0\n");
        Path p12 = TestSupport.p12(dir.resolve("token.p12"), "secreto", "juan", "CN=Juan Perez,O=Drametix,C=AR");
        // keytool copies the PKCS#12 key and certificate into the token under the same alias,
        // logging in with the user PIN.
        TestSupport.run(env, Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-importkeystore",
                "-srckeystore", p12.toString(), "-srcstoretype", "PKCS12", "-srcstorepass", "secreto", "-destkeystore", "NONE",
                "-deststoretype", "PKCS11", "-providerclass", "sun.security.pkcs11.SunPKCS11", "-providerarg", cfg.toString(),
                "-deststorepass", "1234");

        try (Agent agent = Agent.start(dir.resolve("agente"), env, "port", String.valueOf(freePort()), "keystore_spec", SOFTHSM)) {
            // The first keystore access opens the PIN dialog and blocks, so the call runs
            // asynchronously while typePin answers the dialog.
            CompletableFuture<String> aliases = TestSupport.async(() -> agent.data("s", "aliases", ""));
            typePin("1234");
            assertEquals("[\"juan\"]", aliases.get(60, TimeUnit.SECONDS));
            // Signing reuses the logged-in token within this agent.
            byte[] signature = Base64.getDecoder().decode(agent.data("s", "sign", b64("juan," + D1 + ",SHA256withRSA," + tsaUrl)));
            assertTrue(JCrypto.validate(com.drametix.utils.Utils.hexStringToByte(D1), signature));
            assertTrue(hasTimestamp(signature));
        }

        // The CLI takes alias@library and digest:algorithm and asks for the PIN again in its own
        // dialog; no TSA URL is given here.
        CompletableFuture<String> cli = TestSupport.async(
                () -> TestSupport.cli(dir.resolve("cli"), env, "com.drametix.pki.TramixFdaCLI", "sign", "juan@" + SOFTHSM, D1 + ":sha256"));
        typePin("1234");
        String out = cli.get(120, TimeUnit.SECONDS);
        String signature = TestSupport.signatureIn(out);
        assertTrue(JCrypto.validate(com.drametix.utils.Utils.hexStringToByte(D1), Base64.getDecoder().decode(signature)), out);
    }

    /** Clicks into the PIN field of GraphicPinDialog, types the PIN and presses OK. */
    private static void typePin(String pin) throws InterruptedException {
        String dialog = window("^Password$");
        // Clicks at half the dialog width minus 70 and 23 down, where the PIN field sits; the OK
        // click uses negative fixed offsets.
        click(dialog, TestSupport.geometry(dialog)[2] / 2 - 70, 23, 1);
        xdotool("type", "--delay", "50", pin);
        click(dialog, -45, -26, 1);
    }
}
