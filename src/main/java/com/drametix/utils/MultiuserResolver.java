/*
 * Picks the local port a new instance should listen on, according to the start mode: test one
 * fixed port, take the first port that binds, or take the first port that binds while detecting a
 * port already held by an instance of the same user. A port is probed by binding and at once
 * closing a ServerSocket, and in USER mode the holder of a busy port is asked for its id over
 * HTTP. Results come back as a Report whose inUse flag tells the caller not to start.
 */
package com.drametix.utils;

import com.drametix.types.Constants;

import java.io.IOException;
import java.net.ServerSocket;

import org.json.JSONObject;

public final class MultiuserResolver {
	private static final Logger LOG;
	
	private static MultiuserResolver instance;
	
	static {
		LOG = Logger.getLogger(MultiuserResolver.class);
		instance = new MultiuserResolver();
	}
	
	public static MultiuserResolver getInstance() {
		return instance;
	}
	
	private MultiuserResolver() {
	}
  
	private static String getInstanceId(int port) {
		String result = null;
		try {
			// A running instance is expected to answer the getid command with JSON whose data
			// field holds its id; any failure becomes a string starting with "error".
			result = Utils.httpPostJsonString("http://localhost:" + port, "{\"com\":\"getid\"}");
			if(result!=null) {
				LOG.debug("remote response: " + result);
				JSONObject json = new JSONObject(result);
				result = json.getString("data");
			}
		} catch (Exception e) {
			result = "error: " + e.toString();
		}
		return result;
	}
	
	public static Report scanForFreePort(int port, Constants.START_MODE startMode) {
		Report result = new Report();
		result.port = port;
		switch (startMode) {
			case PORT:
				try {
					ServerSocket tmp = new ServerSocket(result.port);
					tmp.close();
					result.inUse = false;
				} catch (IOException ex) {
					LOG.warn("port " + port + " in use (mode '"+startMode+"')");
					result.inUse = true;
				}
				break;
			case NONE:
				result = getNextFreePort(port);
				break;
			case USER:
				result = getNextFreePortForUser(port);
				break;
			default:
				result = new Report();
				result.port = -1;
		}
		// check service error
		if(result.getPort()<0 || result.getError()!=null) {
			result.inUse = true;
		}
		return result;
	}
	
	/**
	 * 
	 * @param port puerto inicial
	 * @return Report con puerto libre (< 20000), o puerto -1 y error si no hay puertos libres
	 */
	private static Report getNextFreePort(int port) {
		Report result = new Report();
		// The start is clamped to 1025..19000 and ports are tried upward until one binds; for
		// example a start of 80 begins at 1025, and if every port up to 19999 is busy the Report
		// gets port -1 and an error.
		result.port = Math.min(Math.max(port, 1025),19000);
		while (result.port < 20000) {
			try {
				ServerSocket tmp = new ServerSocket(result.port);
				tmp.close();
				break;
			} catch (IOException ex) {
				LOG.warn("IOEx reading socket: " + result);
				result.port++;
			}
		}
		if(result.port==20000) {
			result.error = "MAX port reached, close some socket blocking apps before retry (ports 11111 .. 20000)";
			LOG.error(result.error);
			result.port = -1;
		}
		return result;
	}

	private static Report getNextFreePortForUser(int port) {
		Report result = new Report();
		result.port = Math.min(Math.max(port, 1025),19000);
		while (result.port < 20000) {
			try {
				ServerSocket tmp = new ServerSocket(result.port);
				tmp.close();
				break;
			} catch (IOException ex) {
				if(ex.getMessage().toLowerCase().contains("address already in use")) {
					LOG.warn("busy port: " + result + ", checking if TramixAT is using it ..."); 
					String id = getInstanceId(result.port);
					// A busy port whose instance id matches the current user name, ignoring case,
					// means this user already runs an instance: port becomes 20001 and the
					// increment makes it 20002, which ends the loop and skips both checks below,
					// returning port 20002 with inUse true.
					if(id != null && !id.startsWith("error") && System.getProperty("user.name").equalsIgnoreCase(id)) {
						LOG.warn(String.format("port %s used by '%s'", result.port, id));
						result.port = 20001;
						result.inUse = true;
					} else {
						LOG.warn("sin respuesta en puerto " + result);
					}
				} else {
					LOG.error("IOEx reading socket", ex);
				}
				result.port++;
			}
		}
		if(result.port==20000) {
			result.error = "No se encontraron puertos libres (<20000) para ejecutar la instancia actual, finalizando instancia actual.";
			LOG.error(result.error);
			result.port = -1;
		} else if(result.port<20000) {
			LOG.debug("puerto disponible: " + result);
		}
		return result;
	}
	
	public static class Report {
		int port = 0;
		boolean inUse = false;
		String error = null;
		
		public int getPort() {
			return port;
		}
		public boolean isInUse() {
			return inUse;
		}
		public String getError() {
			return error;
		}
		@Override
		public String toString() {
			return "Report [port=" + port + ", inUse=" + inUse + ", error=" + error + "]";
		}
	}
}
