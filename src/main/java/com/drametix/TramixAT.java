/*
 * Runs a loopback-only HTTP command server that reads one command message per request and answers
 * with the updated message. Built-in commands are handled in the request handler, while signing
 * and editing commands go to execCommand, which creates the signer and editor services lazily on
 * first use. main picks a port, checks the license and installation, and sets up the tray. It then
 * submits this object to a single-thread executor whose call() starts the server, and blocks on a
 * latch. That same executor runs every request, so requests are handled one at a time. EXIT,
 * RESTART, the tray menu and terminate() are the code paths that release the latch or exit the
 * process.
 */
package com.drametix;

import com.sun.net.httpserver.HttpServer;
import com.drametix.edit.TramixEaService;
import com.drametix.edit.exception.EditorCoreRuntimeException;
import com.drametix.edit.exception.EditorCoreUnexpectedRuntimeException;
import com.drametix.edit.types.EditState;
import com.drametix.edit.types.MessageDialog;
import com.drametix.pki.TramixFdaService;
import com.drametix.types.Config;
import com.drametix.types.Constants;
import com.drametix.types.Errors;
import com.drametix.types.Message;
import com.drametix.utils.AppUtils;
import com.drametix.utils.HeartBeat;
import com.drametix.utils.Logger;
import com.drametix.utils.MultiuserResolver;
import com.drametix.utils.SysTrayUtil;
import com.drametix.utils.Utils;
import com.drametix.utils.WinUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

/**
 * Implements Callable so main can run server startup on the executor, and HeartBeat.Terminable so
 * the idle timer created in timerBeat can be handed this instance.
 */
public class TramixAT implements Callable<String>, HeartBeat.Terminable {

    private final static Logger LOG = Logger.getLogger(TramixAT.class);

    /**
     * Set once in main before the service instance exists; the handler, execCommand and the lazily
     * built services all read and change this same object.
     */
    private static Config config;
    /**
     * One thread both runs call() and serves every HTTP exchange, because call() installs it as
     * the server executor.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Count of one: the first countDown from EXIT, RESTART, closeFromSystray or terminate releases
     * main, which then shuts down the executor and exits.
     */
    private static CountDownLatch latch = new CountDownLatch(1);

    /**
     * Null until the first CONFIG or OPEN, and set back to null by CLOSE or an unexpected editor
     * exception, so the next CONFIG or OPEN builds a fresh service.
     */
    private TramixEaService editor;
    /**
     * Created on the first ALIASES, INFO, CERT or SIGN and kept for the rest of the process.
     */
    private TramixFdaService signer;
    private static SysTrayUtil systray = null;
    /**
     * Fallback value for the P_ID property in GETID and HEALTH, and the answer to ULOCAL.
     */
    private static String localUser = System.getProperty("user.name");

    /**
     * Result of the port scan; its port is used for binding, the ACK, the tray title and both
     * services.
     */
    private static MultiuserResolver.Report report = null;

    /**
     * Null means no client has claimed the session yet; see isValidSession.
     */
    private String sessionId = null;

    /**
     * Null until the first editor-related command in execCommand creates it.
     */
    private HeartBeat timer = null;

    private HttpServer server = null;

