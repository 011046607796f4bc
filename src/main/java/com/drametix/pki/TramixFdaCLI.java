/*
 * Command-line entry point. main prints where the code was loaded from and its version, maps the
 * first argument to a Constants.COMMANDS value, and dispatches on it. LIST, INFO and SIGN build a
 * KeystoreSpec from the second argument and hand it to static helpers that drive CryptoBuilder's
 * fluent builders. VALIDATE checks a Base64 signature, PARSE prints an ASN.1 tree, and DER
 * re-encodes BER input. Results go to standard output; a missing required argument prints the
 * usage text and exits with status 0.
 */
package com.drametix.pki;

import com.drametix.pki.asn1.AsnObject;
import com.drametix.pki.asn1.tools.AsnPrinter;
import com.drametix.pki.asn1.tools.AsnScanner;
import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.pki.signature.Algorithm;
import com.drametix.pki.signature.CryptoBuilder;
import com.drametix.pki.types.KeystoreSpec;
import com.drametix.types.Constants;
import com.drametix.utils.Utils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

public class TramixFdaCLI {

    protected Properties parameters = new Properties();

    public static void main(String[] args) throws Exception {
        try {
            // The location is turned into a URI and then into a file path; a malformed URI only
            // skips this banner and does not stop the run.
            System.out.println(String.format("Running %s\nVersion: %s", new File(TramixFdaCLI.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()), Utils.getVersion()));
        } catch (URISyntaxException ex) {
            System.out.println("Can't get current JAR name/version.");
        }

        // Any first argument containing "help", such as "--help", counts as a help request.
        if (args.length == 0 || args[0].contains("help")) {
            showUsage();
            System.exit(0);
        }
        System.out.println("params: " + Arrays.toString(args));

        Constants.COMMANDS command;
        try {
            // valueOf is case-sensitive, so the argument is upper-cased and trimmed first, and "
            // sign" matches SIGN. An unknown name throws IllegalArgumentException, which is
            // answered with usage and a plain return.
            command = Constants.COMMANDS.valueOf(args[0].toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            System.out.println("Command not found: " + args[0]);
            showUsage();
            return;
        }
        switch (command) {
            case LIST:
                // Initialised to null because the compiler does not treat System.exit as ending
                // the branch, so kspec must be definitely assigned before list(kspec).
                KeystoreSpec kspec = null;
                if (args.length > 1) {
                    kspec = new KeystoreSpec(args[1]);
                } else {
                    System.out.println("Keystore spec expected!");
                    showUsage();
                    System.exit(0);
                }
                list(kspec);
                break;
            case INFO:
                // Switch cases share one scope, so the kspec declared under LIST is reassigned
                // here rather than declared again.
                kspec = null;
                if (args.length > 1) {
                    kspec = new KeystoreSpec(args[1]);
                } else {
                    System.out.println("Keystore spec expected!");
                    showUsage();
                    System.exit(0);
                }
                info(kspec);
                break;
            case SIGN:
                kspec = null;
                byte[] digest = null;
                // Used when the digest argument carries no ":<alg>" suffix; the suffix goes
                // through getSignatureAlgForName instead of getForName.
                Algorithm alg = Algorithm.getForName("sha256");
                URL tsa = null;

                if (args.length > 1) {
                    kspec = new KeystoreSpec(args[1]);
                } else {
                    System.out.println("Keystore spec expected!");
                    showUsage();
                    System.exit(0);
                }

                if (args.length > 2) {
                    // Splits "<hex>:<alg>". For "0a1b:x", the digest becomes {0x0a, 0x1b} and the
                    // algorithm is looked up by "x"; anything after a second ':' is ignored.
                    if (args[2].contains(":")) {
                        digest = Utils.hexStringToByte(args[2].split(":")[0]);
                        alg = Algorithm.getSignatureAlgForName(args[2].split(":")[1]);
                    } else {
                        digest = Utils.hexStringToByte(args[2]);
                    }
                } else {
                    System.out.println("digest data + signature algorithm expected");
                    showUsage();
                    System.exit(0);
                }

                if (args.length > 3) {
                    // The optional fourth argument is the timestamp server; text that is not a
                    // valid URL throws out of main.
                    tsa = new URL(args[3]);
                }

                sign(kspec, digest, alg, tsa);
                break;
            case VALIDATE:
                byte[] signature = null;
                byte[] data = null;
                if (args.length > 1) {
                    if (args[1].startsWith("file://")) {
                        signature = Files.readAllBytes(Paths.get(args[1].split("://")[1]));
                        // el archivo tiene la firma en Base64, con o sin salto de línea final
                        String tmp = new String(signature,StandardCharsets.UTF_8);
                        // Trimming removes the trailing newline, which the basic Base64 decoder
                        // would otherwise reject as an illegal character.
                        signature = Base64.getDecoder().decode(tmp.trim());
                    } else {
                        signature = Base64.getDecoder().decode(args[1].trim());
                    }
                    if (args.length > 2) {
                        // Without a third argument, data stays null and validate is called with
                        // the signature alone.
                        data = Utils.hexStringToByte(args[2]);
                    }
                } else {
                    System.out.println("signature data expected");
                    showUsage();
                    // Unlike the other missing-argument branches, this one breaks instead of
                    // exiting, so the closing ".-" line is still printed.
                    break;
                }
                validate(signature, data);
                break;
            case DER:
                String pki = null;
                if (args.length > 1) {
                    pki = args[1];
                    if (pki.startsWith("file://")) {
                        // readAllLines drops line terminators, so Base64 wrapped over several
                        // lines is joined into one decodable string.
                        pki = Files.readAllLines(Paths.get(pki.split("://")[1])).stream().reduce("", String::concat);
                    }
                    // Parsed with the flag set to true, whereas PARSE passes false.
                    List<AsnObject> roots = AsnScanner.parse(Base64.getDecoder().decode(pki), true);
                    StringBuilder sb = new StringBuilder();
                    for (AsnObject aobj : roots) {
                        // Each root yields hex text. The pieces are concatenated, turned back into
                        // bytes, and printed as a single Base64 string.
                        sb.append(aobj.toDer());
                    }
                    System.out.println(Base64.getEncoder().encodeToString(Utils.hexStringToByte(sb.toString())));
                } else {
                    System.out.println("ASN.1 (BER) data expected!");
                    showUsage();
                    System.exit(0);
                }
                break;
            case PARSE:
                String asn1Data = null;
                if (args.length > 1) {
                    asn1Data = args[1];
                    if (asn1Data.startsWith("file:/")) {
                        asn1Data = Files.readAllLines(Paths.get(asn1Data.split(":/", 2)[1])).stream().reduce("", String::concat);
                    }
                    // Drops one trailing newline, which can only come from inline text because
                    // readAllLines has already removed terminators. An empty argument makes
                    // charAt(-1) throw.
                    if (asn1Data.charAt(asn1Data.length() - 1) == '\n') {
                        asn1Data = asn1Data.substring(0, asn1Data.length() - 1);
                    }
                    List<AsnObject> roots = AsnScanner.parse(Base64.getDecoder().decode(asn1Data), false);
                    for (AsnObject aobj : roots) {
                        AsnPrinter.toOutputStream(aobj);
                    }
                } else {
                    System.out.println("ASN.1 (BER) data expected!");
                    showUsage();
                    System.exit(0);
                }
                break;
            // Reached for enum values this switch has no case for, such as the ALIASES, CERT and
            // VERSION commands handled by the HTTP service.
            default:
                System.out.println("Command not found: " + command);
                showUsage();
                return;
        }
        // Marks that a command ran to the end of the switch.
        System.out.println("\n.-");
    }

    /**
     * Loads the keystore, selects the alias and private-key password from the spec, and signs the
     * given digest. A null tsa means no timestamp server is used.
     */
    public static void sign(KeystoreSpec kspec, byte[] digest, Algorithm alg, URL tsa) throws CryptographyException {
        byte[] signature = CryptoBuilder.getSignerBuilder()
                .loadKeystore(kspec.getCachedKeystore(false))
                .setAlias(kspec.getAlias())
                .setAlgorithm(alg)
                .setPkeyPassword(kspec.getCpass().toCharArray())
                .setDigest(digest)
                .setTimestampServer(tsa != null ? tsa.toString() : null)
                .sign();
        System.out.println("Signature:\n"
                + Base64.getEncoder().encodeToString(signature));
    }

    /**
     * Lists entries without calling loadKeystore; the printed numbering starts at 1.
     */
    public static void list(KeystoreSpec kspec) throws CryptographyException {
        List<String> list = CryptoBuilder.getSignerBuilder()
                .getLister(kspec.getCachedKeystore(false))
                .getList();
        int i = 0;
        System.out.println("Certificates (" + list.size() + "):\n");
        for (String item : list) {
            i++;
            System.out.println(i + ") " + item);
        }
    }

    /**
     * Unlike list, the info lines are numbered from 0.
     */
    public static void info(KeystoreSpec kspec) throws CryptographyException {
        List<String> info = CryptoBuilder.getSignerBuilder()
                .loadKeystore(kspec.getCachedKeystore(false))
                .getInspector(kspec.getAlias())
                .getInfo();
        System.out.println("Información del certificado:");
        for (int i = 0; i < info.size(); i++) {
            System.out.println(i + ") " + info.get(i));
        }
    }

    public static void validate(byte[] signature, byte[] data) throws CryptographyException {
        System.out.println("validating signature ...");
        // data may be null here when no original digest was supplied on the command line.
        if (CryptoBuilder.getValidatorBuilder()
                .setSignature(signature)
                .setData(data)
                .validate()) {
            System.out.println("Signature OK:\n");
        } else {
            System.out.println("Signature ERROR:\n");
        }
    }

    private static void showUsage() {
        // The <keystore-def> grammar at the end describes what KeystoreSpec is given after "@" or
        // as the whole argument.
        System.out.println("<program> [ <comando> ]\nDonde <comando> puede ser:\n  sign <alias>:<private_key_password>@<keystore-def> ( <digest_hex_string>:<signature_alg> ) [ <tsa-url> ]\n  validate ( <signature_base64_string> | file://<signature_base64_file> ) [ <original_data_digest_hex_string> ]\n  list <keystore-def>\n  info <alias>@<keystore-def>\n  parse file://<asn1_base64_data>|<base64_string>\n  der file://<BER_base64_data>|<BER_base64_string>\n  help\n  respectivamente para firmar, validar firma, listar certificados, mostrar info de certificado, parsear archivo ASN.1, convertir a ASN.1 DER un archivo ASN.1 BER y mostrar esta ayuda\n\n  <keystore-def> :: = windows-my|windows-root|apple|<path-to-pkcs11-lib>|(<path-to-pfx-or-jks-file>:<keystore-password>)\n\n");
    }
}
