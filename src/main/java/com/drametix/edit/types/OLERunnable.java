/*
 * Embeds an OLE document editor in an SWT shell inside an AWT canvas added to the parent
 * component, and runs the SWT event loop on the thread that calls run. run builds the GUI, opens
 * the document and saves it once, then dispatches events until the shell is gone, and always ends
 * in dispose. Every save path reaches saveToDisk, which backs up the file, asks the OLE object to
 * SaveAs a sibling file and moves that over the original, and may also export a PDF. A static
 * scheduler drives autosaves through checkAutosave, sharing the dirty flag and two timestamps with
 * the manual saves. Methods called from other threads move onto the display thread with syncExec
 * and return failures through ExceptionContainer.
 */
package com.drametix.edit.types;

import com.drametix.edit.api.NativeEditorApi;
import com.drametix.edit.api.NativeEditorParent;
import com.drametix.edit.exception.EditorCoreRuntimeException;
import com.drametix.edit.exception.EditorCoreUnexpectedRuntimeException;
import com.drametix.types.Config;
import com.drametix.types.Constants;
import com.drametix.types.Errors;
import com.drametix.utils.Logger;

import java.awt.Canvas;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class OLERunnable extends NativeEditorApi implements Runnable {

    public static final Logger LOG = Logger.getLogger(OLERunnable.class);
    /**
     * Base autosave period in seconds: the local autosave is due every 60 s and the external one
     * every 10 × 60 = 600 s.
     */
    public static final int INTERVALO_COPIA_LOCAL = 60; //segs

    
    protected Canvas canvas = null;
    protected Composite top = null;
    
    protected ToolBar toolBar = null;
    protected ToolItem itemUpdate = null;
    protected ToolItem itemUpdateAndClose = null;

    protected Image imageUpdate = null;
    protected Image imageUpdateAndClose = null;

    protected Display display;
    protected Shell shell;
    
    protected OleClientSite oleClientSite;
    protected OleFrame oleFrame;

    /**
     * Starts true, so the first saveDocumentInternal call goes straight to saveToDisk without
     * first calling oleClientSite.save; after each write it becomes the negation of saveToDisk's
     * result.
     */
    protected boolean dirty = true;

    /**
     * Epoch millis of the last local and external autosave. Both start at construction time, so
     * checkAutosave's first save waits until a full interval has passed.
     */
    private long dateLocalAutosave = System.currentTimeMillis(); 
    private long dateExternalAutosave = dateLocalAutosave; 


    /**
     * Static, so all instances share it: openDocument stops any existing pool with shutdownNow
     * before making a new one, which leaves only the timers of the most recently opened editor
     * running.
     */
    private static ScheduledExecutorService scheduler = null;

    @Override
    public void run() {
        LOG.debug("Iniciando editor (" + System.currentTimeMillis() + ") ...");
        try {
            constructGUI();
            openDocument();
            saveDocumentInternal();
            appParent.autoSaveEvent();
            //bucle de eventos SWT
            while (shell != null && !shell.isDisposed()) {
                // Sleeps when no event is pending. The loop ends when the shell is disposed or
                // dispose sets the field to null.
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (EditorCoreRuntimeException | EditorCoreUnexpectedRuntimeException ex) {
            LOG.error(Errors.EDIT_PRE_SWT, ex);
            appParent.errorCommEvent(ex);
            appParent.setVisible(false);
            throw ex;
        } catch (Exception ej) {
            LOG.error("Unexpected SEVERE Exc: " + ej);
            appParent.errorEvent(ej);
            throw new EditorCoreUnexpectedRuntimeException("Exc Severe", ej);
        } finally {
            // Runs on every exit path, so the scheduler, shell and display are released even when
            // startup fails.
            dispose();
            LOG.info("Editor finalizado.-");
        }
    }

    public void constructGUI(){
        LOG.info("THREAD"+Thread.currentThread().getName());
        // The canvas has to be in the parent before SWT_AWT.new_Shell, because the shell is
        // embedded into that AWT canvas.
        this.canvas = new Canvas();
        this.appParent.add(canvas);

        display = new Display();
        LOG.info(String.format("DPI= %s",display.getDPI()));
        imageUpdate = new Image(display, Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream("guardar.png")
        );
        imageUpdateAndClose = new Image(display, Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream("guardarCerrar.png")
        );
        Color white = new Color(display, 255, 255, 255);

        //SHELL
        shell = SWT_AWT.new_Shell(display, canvas);
        shell.setLayout(new GridLayout());
        shell.setBackground(white);

        top = new Composite(shell, SWT.NULL);
        top.setLayout(new GridLayout());
        top.setBackground(white);

        //TOOLBAR
        toolBar = new ToolBar(top, SWT.NULL);
        toolBar.setBackground(white);

        //BOTONES BARRA DE TAREAS
        itemUpdate = new ToolItem(toolBar, SWT.NULL);
        itemUpdate.setImage(imageUpdate);
        // Both buttons stay disabled until openDocument enables them according to the parent's
        // editor configuration.
        itemUpdate.setEnabled(false);
        itemUpdate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The listener runs on the display thread, where syncExec inside
                // isEditorResponsive runs its probe directly. An unresponsive editor produces a
                // communication error event instead of a save attempt.
                if (isEditorResponsive()) {
                    try {
                        saveDocumentInternal();
                        appParent.saveEvent();
                    }catch (EditorCoreRuntimeException ej) {
                        // The notification is posted to the Swing event thread with invokeLater,
                        // so the SWT listener returns without waiting for it.
                        SwingUtilities.invokeLater(() -> {
                            MessageDialog.notificar(Errors.EDIT_SWT);
                        });
                    }
                } else {
                    LOG.warn("MSWord no responde a comandos:  antes de guardar cambios");
                    appParent.errorCommEvent(new EditorCoreRuntimeException(Errors.EDIT_WORD_NOTRESP, null));
                    SwingUtilities.invokeLater(() -> {
                        MessageDialog.notificar(Errors.EDIT_PRE_SWT);
                    });
                }

            }
        });
        itemUpdateAndClose = new ToolItem(toolBar, SWT.NULL);
        itemUpdateAndClose.setImage(imageUpdateAndClose);
        itemUpdateAndClose.setEnabled(false);
        itemUpdateAndClose.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (isEditorResponsive()) {
                    try{
                    saveAndCloseDocument();
                    } catch (EditorCoreRuntimeException ej) {
                        SwingUtilities.invokeLater(() -> {
                            MessageDialog.notificar(Errors.EDIT_SWT);
                        });
                    }
                }else {
                    LOG.warn("MSWord no responde a comandos:  antes de guardar cambios y cerrar");
                    appParent.errorCommEvent(new EditorCoreRuntimeException(Errors.EDIT_WORD_NOTRESP, null));
                    SwingUtilities.invokeLater(() -> {
                        MessageDialog.notificar(Errors.EDIT_PRE_SWT);
                    });
                }
            }
        });
        itemUpdateAndClose.setWidth(120);
        toolBar.pack();

        //GRIDDATA
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;


        oleFrame = new OleFrame(shell, SWT.NULL);
        oleFrame.setLayoutData(gridData);
        oleFrame.setBackground(white);

        // Makes AWT lay out the canvas that was just added to the parent.
        appParent.validate();

        LOG.debug("GUI constructed");
    }


    @Override
    public String openDocument() {
        LOG.info("Editando ...");
        try{
            // Disposes an earlier client site first so that reopening replaces it rather than
            // stacking a second site in the frame.
            if (oleClientSite != null) {
                oleClientSite.dispose();
            }
            try{
                oleClientSite = new OleClientSite(oleFrame, SWT.NONE, Constants.WORD_DOCUMENT, document);
                // OLEIVERB_SHOW activates the embedded object so it appears inside oleFrame.
                oleClientSite.doVerb(OLE.OLEIVERB_SHOW);
                LOG.info("OleClientSite id= "+oleClientSite.getProgramID());
            }catch (Exception ej) {
                LOG.error("Error al cargar el archivo \""+document+"\"", ej);
                Desktop.getDesktop().open(document);
            }

            this.itemUpdate.setEnabled(this.appParent.getEditorConfig().isSaveButtonEnabled());
            this.itemUpdateAndClose.setEnabled(this.appParent.getEditorConfig().isSaveAndCloseButtonEnabled());

            if (scheduler != null) { scheduler.shutdownNow();}
            // A new three-thread pool is created on each open; setupTimers schedules two tasks on
            // it.
            scheduler = Executors.newScheduledThreadPool(3);
            setupTimers();
            LOG.info("Archivo \""+document+"\" obtenido y listo para edición");
        } catch (Exception e) {
            // Any failure here, including an IOException from the desktop fallback, becomes an
            // EditorCoreRuntimeException whose message ends with the file path.
            LOG.error(Errors.EDIT_CANNOT_GET_DOCUMENT+document, e);
            throw new EditorCoreRuntimeException(Errors.EDIT_CANNOT_GET_DOCUMENT + document, e);
        }

        if (this.shell != null && !this.shell.isDisposed()) {
            this.shell.pack();
        }
        this.appParent.openEvent();
        return document.getAbsolutePath();
    }


    @Override
    public String saveDocument() {
        ExceptionContainer errors = new ExceptionContainer();
        display.syncExec(()->{
                try {
                    saveDocumentInternal();
                } catch (EditorCoreRuntimeException ej) {
                    errors.runtimeExc = ej;
                }
            });
        if (errors.hasErrors()) { throw errors.runtimeExc; }
        return document.getAbsolutePath();
    }


    /**
     * Example: on the first call dirty is true, so saveToDisk runs and a true result sets dirty to
     * false. On the next call oleClientSite.save must return true first, otherwise
     * CLIENT_CANNOT_SAVE is thrown. The same error is thrown when the client site is null and
     * dirty is false.
     */
    private String saveDocumentInternal() throws EditorCoreRuntimeException {
        boolean check = dirty || (oleClientSite != null && oleClientSite.save(document, true));

        if (check) {
            dirty = ! saveToDisk();
        } else {
            LOG.error(Errors.CLIENT_CANNOT_SAVE);
            throw new EditorCoreRuntimeException(Errors.CLIENT_CANNOT_SAVE, null);
        }
        return document.getAbsolutePath();
    }


    /**
     * Synchronized so that a close and run's finally block cannot interleave teardown. shutdown,
     * not shutdownNow, lets a running autosave task finish.
     */
    public synchronized void dispose() {
        LOG.info("DISPOSE:: Terminando OLERunnable ...");
        if (scheduler != null) {
            scheduler.shutdown();
        }
            if (display != null &&  ! display.isDisposed() ) {
                // Teardown happens on the display thread. The finally block nulls the fields even
                // when disposal throws, so afterwards isEditorResponsive returns true and the
                // event loop condition fails.
                display.syncExec(()->{
                    if (shell != null && ! shell.isDisposed()) { shell.dispose(); }
                    try {
                        display.dispose();
                        oleClientSite.dispose();
                    } catch (Exception e) {
                        LOG.error("DISPOSE:: Error al eliminar OleAutomation ... continuando con el resto de los componentes ...");
                    } finally{
                        this.oleClientSite = null;
                        this.shell = null;
                        this.display = null;
                    }
                });
                // The canvas is removed from the AWT parent only when a live display was found.
                appParent.remove(canvas);
                canvas = null;
            }

        LOG.info("DISPOSE:: OLERunnable TERMINADO.-");
    }


    /**
     * The 10-minute check runs first and resets both timestamps. Example: 600 000 ms after the
     * last external save both saves are due, but the external save sets dateLocalAutosave to now,
     * so the 1-minute check sees 0 ms and does not save again. Failures are only logged and the
     * timestamps stay unchanged, so the next tick tries again.
     */
    private void checkAutosave(){
        long now = System.currentTimeMillis();
        try {
            if (now - dateExternalAutosave >= 10 * INTERVALO_COPIA_LOCAL * 1000L) { //10min
                LOG.debug("10' autosave");
                saveDocumentInternal();
                appParent.autoSaveEvent();
                dateExternalAutosave = now;
                dateLocalAutosave = now;
            }
            if (now - dateLocalAutosave >= INTERVALO_COPIA_LOCAL * 1000L) { //1min
                LOG.debug("1' autosave");
                saveDocumentInternal();
                appParent.autoSaveEvent();
                dateLocalAutosave = now;
            }
        } catch (EditorCoreRuntimeException ej) {
            LOG.warn( "cannot save, ignore at autosave");
        }
    }

    private String saveLastChanges() throws SWTException, IOException {
        ExceptionContainer errors = new ExceptionContainer();

        try {
            Display.getDefault().syncExec(() -> {
                try{
                //guardar cambios y reabrir el documento
                    if (
                            oleClientSite != null && oleClientSite.save(document, true)
                    ) {
                        dirty = !saveToDisk();
                        oleClientSite.doVerb(OLE.OLEIVERB_HIDE);
                        oleClientSite.dispose();
                        LOG.info("CLOSE ACTION:: reiniciando OLE ...");
                        oleClientSite = new OleClientSite(oleFrame, SWT.NONE, Constants.WORD_DOCUMENT, document);
                        oleClientSite.doVerb(OLE.OLEIVERB_SHOW);
                    } else {
                        LOG.error(Errors.CLIENT_CANNOT_SAVE);
                        // A failed OLE save forces the next saveDocumentInternal to skip the OLE
                        // save step and call saveToDisk directly.
                        dirty = true;
                        errors.runtimeExc = new EditorCoreRuntimeException(Errors.EDIT_PRE_SWT, null);
                    }
                } catch (Exception ej) {
                    errors.runtimeExc = new EditorCoreRuntimeException(Errors.EDIT_PRE_SWT, null);
                }
            });

        } catch (SWTException e) {
            // An SWTException from syncExec is treated as a lost connection to the OLE server and
            // reported to the parent as a communication error.
            LOG.error("Se detectó un problema de comunicación con Word y NO se pudo guardar su trabajo. (word resp: "
                    +isEditorResponsive() +") ", e);
            appParent.errorCommEvent(e);
            throw new EditorCoreRuntimeException(Errors.EDIT_PRE_SWT, e);
        } catch (EditorCoreRuntimeException | EditorCoreUnexpectedRuntimeException ex){
            appParent.errorCommEvent(ex);
            throw ex;
        } catch (Exception ej){
            throw new EditorCoreRuntimeException(Errors.EDIT_PRE_SWT, ej);
        }
        if (errors.hasErrors()){ throw errors.runtimeExc;}
        return document.getAbsolutePath();
    }

    @Override
    public String closeDocument() {
        ExceptionContainer errors = new ExceptionContainer();
        String result = document.getAbsolutePath();
        LOG.info("CLOSE ACTION:: guardando y convirtiendo archivo en edición ...");
        if (isEditorResponsive()) {
            if (display != null) {
                display.syncExec(() -> {
                    try {
                        saveLastChanges();
                        appParent.closeEvent();
                        this.dispose();
                    } catch (EditorCoreRuntimeException ex) {
                        errors.runtimeExc = ex;
                    } catch (Exception ej) {
                        errors.runtimeExc = new EditorCoreRuntimeException("Exc closing editor", ej);
                    }
                });
            } else { appParent.closeEvent(); this.dispose(); }
        } else {
                if (MessageDialog.preguntar(
                        "Se detectó un problema de comunicación con Word y NO se pudo guardar su trabajo.\n¿AUN ASI DESEA CERRAR EL EDITOR?")) {
                    JLabel label = new JLabel();
                    Font font = label.getFont();
                    // Builds the inline CSS from a default JLabel's font so the HTML pane looks
                    // like normal dialog text.
                    StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
                    style.append("font-weight: bold;");
                    style.append("font-size:" + font.getSize() + "pt;");

                    // The link points to the document's folder so the user can find the unsaved
                    // file by hand.
                    File folder = new File(document.getAbsolutePath()).getParentFile();
                    JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
                            + "Carpeta contenedora del documento: <a href=\"" + folder.toURI() + "\">"
                            + folder.getAbsolutePath() + "</a>" + "</body></html>");
                    ep.addHyperlinkListener(new HyperlinkListener() {
                        @Override
                        public void hyperlinkUpdate(HyperlinkEvent e) {
                            // Only clicks (ACTIVATED) open the folder; hover events pass through.
                            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                try {
                                    Desktop.getDesktop().browse(folder.toURI());
                                } catch (IOException ej) {
                                    LOG.error("Exc closing editor: " + ej);
                                }
                            }
                        }
                    });
                    ep.setEditable(false);
                    // Copies the label background so the read-only pane blends into the option
                    // dialog.
                    ep.setBackground(label.getBackground());
                    JOptionPane.showMessageDialog(null, ep, "Documento en edición", JOptionPane.INFORMATION_MESSAGE);
                    appParent.closeEvent();
                    this.dispose();
                } else {
                    result = null;
                }

        }

        if (errors.hasErrors()){ throw  errors.runtimeExc;}
        return result;
    }

    @Override
    public String saveAndCloseDocument() {
        String result = null;

        appParent.setVisible(false);
        LOG.info("SAVE&CLOSE ACTION:: guardando y convirtiendo archivo en edición ...");
        try{
            result = saveLastChanges();
            appParent.saveAndCloseEvent();
        } catch (Exception ej) {
            LOG.error("Unexpected Exc: "+ej);
            appParent.errorEvent(ej);
            appParent.setVisible(true);
        }
        return result;
    }

    private boolean saveToDisk() {
        boolean rta  = false;
        // The extension is taken after the last dot and lower-cased. Example: "Acta.DOCX" gives
        // "docx". A name with no dot gives lastIndexOf -1, so substring(0) returns the whole name,
        // which reaches the default case.
        String ext = document.getName().toLowerCase().substring(document.getName().lastIndexOf('.') + 1);
        String orig = document.getAbsolutePath();

        try{
            OleAutomation automation = new OleAutomation(oleClientSite);
            File newFile = new File(orig + ".wrd2003");
            File bckFile = new File(orig + ".bck");
            Variant res;

            //respaldar documento
            try{
                // Replaces any earlier backup. A failed backup is only logged and the save still
                // goes ahead.
                Files.copy(document.toPath(), bckFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }catch (Exception e) {
                LOG.warn(String.format("cannot backup file '%s' into '%s'", document, bckFile));
            }

            LOG.info("guardando ...");
            int docType = 0; // wdFormatDocument
            // Picks the format code passed to SaveAs from the extension; any extension not listed
            // uses 0.
            switch (ext) {
                case "rtf":
                    docType = 6;
                    break;
                case "txt":
                    docType = 2;
                    break;
                case "html":
                    docType = 10;
                    break;
                case "htm":
                    docType = 9;
                    break;
                case "xml":
                    docType = 11;
                    break;
                case "docx":
                    docType = 16;
                    break;
                default:
                    docType = 0;
                    break;
            }

            try{
                // Calls SaveAs by its dispatch id with the target path and format code. A null id
                // array from getIDsOfNames ends up in the NullPointerException handler below.
                res = automation.invoke(
                        automation.getIDsOfNames(new String[]{"SaveAs"})[0],
                        new Variant[]{new Variant(newFile.getAbsolutePath()), new Variant(docType)}
                );

                // renombrar archivo y borrar backup si se guardó correctamente...
                if (rta = (res != null)) {
                    LOG.info("Archivo '" + newFile.getAbsolutePath() + "' creado, borrando "+bckFile.getName()+" ...");
                    if (!bckFile.delete()) { LOG.warn(bckFile.getName()+ " NO borrado"); rta = false;}

                    LOG.info("Renombrando "+newFile.getName()+" a "+orig+" ...");
                    try {
                        Files.move(newFile.toPath(), Paths.get(orig), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        LOG.error("Exc renombrando documento: "+e);
                        rta = false;
                    }
                    LOG.debug("Se guardó el documento");

                    //guardar el documento como PDF
                    if (Config.getInstance().isProperty(Constants.P_SAVEAS_PDF,true)) {
                        if (saveAsPdf()) { LOG.debug("documento guardado como PDF");}
                    }
                } else {
                    LOG.error("Documento no guardado");
                }
            } catch (NullPointerException npe) {
                LOG.error(String.format("No se pudo guardar el documento(word resp: %s)", isEditorResponsive()), npe);
                throw new EditorCoreRuntimeException(orig, npe);
            } finally {
                automation.dispose();
            }
        }catch (EditorCoreRuntimeException | EditorCoreUnexpectedRuntimeException ex) {
            throw  ex;
        }catch (Exception ej) {
            // Any other failure, such as OleAutomation not being constructible, is reported to the
            // parent and wrapped as APP_BACKUP_DOCUMENT.
            LOG.error(String.format("No se pudo guardar el documento(word resp: %s)", isEditorResponsive()), ej);
            LOG.error(Errors.APP_BACKUP_DOCUMENT, ej);
            appParent.errorEvent(ej);
            throw new EditorCoreRuntimeException(Errors.APP_BACKUP_DOCUMENT, ej)   ;
        }

        return rta;

    }

    @Override
    public boolean saveAsPdf() {
        String pdf = document.getAbsolutePath()+".pdf";
        OleAutomation automation = null;
        try {
            automation = new OleAutomation(oleClientSite);

            int method = automation.getIDsOfNames(new String[]{"ExportAsFixedFormat"})[0];
            int exportFormat = 17; //wdExportFormatPDF;
            boolean openAfterExport = false;
            int optimizedFor = 1; //wdExportOptimizeForOnScreen;

            Variant res = automation.invoke(
                    method,
                    new Variant[]{new Variant(pdf), new Variant(exportFormat),
                                    new Variant(openAfterExport), new Variant(optimizedFor)}
            );
            if (res != null) {
                LOG.info("PDF '" + pdf + "' saved.");
            } else {
                LOG.warn("Cannot save PDF '" + pdf + "'");
            }
            return res != null;
        } catch (Exception ej) {
            LOG.error("Cannot save PDF '" + pdf + "'", ej);
            return false;
        } finally {
            if (automation != null) {
                automation.dispose();
            }
        }
    }


    @Override
    public boolean isEditorResponsive(){
        // One-element arrays let the syncExec lambda write results, since a lambda can only
        // capture effectively final locals. The probe succeeds if the SaveAs dispatch id can be
        // looked up; a null display counts as responsive and any exception as unresponsive.
        Boolean[] result = new Boolean[]{false};
        final OleAutomation[] automation = {null};

        if (display != null) {
            display.syncExec(() -> {
                try {
                    automation[0] = new OleAutomation(oleClientSite);
                    int[] res = automation[0].getIDsOfNames(new String[]{"SaveAs"});
                    result[0] = (res != null);
                } catch (Exception ej) {
                    LOG.error("Exc checking msword comm", ej);
                } finally {
                    if (automation[0] != null) {
                        automation[0].dispose();
                    }
                }
            });
        } else {result[0] = true;}
        return result[0];
    }


    //Timers de autoguardado
    private void setupTimers(){
        // Both tasks start at once and block their pool thread in syncExec until the display
        // thread runs checkAutosave. Which save happens is decided by the timestamps, not by which
        // task fired.
        LOG.debug("setting up timers ...");

        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                display.syncExec(()->{
                    checkAutosave();
                });
            }
        }, 0, INTERVALO_COPIA_LOCAL, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                display.syncExec(()->{checkAutosave();});
            }
        }, 0, 10 * INTERVALO_COPIA_LOCAL, TimeUnit.SECONDS);
    }


    /**
     * No SWT work happens here: the GUI and the document are set up later, when run is called on
     * the editor's thread.
     */
    public OLERunnable(NativeEditorParent parent, File file){
        super(parent, file);

    }

    /**
     * A mutable holder that lets a lambda passed to syncExec hand an EditorCoreRuntimeException
     * back to the calling thread; hasErrors is true once an exception is stored.
     */
    private static class ExceptionContainer {
        private EditorCoreRuntimeException runtimeExc = null;

        private boolean hasErrors() { return runtimeExc != null; }
    }
}
