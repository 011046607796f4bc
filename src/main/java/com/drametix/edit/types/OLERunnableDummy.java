package com.drametix.edit.types;

import com.drametix.edit.api.NativeEditorApi;
import com.drametix.edit.api.NativeEditorParent;
import com.drametix.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.eclipse.swt.layout.GridData;

public class OLERunnableDummy extends NativeEditorApi implements Runnable {

	private static final long serialVersionUID = 1L;

	public static final Logger LOG = Logger.getLogger(OLERunnableDummy.class);
	
	/**
	 * Interval in seconds, static and mutable, so a change affects every instance; checkTime
	 * multiplies it by 1000 and checkTimeAutoGuardar by 10000.
	 */
	public static int INTERVALO_COPIA_LOCAL = 60;

	private JPanel pane = new JPanel();
	
	private JTextArea textArea = new JTextArea();

	private JToolBar toolBar;

	private JButton itemUpdate;

	private JButton itemUpdateAndClose;

	private BufferedImage imageUpdate = null;

	private BufferedImage imageUpdateAndClose = null;

	/**
	 * Volatile because the loop in run() reads it on the editor thread while toolbar listeners and
	 * stopAction may clear it from other threads.
	 */
	private volatile boolean running = false;

	private Date dateFileLocal = null;
	
	private Date dateAutoGuardar = null;
	
	public OLERunnableDummy(NativeEditorParent parent, File file) {
		super(parent, file);
	}

	public void run() {
		log("Iniciando editor ...");
		running = true;
		constructGUI();
		openDocument();
		// The loop has no pause of its own; it ends only when stopAction, closeDocument or
		// saveAndCloseDocument sets running to false.
		while(running){
			checkTime();
			checkTimeAutoGuardar();
		}
		log("Editor finalizado.-");
	}

