package com.drametix.pki.types;

import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.pki.utils.PkiUtils;
import com.drametix.utils.Logger;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** 
 * <p>Clase que por conveniencia permite consolidar y determinar un especificador de keystore</p>
 * <p>La principal utilidad se encuentra en caso que exista soporte para múltiples keystores de diferente origen, </p>
 * <p>por ejemplo, keystores en archivo así como los almacenes de Windows (windows-my, windows-root) o Apple.</p>
 * <p>Se pretende también permitir configuraciones específicas tales como:</p>
 * <ul>
 * <li>ks path</li>
 * <li>ks password</li>
 * <li>ks alias (keystore alias)</li>
 * <li>key password</li>
 * </ul>
 * <h3>Ejemplos de Especificaciones (spec) para la configuración</h3>
 * <code>
 * keystore.spec=windows-my<br>
 * # separador de múltiples configuraciones es la coma ","<br>
 * keystore.spec=windows-my,jks.keystore.jks<br>
 * # separador de password de keystore es el dos puntos ":"<br>
 * keystore.spec=some.keytore.p12:ks.password<br>
 * # utiliza variables de sistema (si existen) <br>
 * keystore.spec=some.keytore.p12:${ks.password.var_name}<br>
 * # separador de password de keystore y alias es "@" (@, arroba), si se omite el password se asume vacio<br>
 * keystore.spec=alias@some.keytore.p12:ks.password<br>
 * # password de clave (key password) se define despues de alias y el caracter dos puntos ":" <br>
 * keystore.spec=alias:key.password@some.keytore.p12:ks.password<br>
 * </code>
 * <h4>Además se considera la utilidad de propiedades de sistema java en las configuraciones</h4>
 * <ul>
 * <li>por ejemplo ${user.dir} está soportada en la ruta y en el password del keystore.</li>
 * <li>el carácter ~ en la ruta se reemplaza por la ruta del usuario actual.</li>
 * </ul>
 */
public class KeystoreSpec {

	private static final Logger LOG = Logger.getLogger(KeystoreSpec.class);

	/**
	 * Lista de configuraciones de keystore, una por cada entrada de la especificación
	 */
	private List<KstoreConfig> ksConfigurations = new ArrayList<KstoreConfig>();

	/**
	 * Índice del keystore elegido entre la lista (si existe) de las múltiples configuraciones
	 */
	private int activeKs = -1;

	/**
	 * variable que almacena al Keystore inicializado por métodos para no tener que recargar cada vez que se verifica
	 */
	private KeyStore cachedKeystore = null;

	/**
	 * Especificación completa recibida en el constructor.
	 */
	private String spec;

	/**
	 * Constructor instancia el objeto con una especificación.
	 *
	 * @param spec especificador del keystore.
	 */
	public KeystoreSpec(String spec) {
		this.spec = spec;
		// Entries are kept in spec order, and that order is the detection priority in
		// getCachedKeystore.
		String[] specs = spec.split(",");

		for (String buffer : specs) {
			KstoreConfig ksc = new KstoreConfig();
			// The alias part ends at the first '@', and only the segment up to a second '@' is
			// kept. So '@' cannot occur in a path or password. Example: "me:kp@/k.p12:sp" gives
			// alias "me", cpass "kp", kspath "/k.p12", kspass "sp".
			if (buffer.contains("@")) {
				ksc.alias = buffer.split("@")[0];
				if (ksc.alias.contains(":")) {
					// The key password is only the text between the first and second ':'. Without
					// '@', alias stays null and cpass stays "".
					ksc.cpass = ksc.alias.split(":")[1];
					ksc.alias = ksc.alias.split(":")[0];
				} else {
					ksc.cpass = "";
				}
				buffer = buffer.split("@")[1];
			}
			// unidad de Windows (C:\... o C:/...): sus dos puntos no separan el password
			String drive = buffer.matches("(?s)[A-Za-z]:[\\\\/].*") ? buffer.substring(0, 2) : "";
			// Example: "C:\ks.p12:pw" gives drive "C:", kspath "C:\ks.p12", kspass "pw".
			buffer = buffer.substring(drive.length());
			if (buffer.contains(":")) {
				ksc.kspath = drive + buffer.split(":")[0];
				// There must be text after the ':'. A trailing ':' leaves split with one element,
				// and index 1 throws.
				ksc.kspass = buffer.split(":")[1];
			} else {
				ksc.kspath = drive + buffer.split(":")[0];
				ksc.kspass = ""; // por defecto es vacio ""
			}
			/* uso de variables de entorno */
			if (ksc.kspath.contains("~")) { // home
				// Every '~' is replaced, not only a leading one.
				ksc.kspath = ksc.kspath.replace("~", System.getProperty("user.home"));
			}
			if (ksc.kspath.contains("${")) {
				// Only one placeholder per value is supported. The name runs from the first "${"
				// to the last "}", and the greedy pattern replaces that whole span. An unset
				// property becomes "".
				String key = ksc.kspath.substring(ksc.kspath.indexOf("${") + 2, ksc.kspath.lastIndexOf("}"));
				ksc.kspath = ksc.kspath.replaceAll("\\$\\{.*\\}", Matcher.quoteReplacement(System.getProperty(key) == null ? "" : System.getProperty(key)));
			}
			if (ksc.kspass.contains("${")) {
				String key = ksc.kspass.substring(ksc.kspass.indexOf("${") + 2, ksc.kspass.lastIndexOf("}"));
				ksc.kspass = ksc.kspass.replaceAll("\\$\\{.*\\}", Matcher.quoteReplacement(System.getProperty(key) == null ? "" : System.getProperty(key)));
			}
			ksConfigurations.add(ksc);
		}
	}

