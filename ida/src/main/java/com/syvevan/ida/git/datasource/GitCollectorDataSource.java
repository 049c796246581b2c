/*
 * Checks that a configured Git repository can be reached. run merges the configuration, resolves
 * an optional credential and builds a JGit clone command. isValidConnection then clones without
 * checkout into a temporary directory that is always deleted afterwards. A successful check is
 * only logged, while an exception marks the run failed. run returns false on every path.
 */
package com.syvevan.ida.git.datasource;

import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.BaseAnalysisPlugin;
import com.syvevan.dis.analysis.common.PluginType;
import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;
import com.syvevan.dis.common.config.Credential;
import com.syvevan.ida.collect.git.Errors;
import com.syvevan.ida.git.util.GitUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.osgi.service.component.annotations.Component;

/**
 * 
 * This is the main class of Gitcollector Data source Plugin
 *
 */
@Component(service = AnalysisPlugin.class)
public class GitCollectorDataSource extends BaseAnalysisPlugin<GitCollectorDataSourceHealth> {
	public GitCollectorDataSource() {
		super(PluginType.DATASOURCE);
		health = new GitCollectorDataSourceHealth(this);
	}

	@Override
	protected boolean run(AnalysisRun run, JsonObject payload) {
		String repositoryUrl;
		String userName = null;
		String password = null;

		Map<String, Object> config = run.getMergedConfiguration(payload);

		// A credential named in the payload or merged configuration wins; the run configuration's
		// credential is used only when none is set.
		if (config.get("credential") == null) {
			config.put("credential", run.getConfiguration().getCredential());
		}
		
		repositoryUrl = (String) config.get(GitDataSourceConstants.REPOSITORY_URL);
		String credentialName = (String) config.get("credential");

		// A null, empty or whitespace-only URL fails the run before any credential lookup or
		// network access.
		if (StringUtils.isBlank(repositoryUrl)) {
			run.markAsFailed(Errors.git_invalid_url());
			run.logError(Errors.git_invalid_url());
			return false;
		}
		// When the credential name is null, GitUtils.getCredential returns null, and the clone
		// below runs without credentials.
		Credential credential = GitUtils.getCredential(run, credentialName);

		// Get Username and Password from credential
		if (credential != null && credential.getType().equals(GitDataSourceConstants.CREDENTIAL_TYPE)) {
			userName = GitUtils.getUserName(credential);
			password = GitUtils.getPassword(credential, credentialName, run);		
		} 

		try {
			CloneCommand cc = Git.cloneRepository().setURI(repositoryUrl);
			// Credentials are attached only when both values are non-blank, for example a "basic"
			// credential that has no password; otherwise the clone is anonymous.
			if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
				cc.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password));
			}
			// With no checkout, JGit fetches repository data but writes no working-tree files.
			cc.setNoCheckout(true);
			// A failed clone surfaces as an exception from call(), which the catch below turns
			// into a failed run.
			if(isValidConnection(cc)){
				run.logInfo(Errors.git_connection_success());
			}
		} catch (Exception e) {
			run.markAsFailed(Errors.git_datasource_failure(e.getMessage()));
			run.logError(e.getMessage(), e);			
		}

		return false;
	}

	/**
	 * Check if connection is valid by cloning repository to temp directory. If clone
	 * repository is success then we can say connection is valid.
	 * @param cc CloneCommand
	 * @return boolean
	 * @throws Exception
	 */
	private boolean isValidConnection(CloneCommand cc) throws Exception {
		boolean valid;
		// The temporary directory is created under a prefix taken from getName().
		File workDirectory = Files.createTempDirectory(getName()).toFile();
		try {
			cc.setDirectory(workDirectory);
			Git git = cc.call();
			if (git == null) {
				valid = false;
			}else{
				valid = true;
				// Closing the Git handle releases the repository before the directory is deleted.
				git.close();
			}
		} finally {
			// Runs whether the clone succeeds or throws, so no clone is left on disk; any
			// exception still reaches the caller.
			FileUtils.deleteDirectory(workDirectory);
		}
		return valid;
	}
}
