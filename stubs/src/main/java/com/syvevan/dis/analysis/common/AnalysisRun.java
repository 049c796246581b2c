/* Stand-in for the analysis host: one run of a plug-in, with its configuration, log, batch and catalog. */
package com.syvevan.dis.analysis.common;

import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;
import com.syvevan.dis.common.analysis.dom.PluginConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public class AnalysisRun {
	private final AnalysisPlugin plugin;
	private final PluginConfiguration configuration;
	private final Map<String, List<PluginConfiguration>> configurations;
	private final String catalog;
	private final API api;
	private final Batch batch = new Batch();
	private final Analysis currentAnalysis;
	private final Analysis lastRun;
	private final List<String> messages = new ArrayList<>();

	public AnalysisRun(AnalysisPlugin plugin, PluginConfiguration configuration,
			Map<String, List<PluginConfiguration>> configurations, String catalog, API api) {
		this.plugin = plugin;
		this.configuration = configuration;
		this.configurations = configurations == null ? Collections.emptyMap() : configurations;
		this.catalog = catalog;
		this.api = api;
		this.currentAnalysis = new Analysis(plugin.getName(), configuration.getName());
		this.lastRun = api.getLastRun(plugin.getName(), configuration.getName());
	}

	public void logInfo(String message) {
		record("INFO   " + message);
	}

	public void logError(String message) {
		record("ERROR  " + message);
	}

	public void logError(String message, Throwable throwable) {
		record("ERROR  " + message + (throwable == null ? "" : " (" + throwable + ")"));
	}

	public void markAsFailed(String message) {
		record("FAILED " + message);
	}

	/**
	 * Every line logged so far, each led by INFO, ERROR or FAILED.
	 */
	public List<String> getMessages() {
		return messages;
	}

	private void record(String line) {
		messages.add(line);
		System.out.println(line);
	}

	public AnalysisPlugin getPlugin() {
		return plugin;
	}

	public PluginConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * A stored configuration of another plug-in, such as a data source.
	 */
	public Optional<PluginConfiguration> getConfiguration(String pluginName, String name) {
		return configurations.getOrDefault(pluginName, Collections.emptyList()).stream()
				.filter(c -> c.getName() != null && c.getName().equals(name)).findFirst();
	}

	/**
	 * The configuration's properties overlaid by the payload's members.
	 */
	public Map<String, Object> getMergedConfiguration(JsonObject payload) {
		Map<String, Object> merged = new HashMap<>(configuration.getOthers());
		payload.forEach((key, value) -> merged.put(key, value.getValueType() == JsonValue.ValueType.STRING
				? ((JsonString) value).getString() : value == JsonValue.NULL ? null : value.toString()));
		return merged;
	}

	public String getCatalog() {
		return catalog;
	}

	public Batch getBatch() {
		return batch;
	}

	public API getAPI() {
		return api;
	}

	public Analysis getLastRun() {
		return lastRun;
	}

	public Analysis getCurrentAnalysis() {
		return currentAnalysis;
	}

	/**
	 * The stand-in keeps passwords as they are given; the host's secret store is not rebuilt.
	 */
	public String decryptCredential(String name, String type, String value) {
		return value;
	}
}
