/*
 * Tests GitCollector through GitFixture, which commits to root/sample.git and runs the plugin on
 * root/catalog.json. The fixture's data source "sample" supplies the repository URL. The catalog
 * persists across collects within a test, so a later collect is incremental: it compares each
 * branch with the commit stored in the analysis custom data. The tests cover creator and modifier
 * properties, deletions, project naming and depth, batched writes, dry runs and configuration
 * errors.
 */
package com.syvevan.ida.collect.git;

import static com.syvevan.ida.collect.git.GitFixture.timestamp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvevan.dis.analysis.collect.CollectorHealth;
import com.syvevan.dis.analysis.common.API;
import com.syvevan.dis.analysis.common.Analysis;
import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.dom.Project;
import com.syvevan.dis.analysis.common.dom.data.File;
import com.syvevan.dis.common.util.ObjectMapperContextResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitCollectorTest {
	/**
	 * T2 is one day, 86400 seconds, after T1.
	 */
	private static final long T1 = 1700000000L;
	private static final long T2 = 1700086400L;

	@TempDir
	Path root;

	@Test
	void collectsEachFileWithItsCreatorAndLastModifier() throws Exception {
		GitFixture fixture = new GitFixture(root);
		fixture.commit("alice", T1, "a.txt", "one", "b.txt", "two");
		fixture.commit("bob", T2, "a.txt", "one more", "dir/c.txt", "three");

		fixture.collect(fixture.configuration());

		Map<Object, Map<Object, Object>> items = fixture.items();
		// The folder dir appears as an item of its own, between the files.
		assertEquals(List.of("sample", "sample/a.txt", "sample/b.txt", "sample/dir", "sample/dir/c.txt"),
				List.copyOf(items.keySet()));
		// The sizes are content lengths: "one more" is 8 bytes, "two" is 3 and "three" is 5.
		assertFile(items.get("sample/a.txt"), "alice", T1, "bob", T2, 8);
		assertFile(items.get("sample/b.txt"), "alice", T1, "alice", T1, 3);
		assertFile(items.get("sample/dir/c.txt"), "bob", T2, "bob", T2, 5);
	}

	@Test
	void laterRunCollectsOnlyWhatChangedAndRemovesWhatWasDeleted() throws Exception {
		GitFixture fixture = new GitFixture(root);
		fixture.commit("alice", T1, "dir/a.txt", "one", "dir/b.txt", "two", "c.txt", "three");
		fixture.collect(fixture.configuration());
		String top = fixture.commit("bob", T2, "dir/a.txt", "one more", "dir/b.txt", null, "dir/d.txt", "four");

		AnalysisRun run = fixture.collect(fixture.configuration());

		// Two sources are counted, the modified a.txt and the added d.txt. The deleted b.txt and
		// the unchanged c.txt are not counted.
		assertEquals(2, ((CollectorHealth) run.getPlugin().getHealth()).getSourceCount());
		// After the run, the custom data records main's new head, top.
		assertEquals(customData(top), run.getCurrentAnalysis().getCustomData());
		Map<Object, Map<Object, Object>> items = fixture.items();
		assertEquals(List.of("sample", "sample/c.txt", "sample/dir", "sample/dir/a.txt", "sample/dir/d.txt"),
				List.copyOf(items.keySet()));
		// The created time stays T1 from the first commit, while modified moves to T2.
		assertFile(items.get("sample/dir/a.txt"), "alice", T1, "bob", T2, 8);
		assertFile(items.get("sample/dir/d.txt"), "bob", T2, "bob", T2, 4);
		assertFile(items.get("sample/c.txt"), "alice", T1, "alice", T1, 5);
	}

	@Test
	void deletionRemovesEachDeletedFileOfThisPluginOnce() throws Exception {
		GitFixture fixture = new GitFixture(root);
		fixture.commit("alice", T1, "a.txt", "one", "dir/b.txt", "two");
		fixture.collect(fixture.configuration());
		fixture.commit("bob", T2, "dir/b.txt", "two more");
		fixture.collect(fixture.configuration());
		// another plug-in's file at the same location
		API api = new API(root.resolve("catalog.json"), null);
		Project other = new Project("Other");
		File file = new File("b.txt");
		file.setLocation("dir/b.txt");
		other.getContains().add(file);
		// The Other project and its File are written first, so that the analysis below can refer
		// to the file.
		api.write(null, API.SCHEMA_URI, List.of(other), null, null);
		Analysis analysis = new Analysis("OtherCollector", "other");
		analysis.getProcessed().add(file);
		// The file is recorded as processed by another analysis, OtherCollector.
		api.write(null, analysis);
		// Saving persists the catalog file, so the next collect sees the other plug-in's file.
		api.save();
		// This commit comes one second after T2 and deletes dir/b.txt.
		fixture.commit("bob", T2 + 1, "dir/b.txt", null);

		AnalysisRun run = fixture.collect(fixture.configuration());

		assertTrue(run.getMessages().contains("INFO   " + Errors.git_deletion_count(1, "refs/heads/main")),
				run.getMessages().toString());
		// Only this plugin's dir/b.txt is removed. Other/b.txt stays, and so does the now empty
		// folder sample/dir.
		assertEquals(List.of("Other", "Other/b.txt", "sample", "sample/a.txt", "sample/dir"),
				List.copyOf(fixture.items().keySet()));
	}

	@Test
	void eachBranchIsComparedWithItsOwnLastCommit() throws Exception {
		GitFixture fixture = new GitFixture(root);
		String first = fixture.commit("alice", T1, "a.txt", "one");
		fixture.git.branchCreate().setName("dev").call();
		String top = fixture.commit("bob", T2, "a.txt", "one more");
		Map<String, Object> configuration = local(fixture, "LOCAL");
		configuration.put("filter", Map.of("filters", List.of(Map.of("branch", "refs/heads/dev"),
				Map.of("branch", "refs/heads/main"))));
		fixture.collect(configuration);

		AnalysisRun run = fixture.collect(configuration);

		assertEquals(0, ((CollectorHealth) run.getPlugin().getHealth()).getSourceCount());
		// Each branch keeps its own head: dev still points at the first commit and main at top.
		assertEquals(Map.of("refs/heads/dev", first, "refs/heads/main", top), ObjectMapperContextResolver.INSTANCE
				.jsonToBean(GitCustomData.class, run.getCurrentAnalysis().getCustomData()).getCommits());
		assertFile(fixture.items().get("sample/a.txt"), "alice", T1, "bob", T2, 8);
	}

	@Test
	void aLocalRepositoryIsOpenedWhateverTheCaseOfItsType() throws Exception {
		GitFixture fixture = new GitFixture(root);
		fixture.commit("alice", T1, "a.txt", "one");

		// The type is given in lower case, and the data source has no URL.
		fixture.run(GitCollector.class.getName(), local(fixture, "local"),
				Map.of("configurations", Map.of("GitCollectorDataSource", List.of(Map.of("name", "sample")))));

		// The expected path /a.txt has no project name before the slash.
		assertEquals("alice", fixture.items().get("/a.txt").get("owner"));
	}

	@Test
	void theProjectIsNamedAfterTheLastSegmentOfTheUrl() throws Exception {
		GitFixture fixture = new GitFixture(root);
		fixture.commit("alice", T1, "a.txt", "one");
		// The clone at root/plain gives a URL whose last segment is plain.
		Git.cloneRepository().setURI(fixture.repository.toString()).setDirectory(root.resolve("plain").toFile()).call()
				.close();

		fixture.run(GitCollector.class.getName(), fixture.configuration(), Map.of("configurations", Map.of(
				"GitCollectorDataSource", List.of(Map.of("name", "sample", "url", root.resolve("plain").toString())))));

		assertEquals(List.of("plain", "plain/a.txt"), List.copyOf(fixture.items().keySet()));
	}

	@Test
	void aSubmoduleIsNoFileOfTheRepository() throws Exception {
		GitFixture fixture = new GitFixture(root);
		Git library = Git.init().setDirectory(root.resolve("library").toFile()).call();
		library.commit().setAuthor("carol", "carol@example.com").setMessage("library").call();
		// The submodule's Git is closed once it has been added.
		fixture.git.submoduleAdd().setPath("lib").setURI(root.resolve("library").toString()).call().close();
		fixture.commit("alice", T1, "a.txt", "one");

		fixture.collect(fixture.configuration());

		assertEquals(List.of("sample", "sample/.gitmodules", "sample/a.txt"), List.copyOf(fixture.items().keySet()));
	}

	@Test
	void projectDepthOneMakesAProjectOfEachLeadingFolder() throws Exception {
		GitFixture fixture = twoProjects();
		Map<String, Object> configuration = fixture.configuration();
		// The depth is given as a string, as configuration values are.
		configuration.put("projectDepth", "1");

		fixture.collect(configuration);

		// The leading folders app and lib become projects under GitCollector. top.txt, which sits
		// above them, stays in the sample project.
		assertEquals(List.of("GitCollector/app", "GitCollector/app/src", "GitCollector/app/src/A.java",
				"GitCollector/app/webapp", "GitCollector/app/webapp/index.html", "GitCollector/app/webapp/main.js",
				"GitCollector/lib", "GitCollector/lib/src",
				"GitCollector/lib/src/L.java", "sample", "sample/top.txt"), List.copyOf(fixture.items().keySet()));
	}

	@Test
	void writingInBatchesEndsInTheSameCatalog() throws Exception {
		GitFixture fixture = twoProjects();
		Map<String, Object> configuration = fixture.configuration();
		configuration.put("projectDepth", "1");
		fixture.collect(configuration);
		Map<Object, Map<Object, Object>> oneWrite = fixture.items();

		// The catalog is deleted so that the batched run is a full collection, not an incremental
		// one.
		Files.delete(root.resolve("catalog.json"));
		// With maxWorkSize 1, the work is written in the smallest batches.
		configuration.put("maxWorkSize", 1);
		fixture.collect(configuration);

		assertEquals(oneWrite, fixture.items());
	}

	@Test
	void dryRunLogsTheChangesAndWritesNothing() throws Exception {
		GitFixture fixture = new GitFixture(root);
		String first = fixture.commit("alice", T1, "a.txt", "one", "b.txt", "two");
		fixture.collect(fixture.configuration());
		Map<Object, Map<Object, Object>> before = fixture.items();
		// Against the first collect, a.txt is modified, b.txt is deleted and c.txt is added, one
		// change of each kind.
		fixture.commit("bob", T2, "a.txt", "one more", "b.txt", null, "c.txt", "three");
		Map<String, Object> configuration = fixture.configuration();
		configuration.put("dryRun", "true");

		AnalysisRun run = fixture.collect(configuration);

		assertTrue(run.getMessages().containsAll(List.of("INFO   " + Errors.git_deleted_file_count(1),
				"INFO   " + Errors.git_modified_file_count(1), "INFO   " + Errors.git_added_file_count(1))));
		// The custom data still names the first commit, so a later real run would see all three
		// changes again.
		assertEquals(customData(first), run.getCurrentAnalysis().getCustomData());
		assertEquals(before, fixture.items());
	}

	@Test
	void errorsAreLoggedAndNothingIsCollected() throws Exception {
		GitFixture fixture = new GitFixture(root);
		fixture.commit("alice", T1, "a.txt", "one");
		// Each map holds one bad setting: an unknown branch, a depth "x" that is not a number, a
		// work size of 0, and, in the last call, a data source with no URL.
		Map<String, Object> unknownBranch = fixture.configuration();
		unknownBranch.put("repositoryType", "LOCAL");
		unknownBranch.put("workingFolder", fixture.repository.toString());
		unknownBranch.put("filter", Map.of("filters", List.of(Map.of("branch", "refs/heads/nope"))));
		Map<String, Object> projectDepth = fixture.configuration();
		projectDepth.put("projectDepth", "x");
		Map<String, Object> maxWorkSize = fixture.configuration();
		maxWorkSize.put("maxWorkSize", 0);

		assertError(fixture, unknownBranch, Map.of(), Errors.git_ref_error("refs/heads/nope"));
		assertError(fixture, projectDepth, Map.of(), Errors.git_project_depth_error());
		assertError(fixture, maxWorkSize, Map.of(), Errors.git_max_work_size_error(0));
		assertError(fixture, fixture.configuration(),
				Map.of("configurations", Map.of("GitCollectorDataSource", List.of(Map.of("name", "sample")))),
				Errors.git_nourl());
	}

	private static void assertError(GitFixture fixture, Map<String, Object> configuration, Map<String, Object> more,
			String error) throws Exception {
		AnalysisRun run = fixture.run(GitCollector.class.getName(), configuration, more);
		assertTrue(run.getMessages().contains("ERROR  " + error), run.getMessages().toString());
		// The catalog stays empty because no earlier run in that test collected anything.
		assertEquals(Map.of(), fixture.items());
	}

	private static Map<String, Object> local(GitFixture fixture, String repositoryType) {
		Map<String, Object> configuration = fixture.configuration();
		configuration.put("repositoryType", repositoryType);
		configuration.put("workingFolder", fixture.repository.toString());
		return configuration;
	}

	/**
	 * The expected JSON is compared as an exact string, so the key order, commit and then commits,
	 * matters.
	 */
	private static String customData(String mainCommit) {
		return "{\"commit\":null,\"commits\":{\"refs/heads/main\":\"" + mainCommit + "\"}}";
	}

	private GitFixture twoProjects() throws Exception {
		GitFixture fixture = new GitFixture(root);
		fixture.commit("alice", T1, "app/webapp/index.html", "<html/>", "app/webapp/main.js", "main()", "app/src/A.java",
				"class A {}", "lib/src/L.java", "class L {}", "top.txt", "top");
		return fixture;
	}

	static void assertFile(Map<Object, Object> file, String owner, long created, String modifier, long modified,
			long size) {
		assertEquals(owner, file.get("owner"));
		// Times are compared as yyyyMMddHHmmss in the system's default zone, as
		// GitFixture.timestamp formats them.
		assertEquals(timestamp(created), file.get("created"));
		assertEquals(modifier, file.get("modifier"));
		assertEquals(timestamp(modified), file.get("modified"));
		assertEquals(size, file.get("fileSize"));
	}
}
