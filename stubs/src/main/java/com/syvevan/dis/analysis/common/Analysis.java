/* Stand-in for the analysis host: one run of a plug-in configuration, as the catalog keeps it. */
package com.syvevan.dis.analysis.common;

import com.syvevan.dis.analysis.common.dom.Item;

import java.util.ArrayList;
import java.util.List;

public class Analysis {
	private final String pluginName;
	private final String configurationName;
	private String customData;
	private final List<Item> processed = new ArrayList<>();

	public Analysis(String pluginName, String configurationName) {
		this.pluginName = pluginName;
		this.configurationName = configurationName;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getConfigurationName() {
		return configurationName;
	}

	public String getCustomData() {
		return customData;
	}

	public void setCustomData(String customData) {
		this.customData = customData;
	}

	/**
	 * The items this analysis processed.
	 */
	public List<Item> getProcessed() {
		return processed;
	}
}
