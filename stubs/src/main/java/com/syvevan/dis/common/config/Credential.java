/* Stand-in for the analysis host: a stored credential (type, and its configuration: userName, password). */
package com.syvevan.dis.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Credential {
	private String type;
	private Map<String, Object> configuration = new LinkedHashMap<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Map<String, Object> configuration) {
		this.configuration = configuration;
	}
}
