/* Stand-in for the analysis host: a filter of a plug-in configuration, holding its properties (branch). */
package com.syvevan.dis.common.analysis.dom;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class Filter {
	private final Map<String, Object> properties = new LinkedHashMap<>();

	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
