// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): a Graph "me" profile, read from its JSON fields.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

	private final JSONObject fields;

	public GraphUser(JSONObject fields) {
		this.fields = fields;
	}

	public String getId() {
		return fields.optString("id", null);
	}

	public String getName() {
		return fields.optString("name", null);
	}

	public String getFirstName() {
		return fields.optString("first_name", null);
	}

	public String getLastName() {
		return fields.optString("last_name", null);
	}

	public String getLink() {
		return fields.optString("link", null);
	}

	public String getUsername() {
		return fields.optString("username", null);
	}

	public Object getProperty(String name) {
		return fields.opt(name);
	}
}
