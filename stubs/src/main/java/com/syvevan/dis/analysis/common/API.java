/*
 * Stand-in for the analysis host: the catalog, a TinkerGraph kept in a GraphSON file, with its
 * writes, Gremlin queries and deletes, and the way to the settings service.
 */
package com.syvevan.dis.analysis.common;

import com.syvevan.dis.analysis.common.dom.Item;
import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.script.Bindings;
import javax.script.ScriptException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.tinkerpop.gremlin.groovy.jsr223.GremlinGroovyScriptEngine;
import org.apache.tinkerpop.gremlin.process.traversal.Order;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.glassfish.jersey.jackson.JacksonFeature;

public class API {
	/**
	 * The catalog's schema; '${schema}' in a query stands for its name.
	 */
	public static final String SCHEMA_URI = "http://www.syvevan.com/Analyzer/10.3.0";
	/**
	 * The containment path of an item's vertex: its root's name, then '/' and each child's name.
	 */
	public static final String PATH = "path";
	private final Path file;
	private final TinkerGraph graph;
	private final String serviceUrl;
	private GremlinGroovyScriptEngine engine;

	public API(Path file, String serviceUrl) {
		BaseConfiguration configuration = new BaseConfiguration();
		configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_VERTEX_ID_MANAGER, "LONG");
		configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_EDGE_ID_MANAGER, "LONG");
		this.file = file;
		this.graph = TinkerGraph.open(configuration);
		this.serviceUrl = serviceUrl;
		if (Files.exists(file)) {
			graph.traversal().io(file.toString()).read().iterate();
		}
		graph.createIndex(PATH, Vertex.class);
	}

	public GraphTraversalSource traversal() {
		return graph.traversal();
	}

	public void save() throws IOException {
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.deleteIfExists(file);
		graph.traversal().io(file.toString()).write().iterate();
	}

	/**
	 * Writes each root and, through its contains list, each child as a vertex found again by its
	 * containment path; only the properties that are not null are set.
	 */
	public void write(String catalog, String schemaUri, List<Item> roots, AnalysisPlugin plugin,
			Map<String, Object> options) {
		for (Item root : roots) {
			write(schemaName(schemaUri), null, root.getName(), root);
		}
	}

	private void write(String schema, Vertex parent, String path, Item item) {
		Vertex vertex = graph.traversal().V().has(PATH, path).tryNext()
				.orElseGet(() -> graph.addVertex(T.label, schema + "." + item.getClass().getSimpleName(), PATH, path));
		setProperties(vertex, item.getProperties());
		if (parent != null && !graph.traversal().V(parent).out("contains").is(vertex).hasNext()) {
			parent.addEdge("contains", vertex);
		}
		item.setId(vertex.id());
		for (Item child : item.getContains()) {
			write(schema, vertex, path + "/" + child.getName(), child);
		}
	}

	/**
	 * Writes the analysis with an edge 'processed' to each item of its processed list that the
	 * catalog holds.
	 */
	public void write(String catalog, Analysis analysis) {
		String label = schemaName(SCHEMA_URI) + ".Analysis";
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("pluginName", analysis.getPluginName());
		properties.put("configuration", analysis.getConfigurationName());
		properties.put("customData", analysis.getCustomData());
		properties.put("sequence", graph.traversal().V().hasLabel(label).count().next() + 1);
		Vertex vertex = graph.addVertex(label);
		setProperties(vertex, properties);
		for (Item item : analysis.getProcessed()) {
			if (item.getId() != null) {
				vertex.addEdge("processed", graph.vertices(item.getId()).next());
			}
		}
	}

	/**
	 * The newest analysis of this plug-in and configuration name, or null.
	 */
	public Analysis getLastRun(String pluginName, String configurationName) {
		return graph.traversal().V().hasLabel(schemaName(SCHEMA_URI) + ".Analysis").has("pluginName", pluginName)
				.has("configuration", configurationName).order().by("sequence", Order.desc).limit(1).tryNext()
				.map(vertex -> {
					Analysis analysis = new Analysis(pluginName, configurationName);
					vertex.<String>property("customData").ifPresent(analysis::setCustomData);
					return analysis;
				}).orElse(null);
	}

	/**
	 * Evaluates the Gremlin text, with '${schema}' and each '${key}' of the parameters replaced,
	 * and returns the id of each element it finds.
	 */
	public JsonArray runQuery(String catalog, String query, Map<String, Object> bindings,
			Map<String, String> parameters) {
		String text = query.replace("${schema}", schemaName(SCHEMA_URI));
		if (parameters != null) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				text = text.replace("${" + parameter.getKey() + "}", parameter.getValue());
			}
		}
		if (engine == null) {
			engine = new GremlinGroovyScriptEngine();
		}
		Bindings scriptBindings = engine.createBindings();
		if (bindings != null) {
			scriptBindings.putAll(bindings);
		}
		scriptBindings.put("g", graph.traversal());
		JsonArrayBuilder ids = Json.createArrayBuilder();
		try {
			Iterator<?> results = (Iterator<?>) engine.eval(text, scriptBindings);
			while (results.hasNext()) {
				Object result = results.next();
				ids.add(Json.createObjectBuilder().add("id", String.valueOf(((Element) result).id())));
			}
		} catch (ScriptException e) {
			throw new IllegalStateException(e);
		}
		return ids.build();
	}

	/**
	 * Removes the vertices with these ids, with their edges.
	 */
	public boolean deleteItems(String catalog, List<String> ids) {
		try {
			if (!ids.isEmpty()) {
				graph.traversal().V(ids.toArray()).drop().iterate();
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public Client getWebClient() {
		return ClientBuilder.newClient().register(JacksonFeature.class);
	}

	public StringBuilder getServiceURL() {
		return new StringBuilder(serviceUrl);
	}

	private static void setProperties(Vertex vertex, Map<String, Object> properties) {
		properties.forEach((key, value) -> {
			if (value != null) {
				vertex.property(key, value);
			}
		});
	}

	private static String schemaName(String schemaUri) {
		String[] parts = schemaUri.split("/");
		return parts[parts.length - 2];
	}
}
