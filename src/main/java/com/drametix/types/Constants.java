package com.drametix.types;

import java.io.File;

public class Constants {

	private Constants () {
	}

	/** Valores posibles de flag para indicar uso por puerto o identificador y key (URLProtocol) */
	public static enum START_MODE {
		/**
		 * Config upper-cases the configured text before valueOf, so "none", "user" and "port" map
		 * here. PORT is used when the key is unset.
		 */
		NONE("none"), USER("user"), PORT("port");

		private String name;
		START_MODE(String name) { this.name = name; }
		public String getName() {
			return this.name;
		}
	};
	
	/** prefijo key store */
	public static final String P_KS = "-ks";//keystore type
	/** prefijo store password */
	public static final String P_STOREP = "-sp";
	/** prefijo certificate password */
	public static final String P_CERTP = "-cp";
	/** prefijo tsa */
	public static final String P_TSA = "-tsa";
	/** prefijo input */
	public static final String P_IN = "-in";
	/** prefijo signature */
	public static final String P_SIGNATURE = "-sig";
	/** prefijo signature filename */
	public static final String P_SIGNATUREF = "-sigf";
	/** prefijo signature header */
	public static final String P_SIGNATUREH = "-sigh";
	/** prefijo inputfilename */
	public static final String P_INF = "-inf";
	/** prefijo output */
	public static final String P_OUT = "-out";
	/** algorithm */
	public static final String P_ALG = "-alg";
	/** key alias */
	public static final String P_ALIAS = "-alias";
	/** prefijo timeout */
	public static final String P_TIMEOUT = "-timeout";
	/** Bandera para modo de desarrollo */
	public static final String P_DEVEL = "--devel";
	/** prefijo config */
	public static final String P_CONFIG = "-config";
	/** prefijo port */
	public static final String P_PORT = "port";
	/** prefijo sys tray message */
	public static final String P_BUBBLES = "systray_messages";
	/** prefijo keystore spec */
	public static final String P_KSPEC = "keystore_spec";
	/** prefijo command to restart daemon */
	public static final String P_RESTART_COM = "restart_command";
	/** prefijo timestamp server retries */
	public static final String P_TSA_RETRIES = "tsa.retries";
	/** prefijo timestamp server retries sleep */
	public static final String P_TSA_RETRIES_SLEEP = "tsa.retries.sleep";
	/** prefijo office */
	public static final String P_XOFFICE = "--xoffice";
	/** prefijo id */
	public static final String P_ID = "id";
	/** prefijo check install */
	public static final String P_CHECK_INSTALL = "check.install";
	/** prefijo start mode */
	public static final String P_START_MODE = "start_mode";
	/** prefijo window registry key chrome */
	public static final String P_WIN_REG_CHROME = "win.reg.chrome";
	/** prefijo window registry key firefox */
	public static final String P_WIN_REG_FIREFOX = "win.reg.firefox";
	/** prefijo accepted license */
	public static final String P_ACCEPTED_LICENSE = "accepted.license";
	/** flag to save file as pdf */
	public static final String P_SAVEAS_PDF = "saveas.pdf";
	/** Default Chrome registry key */
	public static final String DEFAULT_WIN_REG_CHROME = "SOFTWARE\\Google\\Chrome\\NativeMessagingHosts\\com.drametix.pki.tramixfda";
	/** Default FireFox registry key */
	public static final String DEFAULT_WIN_REG_FIREFOX = "SOFTWARE\\Mozilla\\NativeMessagingHosts\\com.drametix.pki.tramixfda";
	/** Default Chrome json file */
	public static final String DEFAULT_JSON_CONFIG_CHROME = "com.drametix.pki.tramixfda.chrome.json";
	/** Default Firefox json file */
	public static final String DEFAULT_JSON_CONFIG_FIREFOX = "com.drametix.pki.tramixfda.ffox.json";
	/** 32 bits architecture registry */
	public static final int WIN_REG_ARCH_X32 = 32;
	/** 64 bits architecture registry */
	public static final int WIN_REG_ARCH_X64 = 64;
	/** Windows registry prefix */
	public static final String[] WIN_REG_PREFIXES = { "HKLM\\", "HKCU\\" };
	/** Valor por defecto para el prefijo de windows registry */
	public static final int DEFAULT_WIN_REG_PREFIX = 1;
	/** Valor por defecto para el puerto de escucha */
	public static final String DEFAULT_PORT = "11111";
	/** Nombre del archivo de configuración properties por defecto */
	public static final String DEFAULT_PROPERTIES_FILENAME = "tramixat.properties";
	/** Valor por defecto para la ruta de los archivos del programa */
	public static final String DEFAULT_INSTALL_PATH = "drametix-tools/tramix-at/";
	/** Nombre de la propiedad del directorio de trabajo */
	public static final String WORKDIR = "workdir";
	/** Directorio donde se almacenan datos varios del programa */
	public static final String APPDATA_FOLDER = System.getProperty("user.home") + File.separator + "tramix-at-data";
	/** Timeout por defecto en segundos */
	public static final String DEFAULT_TIMEOUT = "60";

