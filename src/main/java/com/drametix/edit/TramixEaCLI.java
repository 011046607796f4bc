/*
 * Command-line entry point that prints the running JAR location and version, reads the first
 * argument as a command and acts only on OPEN. For OPEN it builds a service on port 11111 and
 * sends the file's bytes as Base64 straight to execCommand, without starting the HTTP server in
 * call(). It then polls the editor state once a second until the edit session ends.
 */
package com.drametix.edit;

import com.drametix.types.Config;
import com.drametix.types.Constants;
import com.drametix.types.Message;
import com.drametix.utils.Utils;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

public class TramixEaCLI {
	protected Properties parameters = new Properties();
	protected static TramixEaService editor = null;

	public static void main(String[] args) throws Exception {
		try {
			System.out.println(String.format("Running %s\nVersion: %s",  //$NON-NLS-1$
					new File(TramixEaCLI.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()), //$NON-NLS-1$
					Utils.getVersion()));
		} catch (URISyntaxException ex) {
			System.out.println("Can't get current JAR name/version."); //$NON-NLS-1$
		}
		
		// Any first argument containing "help", such as "--help", shows the usage and exits with
		// status 0.
		if (args.length == 0 || args[0].contains("help")) { //$NON-NLS-1$
			showUsage();
			System.exit(0);
		}

		System.out.println("params: " + Arrays.toString(args)); //$NON-NLS-1$
		// Stays null when valueOf rejects the text, which leads to the "Command not found" branch.
		Constants.COMMANDS command = null;
		try {
			command = Constants.COMMANDS.valueOf(args[0].toUpperCase().trim());
		} catch (IllegalArgumentException e) {
			// comando desconocido: se informa abajo
		}

		if (Constants.COMMANDS.OPEN == command) {
			if (args.length < 2) {
				System.out.println("Document path expected!"); //$NON-NLS-1$
				showUsage();
				System.exit(0);
			}
			Message msg = new Message();
			msg.setCom(command.getName());

			try {
				editor = new TramixEaService(new Config(args), 11111);
				// el documento va como contenido: el servicio solo abre por file:// los de su directorio de trabajo
				msg.setData(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[1]))));
				msg = editor.execCommand(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
				msg.setData("error: " + e.getMessage()); //$NON-NLS-1$
			}
			// An error is either data beginning with "error" in any case or a command set to
			// "error". The session is then ended with EXIT, or the process exits with status 1 if
			// the service was never built.
			if (msg.getData().toLowerCase().startsWith("error") || "error".equals(msg.getCom())) { //$NON-NLS-1$
				System.out.println(msg.getData());
				msg.setCom(Constants.COMMANDS.EXIT.getName());
				if (editor == null) {
					System.exit(1);
				}
				editor.execCommand(msg);
			}

			System.out.println("waiting for closing ..."); //$NON-NLS-1$
			// After a successful OPEN the state has left start, so this loop runs until the state
			// reaches final or start again.
			while (!editor.getEditorState().isFinalState() &&
					!editor.getEditorState().isStartState()) {
				Thread.sleep(1000);
				System.out.println("status: " + editor.getEditorState().getCurrentState().name()); //$NON-NLS-1$
			}
			System.out.println("done."); //$NON-NLS-1$
			System.exit(0);
			
		} else {
			System.out.println("Command not found: " + args[0]); //$NON-NLS-1$
			showUsage();

		}

		// Reached only for unknown commands, since the OPEN branch always ends in System.exit.
		System.out.println("\n.-"); //$NON-NLS-1$
	}

	private static void showUsage() {
		System.out.println("<program> [ <comando> ]\nDonde <comando> puede ser:\n  " + //$NON-NLS-1$
				"open <path-to-document>\n  " + //$NON-NLS-1$
				"help\n  " + //$NON-NLS-1$
				"respectivamente para editar un documento y mostrar esta ayuda" + //$NON-NLS-1$
				"\n\n"); //$NON-NLS-1$
	}

}
