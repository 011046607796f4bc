/*
 * Builds the application settings by layering sources into one Properties map, where each later
 * source overrides keys set by earlier ones: OS-based defaults, an embedded classpath file, remote
 * files named by -config URLs, a local tramixat.properties file, then command-line arguments and
 * custom-protocol links. Next it expands ${name} and ~ in values, creates the work directory, and
 * replaces the keystore spec string with a parsed KeystoreSpec. The constructor registers itself
 * as the shared instance, so it must run before getInstance is called. Typed getters read the map
 * with fallbacks, and two setters also write one key back to the local file.
 */
package com.drametix.types;

import com.drametix.pki.exceptions.CryptographyRuntimeException;
import com.drametix.pki.types.KeystoreSpec;
import com.drametix.utils.Logger;
import com.drametix.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

public class Config implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(Config.class);

	/**
	 * Assigned by the constructor, so the most recently constructed Config is the one getInstance
	 * returns.
	 */
	private static Config instance = null;
	
	/**
	 * Values are Strings except keystore_spec, which holds a KeystoreSpec after construction. Read
	 * that key with getKeystoreSpec, because Properties.getProperty returns null for values that
	 * are not Strings.
	 */
	private Properties config;

	/**
	 * Obtiene la instancia con la configuración de la aplicación actual.
	 *
	 * @return instancia del Config
	 **/
	public static final Config getInstance() {
		// Throws until a Config has been constructed.
		if (Config.instance == null) {
			throw new RuntimeException(Errors.APP_CONFIG_INIT);
		}
		
		return Config.instance;
	}
	
	/**
	 * Crea instancia genérica de Config.
	 */ 
	public Config(String[] args) {

		// Registered before any loading, so the instance is visible even if a later step of the
		// constructor throws.
		Config.instance = this;
		
		LOG.debug("params: " + Arrays.toString(args));

		final String osName = System.getProperty("os.name").toLowerCase();
		final String userHome = System.getProperty("user.home");

		// set defaults
		this.config = new Properties();
		this.config.setProperty(Constants.P_PORT, Constants.DEFAULT_PORT);
		this.config.setProperty(Constants.P_BUBBLES, "false");
		this.config.setProperty(Constants.WORKDIR, Utils.getSafeTmpdir());
		this.config.setProperty(Constants.P_TSA_RETRIES, "5");
		this.config.setProperty(Constants.P_TSA_RETRIES_SLEEP, "1000");
		this.config.setProperty(Constants.P_TIMEOUT, Constants.DEFAULT_TIMEOUT);
		this.config.setProperty(Constants.P_SAVEAS_PDF, "true");

		// os.name is matched by substring, so any OS that is neither Windows nor Linux (macOS, for
		// example) gets the dylib list ending in apple.
		if (osName.contains("win")){
			this.config.setProperty(Constants.P_KSPEC, "windows-my");
			this.config.setProperty(Constants.P_RESTART_COM, "c:/drametix-tools/tramix-at/TramixAT.bat");
		}
		else if(osName.contains("linux")) {
			this.config.setProperty(Constants.P_KSPEC, "/usr/local/lib/libgclib.so,/usr/local/lib/libASEP11.so");
			this.config.setProperty(Constants.P_RESTART_COM, userHome + "/" + Constants.DEFAULT_INSTALL_PATH + "TramixAT.sh");
		}
		else {
			this.config.setProperty(Constants.P_KSPEC, "/usr/local/lib/ClassicClient/libgclib.dylib,/usr/local/lib/libASEP11.dylib,apple");
			this.config.setProperty(Constants.P_RESTART_COM, userHome + "/" + Constants.DEFAULT_INSTALL_PATH + "TramixAT.sh");
		}
		
		// The embedded file is loaded after the defaults, so any key it defines overrides them.
		InputStream is = Config.class.getResourceAsStream("/" + Constants.DEFAULT_PROPERTIES_FILENAME);
		if (is != null) {
			LOG.debug("overriding properties from embedded config file ...");
			try (is) {
				this.config.load(is);
				LOG.debug("embedded config file loaded");
			} catch (IOException e) {
				LOG.warn(Errors.CONFIG_READING_EMBEDDED + e);
			}
		} else {
			LOG.debug("embedded properties file NOT found");
		}
		
		// This first pass only fetches -config values that start with http. The value is the next
		// argument, so a -config given as the last argument makes args[j + 1] throw.
		for(int j = 0; j < args.length; j++) {
			if(Constants.P_CONFIG.equals(args[j])) {
				final String arg = args[j + 1];
				LOG.debug("checking remote properties file: " + arg);
				if(arg.startsWith("http")) {
					final String tmp = Utils.downloadConfig(arg);
					// A null download is skipped and leaves the map unchanged.
					if(tmp != null) {
						try {
							this.config.load(new StringReader(tmp));
							LOG.debug("remote config file loaded");
						} catch (IOException e) {
							LOG.error("IOExc reading config from downloaded string '" + tmp + "'", e);
						}
					}
				} 
			}
		}

		// The local file in the current directory is loaded after any remote files, so its keys
		// override theirs.
		if(new File(Constants.DEFAULT_PROPERTIES_FILENAME).exists()){
			LOG.debug("loading local config file ...");
			try(InputStream configStream = Files.newInputStream(Paths.get(Constants.DEFAULT_PROPERTIES_FILENAME))){
				this.config.load(configStream);
				LOG.debug("local config file loaded");
			} catch (IOException e) {
				LOG.warn("Can't process auto-detected tramixat.properties file " + ((e.getCause() != null && e.getCause().getMessage() != null) ? (": " + e.getCause().getMessage()) : ""));
			}
		} else {
			LOG.debug("no properties file found in current dir");
		}

		if (args.length > 0) {
			LOG.debug("arguments: " + Arrays.toString(args));
			// Arguments are read as key/value pairs, stepping by two. A flag without a value steps
			// back one so the next pass starts at the following argument. For example, [--devel,
			// port, 9000] gives i=0 for the devel flag, then i-- and +2 give i=1, which reads
			// port=9000. Any other argument becomes a property whose value is the next argument,
			// and a lone final argument is dropped.
			for(int i = 0; i < args.length ; i += 2) {
				String arg = args[i].trim();
				if(Constants.P_CONFIG.equals(arg)) {
					// archivo config.properties por argumento
					arg = args[i + 1];
					// Remote -config files were merged in the first pass, so http values are
					// skipped here.
					if (arg.startsWith("http")) {
						continue; // ya cargado como archivo remoto
					}
					LOG.debug("loading args passed properties file: " + arg);
					try (InputStream configStream = Files.newInputStream(Paths.get(arg))) {
						this.config.load(configStream);
						LOG.debug("arg passed properties file loaded");
						// A -config file that loads successfully ends all argument processing, so
						// any arguments after it are ignored.
						break;
					} catch (IOException e) {
						// On a read failure, processing continues with the next pair.
						LOG.error(Errors.APP_CANNOT_PROCESS_CONFIG + arg, e);
					}
				} else {
					if(Constants.P_DEVEL.equals(arg)) {
						//Modo de desarrollo
						this.config.setProperty(Constants.P_DEVEL, "true");
						i--;
					} else if(Constants.P_XOFFICE.equals(arg)) {
						//Para uso desde libre office
						this.config.setProperty(Constants.P_XOFFICE, "true");
						i--;
					} else if(arg.contains("tramixat://") && arg.contains("?")){
						// parametros recibidos por protocolo personalizado
						if(arg.contains("%26"))
							arg = arg.replace("%26", "&");
						
						String[] pairs = arg.split("open\\/?\\?")[1].split("&");
						LOG.debug("loading args passed through custom protocol: " + arg);
						for(final String pair: pairs) {
							LOG.debug(" :: " + pair);
							// Any pair containing xoffice sets the flag, whatever its value.
							if(pair.contains("xoffice")) {
								//Para uso desde libre office
								this.config.setProperty(Constants.P_XOFFICE, "true");
							} else {
								String key = pair.split("=")[0];
								String val = pair.split("=")[1];
								// desde un enlace solo se aceptan el puerto, el id y el modo de inicio
								if (Arrays.asList(Constants.P_PORT, Constants.P_ID, Constants.P_START_MODE).contains(key)) {
									this.config.setProperty(key, val);
								} else {
									LOG.warn("custom protocol param ignored: " + key);
								}
							}
						}
					} else if(args.length > i + 1) {
						// parametro simple
						this.config.setProperty(arg, args[i + 1]);
					}
				}
			} 
		}

		// Expands only the first ${name} found in each value, replacing every occurrence of that
		// same name with the Java system property of that name. For example, ${user.home}/x
		// becomes the home path followed by /x. An undefined name makes replace fail on null; the
		// value is then kept unchanged and a warning is logged. Values without ${ have every ~
		// replaced by user.home, except workdir.
		for(Object oKey: this.config.keySet()) {
			// resolve env variables
			String key = (String) oKey;
			if(this.config.getProperty(key).contains("${")) {
				String tmp = this.config.getProperty(key);
				try {
					String envvar = tmp.substring(tmp.indexOf("${") + 2);
					// A missing closing brace makes indexOf return -1, so substring throws and the
					// catch below keeps the raw value.
					envvar = envvar.substring(0, envvar.indexOf("}"));
					final String envval = tmp.replace("${" + envvar + "}", System.getProperty(envvar));
					LOG.debug(String.format("resolving env: %s -> %s", tmp, envval));
					this.config.setProperty(key, envval);
				} catch (Exception e) {
					LOG.warn(Errors.CONFIG_PROCESSING_PROPERTY + String.format("%s: %s, EXC-> %s", key, tmp, e.toString()));
				}
			} else if( ! key.equalsIgnoreCase(Constants.WORKDIR)) {
				if(this.config.getProperty(key).contains("~")) {
					String val = this.config.getProperty(key);
					this.config.setProperty(key, val.replace("~", System.getProperty("user.home")));
					LOG.debug("resolved variable: " + val + " -> " + this.config.getProperty(key));
				}
			}
		}

		// Created together with any missing parent directories. If creation fails, construction is
		// aborted.
		final File wdir = new File(this.config.getProperty(Constants.WORKDIR));
		if( ! wdir.exists()) {
			try {
				Files.createDirectories(wdir.toPath());
			} catch (IOException e) {
				throw new RuntimeException("IOExc: cannot create workdir '" + wdir.getAbsolutePath() + "'", e);
			}
		}
		
		try {
			// Parsed last so that every override has already been applied. The String in the map
			// is replaced by the KeystoreSpec object, and a parse failure is rethrown as a
			// CryptographyRuntimeException.
			final KeystoreSpec ks = new KeystoreSpec(this.config.getProperty(Constants.P_KSPEC));
			this.config.put(Constants.P_KSPEC, ks);
		} catch (Exception e) {
			LOG.debug(Errors.CONFIG_PARSING_KEYSTORE + e.getMessage());
			throw new CryptographyRuntimeException(Errors.CONFIG_PARSING_KEYSTORE + e.getMessage(), e);
		}
		
		LOG.info("Config: " + this.config.toString());
	}
	
	/**
	 * Especificación de keystore pkcs11.
	 *
	 * @param ksspec la especificación del keystore pkcs11
	 **/
	public void setKeystoreSpec(String ksspec) {
		try {
			// The map is changed only if parsing succeeds, and the change is not written to the
			// properties file.
			KeystoreSpec ks = new KeystoreSpec(ksspec);
			this.config.put(Constants.P_KSPEC, ks);
			LOG.debug("keystore spec changed: " + ksspec);
		} catch (Exception e) {
			LOG.debug(Errors.CONFIG_PARSING_KEYSTORE + e.getMessage());
			throw new CryptographyRuntimeException(Errors.CONFIG_PARSING_KEYSTORE + e.getMessage(), e);
		}
	}

	/**
	 * Merges the downloaded keys over the current ones as raw strings, without ${}/~ expansion or
	 * keystore parsing. Returns "ok" also when the download yields null, and returns the formatted
	 * error text on a read failure.
	 */
	public String reload(String url) {
		String tmp = Utils.downloadConfig(url);
		if(tmp != null) {
			try {
				this.config.load(new StringReader(tmp));
			} catch (IOException e) {
				final String error = String.format("'%s': '%s'. Exception: %s", url, tmp, e.toString());
				LOG.error(Errors.CONFIG_READING_DOWNLOADED + error, e);
				return error;
			}
		}
		return "ok";
	}

	/**
	 * Obtiene propiedad de configuración o valor por defecto si no existe.
	 *
	 * @param key nombre de propiedad
	 * @param def valor por defecto si no existe
	 */
	public String getProperty(String key, String def) {
		return this.config.getProperty(key, def);
	}

	public Boolean isProperty(String key, Boolean def) {
		// Any value other than "true" (ignoring case) reads as false. def must not be null,
		// because toString is called on it.
		return Boolean.parseBoolean(this.config.getProperty(key, def.toString()));
	}
	
	public KeystoreSpec getKeystoreSpec() {
		return (KeystoreSpec) this.config.get(Constants.P_KSPEC);
	}
	
	public int getPort() {
		try {
			// A non-numeric value such as "abc" falls back to DEFAULT_PORT, which is 11111.
			return Integer.parseInt(this.config.getProperty(Constants.P_PORT, Constants.DEFAULT_PORT));
		} catch (NumberFormatException e) {
			LOG.warn("port number format incorrect: " + this.config.getProperty(Constants.P_PORT));
			return Integer.parseInt(Constants.DEFAULT_PORT);
		}
	}
	
	public String getWorkdir() {
		return this.config.getProperty(Constants.WORKDIR);
	}
	
	public int getTsaRetries() {
		// The constructor sets this key to 5, so the "0" fallback applies only if the key has been
		// removed. A non-numeric value throws NumberFormatException.
		return Integer.parseInt(Optional.ofNullable(this.config.getProperty(Constants.P_TSA_RETRIES)).orElse("0"));
	}
	
	public int getTsaRetriesSleep() {
		return Integer.parseInt(Optional.ofNullable(this.config.getProperty(Constants.P_TSA_RETRIES_SLEEP)).orElse("1000"));
	}

	public boolean isWinRegCheck() {
		// Reads the same check.install key as isCheckInstall.
		return Boolean.parseBoolean(Optional.ofNullable(this.config.getProperty(Constants.P_CHECK_INSTALL)).orElse("false"));
	}

	public boolean isCheckInstall() {
		return Boolean.parseBoolean(Optional.ofNullable(this.config.getProperty(Constants.P_CHECK_INSTALL)).orElse("false"));
	}

	public String getWinRegChrome() {
		return this.config.getProperty(Constants.P_WIN_REG_CHROME, Constants.DEFAULT_WIN_REG_CHROME);
	}

	public String getWinRegFirefox() {
		return this.config.getProperty(Constants.P_WIN_REG_FIREFOX, Constants.DEFAULT_WIN_REG_FIREFOX);
	}

	public boolean isAcceptedLicense() {
		// A missing key counts as accepted.
		return Boolean.parseBoolean(Optional.ofNullable(this.config.getProperty(Constants.P_ACCEPTED_LICENSE)).orElse("true"));
	}

	/**
	 * Rewrites only the local tramixat.properties file: it reads the file, sets one key and writes
	 * every entry back. Other keys in that file are kept, but values that came from other sources
	 * are not written. If the read fails, for example because the file is absent, the file is
	 * written with just this key.
	 */
	private void save(String key, String value) {
		final Path output = Paths.get(Constants.DEFAULT_PROPERTIES_FILENAME);
		LOG.debug("saving config to " + output);
		Properties tmpConfig = new Properties();
		try (InputStream configStream = Files.newInputStream(output, StandardOpenOption.READ)) {
			tmpConfig.load(configStream);
		} catch (IOException e) {
			LOG.error(Errors.APP_CANNOT_PROCESS_CONFIG, e);
		}
		tmpConfig.setProperty(key, value);
		
		try (OutputStream configOutputStream = Files.newOutputStream(output)) {
			tmpConfig.store(configOutputStream, null);
			LOG.debug("config saved!");
		} catch (IOException e) {
			LOG.error(Errors.APP_CANNOT_SAVE_CONFIG, e);
		}
	}

	/**
	 * Updates both the in-memory map and the local file, so the value is set again on the next
	 * start.
	 */
	public void setAcceptedLicense(){
		this.config.setProperty(Constants.P_ACCEPTED_LICENSE, "true");
		save(Constants.P_ACCEPTED_LICENSE, "true");
	}

	public void setRestartPath(String executable) {
		this.config.setProperty(Constants.P_RESTART_COM, executable);
		save(Constants.P_RESTART_COM, executable);
	}

	@Override
	public String toString() {
		return this.config.toString();
	}

	/**
	 * Setea el valor de una propiedad de configuración.
	 *
	 * @param key nombre de propiedad
	 * @param value valor
	 */
	public void setProperty(String key, String value) {
		this.config.setProperty(key, value);
	}

	/**
	 * Setea el valor del puerto de escucha de la aplicación.
	 *
	 * @param port valor
	 */
	public void setPort(int port) {
		this.config.setProperty(Constants.P_PORT, String.valueOf(port));
	}

	public boolean isDevel() {
		// Accepts either --devel, set by the command-line flag, or devel, as it would appear in a
		// properties file, when the value is "true".
		return Boolean.parseBoolean(Optional.ofNullable(this.config.getProperty(Constants.P_DEVEL)).orElse("false")) ||
			Boolean.parseBoolean(Optional.ofNullable(this.config.getProperty(Constants.P_DEVEL.replace("--", ""))).orElse("false"));
	}

	public Constants.START_MODE getStartMode() {
		String prop = this.config.getProperty(Constants.P_START_MODE);
		if(prop == null)
			prop = "port";
		// Defaults to port. The value is upper-cased to match the enum name, so "user" gives USER,
		// and an unknown value throws IllegalArgumentException.
		return Constants.START_MODE.valueOf(prop.toUpperCase());
	}

	public boolean useXOffice(){
		// Only the key's presence counts, so even a value of "false" enables it.
		return (this.config.getProperty(Constants.P_XOFFICE, null) != null ||
			this.config.getProperty(Constants.P_XOFFICE.replace("--", ""), null) != null);
	}
	
}
