/*
 * Models one JSON command message with an id, a command name and a data payload, read from text
 * with parse and written back with toString. toString inserts data verbatim as a raw JSON value,
 * so setEncodedData and setError wrap their output as a quoted JSON string first. On malformed
 * JSON parse logs the input and returns a message whose fields stay null.
 */
package com.drametix.types;

import com.drametix.utils.Logger;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON messages
 *
 */
public class Message implements Serializable {

	private static final Logger LOG = Logger.getLogger(Message.class);

	private static final long serialVersionUID = -8455977855323949747L;


	private String com;
	private String data;
	private String id;


	public String getCom() {
		return com;
	}


	public void setCom(String com) {
		this.com = com;
	}


	public String getData() {
		return data;
	}


	public void setData(String data) {
		this.data = data;
	}
	
	public void setEncodedData(String data) {
		// Example: "hi" becomes the quoted Base64 literal "aGk=", ready to embed in toString
		// output.
		this.data = "\"" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\"";
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	@Override
	public int hashCode() {
		int hash = 5;
		hash = 97 * hash + Objects.hashCode(this.com);
		hash = 97 * hash + Objects.hashCode(this.data);
		hash = 97 * hash + Objects.hashCode(this.id);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Message other = (Message) obj;
		if (!Objects.equals(this.com, other.com)) {
			return false;
		}
		if (!Objects.equals(this.data, other.data)) {
			return false;
		}
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return true;
	}


	public void setError(String errorTemplate, String... params) {
		setCom("error");
		setData(JSONObject.quote(String.format(errorTemplate, params)));
	}


	@Override
	public String toString() {
		if(this.data == null || this.data.length() == 0) {
			// Replaces a missing payload with an empty JSON string, which also changes the field
			// itself; a null id or com is printed as the quoted text null.
			this.data = "\"\"";
		}
		return String.format("{\"id\":%s,\"com\":%s,\"data\":%s}", JSONObject.quote(String.valueOf(this.id)), JSONObject.quote(String.valueOf(this.com)), this.data);
	}

	
	public boolean isEmptyId() {
		return id == null  || id.trim().length() == 0;
	}


	public static Message parse(String reqStr)  {
		Message msg = new Message();
		try {
			JSONObject jobj = new JSONObject(reqStr);
			if(jobj.has("id")) {
				// Each present key must hold a JSON string; another type fails the cast, and only
				// JSONException is caught here.
				msg.setId((String) jobj.get("id"));
			}
			if(jobj.has("data")) {
				msg.setData((String)jobj.get("data"));
			}
			if(jobj.has("com")) {
				msg.setCom((String)jobj.get("com"));
			}
		} catch (JSONException e) {
			LOG.error(Errors.APP_REQ_INVALID + reqStr);
		}
		return msg;

	}

}