    public static void main(String[] args) {
        LOG.info(String.format("TramixAT v. %s (java v. %s) - %s/%s", Utils.getVersion(), System.getProperty("java.version"),
                Charset.defaultCharset(), Locale.getDefault()));
        config = new Config(args);
        // When the scan reports the port as in use, nothing is started: the error is logged and
        // the process exits at the end of main.
        report = MultiuserResolver.scanForFreePort(config.getPort(), config.getStartMode());
        if (!report.isInUse()) {
            // Set before AppUtils.setLookAndFeel and before any tray or dialog is created, so the
            // scaling settings are in place for the first Swing component.
            System.setProperty("sun.java2d.uiScale", "1.0");
            System.setProperty("sun.java2d.dpiaware", "true");
            AppUtils.setLookAndFeel();

            // A failed license check exits before the tray, ACK or server exist.
            if (!AppUtils.checkLicense(config)) {
                System.exit(0);
            }

            if (Utils.isWin() && config.isCheckInstall()) {
                //Check windows registry
                LOG.debug("checking windows installation ...");
                AppUtils.checkWinRegEntries(config);
            } else if (!Utils.isWin() && config.isCheckInstall()) {
                LOG.debug("checking linux installation ...");
                AppUtils.checkLinuxInstall();
            } else {
                LOG.debug("installation check not activated");
            }

            TramixAT service = new TramixAT();
            systray = new SysTrayUtil(Boolean.parseBoolean(config.getProperty(Constants.P_BUBBLES, "false")),
                    "TramixAT", "/logo2.png", service);
            systray.infoToTray("Iniciado!");

            try {
                // The ACK carries the version and the chosen port so the caller learns where to
                // connect; a write failure is only logged and startup continues.
                Utils.writeExtensionResponse("{\"result\":\"ACK( " + Utils.getVersion() +")\", \"port\":" + report.getPort() + "}");
            } catch (IOException ex) {
                LOG.warn("WARN ACK: " + Utils.getVersion());
            }
            // Registers BouncyCastle only when no provider named "BC" is present, so the provider
            // list never gets a second copy.
            if (Security.getProvider("BC") == null) {
                LOG.info("adding BC provider ...");
                Security.addProvider(new BouncyCastleProvider());
            }
            systray.updateTitle(systray.getTooltip() + " (" + report.getPort() + ")");
            try {
                LOG.info("Command server starting ...");
                // get() returns once call() has started the server; a bind failure inside call()
                // surfaces here as an exception. latch.await() then blocks until a shutdown path
                // counts down.
                executor.submit(service).get();
                latch.await();
            } catch (Exception e) {
                LOG.error(Errors.APP_PROCESSING_COMMAND, e);
            } finally {
                LOG.debug("shutting down executor ...");
                // Stops the request thread after the latch is released or startup failed;
                // System.exit below ends the process either way.
                executor.shutdownNow();
            }
        } else {
            LOG.warn(report.getError());
        }
        LOG.debug("main end.-");
        System.exit(0);
    }

