/*
 * Static helpers used across the program: the packaged version, OS checks, hex and version-string
 * conversions, HTTP GET and JSON POST with a five-second timeout, and office folder lookup. They
 * also clean up request strings, zip and unzip files, and write replies either as native-messaging
 * frames on stdout or as JSON through an HttpExchange. The only shared state is the cached version
 * string, which getVersion guards with the class lock.
 */
package com.drametix.utils;

import com.drametix.types.Message;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public class Utils {
	private static final Logger LOG = Logger.getLogger(Utils.class);
	private static final int HTTP_TIMEOUT = 5000;
	/**
	 * Set by the first getVersion call and reused afterwards.
	 */
	private static String version = null;

	private Utils() {
		/* static only class */
	}

	/**
	 * Versión declarada en el pom (recurso filtrado version.properties).
	 */
	public static synchronized String getVersion() {
		if (version == null) {
			Properties props = new Properties();
			// A missing or unreadable resource is only logged. The property then falls back to
			// "0.0.0", and that value is cached too, so the file is not read again.
			try (InputStream is = Utils.class.getResourceAsStream("/version.properties")) {
				props.load(is);
			} catch (Exception e) {
				LOG.warn("cannot read version.properties: " + e);
			}
			version = props.getProperty("version", "0.0.0");
		}
		return version;
	}

	public static boolean isWin() {
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	public static String byteToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// %02x on a byte prints its unsigned value, so -1 gives "ff" and 10 gives "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByte(String hex) {
		// Two characters per byte. An odd trailing character is ignored, and a pair that is not
		// hex throws NumberFormatException.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * Compara versiones numéricas separadas por puntos.
	 *
	 * @return negativo si a es anterior a b, 0 si son iguales, positivo si es posterior
	 */
	public static int compareVersions(String a, String b) {
		// Parts are compared as numbers, and missing parts count as 0. So "1.0" equals "1", and
		// "1.10" against "1.9" gives 10 - 9 = 1, meaning later.
		String[] va = a.trim().split("\\.");
		String[] vb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(va.length, vb.length); i++) {
			int diff = versionPart(va, i) - versionPart(vb, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		// Keeps only the leading digits of a part: "10-SNAPSHOT" gives 10, and "rc1", which has no
		// leading digit, gives 0.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/**
	 * Descarga un archivo de configuración remoto.
	 *
	 * @return el contenido como texto, o null si falla
	 */
	public static String downloadConfig(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(HTTP_TIMEOUT);
			con.setReadTimeout(HTTP_TIMEOUT);
			// A non-2xx status makes getInputStream throw. Like any other failure, this is logged
			// and the method returns null.
			try (InputStream is = con.getInputStream()) {
				return new String(getBytes(is), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			LOG.error("Exc downloading config from " + url, e);
			return null;
		}
	}

	public static String httpPostJsonString(String url, String json) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(HTTP_TIMEOUT);
		con.setReadTimeout(HTTP_TIMEOUT);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		// Unlike downloadConfig, failures here reach the caller as IOException, including a
		// non-2xx status raised by getInputStream.
		try (OutputStream os = con.getOutputStream()) {
			os.write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream is = con.getInputStream()) {
			return new String(getBytes(is), StandardCharsets.UTF_8);
		}
	}

	public static String findOpenOffice() {
		return findFolder("C:/Program Files (x86)/OpenOffice 4/program", "C:/Program Files/OpenOffice 4/program",
				"/opt/openoffice4/program", "/Applications/OpenOffice.app/Contents/MacOS");
	}

	public static String findLibreOffice() {
		return findFolder("C:/Program Files/LibreOffice/program", "C:/Program Files (x86)/LibreOffice/program",
				"/usr/lib/libreoffice/program", "/opt/libreoffice/program", "/Applications/LibreOffice.app/Contents/MacOS");
	}

	private static String findFolder(String... candidates) {
		// Returns the first candidate, in the order given, that is an existing directory, or null
		// if none is.
		for (String candidate : candidates) {
			if (new File(candidate).isDirectory()) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Alias tal como llega en una petición: sin espacios ni comillas alrededor y sin el escape \" de JCrypto.list.
	 */
	public static String fixString(String s) {
		String result = s.trim();
		// The length check keeps a lone quote character from being stripped. For example, a padded
		// "a\"b" becomes a"b after trimming, unquoting and unescaping.
		if (result.length() > 1 && result.startsWith("\"") && result.endsWith("\"")) {
			result = result.substring(1, result.length() - 1);
		}
		return result.replace("\\\"", "\"");
	}

	public static String formatLongText(String s) {
		// The " ..." suffix is added even when the text is shorter than 50 characters.
		return s == null ? null : s.substring(0, Math.min(50, s.length())) + " ...";
	}

	public static byte[] getBytes(InputStream is) throws IOException {
		return is.readAllBytes();
	}

	/**
	 * Directorio de trabajo por defecto (por usuario) para los documentos en edición.
	 */
	public static String getSafeTmpdir() {
		// One folder per user name under the system temp directory; the folder is not created
		// here.
		return new File(System.getProperty("java.io.tmpdir"), "tramixat-" + System.getProperty("user.name")).getAbsolutePath();
	}

	public static String listToJSon(List<String> list) {
		return new JSONArray(list).toString();
	}

	public static byte[] zip(List<File> files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (File file : files) {
				// Each entry takes only the file name, without its folders. ZipOutputStream
				// refuses a second entry with a name already used.
				zos.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	public static void unzip(InputStream is, File folder) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(is)) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				File target = new File(folder, entry.getName());
				// Rejects any entry whose normalized path leaves folder, such as "../x", with an
				// IOException. Entries extracted before it stay on disk.
				if (!target.toPath().normalize().startsWith(folder.toPath().normalize())) {
					throw new IOException("zip entry outside of " + folder + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target.toPath());
				} else {
					// Parent folders are created for plain entries as well, because an archive
					// need not list its directory entries first.
					Files.createDirectories(target.getParentFile().toPath());
					Files.write(target.toPath(), zis.readAllBytes());
				}
			}
		}
	}

	/**
	 * Respuesta de native messaging en stdout: largo de 4 bytes little-endian seguido del JSON en UTF-8.
	 */
	public static void writeExtensionResponse(String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		PrintStream out = System.out;
		// The length counts UTF-8 bytes, not characters, and is little-endian. A 300-byte message
		// starts with 2C 01 00 00, the same framing that TestSupport.Agent reads back.
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
		out.write(data);
		out.flush();
	}

	public static void writeHttpResponse(Message msg, HttpExchange exchange) throws IOException {
		byte[] body = msg.toString().getBytes(StandardCharsets.UTF_8);
		// Headers must be set before sendResponseHeaders, which also fixes the body length; every
		// reply goes out with status 200. The wildcard origin header lets pages from any origin
		// read the reply.
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
