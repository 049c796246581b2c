/*
 * Stand-in for the analysis host: its part in a run. Reads a run description, opens the catalog,
 * starts the settings service, runs the plug-in once with the payload, then writes the batch and
 * the current analysis, saves the catalog and prints it.
 */
package com.syvevan.dis.runner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvevan.dis.analysis.collect.CollectorHealth;
import com.syvevan.dis.analysis.common.API;
import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;
import com.syvevan.dis.common.analysis.dom.PluginConfiguration;
import com.syvevan.dis.common.config.Credential;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class PluginRunner {

	/**
	 * A run description: the plug-in's class, the catalog file, this run's configuration, the
	 * stored configurations of other plug-ins, the credentials and the payload.
	 */
	public static class RunDescription {
		public String plugin;
		public String catalog;
		public PluginConfiguration configuration;
		public Map<String, List<PluginConfiguration>> configurations;
		public Map<String, Credential> credentials;
		public JsonNode payload;
	}

	public static void main(String[] args) throws Exception {
		run(Paths.get(args[0]));
	}

	public static AnalysisRun run(Path description) throws Exception {
		// '${user.dir}' stands for the folder the runner starts in, so that a description can name it.
		RunDescription run = new ObjectMapper().readValue(
				Files.readString(description).replace("${user.dir}", System.getProperty("user.dir")), RunDescription.class);
		JsonObject payload = Json.createReader(new StringReader(run.payload == null ? "{}" : run.payload.toString()))
				.readObject();
		try (SettingsService settings = new SettingsService(run.credentials)) {
			API api = new API(Paths.get(run.catalog), settings.getUrl());
			AnalysisPlugin plugin = (AnalysisPlugin) Class.forName(run.plugin).getDeclaredConstructor().newInstance();
			AnalysisRun analysisRun = new AnalysisRun(plugin, run.configuration, run.configurations, run.catalog, api);
			boolean result = false;
			try {
				result = plugin.execute(analysisRun, payload);
			} catch (RuntimeException e) {
				analysisRun.markAsFailed(plugin.getName() + " threw " + e);
			}
			api.write(run.catalog, API.SCHEMA_URI, analysisRun.getBatch().getRoots(), plugin, null);
			api.write(run.catalog, analysisRun.getCurrentAnalysis());
			api.save();
			System.out.println("result: " + result);
			if (plugin.getHealth() instanceof CollectorHealth) {
				CollectorHealth health = (CollectorHealth) plugin.getHealth();
				System.out.println("projects: " + health.getProjectCount() + ", sources: " + health.getSourceCount());
			}
			System.out.println("catalog " + run.catalog + ":");
			GraphTraversalSource g = api.traversal();
			g.V().has(API.PATH).not(__.in("contains")).order().by(API.PATH).forEachRemaining(v -> print(g, v, ""));
			g.V().hasNot(API.PATH).order().by("sequence").forEachRemaining(v -> print(g, v, ""));
			return analysisRun;
		}
	}

	private static void print(GraphTraversalSource g, Vertex vertex, String indent) {
		Map<String, Object> properties = new TreeMap<>();
		vertex.properties().forEachRemaining(p -> properties.put(p.key(), p.value()));
		Object name = properties.remove("name");
		properties.remove(API.PATH);
		System.out.println(indent + vertex.label() + (name == null ? "" : " " + name) + " " + properties);
		g.V(vertex).out("contains").order().by("name").forEachRemaining(child -> print(g, child, indent + "  "));
	}
}
