package com.syvevan.ida.git.datasource;

/**
 * Common constants used by GIT data source plugin
 *
 */
public class GitDataSourceConstants {
	
	public static final String DATASOURCE_PLUGIN_NAME = "GitCollectorDataSource";
	/**
	 * Configuration key holding the repository URL, also read from stored data source
	 * configurations.
	 */
	public static final String REPOSITORY_URL = "url";

	/** Credential details */
	public static final String CREDENTIAL_USERNAME = "userName";
	public static final String CREDENTIAL_PASSWORD = "password";
	/**
	 * Only credentials of this type are read for a username and password.
	 */
	public static final String CREDENTIAL_TYPE = "basic";

}