	/**
	 * Obtiene determina el keystore a utilizar en base a la prioridad de creación de la especificación (spec) y devuelve el primero que exista/soporte
	 *
	 * @param reload fuerza la recarga del keystore aunque ya esté en caché
	 * @return el keystore cargado, o null si no se encontró ninguno
	 * @throws CryptographyException si falla la carga del keystore preseleccionado
	 */
	public KeyStore getCachedKeystore(boolean reload) throws CryptographyException {
		if (reload || cachedKeystore == null) {
			// Detection picks the first entry that is a named system store, or an existing file,
			// and loads without error. Once chosen, the index is fixed, so a reload reloads that
			// same entry and its load errors propagate.
			if (activeKs < 0) {
				LOG.debug("detecting first working keystore ...");
				for (int i = 0; i < ksConfigurations.size(); i++) {
					String curr = ksConfigurations.get(i).kspath;

					try {
						if (curr.equalsIgnoreCase("windows-my") || curr.equalsIgnoreCase("windows-root") || curr.equalsIgnoreCase("apple") || (new File(curr).exists())) {
							cachedKeystore = PkiUtils.loadKeystore(curr, ksConfigurations.get(i).kspass);
							activeKs = i;
							LOG.debug("working keystore found: " + curr);
							break;
						}
					} catch (Exception e) {
						// si llegamos aqui no es un ks valido para load
						LOG.error("ks not working in current environmnet status (" + curr + "): " + e, e);
					}
				}
				// If none works, null is returned and the index stays -1, so the next call retries
				// detection.
				if (activeKs < 0) {
					LOG.error("Working Keystore not found");
				}
			} else {
				LOG.debug("loading preselected keystore: " + ksConfigurations.get(activeKs).kspath);
				cachedKeystore = PkiUtils.loadKeystore(ksConfigurations.get(activeKs).kspath, ksConfigurations.get(activeKs).kspass);
			}
		}
		return cachedKeystore;
	}

	/**
	 * Devuelve el password de clave si corresponde (determinado por especificación)
	 *
	 * @return password de clave del keystore activo
	 */
	public String getCpass() throws CryptographyException {
		// This triggers detection if it has not run yet. It fails only when no entry can be
		// loaded.
		if (activeKs < 0 && this.getCachedKeystore(false) == null) {
			throw new CryptographyException("Working Keystore not found");
		}
		return ksConfigurations.get(activeKs).cpass;
	}

	/**
	 * Devuelve el Alias para el keystore especificado si corresponde (determinado por especificación)
	 *
	 * @return alias del keystore activo
	 */
	public String getAlias() throws CryptographyException {
		if (activeKs < 0 && this.getCachedKeystore(false) == null) {
			throw new CryptographyException("Working Keystore not found");
		}
		return ksConfigurations.get(activeKs).alias;
	}

	// <editor-fold defaultstate="collapsed" desc="KstoreConfig - subclass">
	/**
	 * <p>Clase privada para asistir en la definición de las configuraciones específicas de keystores. Esta clase soporta la inclusión de:</p>
	 * <ul>
	 * <li>ks path</li><li>ks password</li>
	 * <li>ks alias (keystore alias)</li><li>key password</li>
	 * </ul>
	 */
	private class KstoreConfig {

		private String kspath = null;
		private String kspass = "";
		private String alias = null;
		private String cpass = "";

		public KstoreConfig() {
		}

		@Override
		public String toString() {
			return "{kspath=" + kspath + ", kspass=" + kspass + ", alias=" + alias + ", cpass=" + cpass + '}';
		}
	}
// </editor-fold>

	@Override
	public String toString() {
		return "KeystoreSpec{" + "active: " + activeKs + ", configs: " + ksConfigurations.toString() + '}';
	}

	public String getSpec() {
		return spec;
	}
}