	/**
	 * Needs constructGUI to have run first, since it enables itemUpdateAndClose; a null button
	 * raises an exception that the catch only logs, and openEvent is still fired.
	 */
	public String openDocument() {
		
		return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			log("Editando ...");
			try {
				itemUpdateAndClose.setEnabled(true);
				textArea.append("openDocument\n");
				log("Archivo \"" + document + "\" obtenido y listo para edición");
			} catch (Exception e) {
				logError("No se pudo obtener el archivo '" + document + "': " + e.getMessage());
			}
			appParent.openEvent();
			return document.getAbsolutePath();
		});
	}

	/**
	 * Renames the document to "<name>.bck" and straight back to its original name, ignoring both
	 * renameTo results, then reports a save to the parent.
	 */
	protected void updateAction(){
		
        AccessController.doPrivileged((PrivilegedAction<String>) () -> {
        	log("UPDATE ACTION:: guardando y convirtiendo archivo en edición ...");
    		File tempFile = new File(document + ".bck");
			document.renameTo(tempFile);
    		
			log(String.format("UPDATE ACTION:: guardando ...%n" +
					"CONVERT TEMP FILE:: Creando archivo %s", document.getAbsolutePath()));
			tempFile.renameTo(document);
			textArea.append("updateAction\n");
			appParent.saveEvent();
			
			return "";
        });
		
	}

	/**
	 * isOleDocumentDirty always returns true, so the save question is asked on every stop; after
	 * the two-second pause the editor is disposed and the run loop is released, but an interrupted
	 * sleep returns false with running still true.
	 */
	public boolean stopAction() {

		if (isOleDocumentDirty() && com.drametix.types.MessageDialog.preguntar("Desea guardar antes de cerrar el editor?")) {
			saveDocument();
		}

		try {
			Thread.sleep(2000);
			dispose();
			running = false;
			return true;
		} catch (Exception e) {
			LOG.warn("ignored exc: " + e);			
			return false;
		}

	}

	public boolean isOleDocumentDirty(){return true;}
	
	public synchronized void dispose() {
		log("DISPOSE:: Terminando OLERunnable ...");
		
			if(textArea != null)
			textArea.setText("");
			
			log("DISPOSE:: OLERunnable TERMINADO.-");
		
	}
	
	public void constructGUI() {

		// Replaces the text area created with the field, so only text logged after this line
		// appears in the panel that is shown.
		textArea = new JTextArea("Constructing gui ...\n");
		
		pane.setLayout(new BorderLayout());
		pane.add(textArea, BorderLayout.CENTER);

		log("THREAD" + Thread.currentThread().getName());

		try (InputStream update = getClass().getResourceAsStream("/guardar.png");
				InputStream updateAndClose = getClass().getResourceAsStream("/guardarCerrar.png")) {
			imageUpdate = ImageIO.read(update);
			imageUpdateAndClose = ImageIO.read(updateAndClose);
		} catch (IOException e1) {
			logError("Can't read icons: " + e1);
		}

		Color white = new Color(255, 255, 255);
		toolBar = new JToolBar();
		toolBar.setBackground(white);
		itemUpdate = new JButton();
		itemUpdate.setIcon(new ImageIcon(imageUpdate));
		itemUpdate.setEnabled(true);
		itemUpdate.addActionListener(e -> {
			saveDocument();
			updateAction();
		});
		itemUpdateAndClose = new JButton();
		itemUpdateAndClose.setIcon(new ImageIcon(imageUpdateAndClose));
		// Stays disabled until openDocument enables it, so save-and-close is only offered once a
		// document has been opened.
		itemUpdateAndClose.setEnabled(false);
		itemUpdateAndClose.addActionListener(e -> {
			saveDocument();
			closeDocument();
		});
		toolBar.add(itemUpdate);
		toolBar.add(itemUpdateAndClose);

		pane.add(toolBar, BorderLayout.NORTH);
		appParent.add(pane, BorderLayout.CENTER);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		
		appParent.validate();
	}

	public String saveDocument() {
		
		return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			log("Se guardó el documento");
			textArea.append("saveDocument\n");
			return document.getAbsolutePath();
		});
	}
	
	protected Path getSaveFileLocalPath(){
		
		String fileName = document.getName();
		
        String path = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
        	String userHome = System.getProperty("user.home");
        	File dir = new File(userHome + "\\eje");
        	if(!dir.exists())
        		dir.mkdir();
        	
        	
        	return dir.getAbsolutePath();
        });
        
        return Paths.get(path, fileName);
	}
	
	// Saves the document once a minute has passed since the last save.
	private void checkTime(){
		
		// Starting the clock on the first call delays the first save by a full interval instead of
		// saving at once.
		if(dateFileLocal==null)
			dateFileLocal = new Date();
		
		long elapsed = System.currentTimeMillis() - dateFileLocal.getTime();
		
		// With the default 60 the limit is 60000 ms, so an elapsed time of 60001 ms triggers a
		// save and restarts the clock.
		if(elapsed > (INTERVALO_COPIA_LOCAL * 1000L)){
			
			saveDocument();
			dateFileLocal = new Date();

		}
		
	}

	// Runs the update action once ten minutes have passed since the last one.
	private void checkTimeAutoGuardar(){
		
		if(dateAutoGuardar==null)
			dateAutoGuardar = new Date();
		
		long elapsed = System.currentTimeMillis() - dateAutoGuardar.getTime();
		
		// With the default 60 this is 600000 ms, ten minutes; the first call only starts the
		// clock, as in checkTime.
		if(elapsed > (10 * INTERVALO_COPIA_LOCAL * 1000)){
			
			updateAction();
			dateAutoGuardar = new Date();

		}
		
	}

	
	@Override
	public String closeDocument() {
		return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			log("UPDATE ACTION:: guardando y convirtiendo archivo en edición ...");
    		File tempFile = new File(document + ".bck");
			document.renameTo(tempFile);
			
			log("UPDATE ACTION:: guardando ...");
			
			log("CONVERT TEMP FILE:: Creando archivo " + document.getAbsolutePath() + ".wrd2003");
			
			tempFile.renameTo(document);
			
			appParent.closeEvent();
			dispose();
			running = false;
	
			return document.getAbsolutePath();
		});
		
	}

	/**
	 * Differs from closeDocument only in firing saveAndCloseEvent on the parent instead of
	 * closeEvent.
	 */
	public String saveAndCloseDocument() {
		return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			log("SAVE AND CLOSE ACTION:: guardando y convirtiendo archivo en edición ...");
    		File tempFile = new File(document + ".bck");
			document.renameTo(tempFile);
			
			log("SAVE AND CLOSE ACTION:: guardando ...");
			
			log("CONVERT TEMP FILE:: Creando archivo " + document.getAbsolutePath() + ".wrd2003");
			
			tempFile.renameTo(document);
			
			appParent.saveAndCloseEvent();
			dispose();
			running = false;
	
			return document.getAbsolutePath();
		});
		
	}

	/**
	 * Writes to the class logger and, when the text area exists, also shows the line in the panel.
	 */
	private void log(String msg){
		
		LOG.info(msg);
		
		if(textArea != null){
			
			textArea.append(msg+'\n');
			
		}

	}

	private void logError(String msg){
		
		LOG.error(msg);

		if(textArea != null){
			
			textArea.append("ERROR: " + msg+'\n');
			
		}
		
	}

	@Override
	public boolean saveAsPdf() {
		return true;
	}

	@Override
	public boolean isEditorResponsive() {
		return true;
	}

}
