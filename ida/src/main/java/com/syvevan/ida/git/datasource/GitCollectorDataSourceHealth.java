/*
 * Health record for GitCollectorDataSource; it only hands the plugin to BaseAnalysisPluginHealth.
 */
package com.syvevan.ida.git.datasource;

import com.syvevan.dis.analysis.common.BaseAnalysisPluginHealth;

public class GitCollectorDataSourceHealth extends BaseAnalysisPluginHealth {
	private static final long serialVersionUID = 6927544349812923711L;

	public GitCollectorDataSourceHealth(GitCollectorDataSource p) {
		super(p);
	}
}