    @Override
    public String call() throws Exception {
        // Bound to the loopback address only, so only local clients can connect; a backlog of 0
        // lets the system choose the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), report.getPort()), 0);
        server.createContext("/", exchange -> {
            try {
                Message msg = null;
                String reqData = null;
                // GET sends the message as the query string, which URI.getQuery returns already
                // percent-decoded.
                if (exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                    URI requestedUri = exchange.getRequestURI();
                    reqData = requestedUri.getQuery();
                    LOG.debug("GET: " + Utils.formatLongText(reqData));
                } else {
                    // Only the first line of a POST body is read, using the platform default
                    // charset.
                    reqData = new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
                    // A body is URL-decoded only if it contains %7B or %22 (encoded '{' or '"'),
                    // checked case-insensitively. For example, %7B%22com%22... becomes {"com"...,
                    // while plain JSON passes through unchanged.
                    if (reqData != null && (reqData.toUpperCase().contains("%7B") ||
                            reqData.toUpperCase().contains("%22"))) {
                        reqData = URLDecoder.decode(reqData, StandardCharsets.UTF_8.name());
                    }
                    LOG.debug("POST: " + Utils.formatLongText(reqData));
                }
                if (reqData != null) {
                    msg = Message.parse(reqData);
                    // valueOf throws for any name that is not a COMMANDS constant, and a missing
                    // command name also throws; the outer catch turns both into an error reply.
                    switch (Constants.COMMANDS.valueOf(msg.getCom().toUpperCase())) {
                        // EXIT and RESTART only set the reply here; the stop or relaunch happens
                        // after the response is written, so the client still receives "ok".
                        case EXIT:
                        case RESTART:
                            if (isValidSession(msg.getId())) {
                                msg.setData("\"ok\"");
                            } else {
                                msg.setData("\"error: invalid ID\"");
                                LOG.warn(String.format(Errors.APP_INVALID_ID,
                                        msg.getId(), msg.getCom()));
                            }
                            break;
                        case UPDATE:
                            boolean result = false;
                            // Data must be "<version>,<base64-zip>": the first comma-separated
                            // part goes to updateAT as the version and the second as the payload.
                            // Text after a second comma is ignored.
                            if (msg.getData() != null && msg.getData().contains(",")) {
                                result = AppUtils.updateAT(msg.getData().split(",")[0],
                                        msg.getData().split(",")[1]);
                                msg.setData("\"" + result + "\"");
                            } else {
                                msg.setData("\"update error: update data required: <version>,<base64-zip>\"");
                            }
                            break;
                        case GETID:
                            // Returns the configured P_ID, falling back to the OS user name.
                            msg.setData("\"" + config.getProperty(Constants.P_ID, localUser) + "\"");
                            break;
                        case VERSION:
                            msg.setData("\"" + Utils.getVersion() + "\"");
                            break;
                        case ULOCAL:
                            msg.setData("\"" + localUser + "\"");
                            break;
                        case GETLOG:
                            systray.infoToTray("Subiendo log");
                            // The log is zipped as a single entry, and the reply carries it
                            // Base64-encoded inside a JSON string.
                            byte[] data = Utils.zip(Collections.singletonList(LOG.getLog()));
                            msg.setData("\"" + Base64.getEncoder().encodeToString(data) + "\"");
                            break;
                        case HEALTH:
                            String status = "{\"port\":%d, \"user\":\"%s\", \"id\":\"%s\", \"busy\":%s}";
                            // Busy means an editor exists and has left its start state; no editor
                            // counts as not busy.
                            boolean busy = editor != null && !editor.getEditorState().isStartState();
                            msg.setData(String.format(status, report.getPort(), localUser,
                                    Config.getInstance().getProperty(Constants.P_ID, localUser), busy));
                            break;
                        case SETUP:
                            if (isValidSession(msg.getId())) {
                                // Data is "key=value;key=value"; each pair is split on "=" and
                                // trimmed. A pair without "=" throws and is answered by the outer
                                // catch, and a value containing "=" keeps only the text before its
                                // next "=". Pairs are applied in order, so those before a failing
                                // pair stay applied.
                                String[] pairs = msg.getData().split(";");
                                Arrays.asList(pairs).forEach(pair -> {
                                    String key = pair.split("=")[0].trim();
                                    String value = pair.split("=")[1].trim();
                                    LOG.debug(String.format("set config(%s, %s)", key, value));
                                    // The keystore spec goes through its own setter instead of the
                                    // generic property map.
                                    if (Constants.P_KSPEC.equals(key)) {
                                        config.setKeystoreSpec(value);
                                    } else if (Constants.P_RESTART_COM.equals(key)) {
                                        // el comando de reinicio solo se configura en el equipo (archivo o argumentos)
                                        throw new IllegalArgumentException("setup no puede cambiar " + key);
                                    } else {
                                        config.setProperty(key, value);
                                    }
                                });
                                msg.setData("\"ok\"");
                            } else {
                                LOG.warn(String.format(Errors.APP_INVALID_ID,
                                        msg.getId(), msg.getCom()));
                                msg.setData("\"error: invalid ID\"");
                            }
                            break;
                        case SYSINFO:
                            JSONObject sysinfo = new JSONObject();
                            sysinfo.put("tramixat.version", Utils.getVersion());
                            sysinfo.put("java.version", System.getProperty("java.version"));
                            sysinfo.put("charset", Charset.defaultCharset());
                            sysinfo.put("locale", Locale.getDefault());
                            sysinfo.put("os.name", System.getProperty("os.name"));
                            sysinfo.put("os.version", System.getProperty("os.version"));
                            sysinfo.put("os.arch", System.getProperty("os.arch"));
                            if (Utils.isWin()) {
                                sysinfo.put("msword", WinUtils.getWordVersion());
                                sysinfo.put("os.info", WinUtils.getOsInfo());
                            }
                            // The JSON object is passed to setEncodedData rather than setData.
                            msg.setEncodedData(sysinfo.toString());
                            LOG.debug("sysinfo: " + sysinfo.toString());
                            break;
                        // CHECK leaves the message unchanged, so the reply echoes the request.
                        case CHECK:
                            break;
                        case MESSAGE:
                            // "error:disk full" shows "disk full" through notificar; any other
                            // text is shown whole through avisar. Only the part between the first
                            // and second colon is shown.
                            if (msg.getData().startsWith("error:")) {
                                MessageDialog.notificar(msg.getData().split(":")[1]);
                            } else {
                                MessageDialog.avisar(msg.getData());
                            }
                            msg.setData("\"ok\"");
                            break;
                        default:
                            // execCommand may return a different Message instance, which is the
                            // one written back.
                            msg = execCommand(msg);
                            break;
                    }
                    // The reply is written before EXIT or RESTART act, so the client is answered
                    // before the server stops.
                    Utils.writeHttpResponse(msg, exchange);
                    if (Constants.COMMANDS.EXIT.name().equalsIgnoreCase(msg.getCom())) {
                        if (isValidSession(msg.getId())) {
                            systray.infoToTray("Finalizando firmador");
                            LOG.info("exit invoked ...");
                            // Stopping the server and then releasing the latch lets main shut down
                            // the executor and exit.
                            server.stop(0);
                            latch.countDown();
                        } else {
                            LOG.warn(String.format(Errors.APP_INVALID_ID,
                                    msg.getId(), msg.getCom()));
                        }
                    } else if (Constants.COMMANDS.RESTART.name().equalsIgnoreCase(msg.getCom())) {
                        if (isValidSession(msg.getId())) {
                            // The configured restart command wins; otherwise the script is chosen
                            // by whether os.name contains "win". SETUP refuses to change this key,
                            // so it comes only from local configuration or arguments.
                            String restartingCommand = config.getProperty(Constants.P_RESTART_COM,
                                    System.getProperty("os.name").toLowerCase().contains("win") ?
                                            "TramixAT.bat" : "./TramixAT.sh");

                            // The server is stopped before the new process starts, so the port is
                            // already released when the new process launches.
                            ProcessBuilder builder = new ProcessBuilder(restartingCommand);
                            server.stop(0);
                            LOG.info("restarting: " + restartingCommand);
                            try {
                                builder.start();
                            } catch (IOException e) {
                                LOG.error("Exc restarting: " + restartingCommand, e);
                            }
                            // The latch is released even if the relaunch failed, so this process
                            // still ends.
                            latch.countDown();
                        } else {
                            LOG.warn(String.format(Errors.APP_INVALID_ID,
                                    msg.getId(), msg.getCom()));
                        }
                    }
                } else {
                    // Reached when a GET has no query string or a POST body is empty.
                    LOG.warn(String.format(Errors.CLIENT_TPL_REQ_NOT_VALID, reqData));
                    Message error = new Message();
                    error.setError(Errors.CLIENT_TPL_REQ_NOT_VALID, reqData);
                    Utils.writeHttpResponse(error, exchange);
                }
            } catch (Exception ex) {
                systray.errorToTray(Errors.APP_READING_HTTP_REQ);
                LOG.error(Errors.APP_READING_HTTP_REQ, ex);
                Message error = new Message();
                error.setError(Errors.CLIENT_TPL_REQ_NOT_VALID, ex.getMessage());
                Utils.writeHttpResponse(error, exchange);
            }
        });
        // Requests run on the same single thread that ran call(), so there is no concurrent access
        // to editor, signer or sessionId.
        server.setExecutor(executor);
        server.start();
        LOG.info("Command server started");
        // Returns as soon as the server is listening; the handler keeps running on the executor
        // afterwards.
        return null;
    }