	/**
	 * Each constant's getName returns its lowercase text.
	 */
	public static enum COMMANDS {
		LIST		("list"),
		INFO		("info"),
		SIGN		("sign"), 
		VALIDATE	("validate"), 
		DER			("der"),
		PARSE		("parse"),
		ALIASES		("aliases"),
		CERT		("cert"),
		STATE		("state"),
		OPEN		("open"),
		SAVE		("save"),
		GETDOC		("getdoc"),
		GETPDF      ("getpdf"),
		CLOSE		("close"),
		VERSION		("version"),
		EXIT		("exit"),
		RESTART		("restart"),
		UPDATE		("update"),
		GETLOG		("getlog"),
		CONFIG		("config"),
		HEALTH		("health"),
		GETID		("getid"),
		ULOCAL		("ulocal"),
		SETUP		("setup"),
		SYSINFO		("sysinfo"),
		CHECK		("check"),
		MESSAGE		("message");
		
		private String name;
		COMMANDS(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	};
	
	/**
	 * Chrome native messaging manifest. Its name matches the last segment of
	 * DEFAULT_WIN_REG_CHROME, and only the listed extension origins may connect. Keep the two in
	 * step.
	 */
	public static final String CHROME_JSON_CONFIG = "{\n"
			+ "  \"name\": \"com.drametix.pki.tramixfda\",\n"
			+ "  \"description\": \"Drametix Native Messaging Host\",\n"
			+ "  \"path\": \"_executable_\",\n"
			+ "  \"type\": \"stdio\",\n"
			+ "  \"allowed_origins\": [\n"
			+ "    \"chrome-extension://aopcpgfomojcimpneknokbkcififdome/\","
			+ "\"chrome-extension://bifafooonggjodidncajenonmobhedoi/\","
			+ "\"chrome-extension://noapbbbhjeaicfaplmmbbeogfnhepica/\""
			+ "\n  ]\n"
			+ "}";
	
	/**
	 * Firefox form of the same manifest. It lists extension IDs under allowed_extensions instead
	 * of origins, and its name matches DEFAULT_WIN_REG_FIREFOX.
	 */
	public static final String FIREFOX_JSON_CONFIG = "{\n"
			+ "  \"name\": \"com.drametix.pki.tramixfda\",\n"
			+ "  \"description\": \"Drametix Native Messaging Host\",\n"
			+ "  \"path\": \"_executable_\",\n"
			+ "  \"type\": \"stdio\",\n"
			+ "  \"allowed_extensions\": [\n"
			+ "    \"ext-one@vendor.example\","
			+ "\"ext-two@vendor.example\"\n  ]\n"
			+ "}";
	
	/** Identificador de tipo de documento Word */
	public static final String WORD_DOCUMENT = "Word.Document";

	static {
		// Runs when Constants is first initialized. Reading APPDATA_FOLDER triggers that, so the
		// folder exists before its first use.
		if(!new File(APPDATA_FOLDER).exists())
			new File(APPDATA_FOLDER).mkdirs();
	}
}
