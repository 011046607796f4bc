/*
 * Writes formatted log lines from every Logger instance to one dated file in the app data folder,
 * opened once in append mode when the class loads, and also echoes lines to standard output for
 * the logger created for TramixFdaCLI. Each line carries the timestamp, level, thread, logger name
 * and the calling method, which is found from the stack trace.
 */
package com.drametix.utils;

import com.drametix.pki.TramixFdaCLI;
import com.drametix.types.Constants;
import com.drametix.types.Errors;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

public class Logger {
	private static final Logger LOG = getLogger(Logger.class);
	public static final String LOG_SUFFIX = "-tramixat.log";
	
	public enum LEVEL {INFO, WARN, DEBUG, ERROR};
	public static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter();
	public static final DateTimeFormatter LOGNAME_FORMATTER = new DateTimeFormatterBuilder().appendPattern("yyyyMMdd").toFormatter();
	public static final String FORMAT = "%s %-5s [%s] %s.%s %s";
	public static final File logFile; 
	public static PrintWriter writer = null;

	private String name;
	private boolean useStdout = false;
	static {
		// The name is the current date in yyyyMMdd form followed by -tramixat.log and is fixed at
		// class load, so a process running past midnight keeps the same file.
		logFile = new File(Constants.APPDATA_FOLDER, LOGNAME_FORMATTER.format(LocalDate.now()) + LOG_SUFFIX);
		try {
			if(logFile.exists()) backup();
			writer = new PrintWriter(new FileWriter(logFile, true));
		} catch (IOException ex) {
			// If the file can't be opened, writer stays null and lines go only to standard output,
			// where that is enabled.
			System.err.println(Errors.APP_SETTING_LOG + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * If log exists and size>10MB make a backup to logname+".old"
	 * @throws IOException
	 */
	private static void backup() throws IOException {
		// 10485760 bytes is 10 × 1024 × 1024; a larger file is renamed to its own name plus .old,
		// replacing any earlier backup, and a fresh file is then started.
		if(Files.size(logFile.toPath()) > 10485760L) {
			File old = new File(logFile + ".old");
			Files.deleteIfExists(Paths.get(logFile + ".old"));
			if (!logFile.renameTo(old)) {
				LOG.warn("cannot backup log file!");
			}
		}
	}

	public static Logger getLogger(Class<?> clazz) {
		Logger instance = new Logger(clazz.getSimpleName());
		instance.useStdout = clazz.equals(TramixFdaCLI.class);
		return instance;
	}
	
	private Logger(String name) {
		this.name = name;
	}
	
	public void info(String msg) {
		log(LEVEL.INFO, msg);
	}
	
	public void warn(String msg) {
		log(LEVEL.WARN, msg);
	}
	
	public void debug(String msg) {
		log(LEVEL.DEBUG, msg);
	}
	
	public void error(String msg) {
		error(msg, null);
	}
	
	public void error(String msg, Throwable t) {
		log(LEVEL.ERROR, msg, t);
	}
	
	private void log(LEVEL level, String msg) {
		log(level, msg,null);
	}
	private void log(LEVEL level, String msg, Throwable t) {
		// The stack is walked past every Logger frame to reach the caller: for LOG.debug inside
		// checkLicense the frames are log with three arguments, log with two, debug, then
		// checkLicense, so caller ends at 3.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		int caller = 0;
		while (caller < trace.length - 1 && trace[caller].getClassName().equals(Logger.class.getName())) {
			caller++;
		}
		String callerName = trace[caller].getMethodName();
		String out = String.format(FORMAT, 
				// fecha hora nivel Thread-type.method mensaje
				LocalDateTime.now().format(FORMATTER), level, 
				Thread.currentThread().getName(), name, callerName, 
				msg
		);
		if(useStdout) {
			System.out.println(out);
			if(LEVEL.ERROR.equals(level) && t!=null) {
				t.printStackTrace();
			}
		}
		if(writer!=null) {
			writer.println(out);
			if(LEVEL.ERROR.equals(level) && t!=null) {
				t.printStackTrace(writer);
			}
			// Flushing after each line keeps the file current even if the process ends abruptly.
			writer.flush();
		}
	}
	
	public File getLog() {
		return logFile;
	}
}
