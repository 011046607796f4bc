/*
 * Embeds an office suite window through OOoBean so the parent can edit a document, and writes it
 * back to disk in a format chosen by file extension. run() builds the toolbar and places the bean,
 * loads the document, saves it once and reports an auto-save to the parent. Every save also
 * exports a PDF copy beside the document. Closing stops the bean connection and ends the office
 * process through a second local connection; dispose then drops the bean, so no document operation
 * works afterwards.
 */
package com.drametix.edit.types;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.comp.beans.LocalOfficeConnection;
import com.sun.star.comp.beans.NoConnectionException;
import com.sun.star.comp.beans.NoDocumentException;
import com.sun.star.comp.beans.OOoBean;
import com.sun.star.comp.beans.SystemWindowException;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XLayoutManager;
import com.sun.star.lang.DisposedException;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.drametix.edit.api.NativeEditorApi;
import com.drametix.edit.api.NativeEditorParent;
import com.drametix.edit.exception.EditorCoreRuntimeException;
import com.drametix.types.Errors;
import com.drametix.utils.Logger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class OOEditor extends NativeEditorApi implements Runnable {
	
	/**
	 * Office filter names, passed as the "FilterName" store property to select the output format.
	 */
	public static final String MICROSOFT_WORD_DOCX = "MS Word 2007 XML"; //DOCX
	public static final String MICROSOFT_WORD_97 = "MS Word 97";
	public static final String MICROSOFT_EXCEL_97 = "MS Excel 97";
	public static final String TEXT = "Text";
	public static final String RTF = "Rich Text Format";
	public static final String PDF = "writer_pdf_Export";
	
	public static final Logger LOG = Logger.getLogger(OOEditor.class);

	protected boolean dirty = true;

	protected boolean initialized = false;

	private OOoBean ooBean;

	private JButton itemUpdate = null;

	private JButton itemUpdateAndClose = null;
	
	/**
	 * Load OOEditor from NativeEditorParent
	 */
	public OOEditor(NativeEditorParent parent, File file) {

		super(parent, file);

		ooBean = new OOoBean();

		LOG.debug(String.format("java.library.path:: %s\nUNO_PATH:: %s", System.getProperty("java.library.path"),
				System.getenv("UNO_PATH")));

	}

	public static String toURL(File file) throws MalformedURLException{
		
			return "file://"+file.toURI().toURL().getPath();
	}

		
	public void run() {		

		LOG.info("Iniciando editor ...");

		constructGUI();

		// Only Errors are caught here; the EditorCoreRuntimeException that openDocument throws
		// passes through without errorEvent, and in both cases initialized stays false.
		try {
			openDocument();
			saveDocument();
			appParent.autoSaveEvent();
		} catch (Error e) {
			appParent.errorEvent(new RuntimeException(e));
			LOG.error("ERROR opening " + document, e);
			throw new EditorCoreRuntimeException("ERROR opening " + document, e);
		}

		initialized = true;

	}

	public String saveDocument() {

		LOG.info("UPDATE ACTION:: guardando ...");

		String filename = document.getName();
		
		try {

			PropertyValue[] storeProps = new PropertyValue[1];
			storeProps[0] = new PropertyValue();
			storeProps[0].Name = "FilterName";
			// Checks run in this order with no dot in the suffix, so "a.docx" fails the "doc" test
			// and reaches the docx branch, while unknown suffixes fall back to Word 97.
			if (filename.toLowerCase().endsWith("doc")) {
				storeProps[0].Value = MICROSOFT_WORD_97;
			} else if (filename.toLowerCase().endsWith("pdf")) {
				storeProps[0].Value = PDF;
			} else if (filename.toLowerCase().endsWith("txt")) {
				storeProps[0].Value = TEXT;
			} else if (filename.toLowerCase().endsWith("xls")) {
				storeProps[0].Value = MICROSOFT_EXCEL_97;
			} else if (filename.toLowerCase().endsWith("rtf")) {
				storeProps[0].Value = RTF;
			} else if (filename.toLowerCase().endsWith("docx")) {
				storeProps[0].Value = MICROSOFT_WORD_DOCX;
			} else {
				LOG.warn("Extensión de archivo inesperada para " + filename + ", asumiendo formato DOC-97");
				storeProps[0].Value = MICROSOFT_WORD_97;
			}
			
			// Writes over the document's own file; a failure is reported to the parent and logged,
			// but the path is returned as if saved.
			ooBean.storeToURL(toURL( document ), storeProps );

			// The PDF copy is written on every save; its boolean result is only used for a debug
			// line.
			if(saveAsPdf())
				LOG.debug("documento guardado como PDF");

		} catch (com.sun.star.lang.IllegalArgumentException ie) {
			appParent.errorEvent(ie);
			LOG.error("No se pudo guardar el archivo", ie);
		} catch (NoConnectionException ne) {
			appParent.errorEvent(ne);
			LOG.error("No se pudo conectar a la instancia de OOffice", ne);
		} catch (NoDocumentException nde) {
			appParent.errorEvent(nde);
			LOG.error("No se se encontraron datos", nde);
		} catch (IOException io) {
			appParent.errorEvent(io);
			LOG.error("Error de E/S", io);
		}

		return document.getAbsolutePath();
	}

	public boolean saveAsPdf(){

		// For /tmp/a.doc the copy is /tmp/a.doc.pdf; after dispose has cleared ooBean, the
		// NullPointerException is caught and false is returned.
		String pdf = document.getAbsolutePath() + ".pdf";
		LOG.info("SAVEASPDF ACTION:: guardando ...");
		
		try {
			
			PropertyValue[] storeProps = new PropertyValue[1];
			storeProps[0] = new PropertyValue();
			storeProps[0].Name = "FilterName";
			storeProps[0].Value = PDF;
			
			ooBean.storeToURL(toURL( new File(pdf) ), storeProps );

		
			return true;
			
		} catch (NullPointerException | com.sun.star.lang.IllegalArgumentException | NoConnectionException | IOException | NoDocumentException e) {
			
			LOG.error("Cannot save PDF '"+pdf+"'", e);
			
			return false;
			
		}
		
	}

	public String closeDocument() {
		
		appParent.setVisible(false);
		LOG.info("CLOSE ACTION:: guardando y convirtiendo archivo en edición ...");
		
		try{
			LOG.info("CLOSE:: Cerrando OOEditor ...");
		
			// Exceptions from here on are swallowed, and the finally block still sends closeEvent
			// and runs dispose.
			ooBean.stopOOoConnection();

			// OOoBean veta el cierre de la oficina mientras está conectado: se termina por una conexión propia
			XComponentContext context = new LocalOfficeConnection().getComponentContext();
			XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class,
					context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context));

			if (xDesktop != null) {
				xDesktop.terminate();
			}
			
			LOG.info("DISPOSE:: OOEditor TERMINADO.-");
			
		} catch (Exception e) {
		} finally{
			appParent.closeEvent();
			dispose();
		}
			
		return document.getAbsolutePath();
	}

	public synchronized void dispose() {
		
		LOG.info("DISPOSE:: Terminando OOEditor ...");
		
		// A second call finds ooBean null; the NullPointerException is caught, so only the log
		// lines run.
		XDesktop xDesktop=null;
		
		try {
			xDesktop = ooBean.getOOoDesktop();
			ooBean.stopOOoConnection();
			if (xDesktop != null) {
				try{
					xDesktop.terminate();
				}catch (DisposedException e) {
				}
			}

		} catch (NoConnectionException | NullPointerException e) {
		}
		
		ooBean = null;
		
		LOG.info("DISPOSE:: OOEditor TERMINADO.-");
		
	}

	/**
	 * Must run before openDocument, which sets the enabled state of both buttons this method
	 * creates.
	 */
	public void constructGUI() {
		
		final ImageIcon imageUpdate = new ImageIcon(OOEditor.class.getResource("/guardar.png"));
		final ImageIcon imageUpdateAndClose = new ImageIcon(OOEditor.class.getResource("/guardarCerrar.png"));
		final JToolBar toolbar = new JToolBar();
		itemUpdate = new JButton(imageUpdate);
		itemUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveDocument();
				appParent.saveEvent();
			}
		});
		itemUpdateAndClose = new JButton(imageUpdateAndClose);
		itemUpdateAndClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndCloseDocument();
			}
		});

		toolbar.add(itemUpdate);
		toolbar.add(itemUpdateAndClose);

		appParent.add(toolbar, BorderLayout.NORTH);

		appParent.add(ooBean, BorderLayout.CENTER);
		
		appParent.validate();
	}

	public String openDocument() {
		
		try {

			// The parent hears the open event before loading starts, so it also receives it when
			// loading fails.
			appParent.openEvent();
			ooBean.loadFromURL(toURL(document), null);

			
			ooBean.aquireSystemWindow();

			// Hide the office menu bar inside the embedded frame
			XPropertySet xPropSet = UnoRuntime.queryInterface(XPropertySet.class, ooBean.getFrame());
			XLayoutManager xLayoutManager = UnoRuntime.queryInterface(XLayoutManager.class,
					xPropSet.getPropertyValue("LayoutManager"));
			xLayoutManager.hideElement("private:resource/menubar/menubar");

		} catch (SystemWindowException e) {
			LOG.warn("OO bean error opening " + document);
		} catch (Exception e) {
			LOG.error(Errors.EDIT_CANNOT_GET_DOCUMENT + document, e);
			throw new EditorCoreRuntimeException(Errors.EDIT_CANNOT_GET_DOCUMENT + document, e);
		}

		itemUpdate.setEnabled(appParent.getEditorConfig().isSaveButtonEnabled());
		itemUpdateAndClose.setEnabled(appParent.getEditorConfig().isSaveAndCloseButtonEnabled());

		LOG.info("Archivo \"" + document + "\" obtenido y listo para edición");
		
		return document.getAbsolutePath();
	}

	public String saveAndCloseDocument() {
		try{
			appParent.setVisible(false);
			LOG.info("SAVE&CLOSE ACTION:: guardando y convirtiendo archivo en edición ...");
			
    		saveDocument();
		} finally{
			appParent.saveAndCloseEvent();
			closeDocument();
		}
		return document.getAbsolutePath();
	}

	@Override
	public boolean isEditorResponsive() {
		return true;
	}

}
