/*
 * Shows the application in the system tray with an icon loaded from the resources, a tooltip of
 * title and version, and a one-item menu whose Salir entry calls back into the TramixAT parent.
 * When the tray is unsupported or setup fails, trayIcon stays null, every later method does
 * nothing, and getTooltip returns an empty string.
 */
package com.drametix.utils;

import com.drametix.TramixAT;
import com.drametix.pki.exceptions.ApplicationRuntimeException;
import com.drametix.types.Errors;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class SysTrayUtil {
	private static final Logger LOG = Logger.getLogger(SysTrayUtil.class);
	private TrayIcon trayIcon=null;
	private boolean systrayBubbles = false;
	private String title;
	private TramixAT parent = null;
	
	// use title for displaying and icon to load from resources (resource jar/exe path)
	public SysTrayUtil(boolean useBubbles, String title, String iconPath, TramixAT parent) {
		this.parent = parent;
		this.systrayBubbles = useBubbles;
		this.title = title;
		if (SystemTray.isSupported()) {
			LOG.debug("configuring systray ...");
			SystemTray sysTray = SystemTray.getSystemTray();
			try {
				InputStream iconStream = SysTrayUtil.class.getResourceAsStream(iconPath);
				if(iconStream==null) {
					LOG.error("Icon image not found: " + iconPath);
					// The surrounding catch takes this exception, so a missing icon is logged and
					// leaves the tray icon unset instead of escaping the constructor.
					throw new ApplicationRuntimeException("Icon image not found: " + iconPath);
				} else {
					BufferedImage bi = ImageIO.read(iconStream);
					iconStream.close();
					PopupMenu popup = new PopupMenu();
					MenuItem menuExit = new MenuItem("Salir");
	
					menuExit.addActionListener((ActionEvent e) -> {
						LOG.info("trying to exit by systray menu");
						parent.closeFromSystray();
					});
					popup.add(menuExit);
	
					trayIcon = new TrayIcon(bi, title + " " + Utils.getVersion(), popup);
					
					trayIcon.setImageAutoSize(true);
					trayIcon.setPopupMenu(popup);
					trayIcon.setActionCommand(title);
					trayIcon.addActionListener((ActionEvent e) -> {
						LOG.debug("trayIcon clic");
					});
					sysTray.add(trayIcon);
					LOG.debug("systray configured");
				}
			} catch (Exception ex) {
				LOG.error(Errors.APP_INIT_TRYICON + ex.getMessage(), ex);
				trayIcon = null;
			}
		}
	}

	public void infoToTray(String message) {
		logToTray(message, TrayIcon.MessageType.INFO);
	}
	
	public void errorToTray(String message) {
		logToTray(message, TrayIcon.MessageType.ERROR);
		
	} 
	
	public void warningToTray(String message) {
		logToTray(message, TrayIcon.MessageType.WARNING);
	}
	
	public void logToTray(String message, TrayIcon.MessageType type) {
		// Balloon messages need both a tray icon and the useBubbles flag from the constructor; if
		// either is missing the message is dropped without notice.
		if (trayIcon != null && systrayBubbles) {
			trayIcon.displayMessage(title + " " + Utils.getVersion(), message, type);
		}
	}
	
	public void updateTitle(String tooltip) {
		if (trayIcon != null) {
			// The new tooltip replaces the initial title-and-version text.
			trayIcon.setToolTip(tooltip);
		}
	}
	
	public String getTooltip() {
		if(trayIcon!=null) {
			return trayIcon.getToolTip();
		} else {
			return "";
		}
	}
}
