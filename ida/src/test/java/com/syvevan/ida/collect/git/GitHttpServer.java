/*
 * Serves one repository over HTTP for the tests. Construction builds a GitServlet that answers
 * every repository name with the same repository, behind a basic-auth constraint on all paths. The
 * constraint requires the role git, which only the given user holds, and the server is then
 * started. Binding to port 0 picks a free port, which url() reads back. close() stops the server.
 */
package com.syvevan.ida.collect.git;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Serves one repository over HTTP on 127.0.0.1, to one user with basic authentication.
 */
class GitHttpServer implements AutoCloseable {
	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

	GitHttpServer(Path workTree, String user, String password) throws Exception {
		// The repository is built from its work tree, with the .git folder inside it.
		Repository repository = new FileRepositoryBuilder().setWorkTree(workTree.toFile()).build();
		GitServlet git = new GitServlet();
		git.setRepositoryResolver((request, name) -> {
			// The open count is raised on each request because the servlet closes the repository
			// it was given once the request is done.
			repository.incrementOpen();
			return repository;
		});
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "git");
		constraint.setAuthenticate(true);
		constraint.setRoles(new String[] { "git" });
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		UserStore users = new UserStore();
		// The password is stored as a plain credential with the role git.
		users.addUser(user, Credential.getCredential(password), new String[] { "git" });
		HashLoginService login = new HashLoginService("git");
		login.setUserStore(users);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setConstraintMappings(List.of(mapping));
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(login);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(git), "/*");
		context.setSecurityHandler(security);
		server.setHandler(context);
		server.start();
	}

	/**
	 * The repository's URL, ending in sample.git.
	 */
	String url() {
		// The resolver ignores the name, so sample.git only gives the collector its project name
		// sample.
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/sample.git";
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
