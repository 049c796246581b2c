/*
 * Tests the git collector end to end on a repository under the temp folder. Each test commits
 * files at fixed UTC seconds, then collect() writes a run description that names the plugin,
 * root/catalog.json and a configuration, and runs it through PluginRunner. items() reads the
 * catalog back, keyed by path. All runs in a test share that catalog file, so a second collect
 * builds on what the first one wrote.
 */
package com.syvevan.ida.collect.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvevan.dis.analysis.collect.CollectorHealth;
import com.syvevan.dis.analysis.common.API;
import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.runner.PluginRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitCollectorTest {
	@TempDir
	Path root;

	@Test
	void laterRunUpdatesWhatChangedAndDeletesWhatWasDeleted() throws Exception {
		// The initial branch is main because collect() defaults the branch filter to
		// refs/heads/main.
		Git git = Git.init().setDirectory(root.resolve("sample").toFile()).setInitialBranch("main").call();
		// x.class is committed with empty content so that only the "*.class" exclusion keeps it
		// out of the expected items. "GitCollector" is the project item, and it sorts first in the
		// TreeMap.
		commit(git, "alice", 1700000000L, "a.txt", "one", "src/b.java", "two", "src/c.java", "three", "x.class", "");
		collect(Map.of("simpleExcludePattern", "*.class"));
		assertEquals(List.of("GitCollector", "GitCollector/a.txt", "GitCollector/src/b.java", "GitCollector/src/c.java"),
				List.copyOf(items().keySet()));

		// b.java becomes "two more", which is 8 bytes. The null content deletes c.java.
		commit(git, "bob", 1700086400L, "src/b.java", "two more", "src/c.java", null);
		AnalysisRun run = collect(Map.of("simpleExcludePattern", "*.class"));

		// The count of 1 is the single deleted file c.java on main. Each message level is padded
		// to seven characters, as in "INFO   ", "ERROR  " and "FAILED ".
		assertTrue(run.getMessages().contains("INFO   " + Errors.git_deletion_count(1, "refs/heads/main")));
		Map<Object, Map<Object, Object>> items = items();
		assertEquals(List.of("GitCollector", "GitCollector/a.txt", "GitCollector/src/b.java"), List.copyOf(items.keySet()));
		Map<Object, Object> modified = items.get("GitCollector/src/b.java");
		// The owner stays the creator alice while the modifier becomes bob. The size 8 is the
		// length of "two more".
		assertEquals(List.of("alice", "bob", 8L, "text/x-java"), List.of(modified.get("owner"), modified.get("modifier"),
				modified.get("fileSize"), modified.get("mimeType")));
	}

	@Test
	void eachBranchIsComparedWithItsOwnLastCommit() throws Exception {
		Git git = Git.init().setDirectory(root.resolve("sample").toFile()).setInitialBranch("main").call();
		// The dev branch is created at alice's commit, and only main moves on to bob's commit.
		commit(git, "alice", 1700000000L, "a.txt", "one");
		git.branchCreate().setName("dev").call();
		commit(git, "bob", 1700086400L, "a.txt", "one more");
		// This configuration sets its own filter, so collect()'s putIfAbsent keeps both branches.
		Map<String, Object> configuration = Map.of("repositoryType", "LOCAL", "workingFolder",
				root.resolve("sample").toString(), "filter", Map.of("filters",
						List.of(Map.of("branch", "refs/heads/dev"), Map.of("branch", "refs/heads/main"))));
		collect(configuration);

		AnalysisRun run = collect(configuration);

		// The second run counts no source because neither branch has moved since the first run.
		assertEquals(0, ((CollectorHealth) run.getPlugin().getHealth()).getSourceCount());
		assertEquals("bob", items().get("sample/a.txt").get("modifier"));
	}

	@Test
	void aSubmoduleIsNoFileOfTheRepository() throws Exception {
		Git git = Git.init().setDirectory(root.resolve("sample").toFile()).setInitialBranch("main").call();
		Git library = Git.init().setDirectory(root.resolve("library").toFile()).call();
		// The library gets an empty commit so that the submodule has a commit to check out.
		library.commit().setAuthor("carol", "carol@example.com").setMessage("library").call();
		// The Git returned for the submodule is closed so that its repository is released.
		git.submoduleAdd().setPath("lib").setURI(root.resolve("library").toString()).call().close();
		commit(git, "alice", 1700000000L, "a.txt", "one");

		collect(Map.of());

		// The .gitmodules file is collected, but the lib submodule path is not.
		assertEquals(List.of("GitCollector", "GitCollector/.gitmodules", "GitCollector/a.txt"),
				List.copyOf(items().keySet()));
	}

	@Test
	void aSimpleAndARegexPatternOfTheSameKindAreRefused() throws Exception {
		Git git = Git.init().setDirectory(root.resolve("sample").toFile()).setInitialBranch("main").call();
		commit(git, "alice", 1700000000L, "a.txt", "one");

		AnalysisRun run = collect(Map.of("simpleIncludePattern", "*.txt", "regexIncludePattern", ".*"));
		assertTrue(run.getMessages().contains("ERROR  " + Errors.git_inclusion_filter_error()));
		run = collect(Map.of("simpleExcludePattern", "*.txt", "regexExcludePattern", ".*"));
		assertTrue(run.getMessages().contains("ERROR  " + Errors.git_exclusion_filter_error()));
		// Neither refused run writes any item.
		assertEquals(Map.of(), items());
	}

	/**
	 * Commits by author at the given second: each pair is a path and its content, null deletes it.
	 */
	private void commit(Git git, String author, long seconds, String... pathsAndContents) throws Exception {
		// Arguments go in path and content pairs, so an odd count fails on i + 1.
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			if (pathsAndContents[i + 1] == null) {
				git.rm().addFilepattern(pathsAndContents[i]).call();
			} else {
				Path file = root.resolve("sample").resolve(pathsAndContents[i]);
				// Parent folders such as src are created before the file is written.
				Files.createDirectories(file.getParent());
				Files.writeString(file, pathsAndContents[i + 1]);
				git.add().addFilepattern(pathsAndContents[i]).call();
			}
		}
		// Seconds are turned into milliseconds for Date. T1 and T2 are 86400 seconds apart, which
		// is one day.
		PersonIdent ident = new PersonIdent(author, author + "@example.com", new Date(seconds * 1000L),
				TimeZone.getTimeZone("UTC"));
		git.commit().setAuthor(ident).setCommitter(ident).setMessage("change").call();
	}

	/**
	 * Collects the repository's main branch through the runner, with these patterns.
	 */
	private AnalysisRun collect(Map<String, Object> patterns) throws Exception {
		// The map is copied because maps from Map.of cannot be changed.
		Map<String, Object> configuration = new HashMap<>(patterns);
		configuration.put("name", "test");
		// putIfAbsent lets a caller's own branch filter win over the default.
		configuration.putIfAbsent("filter", Map.of("filters", List.of(Map.of("branch", "refs/heads/main"))));
		configuration.put("repositoryURL", root.resolve("sample").toString());
		Path description = root.resolve("run.json");
		new ObjectMapper().writeValue(description.toFile(), Map.of("plugin", GitCollector.class.getName(), "catalog",
				root.resolve("catalog.json").toString(), "configuration", configuration));
		return PluginRunner.run(description);
	}

	/**
	 * A TreeMap keeps the items sorted by path, so tests can compare key order.
	 */
	private Map<Object, Map<Object, Object>> items() {
		Map<Object, Map<Object, Object>> items = new TreeMap<>();
		// Every vertex that has a path is read with all of its properties as one map.
		new API(root.resolve("catalog.json"), null).traversal().V().has(API.PATH).elementMap()
				.forEachRemaining(item -> items.put(item.get(API.PATH), item));
		return items;
	}
}
