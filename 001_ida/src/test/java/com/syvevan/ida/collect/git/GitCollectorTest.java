package com.syvevan.ida.collect.git;

import static com.syvevan.ida.collect.git.GitFixture.timestamp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitCollectorTest {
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

		assertEquals(List.of("sample", "sample/a.txt", "sample/b.txt", "sample/dir", "sample/dir/c.txt"),
				fixture.paths());
		assertFile(fixture.item("sample/a.txt"), "alice", T1, "bob", T2, 8);
		assertFile(fixture.item("sample/b.txt"), "alice", T1, "alice", T1, 3);
		assertFile(fixture.item("sample/dir/c.txt"), "bob", T2, "bob", T2, 5);
	}

	static void assertFile(Map<Object, Object> file, String owner, long created, String modifier, long modified,
			long size) {
		assertEquals(owner, file.get("owner"));
		assertEquals(timestamp(created), file.get("created"));
		assertEquals(modifier, file.get("modifier"));
		assertEquals(timestamp(modified), file.get("modified"));
		assertEquals(size, file.get("fileSize"));
	}
}
