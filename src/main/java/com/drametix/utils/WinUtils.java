/*
 * Windows helpers that run external commands through ProcessBuilder: they set and check registry
 * default values with REG, and they run any command whose combined output is collected line by
 * line within a one-minute limit. The two registry methods send output to a temp file, wait for
 * the process, then read the file, log it and delete it. They log failures and return false
 * instead of throwing. The Word and OS queries both call runWinCommand and then filter or parse
 * the lines it returns.
 */
package com.drametix.utils;

import com.drametix.types.Errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class WinUtils {
    private static final Logger LOG = Logger.getLogger(WinUtils.class);

    private WinUtils() {
        /* PRIVATE CTOR TO HIDE IMPLICIT PUBLIC ONE */ }

    public static boolean addWinRegEntry(String key, String value, int arch) {
        boolean result = false;

        try {
            LOG.debug("inserting reg key '" + key + "'...");
            // /ve targets the key's default value, /f overwrites it without a prompt, and /reg:
            // picks the registry view from arch, for example 32 or 64.
            ProcessBuilder pb = new ProcessBuilder(
                    "REG",
                    "ADD",
                    key,
                    "/ve",
                    "/t", "REG_SZ",
                    "/d",
                    value,
                    "/f",
                    "/reg:" + arch);
            // Merging stderr into the temp file means REG's error text also appears in the logged
            // output.
            pb.redirectErrorStream(true);
            File tmp = File.createTempFile("com_", ".output");
            pb.redirectOutput(ProcessBuilder.Redirect.to(tmp));

            try {
                Process process = pb.start();
                int exitCode = process.waitFor();
                String output = new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8);
                Files.deleteIfExists(tmp.toPath());
                LOG.debug(String.format("reg add output:%n%s", output));
                // Only the exit code decides success; the output is just logged.
                result = exitCode == 0;
            } catch (IOException e) {
                LOG.error(Errors.APP_READING_WIN_REG + e);
                result = false;
            }

        } catch (Exception e) {
            LOG.error(Errors.APP_INSTALLING_WIN_REG + e);
            result = false;
        }

        return result;
    }

    public static boolean isExtensionKeyInstalled(String key, int arch) {
        boolean result = false;

        try {
            LOG.debug("checking reg key: '" + key + "'...");
            ProcessBuilder pb = new ProcessBuilder("reg", "query", "\"" + key + "\"", "/s", "/reg:" + arch);
            pb.redirectErrorStream(true);
            File tmp = File.createTempFile("com_", ".output");
            pb.redirectOutput(ProcessBuilder.Redirect.to(tmp));

            result = true;
            try {
                Process process = pb.start();
                process.waitFor();
                String output = new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8);
                Files.deleteIfExists(tmp.toPath());
                LOG.debug(String.format("reg query output:%n%s", output));
                // The exit code is ignored; the key counts as installed when its text appears
                // anywhere in the query output.
                result = output.contains(key);
            } catch (IOException e) {
                LOG.error(Errors.APP_READING_WIN_REG + e);
                result = false;
            }

        } catch (Exception e) {
            LOG.error(Errors.APP_CHECKING_WIN_REG + e);
            result = false;
        }

        return result;
    }

    public static List<String> runWinCommand(String[] command) {

        // Synchronized because the reader thread fills the list while the calling thread may
        // append markers after a timeout.
        List<String> result = Collections.synchronizedList(new ArrayList<>());

        ExecutorService reader = Executors.newSingleThreadExecutor();
        Future<List<String>> future = null;
        LOG.debug("exec wmic: " + Arrays.toString(command) + " ...");
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

            // leer la salida de wmic con timeout
            future = reader.submit(new Callable<List<String>>() {
                @Override
                public List<String> call() throws Exception {
                    BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // Lee la salida de wmic
                    String s;
                    while ((s = stdInput.readLine()) != null) {
                        // Collapses runs of whitespace and trims, so "Name    Word  " becomes
                        // "Name Word".
                        result.add(s.replaceAll("\\s+", " ").trim());
                    }
                    return result;
                }
            });
            // get the output from the future with one minute timeout
            future.get(1, TimeUnit.MINUTES);
            // This marker is added only when reading finished within the minute, so callers can
            // tell that the output is complete.
            result.add("-- EOC --");
        } catch (IOException e1) {
            // If the process cannot be started, the error is logged and an empty list is returned.
            LOG.error(Errors.APP_PROCESSING_COMMAND, e1);
        } catch (ExecutionException e) {
            // A failure inside the reader task is reported as an extra output line instead of
            // being logged.
            result.add(e.toString());
        } catch (TimeoutException e) {
            // cancel(true) interrupts the reader thread; lines already read are kept and a marker
            // records whether cancelling succeeded.
            if (future.cancel(true)) {
                result.add("-- TIMEOUT: se interrumpió la tarea --");
            } else {
                result.add("-- TIMEOUT: no se pudo interrumpir la tarea --");
            }
        } catch (InterruptedException e) {
            LOG.error(Errors.APP_PROCESSING_COMMAND, e);
            Thread.currentThread().interrupt();
            result.add(e.toString());
        } finally {
            // shutdown does not wait; the reader thread ends once its task returns.
            reader.shutdown();
        }

        return new ArrayList<>(result);
    }

    public static String getWordVersion() {
        List<String> result = runWinCommand(new String[]{"wmic", "product", "list", "status"});
        // Keeps lines containing "word" in any case, joined with commas; returns an empty string
        // if none match. Joining keeps the original line order.
        return result.parallelStream().filter(i -> i.toLowerCase().contains("word")).collect(Collectors.joining(","));
    }

    public static JSONObject getOsInfo() {
        List<String> result = runWinCommand(new String[]{"systeminfo"});
        JSONObject osInfo = new JSONObject();

        result.forEach(item -> {
            // Matches English or Spanish labels; the value is the text between the first and
            // second colon, so "OS Name: Windows 10" gives "Windows 10".
            if (item.toLowerCase().contains("os name") || item.toLowerCase().contains("nombre del sistema")) {
                osInfo.put("os.name", item.split(":")[1].trim());
            } else if ((item.toLowerCase().contains("os version") || item.toLowerCase().contains("versión del sistema")) && !item.toLowerCase().contains("bios")) {
                osInfo.put("os.version", item.split(":")[1].trim());
            } else if (item.toLowerCase().contains("system type") || item.toLowerCase().contains("tipo de sistema")) {
                osInfo.put("os.arch", item.split(":")[1].trim());
            } else if (item.toLowerCase().contains("host name") || item.toLowerCase().contains("nombre de host")) {
                osInfo.put("os.host", item.split(":")[1].trim());
            }
        });

        // A key is absent when its label never appears; a later matching line overwrites an
        // earlier one.
        return osInfo;
    }
}
