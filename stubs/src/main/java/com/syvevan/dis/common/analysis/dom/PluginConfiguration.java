/* Stand-in for the analysis host: a stored plug-in configuration, as the run description gives it. */
package com.syvevan.dis.common.analysis.dom;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginConfiguration {
	private String name;
	private String credential;
	private String dataSource;
	private int maxWorkSize;
	private FilterSet filter = new FilterSet();
	private final Map<String, Object> others = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public int getMaxWorkSize() {
		return maxWorkSize;
	}

	public void setMaxWorkSize(int maxWorkSize) {
		this.maxWorkSize = maxWorkSize;
	}

	public FilterSet getFilter() {
		return filter;
	}

	public void setFilter(FilterSet filter) {
		this.filter = filter;
	}

	/**
	 * Every other property of the configuration (url, repositoryType, dryRun, projectDepth, ...).
	 */
	public Map<String, Object> getOthers() {
		return others;
	}

	@JsonAnySetter
	public void setOther(String key, Object value) {
		others.put(key, value);
	}
}
