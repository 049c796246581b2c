package com.syvevan.ida.git.util;

import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.common.analysis.dom.PluginConfiguration;
import com.syvevan.dis.common.config.Credential;
import com.syvevan.ida.collect.git.Errors;
import com.syvevan.ida.git.datasource.GitDataSourceConstants;

import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A common utility class used by DataSource and GIT Collector source code
 *
 */
public class GitUtils {

	/**
	 * Get credential details
	 * 
	 * @param run
	 *            Once Analysis run will execute
	 * @param credentialConfigName
	 *            Name of the credential
	 * @return Credential details of a configured credential
	 */
	public static Credential getCredential(AnalysisRun run, String credentialConfigName) {
		Credential credential = null;
		if (credentialConfigName != null) {
			Client client = run.getAPI().getWebClient();
			try {
				// The credential name is appended to the service path as it stands, without
				// encoding.
				String url = run.getAPI().getServiceURL()
						.append("settings/credentials/" + credentialConfigName).toString();

				WebTarget webTarget = client.target(url);
				credential = webTarget.request(MediaType.APPLICATION_JSON).get(Credential.class);

			} finally {
				client.close();
			}
		} else {
			run.logInfo(Errors.git_invalid_credential(credentialConfigName));
		}
		return credential;
	}

	/**
	 * Get Repository URL from configured git data source
	 * 
	 * @param run
	 *            Once Analysis run will execute
	 * @return GIT Repository URL
	 */
	public static String getRepositoryURL(AnalysisRun run) {
		// Looks up the run's data source by name among configurations of the Git data source
		// plugin; logs an error and returns null when none exists.
		String dataSourceConfigName = run.getConfiguration().getDataSource();
		Optional<PluginConfiguration> dataSourceConfig = run
				.getConfiguration(GitDataSourceConstants.DATASOURCE_PLUGIN_NAME, dataSourceConfigName);
		if (dataSourceConfig.isPresent()) {
			return (String) dataSourceConfig.get().getOthers().get(GitDataSourceConstants.REPOSITORY_URL);
		} else {
			run.logError(Errors.git_invalid_datasource(dataSourceConfigName));
		}
		return null;
	}
	
	/**
	 * Get Username from GIT credential
	 * 
	 * @param credential
	 *            Credential details of a configured credential
	 * @return Git username
	 */
	public static String getUserName(Credential credential) {
		// Returns null when the key is absent, so callers treat the credential as having no
		// username.
		if (credential.getConfiguration().containsKey(GitDataSourceConstants.CREDENTIAL_USERNAME)) {
			return (String) credential.getConfiguration().get(GitDataSourceConstants.CREDENTIAL_USERNAME);
		}
		return null;
	}

	/**
	 * Get Password from GIT credential
	 * 
	 * @param credential
	 *            Credential details of a configured credential
	 * @param credentialConfigName
	 *            Name of the credential
	 * @param run
	 *            Once Analysis run will execute
	 * @return GIT password
	 */
	public static String getPassword(Credential credential, String credentialConfigName, AnalysisRun run) {
		String password = null;
		// The stored password is encrypted and is decrypted under this credential name and type
		// before use.
		if (credential.getConfiguration().containsKey(GitDataSourceConstants.CREDENTIAL_PASSWORD)) {
			password = (String) credential.getConfiguration().get(GitDataSourceConstants.CREDENTIAL_PASSWORD);
			password = run.decryptCredential(credentialConfigName,
					GitDataSourceConstants.CREDENTIAL_TYPE, password);
		}
		return password;
	}

	/**
	 * Get repository name
	 * 
	 * @param URL
	 *            URL of repository
	 * @return Repo Name
	 */
	public static String getRepoName(String URL) {
		if (!StringUtils.isEmpty(URL)) {
			return FilenameUtils.getBaseName(URL);
		} else {
			return "";
		}
	}

}
