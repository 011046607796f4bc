/*
 * Loopback-only HTTP command server. call() creates the server on the configured port, registers
 * one handler for every path, and starts it on a static single-thread executor, so requests are
 * handled one at a time. Each request becomes a Message. "exit" and "restart" are answered with
 * "ok" and then stop the server; any other command goes through execCommand, which dispatches to
 * the alias, info, certificate and signing helpers. Those helpers write either the result or an
 * error into the same Message, which the handler sends back. The static latch is counted down once
 * the server has been stopped.
 */
package com.drametix.pki;

import com.sun.net.httpserver.HttpServer;
import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.pki.exceptions.CryptographyRuntimeException;
import com.drametix.pki.signature.CryptoBuilder;
import com.drametix.pki.signature.JCrypto;
import com.drametix.pki.types.KeystoreSpec;
import com.drametix.pki.types.SignatureParams;
import com.drametix.types.Config;
import com.drametix.types.Constants;
import com.drametix.types.Errors;
import com.drametix.types.Message;
import com.drametix.utils.Logger;
import com.drametix.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TramixFdaService implements Callable<String> {

    private static final Logger LOG = Logger.getLogger(TramixFdaService.class);

    /**
     * Supplies the keystore spec for every command and the optional restart command.
     */
    private Config config;

    /**
     * Static, so every instance shares this single worker thread and the handler never runs
     * concurrently.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static with a count of 1: only the first exit or restart changes it, and later countDown
     * calls have no effect.
     */
    private static CountDownLatch latch = new CountDownLatch(1);

    /**
     * A value of 0 makes InetSocketAddress let the system pick a free port.
     */
    private int currPort = 0;

    public TramixFdaService(Config config, int port) {
        this.config = config;
        currPort = port;
    }

    @Override
    public String call() throws Exception {
        // Binding to the loopback address keeps the server unreachable from other hosts; a backlog
        // of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), currPort), 0);

        server.createContext("/", (exchange) -> {
            try {
                Message msg = null;
                String reqData = null;
                if (exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                    URI requestedUri = exchange.getRequestURI();
                    // getQuery returns the query already percent-decoded.
                    reqData = requestedUri.getQuery();
                    LOG.debug("GET: " + reqData);
                } else {
                    // Only the first line of the body is read. An empty body yields null, and the
                    // resulting NullPointerException is answered by the outer catch.
                    reqData = new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
                    // Decodes only when the line holds an encoded '{' or '"', i.e. URL-encoded
                    // JSON; any other body is parsed as sent.
                    if (reqData.toUpperCase().contains("%7B") || reqData.toUpperCase().contains("%22")) {
                        reqData = URLDecoder.decode(reqData, StandardCharsets.UTF_8.name());
                    }
                    LOG.debug("POST: " + reqData);
                }

                msg = Message.parse(reqData);
                if (msg != null) {
                    if (!msg.getCom().equals("exit") && !msg.getCom().equals("restart")) {
                        msg = execCommand(msg);
                    } else {
                        // Set as a JSON string literal, matching how other results are quoted.
                        msg.setData("\"ok\"");
                    }
                    // The reply is written before the server stops, so the client still receives
                    // "ok".
                    Utils.writeHttpResponse(msg, exchange);
                    if (msg.getCom().equals("exit")) {
                        LOG.info("exit invoked ...");
                        server.stop(0);
                        latch.countDown();
                    } else if (msg.getCom().equals("restart")) {
                        ProcessBuilder builder = null;
                        // Passing one string to ProcessBuilder makes the whole value the program
                        // name; it is not split into arguments.
                        String restartingCommand = config.getProperty(Constants.P_RESTART_COM, null);
                        if (restartingCommand != null) {
                            builder = new ProcessBuilder(restartingCommand);
                        }
                        // Stopping first releases the port before the new process is launched.
                        server.stop(0);
                        if (builder != null) {
                            LOG.info("restarting: " + restartingCommand);
                            try {
                                builder.start();
                            } catch (IOException e) {
                                LOG.error("Exc restarting: " + restartingCommand, e);
                            }
                        } else {
                            LOG.info("restarting command not found, exiting");
                        }
                        // Counted down whether or not a restart process was started.
                        latch.countDown();
                    }
                } else {
                    LOG.warn(String.format(Errors.CLIENT_TPL_REQ_NOT_VALID, reqData));
                    Message error = new Message();
                    error.setError(Errors.CLIENT_TPL_REQ_NOT_VALID, reqData);
                    Utils.writeHttpResponse(error, exchange);
                }
            } catch (Exception ex) {
                LOG.error(Errors.APP_READING_HTTP_REQ, ex);
                Message error = new Message();
                error.setError(Errors.CLIENT_TPL_REQ_NOT_VALID, ex.getMessage());
                Utils.writeHttpResponse(error, exchange);
            }
        });

        server.setExecutor(executor);
        server.start();
        LOG.info("Command server started");
        return null;
    }

    public Message execCommand(Message msg) {
        KeystoreSpec ks = config.getKeystoreSpec();

        try {
            // A command name outside the enum throws IllegalArgumentException and ends up as the
            // general error below, not the not-found error. The default branch handles enum values
            // without a case here, such as LIST or PARSE.
            switch (Constants.COMMANDS.valueOf(msg.getCom().toUpperCase())) {
                case VERSION:
                    // Quoted so the version is sent as a JSON string.
                    msg.setData('"' + Utils.getVersion() + '"');
                    break;
                case ALIASES:
                    processAliases(msg, ks);
                    break;
                case INFO:
                    processInfo(msg, ks);
                    break;
                case CERT:
                    processCert(msg, ks);
                    break;
                case SIGN:
                    processSign(msg, ks);
                    break;
                default:
                    LOG.debug(String.format(Errors.CLIENT_TPL_COMMAND_NOT_FOUND, msg.getCom()));
                    msg.setError(Errors.CLIENT_TPL_COMMAND_NOT_FOUND, msg.getCom());
            }
        } catch (Exception e) {
            LOG.error(Errors.APP_PROCESSING_COMMAND + msg, e);
            msg.setError(Errors.CLIENT_TPL_GENERAL_EXC, e.toString());
        }
        return msg;
    }

    private Message processAliases(Message msg, KeystoreSpec ks) {
        try {
            // This is the only place that asks the spec for its keystore with true; every other
            // command passes false.
            List<String> list = CryptoBuilder.getSignerBuilder().getLister(ks.getCachedKeystore(true)).getAliases();
            if (msg.getData() != null && msg.getData().trim().length() > 0) { // caso ALIASES with filter
                String data = msg.getData();
                // A "b64" prefix marks a Base64-encoded pattern list, which avoids transport
                // problems with regex characters.
                if (data.startsWith("b64")) {
                    data = new String(Base64.getDecoder().decode(data.substring(3)),StandardCharsets.UTF_8);
                    LOG.debug("filtering aliases with pattern (b64): " + data);
                } else {
                    LOG.debug("filtering aliases with pattern: " + data);
                }
                // Each ';'-separated pattern narrows the previous result, so an alias must satisfy
                // all of them. A pattern matches when any info line contains it (asPredicate uses
                // find). For example, "CN=A;RSA" keeps aliases with some line containing "CN=A"
                // and some line containing "RSA". An invalid regex escapes to execCommand's
                // general error.
                for (String pattern : data.split(";")) {
                    list = list.stream().filter((alias) -> {
                        try {
                            List<String> infoList = JCrypto.info(ks.getCachedKeystore(false), alias);
                            return infoList.stream().anyMatch(Pattern.compile(pattern).asPredicate());
                        } catch (CryptographyException e) {
                            LOG.error(Errors.GETTING_ALIASES_OR_INFO);
                            // An alias whose info cannot be read is dropped from the result rather
                            // than failing the request.
                            return false;
                        }
                    }).collect(Collectors.toList());
                }
                LOG.debug("resulting aliases: " + list.toString());
            }
            if (!list.isEmpty()) {
                // For example, aliases b and a give ["a","b"]. The empty case is handled
                // separately because joining no elements with this prefix and suffix would produce
                // [""].
                String result = list.stream().sorted().collect(Collectors.joining("\",\"", "[\"", "\"]"));
                LOG.debug("aliases: " + result);
                msg.setData(result);
            } else {
                LOG.debug("aliases: []");
                msg.setData("[]");
            }
        } catch (CryptographyException ex) {
            LOG.error(Errors.CLIENT_GETTING_ALIASES, ex);
            // A literal template is passed here instead of an Errors constant.
            msg.setError("SExc getting aliases: %s", ex.toString());
        }
        return msg;
    }

    private Message processInfo(Message msg, KeystoreSpec ks) {
        try {
            String alias = msg.getData();
            alias = Utils.fixString(alias);
            // The info lines are turned into JSON, then Base64-encoded and quoted. The error path
            // also Base64-encodes its text, so both carry arbitrary characters safely.
            String tmp = Utils.listToJSon(JCrypto.info(ks.getCachedKeystore(false), alias));
            msg.setData('"' + Base64.getEncoder().encodeToString(tmp.getBytes(StandardCharsets.UTF_8)) + '"');
        } catch (Exception ex) {
            LOG.error(String.format(Errors.CLIENT_TPL_GETTING_CERT_INFO, msg), ex);
            msg.setError(Errors.CLIENT_TPL_GETTING_CERT_INFO, Base64.getEncoder().encodeToString(ex.toString().getBytes(StandardCharsets.UTF_8)));
        }
        return msg;
    }

    private Message processCert(Message msg, KeystoreSpec ks) {
        try {
            // Data is a comma-separated alias list; null data throws and falls into the general
            // catch at the end.
            String[] items = msg.getData().split(",");
            StringBuilder response = new StringBuilder();
            KeyStore localKs = ks.getCachedKeystore(false);
            for (String item : items) {
                item = Utils.fixString(item);
                Certificate x509 = localKs.getCertificate(item);
                if (x509 != null) {
                    // Each entry starts with a comma, and substring(1) below removes the first
                    // one. With "a,b" where b is missing, the result is just "<base64 of a's
                    // DER>", so the reply can hold fewer certificates than were requested.
                    response.append(',').append(Base64.getEncoder().encodeToString(x509.getEncoded()));
                } else {
                    LOG.warn("certificate not found: '" + item + "'");
                }
            }
            msg.setData('"' + (response.length() > 0 ? response.substring(1) : "") + '"');
        } catch (CertificateEncodingException ex) {
            LOG.error(Errors.SIGN_GETTING_CERT_ENCODED, ex);
            msg.setError(Errors.CLIENT_TPL_GETTING_CERT_ENCODED, ex.toString());
        } catch (KeyStoreException ex) {
            LOG.error(Errors.SIGN_ACCESSING_KEYSTORE, ex);
            msg.setError(Errors.CLIENT_TPL_ACCESSING_KEYSTORE, ex.toString());
        } catch (CryptographyException ex) {
            LOG.error(Errors.SIGN_CRYPTO_EXC, ex);
            msg.setError(Errors.CLIENT_TPL_CRYPTO, ex.toString());
        } catch (Exception ex) {
            LOG.error(Errors.APP_GENERAL_EXC, ex);
            msg.setError(Errors.CLIENT_TPL_GENERAL_EXC, ex.toString());
        }
        return msg;
    }

    private Message processSign(Message msg, KeystoreSpec ks) {
        SignatureParams params;
        try {
            params = SignatureParams.parse(msg.getData());
            Map<String, String> signatures = new LinkedHashMap<>();
            // The index prefix keeps duplicate digests as separate entries, and LinkedHashMap
            // preserves request order. Digests ["ab","ab"] become the keys "0-ab" and "1-ab".
            for (int i = 0; i < params.getDigests().length; i++) {
                signatures.put(i + "-" + params.getDigests()[i], null);
            }
            signatures.keySet().stream().forEach((key) -> {
                try {
                    LOG.debug("signing " + key + " ...");
                    // The digest is taken as everything after the first '-', which undoes the
                    // index prefix.
                    String digest = key.substring(key.indexOf('-') + 1);
                    // Signs with an empty private-key password, then verifies each signature
                    // against its digest before accepting it.
                    byte[] signature = JCrypto.sign(ks.getCachedKeystore(false), params.getAlias(), "".toCharArray(), digest, params.getAlgorithm(), params.getTsaUrl());
                    LOG.debug("validating " + key + " ...");
                    if (!JCrypto.validate(Utils.hexStringToByte(digest), signature)) {
                        throw new CryptographyRuntimeException(Errors.SIGN_VERIFYING_SIGNATURE);
                    }
                    LOG.debug(key + ") firma OK for " + key);
                    // Replacing the value of an existing key is not a structural change, so doing
                    // it while iterating keySet is allowed.
                    signatures.put(key, Base64.getEncoder().encodeToString(signature));
                } catch (CryptographyRuntimeException | CryptographyException e) {
                    LOG.error("CryptoExc: " + e);
                    // A crypto failure marks only this digest as "error:..." and signing continues
                    // with the remaining digests.
                    signatures.put(key, "error:" + e);
                } catch (Exception e) {
                    // Any other failure is wrapped and escapes forEach, so the whole request is
                    // answered with the error from the catch below.
                    throw new CryptographyRuntimeException(Errors.SIGN_SIGNING + e, e);
                }
            });
            // All values are joined by commas inside one pair of quotes, e.g.
            // "sig0,error:...,sig2".
            msg.setData(signatures.values().stream().collect(Collectors.joining(",", "\"", "\"")));
        } catch (CryptographyException | CryptographyRuntimeException ex) {
            LOG.error(Errors.SIGN_SIGNING + msg, ex);
            // When the cause reports a user cancellation, the cause text is sent instead, with its
            // line breaks replaced by spaces so it fits on one line.
            if (ex.getCause() != null && ex.getCause().toString().contains("action was cancelled by the user")) {
                msg.setError(Errors.CLIENT_TPL_CRYPTO, ex.getCause().toString().replaceAll("[\r\n]", " "));
            } else {
                msg.setError(Errors.CLIENT_TPL_CRYPTO, ex.toString());
            }
        }
        return msg;
    }

}
