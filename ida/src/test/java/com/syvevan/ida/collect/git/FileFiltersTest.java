/*
 * Checks file filters on a repository of eight files in several folders. Every collect() deletes
 * catalog.json and runs on main only, with extraFilters.filefilters built by filter(). locations()
 * lists the locations of the File items, sorted, so the assertions compare whole result sets.
 * Because the catalog is deleted first, each run is a full collection rather than an incremental
 * one.
 */
package com.syvevan.ida.collect.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvevan.dis.analysis.common.AnalysisRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.T;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFiltersTest {
	@TempDir
	Path root;
	GitFixture fixture;

	@BeforeEach
	void repository() throws Exception {
		fixture = new GitFixture(root);
		fixture.commit("alice", 1700000000L, "a.java", "a", "a.txt", "a", "src/b.java", "b", "src/b.txt", "b",
				"src/main/c.java", "c", "src/main/deep/d.java", "d", "docs/readme.md", "r", "test/t.java", "t");
	}

	@Test
	void filesPassTheFolderAndFileInclusionsAndNoExclusion() throws Exception {
		AnalysisRun run = collect(filter("include", "file", "simple", "*.java"),
				filter("exclude", "folder", "simple", "/src/main/**"));
		assertEquals(List.of("a.java", "src/b.java", "test/t.java"), locations());
		assertTrue(run.getMessages().contains("INFO   " + Errors.git_exclusion_count(2, "refs/heads/main")));
		assertTrue(run.getMessages().stream().anyMatch(
				m -> m.startsWith("INFO   " + Errors.git_file_excluded("")) && m.endsWith("/src/main/c.java")));

		// The expected result keeps src/b.java, so ** here also matches zero folders.
		collect(filter("include", "folder", "simple", "/src/**/*.java"));
		assertEquals(List.of("src/b.java", "src/main/c.java", "src/main/deep/d.java"), locations());

		// The folder regex keeps the four files under src. The file regex c\..* then drops c.java.
		collect(filter("include", "folder", "regex", "/src/.*"), filter("exclude", "file", "regex", "c\\..*"));
		assertEquals(List.of("src/b.java", "src/b.txt", "src/main/deep/d.java"), locations());

		// src/b.txt is dropped by "b.*", so file patterns are matched against the file name, not
		// the path.
		collect(filter("include", "file", "regex", ".*\\.txt"), filter("exclude", "file", "simple", "b.*"));
		assertEquals(List.of("a.txt"), locations());

		// Excluding everything under /src leaves the four files outside it.
		collect(filter("exclude", "folder", "regex", "/src/.*"));
		assertEquals(List.of("a.java", "a.txt", "docs/readme.md", "test/t.java"), locations());
	}

	@Test
	void aSimpleAndARegexFilterOfTheSameKindAreRefused() throws Exception {
		AnalysisRun run = collect(filter("include", "file", "simple", "*.java"),
				filter("include", "file", "regex", ".*\\.txt"));
		assertTrue(run.getMessages().contains("ERROR  " + Errors.git_inclusion_filter_error()));
		// A refused filter pair collects no file at all.
		assertEquals(List.of(), locations());

		run = collect(filter("exclude", "folder", "simple", "/src/**"), filter("exclude", "folder", "regex", "/docs/.*"));
		assertTrue(run.getMessages().contains("ERROR  " + Errors.git_exclusion_filter_error()));
		assertEquals(List.of(), locations());
	}

	/**
	 * Builds one filter entry with a single expression in its list.
	 */
	private static Map<String, Object> filter(String mode, String objectType, String expressionType, String expression) {
		return Map.of("fileMode", mode, "objectType", objectType, "expressionType", expressionType, "expressions",
				List.of(expression));
	}

	/**
	 * Collects the repository into a fresh catalog with these file filters.
	 */
	@SafeVarargs
	private AnalysisRun collect(Map<String, Object>... filters) throws Exception {
		Files.deleteIfExists(root.resolve("catalog.json"));
		Map<String, Object> configuration = fixture.configuration();
		configuration.put("filter", Map.of("filters", List.of(Map.of("branch", "refs/heads/main")), "extraFilters",
				Map.of("filefilters", List.of(filters))));
		return fixture.collect(configuration);
	}

	private List<Object> locations() {
		// Keeps only the vertices labelled Analyzer.File, which drops projects and folders.
		return fixture.items().values().stream().filter(item -> "Analyzer.File".equals(item.get(T.label)))
				.map(item -> item.get("location")).sorted().collect(Collectors.toList());
	}
}
