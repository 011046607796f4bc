/*
 * STAND-IN: a small RFC 3161 timestamp authority (TSA) for local runs and tests; it stands in for the
 * real TSA that the agent's "sign" command and TramixFdaCLI sign reach through TsaClient.
 * It makes its own RSA key and self-signed certificate (critical extended key usage timeStamping),
 * listens on 127.0.0.1:<port> and answers each application/timestamp-query POST with a signed token.
 *
 * Run (after building): java -cp "target/lib/*" stubs/TsaStub.java <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TsaStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();

        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=TSA de prueba,O=TramixAT stub");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 3600_000L),
                new Date(now + 365L * 24 * 3600_000L), name, keys.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        // The signing-certificate identifier in each token is built with SHA-1, and every token
        // carries the same fixed policy OID.
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
        AtomicLong serial = new AtomicLong(1);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                TimeStampRequest request = new TimeStampRequest(in.readAllBytes());
                TimeStampResponse response;
                synchronized (responseGenerator) {
                    // Serial numbers restart at 1 on every run, each time with a freshly made key
                    // and certificate, whereas RFC 3161 asks a TSA for serial numbers unique
                    // across all the tokens it issues.
                    response = responseGenerator.generate(request, BigInteger.valueOf(serial.getAndIncrement()), new Date());
                }
                byte[] body = response.getEncoded();
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                System.out.println("timestamp " + (serial.get() - 1) + " issued");
            } catch (Exception e) {
                System.out.println("bad request: " + e);
                // A body that cannot be parsed gets a bare 400 with no body, unlike an RFC 3161
                // TSA, which answers a bad query with a TimeStampResp carrying a rejection status.
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("TSA stub listening on http://127.0.0.1:" + port + "/");
    }
}
