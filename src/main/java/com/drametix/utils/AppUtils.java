/*
 * Desktop start-up helpers: applies the system Swing look and feel, shows the license until it is
 * accepted and marks it accepted in Config, and registers the browser native messaging hosts,
 * either as Windows registry entries in checkWinRegEntries or as manifest files under the user's
 * home in checkLinuxInstall. updateAT unpacks a Base64-encoded zip into an update folder when the
 * offered version is newer than the running one. All methods are static and keep no state of their
 * own, so lasting results go through Config.
 */
package com.drametix.utils;

import com.drametix.TramixAT;
import com.drametix.exceptions.ToolRuntimeException;
import com.drametix.types.Config;
import com.drametix.types.Constants;
import com.drametix.types.Errors;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class AppUtils {
	private static final Logger LOG = Logger.getLogger(AppUtils.class);
    private AppUtils() {
        /* static only class */
    }
    
    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            // If the system look and feel can't be applied, the error is only logged and Swing
            // keeps its current look and feel.
            LOG.error(Errors.APP_SETTING_LF, e);
        }
    }

	public static boolean checkLicense(Config config) {
		// si es conf nueva, mostrar licencia
		if(!config.isAcceptedLicense()) {
			LOG.debug("showing license ...");
			try {
				String licenseContent = new String(
						Utils.getBytes(TramixAT.class.getResourceAsStream("/license.txt")),
						StandardCharsets.UTF_8
				);
				Object[] options = {"Declinar", "Aceptar"};
				JTextArea text = new JTextArea(licenseContent);
				JScrollPane scroll = new JScrollPane( text );
				text.setEditable(false);
				scroll.setPreferredSize(new Dimension(700,550));
				scroll.setMinimumSize(new Dimension(640,480));
				scroll.setMaximumSize(new Dimension(1024,768));
			    // showOptionDialog returns the index into options of the button pressed, so 1
			    // means "Aceptar"; "Declinar" gives 0 and closing the window gives -1, and both
			    // lead to the warning and a false result.
			    int rta = JOptionPane.showOptionDialog(null, scroll, "Licencia",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[1]
				);
			    if(rta==1) {
					config.setAcceptedLicense();
					return true;
				} else {
					JOptionPane.showMessageDialog(
						null,
						"Licencia no aceptada, cerrando aplicaci\u00f3n",
						"Aviso",JOptionPane.WARNING_MESSAGE
					);
					return false;
				}
			} catch (Exception e) {
				// If the license text can't be read or the dialog fails, the error is logged and
				// control falls through to return true.
				LOG.error(Errors.APP_CANNOT_READ_LICENSE, e);
			}
		}
		return true;
	}
	
	/**
	 * Chequear si las reg keys para 'com.drametix.pki.tramixfda' estan instaladas
	 * Si no lo estan, crearlas
	 */
	public static void checkWinRegEntries(final Config config) {
		LOG.info("checking windows registry entries ...");
		String keyc = config.getWinRegChrome();
		String keyf = config.getWinRegFirefox();
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			int i=0;
			for (i=0 ;i<Constants.WIN_REG_PREFIXES.length; i++) {
				// A prefix counts as installed only when the Chrome and Firefox keys both exist in
				// both the 32-bit and 64-bit registry views; the first such prefix ends the
				// search, and i is declared outside the loop so it can be tested afterwards.
				if (
						WinUtils.isExtensionKeyInstalled(Constants.WIN_REG_PREFIXES[i] + keyc, Constants.WIN_REG_ARCH_X32)
						&& WinUtils.isExtensionKeyInstalled(Constants.WIN_REG_PREFIXES[i] + keyf, Constants.WIN_REG_ARCH_X32)
						&& WinUtils.isExtensionKeyInstalled(Constants.WIN_REG_PREFIXES[i] + keyc, Constants.WIN_REG_ARCH_X64)
						&& WinUtils.isExtensionKeyInstalled(Constants.WIN_REG_PREFIXES[i] + keyf, Constants.WIN_REG_ARCH_X64)

				) {
					LOG.info("key '" + keyc + "' and '" + keyf +  "' installed");
					break;
				}
			}
			// i equal to the prefix count means no prefix had all four keys, so all four entries
			// are written under the default prefix, each pointing at the matching JSON config file
			// in the current working directory; a failure here is only logged.
			if(i>=Constants.WIN_REG_PREFIXES.length) {
				LOG.debug("Reg keys not installed ...");
				try {
					String uri = System.getProperty("user.dir");
					LOG.debug("current path: " + uri);
					String path = new File(uri).getPath();
					String prefix = Constants.WIN_REG_PREFIXES[Constants.DEFAULT_WIN_REG_PREFIX];

					WinUtils.addWinRegEntry(prefix + keyc, path + File.separator + 	Constants.DEFAULT_JSON_CONFIG_CHROME, Constants.WIN_REG_ARCH_X32);
					WinUtils.addWinRegEntry(prefix + keyc, path + File.separator + 	Constants.DEFAULT_JSON_CONFIG_CHROME, Constants.WIN_REG_ARCH_X64);
					WinUtils.addWinRegEntry(prefix + keyf, path + File.separator + 	Constants.DEFAULT_JSON_CONFIG_FIREFOX, Constants.WIN_REG_ARCH_X32);
					WinUtils.addWinRegEntry(prefix + keyf, path + File.separator + 	Constants.DEFAULT_JSON_CONFIG_FIREFOX, Constants.WIN_REG_ARCH_X64);
				} catch (Exception e) {
					LOG.error(Errors.APP_GETTING_CURRENT_DIR, e);
				}
			}
			return null;
		});
	}
	
	public static boolean updateAT(String version, String data) {
		try {
			// An update runs only when both arguments are non-blank and the running version
			// compares lower than the offered one; a blank argument, or an offered version equal
			// to or lower than the running one, unpacks nothing and returns false.
			if(data.trim().length()>0 && version.trim().length()>0 && Utils.compareVersions(Utils.getVersion(), version)<0) {
				// The basic Base64 decoder rejects spaces, so spaces in the payload are turned
				// back into '+' characters before decoding.
				if(data.contains(" ")) data = data.replace(' ','+');
				LOG.info("updating ...");
				// The decoded zip is extracted into a folder named update, resolved against the
				// working directory.
				Utils.unzip(new ByteArrayInputStream(Base64.getDecoder().decode(data)), new File("update"));
				LOG.info("unzip finished");
				return true;
			} 
			LOG.info("version check passed!");
			return false;
		} catch (ToolRuntimeException tre) {
			// ToolRuntimeException is passed on unchanged; an IOException is wrapped with at most
			// the first 50 characters of the payload in its message.
			throw tre;
		} catch (IOException e) {
			throw new ToolRuntimeException("Can't update using updateData: " + data.substring(0, Math.min(data.length(),50)) + "...", e.getCause());
		}
	}

	public static boolean checkLinuxInstall() {
		// Chrome and Firefox look for per-user native messaging manifests in these two folders
		// under the user's home, so they are created first if missing.
		String chromeDir = System.getProperty("user.home") + "/.config/google-chrome";
		String firefoxDir = System.getProperty("user.home") + "/.mozilla";
		File chromeConfig = new File(chromeDir, "NativeMessagingHosts");
		File firefoxConfig = new File(firefoxDir, "native-messaging-hosts");
		try {
			if(!chromeConfig.exists()) {
				LOG.debug("creating '"+chromeConfig+"' ...");
				Files.createDirectories(chromeConfig.toPath());
			}
			if(!firefoxConfig.exists()) {
				LOG.debug("creating '"+firefoxConfig+"' ...");
				Files.createDirectories(firefoxConfig.toPath());
			}
			// crear las json config en .mozilla y .chrome
			String cjson = Constants.CHROME_JSON_CONFIG;
			String fjson = "{\n" +
					"  \"name\": \"com.drametix.pki.tramixfda\",\n" +
					"  \"description\": \"Drametix Native Messaging Host\",\n" +
					"  \"path\": \"_executable_\",\n" +
					"  \"type\": \"stdio\",\n" +
					"  \"allowed_extensions\": [\n" +
					"    \"tramix-ffox-ext-sl@drametix.com.ar\",\"iurix-ffox-ext-sl@drametix.com.ar\"\n" +
                    "  ]\n" +
                    "}";

			// Both manifests point at TramixAT.sh under the install path inside the working
			// directory, which replaces the _executable_ placeholder in each JSON text.
			String executable = System.getProperty("user.dir") + "/" + Constants.DEFAULT_INSTALL_PATH + "TramixAT.sh";
			cjson = cjson.replace("_executable_", executable);
			fjson = fjson.replace("_executable_", executable);

			File cjsonFile = new File(chromeConfig, "com.drametix.pki.tramixfda.json");
			LOG.debug(String.format("writing chrome json: %n%s%nto %s ...", cjson, cjsonFile));
			// escribir la config json f-ffox y chrome
			Files.copy(new ByteArrayInputStream(cjson.getBytes()),
					cjsonFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			File fjsonFile = new File(firefoxConfig, "com.drametix.pki.tramixfda.json");
			LOG.debug(String.format("writing firefox json: %n%s%nto %s ...", fjson, fjsonFile));
			Files.copy(new ByteArrayInputStream(fjson.getBytes()),
					fjsonFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			// The script is made executable so the browser can start it; a failure only produces a
			// warning.
			AccessController.doPrivileged((PrivilegedAction<String>) () -> {
				LOG.debug("set TramixAT.sh executable");
				if(!new File(executable).setExecutable(true)) {
					LOG.warn(String.format("cant make '%s' executable", executable));
				}
				return null;
			});
			// The script path is stored as the restart path; on success the method always returns
			// false.
			Config.getInstance().setRestartPath(executable);
			return false;
		} catch (IOException e) {
			// Errors from creating the folders or writing either manifest are logged and then
			// rethrown as ToolRuntimeException naming both target folders.
			LOG.error(Errors.APP_COPYING_JSON_CONFIG + String.format(" to '%s' and '%s'", chromeConfig, firefoxConfig), e);
			throw new ToolRuntimeException(Errors.APP_COPYING_JSON_CONFIG + String.format(" to '%s' and '%s'", chromeConfig, firefoxConfig), e);
		}
	}
}