    /**
     * Handles the session-checked signing and editing commands and returns the message to send
     * back. Signer commands share the lazily created signer. Editor commands share the editor and
     * also call timerBeat, even when the session check fails.
     */
    protected Message execCommand(Message msg) {
        long start = System.currentTimeMillis();

        try {
            switch (Constants.COMMANDS.valueOf(msg.getCom().toUpperCase())) {
                case ALIASES:
                    if (isValidSession(msg.getId())) {
                        systray.infoToTray("Obteniendo información listado de alias");
                        if (signer == null) {
                            signer = new TramixFdaService(config, report.getPort());
                        }
                        // The signer's returned message replaces the request message as the reply.
                        msg = signer.execCommand(msg);
                    } else {
                        msg.setData("\"error: invalid ID\"");
                        LOG.warn(String.format(Errors.APP_INVALID_ID,
                                msg.getId(), msg.getCom()));
                    }
                    break;
                case INFO:
                    if (isValidSession(msg.getId())) {
                        systray.infoToTray("Obteniendo información del certificado de " + msg.getData());
                        if (signer == null) {
                            signer = new TramixFdaService(config, report.getPort());
                        }
                        msg = signer.execCommand(msg);
                    } else {
                        msg.setData("\"error: invalid ID\"");
                        LOG.warn(String.format(Errors.APP_INVALID_ID,
                                msg.getId(), msg.getCom()));
                    }
                    break;
                case CERT:
                    if (isValidSession(msg.getId())) {
                        systray.infoToTray("Obteniendo el certificado de " + msg.getData());
                        if (signer == null) {
                            signer = new TramixFdaService(config, report.getPort());
                        }
                        msg = signer.execCommand(msg);
                    } else {
                        msg.setData("\"error: invalid ID\"");
                        LOG.warn(String.format(Errors.APP_INVALID_ID,
                                msg.getId(), msg.getCom()));
                    }
                    break;
                case SIGN:
                    if (isValidSession(msg.getId())) {
                        if (signer == null) {
                            signer = new TramixFdaService(config, report.getPort());
                        }
                        msg = signer.execCommand(msg);
                        // After a SIGN the session is released, so the next id presented can claim
                        // it.
                        resetSessionId();
                    } else {
                        msg.setData("\"error: invalid ID\"");
                        LOG.warn(String.format(Errors.APP_INVALID_ID,
                                msg.getId(), msg.getCom()));
                    }
                    break;
                case STATE:
                    // STATE needs no session: it only touches the timer and reports VOID when no
                    // editor exists.
                    timerBeat();
                    if (editor == null) {
                        msg.setData("\"" + EditState.STATE.VOID + "\"");
                    } else {
                        msg.setData("\"" + editor.getEditorState() + "\"");
                    }
                    break;
                case CONFIG:
                    timerBeat();
                    if (isValidSession(msg.getId())) {
                        if (editor == null) {
                            editor = new TramixEaService(config, report.getPort());
                        }
                        msg = editor.execCommand(msg);
                    } else {
                        msg.setData("\"error: invalid ID\"");
                        LOG.warn(String.format(Errors.APP_INVALID_ID,
                                msg.getId(), msg.getCom()));
                    }
                    break;
                case OPEN:
                    systray.infoToTray("Abriendo documento");
                    timerBeat();
                    if (isValidSession(msg.getId())) {
                        if (editor == null) {
                            editor = new TramixEaService(config, report.getPort());
                        }
                        msg = editor.execCommand(msg);
                    } else {
                        msg.setData("\"error: invalid ID\"");
                        LOG.warn(String.format(Errors.APP_INVALID_ID,
                                msg.getId(), msg.getCom()));
                    }
                    break;
                // These three commands never create an editor: without one they answer
                // CLIENT_EDITOR_CLOSED.
                case SAVE:
                case GETDOC:
                case GETPDF:
                    timerBeat();
                    if (editor != null) {
                        if (isValidSession(msg.getId())) {
                            try {
                                msg = editor.execCommand(msg);
                            } catch (EditorCoreRuntimeException e) {
                                msg.setError(Errors.EDIT_PRE_SWT);
                                editor.errorCommEvent(e);
                                SwingUtilities.invokeLater(() -> MessageDialog.notificar(Errors.EDIT_SWT));
                            }
                        } else {
                            msg.setData("\"error: invalid ID\"");
                            LOG.warn(String.format(Errors.APP_INVALID_ID,
                                    msg.getId(), msg.getCom()));
                        }
                    } else {
                        msg.setError(Errors.CLIENT_EDITOR_CLOSED);
                    }
                    break;
                case CLOSE:
                    timerBeat();
                    if (isValidSession(msg.getId())) {
                        systray.infoToTray("Cerrando editor");
                        try {
                            // An editor already in ERROR_COMM is not sent CLOSE, but it is still
                            // discarded on the next line.
                            if (editor != null && !EditState.STATE.ERROR_COMM.equals(editor.getEditorState().getCurrentState())) {
                                msg = editor.execCommand(msg);
                            }
                            // Dropping the reference makes the next CONFIG or OPEN build a new
                            // editor.
                            editor = null;
                        } catch (EditorCoreRuntimeException e) {
                            msg.setError(Errors.EDIT_PRE_SWT);
                            editor.errorEvent(e);
                            SwingUtilities.invokeLater(() -> MessageDialog.notificar(Errors.EDIT_SWT));
                        }
                    } else {
                        msg.setData("\"error: invalid ID\"");
                        LOG.warn(String.format(Errors.APP_INVALID_ID,
                                msg.getId(), msg.getCom()));
                    }
                    break;
                default:
                    LOG.debug(String.format(Errors.CLIENT_TPL_COMMAND_NOT_FOUND, msg.getCom()));
                    msg.setError(Errors.CLIENT_TPL_COMMAND_NOT_FOUND, msg.getCom());
                    break;
            }
        } catch (EditorCoreUnexpectedRuntimeException e) {
            LOG.error("Unexpected SEVERE exception in editor, closed" + e);
            msg.setError(Errors.CLIENT_TPL_GENERAL_EXC, e.toString());
            editor = null;
        } catch (Exception e) {
            LOG.error(Errors.APP_PROCESSING_COMMAND + msg, e);
            msg.setError(Errors.CLIENT_TPL_GENERAL_EXC, e.toString());
            systray.errorToTray(Errors.APP_PROCESSING_COMMAND + msg);
        }
        // Elapsed time is logged for both successful and failed commands.
        LOG.debug(String.format("command executed: %s ms", System.currentTimeMillis() - start));
        return msg;
    }

