/*
 * Stand-in for the analysis host: its settings service on 127.0.0.1, answering
 * GET settings/credentials/{name} with that credential of the run description as JSON.
 */
package com.syvevan.dis.runner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvevan.dis.common.config.Credential;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

public class SettingsService implements AutoCloseable {
	private static final String CREDENTIALS = "/settings/credentials/";
	private final HttpServer server;
	private final Map<String, Credential> credentials;

	public SettingsService(Map<String, Credential> credentials) throws IOException {
		this.credentials = credentials == null ? Collections.emptyMap() : credentials;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(CREDENTIALS, this::answer);
		server.start();
	}

	/**
	 * The service's base URL, ending in '/'.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void answer(HttpExchange exchange) throws IOException {
		Credential credential = credentials.get(exchange.getRequestURI().getPath().substring(CREDENTIALS.length()));
		if (credential == null || !"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = new ObjectMapper().writeValueAsBytes(credential);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
