/*
 * Runs one edit session in a window, driven by commands passed to execCommand directly or through
 * a loopback-only HTTP server started by call(). Each request is parsed into a Message, dispatched
 * by command name and written back as the response, while exit and restart stop the server and
 * release the shared static latch. OPEN writes the content under a UUID name in the working
 * directory and starts a native editor on its own thread. That editor reports back through the
 * event callbacks, which move the shared EditState, while SAVE, GETDOC, GETPDF and CLOSE read the
 * files it produces.
 */
package com.drametix.edit;

import com.sun.net.httpserver.HttpServer;
import com.drametix.edit.api.NativeEditorApi;
import com.drametix.edit.api.NativeEditorParent;
import com.drametix.edit.exception.EditorCoreRuntimeException;
import com.drametix.edit.exception.EditorCoreUnexpectedRuntimeException;
import com.drametix.edit.types.EditState;
import com.drametix.edit.types.EditorConfig;
import com.drametix.edit.types.MessageDialog;
import com.drametix.edit.types.OLERunnable;
import com.drametix.edit.types.OLERunnableDummy;
import com.drametix.edit.types.OOEditor;
import com.drametix.types.Config;
import com.drametix.types.Constants;
import com.drametix.types.Errors;
import com.drametix.types.Message;
import com.drametix.utils.Logger;
import com.drametix.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class TramixEaService extends NativeEditorParent implements Callable<String> {
		private static final long serialVersionUID = 1L;


		public static final Logger LOG = Logger.getLogger(TramixEaService.class);

		private Config config;
		/**
		 * A single worker thread for the HTTP server, so requests are handled one at a time in
		 * arrival order.
		 */
		private static ExecutorService executor = Executors.newSingleThreadExecutor();
		/**
		 * Static and created with count one, so the first exit or restart releases any thread
		 * waiting on it.
		 */
		private static CountDownLatch latch = new CountDownLatch(1);
		private Image icon;
		/**
		 * Set by each accepted OPEN and read by SAVE and CLOSE for the local file name.
		 */
		private EditionData editionData;
		/**
		 * Null until OPEN starts an editor and again after a successful CLOSE; while it is null,
		 * SAVE, GETDOC, GETPDF and CLOSE reply with the editor-closed error.
		 */
		private NativeEditorApi editor;
		/**
		 * Moved by the event callbacks and by execCommand; OPEN is accepted only while it is in
		 * its start or final state.
		 */
		private EditState editorState = new EditState();
		private EditorConfig eConfig = new EditorConfig();
		/**
		 * The port that call() binds; it is set only by the constructor.
		 */
		private int currPort = 0;
		/**
		 * Holds only the Windows editor thread; the Linux branches start their threads without
		 * keeping them.
		 */
		private Thread editorThread;
		
		/**
		 * Constructor del servicio
		 */
		public TramixEaService(Config config, int port) {
			String title = String.format("TramixEA v. %s (java v. %s)", //$NON-NLS-1$
					Utils.getVersion(), System.getProperty("java.version")); //$NON-NLS-1$
			currPort = port;
			LOG.debug("starting " + title); //$NON-NLS-1$
			// Keeps the text before " (java", so the window shows the product name and service
			// version, while the log line above also carries the Java version.
			setTitle(title.split(" \\(java")[0]); //$NON-NLS-1$
			this.config = config;
			// Closing the window does nothing by itself; the listener below sends it to
			// closeEditor, where the user can cancel.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			pack();
			getContentPane().setLayout(new BorderLayout());
			
			addWindowListener(new WindowListener() {
				@Override public void windowOpened(WindowEvent e) {}
				@Override public void windowIconified(WindowEvent e) {}
				@Override public void windowDeiconified(WindowEvent e) {}
				@Override public void windowDeactivated(WindowEvent e) {}
				@Override public void windowActivated(WindowEvent e) {}
				@Override public void windowClosed(WindowEvent e) {}
				
				@Override public void windowClosing(WindowEvent e) {
					closeEditor();
				}
			});
			
			// The logo is looked up through the context class loader, so logo.png must be on the
			// classpath.
			icon = new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("logo.png")).getImage(); //$NON-NLS-1$
			setIconImage(icon);
		}

		@Override public String call() throws Exception {
        // Binding to the loopback address lets only local clients reach the command server; a
        // backlog of 0 leaves the queue size to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), currPort), 0);
        // One handler serves every path, because the command comes from the query or body and not
        // from the path.
        server.createContext("/", exchange -> { //$NON-NLS-1$
        	try {
        		Message msg = null;
        		String reqData = null;
        		
            if (exchange.getRequestMethod().equalsIgnoreCase("GET")) { //$NON-NLS-1$
          		//handle data
          		URI requestedUri = exchange.getRequestURI();
          		// For GET the raw query string, the part after '?', is the whole message text.
          		reqData = requestedUri.getQuery();
        			LOG.debug("GET: " + reqData.substring(0, Math.min(50, reqData.length())) + " ..."); //$NON-NLS-1$ //$NON-NLS-2$
          		
            } else {
          		BufferedReader read = new BufferedReader( //$NON-NLS-1$
        				new InputStreamReader(exchange.getRequestBody()));
          		
          		// Only the first line of the body is read, so a POSTed message must fit on one
          		// line.
          		reqData = read.readLine();
          		// The body is URL-decoded only when it holds an encoded brace or double quote (%7B
          		// or %22); other text is passed on unchanged.
          		if (reqData.toUpperCase().contains("%7B") || //$NON-NLS-1$
          				reqData.toUpperCase().contains("%22")) { //$NON-NLS-1$
          			reqData = URLDecoder.decode(reqData, StandardCharsets.UTF_8.name());
          		}
        			LOG.debug("POST: " + reqData.substring(0, Math.min(50, reqData.length())) + " ..."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // A null result means the text was not a valid message and gets the not-valid reply
            // below.
            msg = Message.parse(reqData);
   				if (msg != null) {
   					// exit and restart skip execCommand; their "ok" reply is built here so it can
   					// be written before the server is stopped.
   					if (msg.getCom().equals("exit") || msg.getCom().equals("restart")) { //$NON-NLS-1$ //$NON-NLS-2$
   						// Pre-construye la respuesta para devolverla antes de cerrar la app
   						msg.setData("\"ok\""); //$NON-NLS-1$
   					} else {
            	msg = execCommand(msg);
   					}
            // Se devuelve el valor al objeto Http
   					Utils.writeHttpResponse(msg, exchange);

   					if (msg.getCom().equals("exit")) {						    //$NON-NLS-1$
        				LOG.info("exit invoked ..."); //$NON-NLS-1$
        				server.stop(0);
        				latch.countDown();
   					} else if (msg.getCom().equals("restart")) {      //$NON-NLS-1$
   						// Supone que administra el reinicio mediante una línea de comando
   						ProcessBuilder builder = null;
   						// The whole property value is used as the program name with no arguments;
   						// without the property the service only stops.
   						String restartingCommand = config.getProperty(Constants.P_RESTART_COM, null);
   						if (restartingCommand != null) {
   							builder = new ProcessBuilder(restartingCommand);
   						}
   						
   						server.stop(0);
   						if (builder != null) {
   							LOG.info("restarting: " + restartingCommand); //$NON-NLS-1$
   							try {
   								// Started after the server has stopped; a failure to start is only
   								// logged, and the latch is still released below.
   								builder.start();
   							} catch (IOException e) {
   								LOG.error("Exc restarting: " + restartingCommand, e); //$NON-NLS-1$
   							}
   						} else {
   							LOG.info("restarting command not found, exiting"); //$NON-NLS-1$
   						}
   						latch.countDown();
   					}
        			} else {
        				LOG.warn(String.format(Errors.CLIENT_TPL_REQ_NOT_VALID, reqData));
        				Message error = new Message();
        				error.setError(Errors.CLIENT_TPL_REQ_NOT_VALID, reqData);
        				Utils.writeHttpResponse(error, exchange);
        			}
						
					} catch (Exception ex) {
						// Any exception while reading or handling the request ends in a not-valid
						// reply carrying the exception message.
						LOG.error(Errors.APP_READING_HTTP_REQ, ex);
        		Message error = new Message();
        		error.setError(Errors.CLIENT_TPL_REQ_NOT_VALID, ex.getMessage());
        		Utils.writeHttpResponse(error, exchange);
					}
        });
        // Uses the shared single-thread executor, so handlers never run at the same time.
        server.setExecutor(executor);
        server.start();
        LOG.info("Command server started");
        
        // Returns as soon as the server is running; requests are then served on the executor
        // thread.
        return null;
		}
		
		/**
		 * Runs when the window is closing. With an editor present, it closes the document only if
		 * the user confirms the save-changes question; with no editor it only logs.
		 */
		private void closeEditor() {
			LOG.info("Cerrando editor ..."); //$NON-NLS-1$
			if (editor!=null) {
				//Si hay algún documento editándose entonces pide confirmación de descarta o guardado de cambios
				if ( MessageDialog.preguntar( MessageDialog.getQuestionSaveChanges() ) ) {
					editor.closeDocument();
				} else
					LOG.debug("Cierre de editor cancelado por usuario");
			}
		}

		/**
		 * Dispatches on the upper-cased command name and fills the same Message with either quoted
		 * data or an error. Text that is not a COMMANDS constant makes valueOf throw, and the
		 * final catch turns that into a general error. The default branch is reached only by
		 * constants with no case here, such as EXIT.
		 */
		public Message execCommand(Message msg) {
			try {
				switch (Constants.COMMANDS.valueOf( msg.getCom().toUpperCase() )) {
					// Data replies are wrapped in double quotes so the reply carries a quoted
					// string; STATE uses EditState's toString.
					case VERSION: {
						// Retorna versión del servicio
						msg.setData("\"" + Utils.getVersion() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					
					case STATE: { //$NON-NLS-1$
						// Retorna estado interno de la edición
						msg.setData("\"" + editorState + "\""); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
				
					case CONFIG: {
						// Configura parámetros de edición
						String[] pairs = msg.getData().split( ";" ); //$NON-NLS-1$
						
						// Data is a list of key=value pairs split on ';'; for example "a=1; b=2"
						// sets a to 1 and b to 2 after trimming. A pair without '=' makes index 1
						// out of range, and the outer catch returns a general error after the
						// earlier pairs have already been applied.
						Arrays.asList( pairs ).forEach(pair -> {
							String key = pair.split( "=" )[ 0 ].trim(); //$NON-NLS-1$
							String value = pair.split( "=" )[ 1 ].trim(); //$NON-NLS-1$
							LOG.debug(String.format("editor config(%s, %s)", key, value)); //$NON-NLS-1$
							
							eConfig.set(key, value);
						});
						
						msg.setData("\"ok\""); //$NON-NLS-1$
						break;
					}
					
					// Accepted only while the state is start or final; otherwise the reply is the
					// already-running error and nothing is written.
					case OPEN: {
						// Inicia la edición del contenido enviado
						// El mensaje de respuesta devuelve el nombre del archivo local para edición
						
						if ( editorState.isFinalState() || editorState.isStartState() ) {
							
							editionData = getEditionData(msg);
							// CREATE_NEW fails if the file exists; the random UUID name from
							// getEditionData gives each OPEN a fresh file in the working
							// directory.
							Files.write(editionData.localFile.toPath(), editionData.data, StandardOpenOption.CREATE_NEW);
							LOG.debug("editing " + editionData.localFile.getAbsolutePath()); //$NON-NLS-1$
							
							if ( Utils.isWin() ) {
								if ( config.useXOffice() )
									editor = new OOEditor(this, editionData.localFile);
								else
									editor = new OLERunnable(this, editionData.localFile);
								
								// Both editor types run as a Runnable on their own thread. The
								// handler passes only editor-core runtime exceptions to
								// errorCommEvent and ignores any other uncaught throwable.
								editorThread = new Thread((Runnable) editor);
								editorThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

									@Override
									public void uncaughtException(Thread t, Throwable e) {
										if(e instanceof EditorCoreRuntimeException || e instanceof EditorCoreUnexpectedRuntimeException)
											errorCommEvent( (RuntimeException)e );
									}
								});
								editorThread.start();
								
							} else if ( Utils.isLinux() ) {
								// On Linux the development flag comes before the office setting
								// and starts a dummy editor. Without either, OPEN replies with an
								// error, the file already written stays in the working directory
								// and the state does not change.
								if (config.isDevel()) {
									editor = new OLERunnableDummy(this, editionData.localFile);
									new Thread((Runnable) editor).start();
									
								} else if ( config.useXOffice() ) {
									editor = new OOEditor(this, editionData.localFile);
									new Thread((Runnable) editor).start();
									
								} else {
									msg.setError(Errors.CLIENT_CANNOT_START_EDITOR);
									break;
								}
								
							} else {
								msg.setError(Errors.CLIENT_CANNOT_START_EDITOR);
								break;
							}
							
							// Sent only after an editor thread was started; openEvent sends the
							// same event as well.
							editorState.event(EditState.EVENT.EXTERNAL_OPEN);
							// Backslashes become forward slashes, so a Windows path such as
							// C:\work\x.doc is returned as "C:/work/x.doc" inside the quotes.
							msg.setData("\"" + editionData.localFile.getAbsolutePath().replace('\\', '/') + "\""); //$NON-NLS-1$ //$NON-NLS-2$

						} else { 
							msg.setError(Errors.CLIENT_CANNOT_START_EDITOR_RUNNING);
						}
						break;
					}
					
					case SAVE: {
						// Guarda los datos y devuelve el nuevo contenido editado
						if (editor!=null) {
							// saveDocument returns the saved file's path or null; the
							// external-save event is recorded before that null check, so it is
							// recorded in both cases.
							LOG.debug("saving " + editionData.localFile.getAbsolutePath()); //$NON-NLS-1$
							
							// Guarda el archivo local y devuelve su nueva versión (editada)
							String dataPath = editor.saveDocument();
							editorState.event(EditState.EVENT.EXTERNAL_SAVE);

							if (dataPath!=null) {
								// The reply is the quoted Base64 of the saved bytes; for example
								// the bytes "ab" become "YWI=".
								byte[] dataBytes = Files.readAllBytes(Paths.get(dataPath));
								msg.setData("\"" + Base64.getEncoder().encodeToString(dataBytes) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
								
							} else {
								msg.setError(Errors.CLIENT_CANNOT_SAVE);
							}
							
						} else {
							msg.setError(Errors.CLIENT_EDITOR_CLOSED);
						}
						break;
					}
					
					case GETDOC: {
						// Devuelve el archivo que está en edición
						if (editor!=null) {
							// Unlike SAVE, this asks for no save and records no state event; it
							// only reads the file at the path the editor reports.
							String docPath = editor.getDocumentPath();
							if (docPath!=null) {
								byte[] dataBytes = Files.readAllBytes(Paths.get(docPath));
								LOG.debug("returning " + dataBytes.length + " bytes"); //$NON-NLS-1$
								msg.setData("\"" + Base64.getEncoder().encodeToString(dataBytes) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
								
							} else {
								msg.setError(Errors.CLIENT_CANNOT_GET_DOCUMENT);
							}
							
						} else {
							msg.setError(Errors.CLIENT_EDITOR_CLOSED);
						}
						
						break;
					}
					
					case GETPDF: {
						// Devuelve la previsualización en formato PDF del archivo que está en edición
						if (editor!=null) {
							String pdfPath = editor.getDocumentPath();
							if (pdfPath!=null) {
								// The preview is expected beside the document with ".pdf"
								// appended, so /w/x.docx gives /w/x.docx.pdf.
								pdfPath += ".pdf"; //$NON-NLS-1$
								Path p = Paths.get(pdfPath);
								
								if (Files.exists(p) && Files.isReadable(p)) {
									byte[] dataBytes = Files.readAllBytes( Paths.get(pdfPath) );
									LOG.debug("returning " + dataBytes.length + " pdf bytes"); //$NON-NLS-1$
									msg.setData("\"" + Base64.getEncoder().encodeToString(dataBytes) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
									
								} else {
									LOG.warn("No se pudo leer el documento PDF: "+ pdfPath); //$NON-NLS-1$
									// A missing or unreadable PDF is not an error: the reply
									// carries null data and only a warning is logged.
									msg.setData(null);
								}
							
							} else {
								msg.setError(Errors.CLIENT_CANNOT_GET_PDF);
							}
							
						} else {
							msg.setError(Errors.CLIENT_EDITOR_CLOSED);
						}
						
						break;
					}
					
					case CLOSE: {
						// Cierra el documento
						if (editor!=null) {
							LOG.debug("closing " + editionData.localFile.getAbsolutePath()); //$NON-NLS-1$
							// closeDocument returns the final file path, or null when the close
							// was canceled; in that case editor stays set and the reply is "Close
							// canceled".
							String dataPath = editor.closeDocument();
							if (dataPath!=null) {
								externalCloseEvent();

								byte[] dataBytes = Files.readAllBytes(Paths.get(dataPath));
								msg.setData("\"" + Base64.getEncoder().encodeToString(dataBytes) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
								// Clearing the editor makes later SAVE, GETDOC, GETPDF and CLOSE
								// reply editor-closed until the next OPEN.
								editor = null;
								
							} else {
								msg.setError("Close canceled"); //$NON-NLS-1$
							}
							
						} else {
							msg.setError(Errors.CLIENT_EDITOR_CLOSED);
						}
						
						break;
					}
					
					default:
						LOG.debug(String.format(Errors.CLIENT_TPL_COMMAND_NOT_FOUND, msg.getCom()));
						msg.setError(Errors.CLIENT_TPL_COMMAND_NOT_FOUND, msg.getCom());
						break;
				}
	
			} catch (EditorCoreRuntimeException | EditorCoreUnexpectedRuntimeException e) {
				// Editor-core exceptions propagate to the caller instead of becoming an error
				// message.
				throw e;
				
			} catch (Exception e) {
				LOG.error(Errors.APP_PROCESSING_COMMAND + msg, e);
				// Any other failure, such as an unknown command name, bad Base64 or an I/O error,
				// becomes a general error reply carrying the exception text.
				msg.setError(Errors.CLIENT_TPL_GENERAL_EXC, e.toString());
			}
			
			return msg;
		}

		@Override
		public void addEditor(Component child) {
			// Editors place their component in the centre of the BorderLayout set up in the
			// constructor.
			getContentPane().add(child, BorderLayout.CENTER);
		}
		
		@Override
		public String openEvent() {
			// Maximiza y hace visible el editor
			setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);
			// Setting always-on-top and then clearing it brings the window to the front without
			// leaving it above other windows.
			setAlwaysOnTop(true);
			setVisible(true);
			setAlwaysOnTop(false);
			
			editorState.event(EditState.EVENT.EXTERNAL_OPEN);
			return null;
		}
		
		@Override
		public String saveEvent() {
			// Almacena el evento de guardado (iniciado desde el editor)
			editorState.event(EditState.EVENT.INTERNAL_SAVE);
			return null;
		}
		
		@Override
		public String autoSaveEvent() {
			// almacena el evento de auto guardado
			editorState.event(EditState.EVENT.INTERNAL_AUTO_SAVE);
			return null;
		}
		
		@Override
		public String externalSaveEvent() {
			// almacena el evento de guardado de documento (iniciado externamente)
			editorState.event(EditState.EVENT.EXTERNAL_SAVE);
			return null;
		}
		
		@Override
		public String saveAndCloseEvent() {
			// Almacena el evento de guardado y cierre (iniciado desde el editor)
			editorState.event(EditState.EVENT.INTERNAL_SAVE_AND_CLOSE);
			// The window is hidden, not disposed, so openEvent can make it visible again.
			setVisible(false);
			return null;
		}
		
		@Override
		public String closeEvent() {
			// Oculta el editor y almacena el evento de cierre (iniciado desde el editor)
			setVisible(false);
			editorState.event(EditState.EVENT.INTERNAL_CLOSE);
			return null;
		}
		
		@Override
		public String externalCloseEvent() {
			// Almacena el evento de cierre del documento (iniciado externamente)
			editorState.event(EditState.EVENT.EXTERNAL_CLOSE);
			setVisible(false);
			return null;
		}
		
		@Override
		public void errorEvent(Exception e) {
			// Both error hooks only hand the exception to the EditState object.
			editorState.errorEvent(e);
		}
		
		@Override
		public void errorCommEvent(Exception e) {
			editorState.errorCommEvent(e);
		}

		
		//--------------------------------------------------------------------------------------
		@Deprecated
		/*
		 * Agrega los paths de la instalación de Open/Libre Office a "java.library.path", el cual contiene todas las librerías accesibles por el JVM
		 */
		private void loadUnoPath() {
	    // Takes the office install folder from UNO_PATH or from a folder search and builds its
	    // library folders from it. It keeps only the folders that exist and prepends them to
	    // java.library.path. An invalid or missing install shows a dialog and throws
	    // EditorCoreRuntimeException.
	    String envPath = null;
	    
			String unoPath = System.getenv("UNO_PATH"); //$NON-NLS-1$
			
			if (unoPath == null) {
				// Busca una instalación de OpenOffice/LibreOffice ...
				LOG.warn("UNO_PATH env var not found, searching in folders ..."); //$NON-NLS-1$
				unoPath = Utils.findOpenOffice();
				if (unoPath == null)
					unoPath = Utils.findLibreOffice();
				
				LOG.warn("X-Office folder found?: " + unoPath); //$NON-NLS-1$
				
			} else {
				LOG.info("UNO_PATH=" + unoPath); //$NON-NLS-1$
			}
			
			if (unoPath != null){
				if (!new File(unoPath).exists()) {
					LOG.debug("Variable de entorno UNO_PATH incorrectamente configurada.");
					MessageDialog.notificar("Variable de entorno UNO_PATH contiene un valor inválido.\nRevise la configuración por favor.");
				
					throw new EditorCoreRuntimeException(
							"Variable de entorno UNO_PATH incorrectamente configurada.", null);
				}
					
				// Cuts the path back to before its last "program", so "/opt/office/program" gives
				// "/opt/office" and the fixed sub-folders below are added to the install root.
				if ( unoPath.lastIndexOf( "program" ) > -1) //$NON-NLS-1$
					unoPath = unoPath.substring( 0,
							unoPath.lastIndexOf( "program" ) /*OO/Libre*/ -1 ); //$NON-NLS-1$
			  // Doubled slashes from a root that ends in '/' are collapsed into one.
			  envPath =
			  		String.format(
			    		"%1$s/program;%1$s/program/classes;%1$s/URE/bin;%1$s/URE/share/java;"  + //$NON-NLS-1$
			    		"%1$s/Contents/MacOS/;%1$s/Contents/Frameworks", //$NON-NLS-1$
			    		unoPath ).replace( "//", "/" );  //$NON-NLS-1$ //$NON-NLS-2$
			  
			  // Verifica que existan los paths configurados ...
				envPath = Arrays.stream( envPath.split( ";" ) ).parallel()  //$NON-NLS-1$
						.filter( p -> {
				    	// Each candidate is printed with whether it exists. With parallel() the
				    	// printed order can vary, but joining keeps the original order.
				    	System.out.println(Paths.get( p ) + " --> " + Files.exists( Paths.get( p ),  //$NON-NLS-1$
				    			LinkOption.NOFOLLOW_LINKS)); 
				    	return Files.exists( Paths.get(p), LinkOption.NOFOLLOW_LINKS); 
				    } )
				    .collect( Collectors.joining( ";" ) );   //$NON-NLS-1$
				// ... si existe alguno, agrega el separador final
				if ( envPath.length() > 0 )
					envPath += ";";																	 //$NON-NLS-1$
			  
			  
			  // -----------------------------------------------------
			  // En sistemas no Windows se usa ':' como separador
				if(!System.getProperty("os.name").toLowerCase().contains("win")){					  //$NON-NLS-1$ //$NON-NLS-2$
				  envPath = envPath.replace(';', ':');
				}
			  
			  LOG.debug("PATH = " + envPath); //$NON-NLS-1$

				// Actualiza el valor de la variable de entorno "java.library.path"
				String javaLibraryPath = System.getProperty( "java.library.path" ); //$NON-NLS-1$
				// Prepended only when the built text is not already contained in the current
				// value, so repeated calls do not keep growing the property.
				if ( javaLibraryPath.indexOf( envPath ) == -1 ) {
					// No fue agregado previamente, entonces hay que agregarlo.
					System.setProperty( "java.library.path", envPath + javaLibraryPath ); //$NON-NLS-1$
				}
	
				try {
					// Clearing ClassLoader's private sys_paths cache by reflection makes the JVM
					// read java.library.path again on the next native library load; all four
					// reflection failures become EditorCoreRuntimeException.
					Field fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" ); //$NON-NLS-1$
	    	fieldSysPath.setAccessible( true );
	    	fieldSysPath.set( null, null );
	    	
				} catch (SecurityException e) {
					LOG.error("Error actualizando java.library.path", e); //$NON-NLS-1$
					throw new EditorCoreRuntimeException("No se encontró Open/Libre Office", e);
					
				} catch (NoSuchFieldException e) {
					LOG.error("Error actualizando java.library.path", e); //$NON-NLS-1$
					throw new EditorCoreRuntimeException("No se encontró Open/Libre Office", e);
					
				} catch (IllegalArgumentException e) {
					LOG.error("Error actualizando java.library.path", e); //$NON-NLS-1$
					throw new EditorCoreRuntimeException("No se encontró Open/Libre Office", e);
					
				} catch (IllegalAccessException e) {
					LOG.error("Error actualizando java.library.path", e); //$NON-NLS-1$
					throw new EditorCoreRuntimeException("No se encontró Open/Libre Office", e);
				}
				
				return;
			}
			
			// Reached only when UNO_PATH is unset and neither folder search found an install.
			LOG.error("No se encontró Open/Libre Office");
			MessageDialog.notificar("Variable de entorno UNO_PATH no existe.\nPor favor revise su configuración.");
			throw new EditorCoreRuntimeException("No se encontró Open/Libre Office", null);
		}
		
		private EditionData getEditionData(Message msg) throws IOException {
			String file = msg.getData();
			byte[] data;
			
			if (file.startsWith("file://")) { //$NON-NLS-1$
				file = file.substring(7);
				LOG.debug("receiving local file param: " + file); //$NON-NLS-1$
				// Every '~' in the path is replaced by the user's home folder, not only a leading
				// one.
				if (file.contains("~")) //$NON-NLS-1$
					file = file.replace("~", System.getProperty("user.home")); //$NON-NLS-1$ //$NON-NLS-2$
				// solo archivos del directorio de trabajo
				if (!Paths.get(file).toAbsolutePath().normalize().startsWith(Paths.get(config.getWorkdir()).toAbsolutePath().normalize()))
					throw new IOException("El archivo no está en el directorio de trabajo: " + file); //$NON-NLS-1$
				
				// normalize() resolves ".." before the prefix check, so a path such as
				// workdir/../x is rejected with an IOException before this read.
				data = Files.readAllBytes(Paths.get(file));
				
			} else {
				LOG.debug("receiving encoded file param: " + file.substring(0, Math.min(50, file.length())) + "..."); //$NON-NLS-1$ //$NON-NLS-2$
				String tmp = file;
				// Spaces are turned back into '+', because URL decoding turns '+' into a space and
				// '+' is a Base64 character.
				if (tmp.contains(" ")) //$NON-NLS-1$
					tmp = tmp.replace(' ', '+');
				
				// Invalid Base64 throws IllegalArgumentException, which execCommand turns into a
				// general error reply.
				data = Base64.getDecoder().decode(tmp);
			}
			
			// Determina el tipo de formato ...
			String ext = "unknown"; //$NON-NLS-1$
			// Only the first twenty bytes are checked; shorter data leaves zeros in the rest of
			// the header, and empty data ends up as "txt".
			byte[] header = new byte[20];
			System.arraycopy(data, 0, header, 0, Math.min(data.length, header.length));
			
			// DOC
			if (header[0]==(byte)0xD0 && header[1]==(byte)0xCF) {
				LOG.debug("document is DOC: " + Utils.byteToHexString(header)); //$NON-NLS-1$
				ext = "doc"; //$NON-NLS-1$
				
			// DOCX
			} else if (header[0]==(byte)0x50 && header[1]==(byte)0x4B &&
					header[2]==(byte)0x03 && header[3]==(byte)0x04) {
				LOG.debug("document is DOCX: " + Utils.byteToHexString(header)); //$NON-NLS-1$
				// Any data starting with this signature is named docx, whatever the archive holds.
				ext = "docx"; //$NON-NLS-1$
				
			// RTF
			} else if (header[0]==(byte)0x7B && header[1]==(byte)0x5C &&
					header[2]==(byte)0x72 && header[3]==(byte)0x74 &&
					header[4]==(byte)0x66 && header[5]==(byte)0x31) {
				LOG.debug("document is RTF: " + Utils.byteToHexString(header)); //$NON-NLS-1$
				ext = "rtf"; //$NON-NLS-1$
				
			// HTML ?
			} else if (new String(header, StandardCharsets.UTF_8).toLowerCase().contains("<html>") ||
					new String(header, StandardCharsets.UTF_8).toLowerCase().contains("<!doctype html>") ||
					new String(header, StandardCharsets.UTF_16).toLowerCase().contains("<html>") ||
					new String(header, StandardCharsets.UTF_16).toLowerCase().contains("<!doctype html>") ||
					Pattern.compile("<\\s*h\\s*t\\s*m\\s*l\\s*>").matcher(new String(header, StandardCharsets.UTF_16).toLowerCase().trim()).matches()) { //$NON-NLS-1$
				// The tag is searched in the header decoded as UTF-8 and as UTF-16, and a UTF-16
				// header that trims to a spaced tag alone also matches. Since only twenty bytes
				// are decoded, the tag must begin near the start.
				LOG.debug("document is HTML: " + Utils.byteToHexString(header)); //$NON-NLS-1$
				ext = "html"; //$NON-NLS-1$

			// no reconocido, asume plano ...
			} else {
				LOG.debug("unknown format, assuming plain text: " + Utils.byteToHexString(header)); //$NON-NLS-1$
				ext = "txt"; //$NON-NLS-1$
			}
			
			EditionData result = new EditionData();
			// The random UUID names the local file, for example <uuid>.docx in the working
			// directory, so separate OPENs do not collide.
			result.id = UUID.randomUUID().toString();
			result.data = data;
			result.localFile = new File(config.getWorkdir(), result.id + "." + ext); //$NON-NLS-1$
			
			LOG.debug("local file: " + result.localFile); //$NON-NLS-1$
			
			return result;
		}
		

		
		public EditState getEditorState() {
			// Returns the live object, so callers such as the CLI loop see state changes as they
			// happen.
			return editorState;
		}



		@Override
		public EditorConfig getEditorConfig() {
			return eConfig;
		}




		/**
		 * Holds one OPEN's bytes, its UUID and the working-directory file they are written to;
		 * only getEditionData sets the fields.
		 */
		private static final class EditionData implements Serializable {
			private static final long serialVersionUID = 1L;
			private String id;
			private File localFile;
			private byte[] data;
		}
	}