    /**
     * While the editor is open and not in a final state, the user must confirm: declining leaves
     * everything running, and confirming stops the server and exits without waiting for the
     * editor. Otherwise terminate() decides.
     */
    public void closeFromSystray() {
        if (editor != null && !editor.getEditorState().isFinalState()) {
            if (MessageDialog.preguntar("El editor de documentos se encuentra en uso, " +
                    "salir de todas formas?")) {
                try {
                    if (server != null) {
                        server.stop(0);
                    }
                    latch.countDown();
                    executor.shutdown();
                } catch (Exception e) {
                    LOG.warn("Exception closing by timeout: " + e);
                } finally {
                    if (timer != null) {
                        timer.stop();
                    }
                    timer = null;
                    // Placed in finally so the process exits even if stopping the server or
                    // executor throws.
                    System.exit(0);
                }
            }
        } else {
            terminate();
        }
    }

    /**
     * The first call creates the HeartBeat with the P_TIMEOUT property, or DEFAULT_TIMEOUT, parsed
     * as an int and with this instance as its Terminable. Later calls only beat it. A non-numeric
     * timeout throws, and execCommand answers with an error.
     */
    private void timerBeat() {
        if (timer == null) {
            timer = new HeartBeat(Integer.parseInt(
                    Config.getInstance().getProperty(Constants.P_TIMEOUT, Constants.DEFAULT_TIMEOUT)), this);
        } else {
            timer.beat();
        }
    }

    private void resetSessionId() {
        this.sessionId = null;
    }

    // the first id received claims the session; later requests must carry the same id
    private boolean isValidSession(String id) {
        if (sessionId == null) {
            sessionId = id;
        }
        // For example, if "A" claims the session, a later "B" gets false until a SIGN resets it;
        // after that, "B" claims it.
        return sessionId.equals(id);
    }

    @Override
    public void terminate() {
        if (editor == null || (editor != null && editor.getEditorState().isFinalState())) {
            LOG.info("Terminating ...");
            try {
                if (server != null) {
                    server.stop(0);
                }
                latch.countDown();
                executor.shutdown();
            } catch (Exception e) {
                LOG.warn("Exception closing: " + e);
            } finally {
                if (timer != null) {
                    timer.stop();
                }
                timer = null;
                // Runs from finally so the process ends even if stopping the server or executor
                // fails.
                System.exit(0);
            }
        } else {
            LOG.info("editor is not in final state: " + (editor != null ? editor.getEditorState() : "editor null"));
        }
    }
}
