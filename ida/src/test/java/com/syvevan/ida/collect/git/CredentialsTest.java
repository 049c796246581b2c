/*
 * Runs the data source's connection test and a collector clone against GitHttpServer, which
 * accepts only the user reader with the password secret. Each run description carries a
 * credentials map keyed by credential name. The configuration picks a credential by name, and a
 * connection test's payload may name another one. Each test gets a fresh fixture with one commit
 * and a fresh server, which is stopped afterwards.
 */
package com.syvevan.ida.collect.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.ida.git.datasource.GitCollectorDataSource;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data source's connection test and the collector's clone, against a repository served over
 * HTTP with basic authentication, with the credentials the host's settings service answers.
 */
class CredentialsTest {
	/**
	 * The intruder credential reuses the user name reader, so only its password differs from the
	 * reader credential.
	 */
	private static final Map<String, Object> CREDENTIALS = Map.of(
			"reader", Map.of("type", "basic", "configuration", Map.of("userName", "reader", "password", "secret")),
			"intruder", Map.of("type", "basic", "configuration", Map.of("userName", "reader", "password", "guess")));

	@TempDir
	Path root;
	GitFixture fixture;
	GitHttpServer server;

	@BeforeEach
	void serve() throws Exception {
		fixture = new GitFixture(root);
		fixture.commit("alice", 1700000000L, "a.txt", "one");
		server = new GitHttpServer(fixture.repository, "reader", "secret");
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
	}

	@Test
	void connectionTestPassesWithTheRightCredentialOnly() throws Exception {
		// An empty payload leaves the configuration's reader credential in use, and success is the
		// only message.
		AnalysisRun run = testConnection(server.url(), Map.of());
		assertEquals(List.of("INFO   " + Errors.git_connection_success()), run.getMessages());

		run = testConnection(server.url(), Map.of("credential", "intruder"));
		// Calling git_datasource_failure with an empty argument gives the message's fixed start.
		// The cause text follows it, so only the prefix is compared.
		assertTrue(run.getMessages().get(0).startsWith("FAILED " + Errors.git_datasource_failure("")),
				run.getMessages().toString());
	}

	@Test
	void connectionTestWithABlankUrlFails() throws Exception {
		AnalysisRun run = testConnection(" ", Map.of());
		assertEquals("FAILED " + Errors.git_invalid_url(), run.getMessages().get(0));
	}

	@Test
	void collectorClonesWithItsCredential() throws Exception {
		Map<String, Object> configuration = fixture.configuration();
		configuration.put("credential", "reader");

		// This configurations entry replaces the fixture's default data source URL with the
		// server's URL.
		fixture.run(GitCollector.class.getName(), configuration, Map.of("credentials", CREDENTIALS, "configurations",
				Map.of("GitCollectorDataSource", List.of(Map.of("name", "sample", "url", server.url())))));

		// The project is named sample after the URL, which ends in sample.git.
		assertEquals("alice", fixture.items().get("sample/a.txt").get("owner"));
	}

	private AnalysisRun testConnection(String url, Map<String, Object> payload) throws Exception {
		return fixture.run(GitCollectorDataSource.class.getName(), Map.of("name", "sample", "credential", "reader",
				"url", url), Map.of("credentials", CREDENTIALS, "payload", payload));
	}
}
