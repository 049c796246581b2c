package com.syvevan.ida.collect.git;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvevan.dis.analysis.common.API;
import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.runner.PluginRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.tinkerpop.gremlin.structure.T;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * A Git repository made for a test, run descriptions that collect it through the stand-in host's
 * runner, and the catalog those runs write.
 */
class GitFixture {
	final Path root;
	final Path repository;
	final Git git;

	GitFixture(Path root) throws Exception {
		this.root = root;
		// a work tree named like a bare repository, so that the project is named "sample"
		this.repository = root.resolve("sample.git");
		// The branch is named "main" whatever the default in the git configuration, since the
		// tests filter refs/heads/main.
		this.git = Git.init().setDirectory(repository.toFile()).setInitialBranch("main").call();
	}

	/**
	 * Commits by author at the given second and returns the commit's name: each pair of arguments is
	 * a path and its content, a null content deletes the path.
	 */
	String commit(String author, long seconds, String... pathsAndContents) throws Exception {
		// The arguments must come in pairs; an odd count throws at i + 1.
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			Path file = repository.resolve(pathsAndContents[i]);
			if (pathsAndContents[i + 1] == null) {
				git.rm().addFilepattern(pathsAndContents[i]).call();
			} else {
				// Nested paths such as src/main/deep/d.java need their folders first.
				Files.createDirectories(file.getParent());
				Files.writeString(file, pathsAndContents[i + 1]);
				git.add().addFilepattern(pathsAndContents[i]).call();
			}
		}
		// Date takes milliseconds. Author and committer share the identity, so both times are the
		// given second, in UTC.
		PersonIdent ident = new PersonIdent(author, author + "@example.com", new Date(seconds * 1000L),
				TimeZone.getTimeZone("UTC"));
		return git.commit().setAuthor(ident).setCommitter(ident).setMessage("change by " + author).call().name();
	}

	/**
	 * A GitCollector configuration reading this repository's main branch through its data source.
	 */
	Map<String, Object> configuration() {
		Map<String, Object> configuration = new HashMap<>();
		configuration.put("name", "test");
		configuration.put("dataSource", "sample");
		configuration.put("maxWorkSize", 100);
		configuration.put("filter", Map.of("filters", List.of(Map.of("branch", "refs/heads/main"))));
		configuration.put("repositoryType", "REMOTE");
		configuration.put("projectDepth", "0");
		return configuration;
	}

	/**
	 * Runs the plug-in through the runner, as the host joins it, on this fixture's catalog.
	 */
	AnalysisRun run(String plugin, Map<String, Object> configuration, Map<String, Object> more) throws Exception {
		// The map is copied, since callers pass immutable Map.of maps.
		Map<String, Object> description = new HashMap<>(more);
		description.put("plugin", plugin);
		description.put("catalog", root.resolve("catalog.json").toString());
		description.put("configuration", configuration);
		// A test's own data sources win. The default one, "sample", points at this repository.
		description.putIfAbsent("configurations", Map.of("GitCollectorDataSource",
				List.of(Map.of("name", "sample", "url", repository.toString()))));
		Path file = root.resolve("run.json");
		// run.json is rewritten by every run.
		Files.write(file, new ObjectMapper().writeValueAsString(description).getBytes(StandardCharsets.UTF_8));
		return PluginRunner.run(file);
	}

	AnalysisRun collect(Map<String, Object> configuration) throws Exception {
		return run(GitCollector.class.getName(), configuration, Map.of());
	}

	/**
	 * Each catalog item's properties but its id and collection time, by containment path.
	 */
	Map<Object, Map<Object, Object>> items() {
		// A TreeMap sorts by path, so the key lists compare in a fixed order.
		Map<Object, Map<Object, Object>> items = new TreeMap<>();
		// Only vertices with a path are kept, which leaves out the analysis vertices.
		new API(root.resolve("catalog.json"), null).traversal().V().has(API.PATH).elementMap().forEachRemaining(item -> {
			item.remove(T.id);
			// The id and collectedAt differ between runs. Removing them lets two catalogs be
			// compared as equal.
			item.remove("collectedAt");
			items.put(item.get(API.PATH), item);
		});
		return items;
	}

	static String timestamp(long seconds) {
		// This uses the system zone, not UTC, since collected times are expected in that zone.
		return DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault())
				.format(Instant.ofEpochSecond(seconds));
	}
}
