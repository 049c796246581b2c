/* Stand-in for the analysis host: base of every plug-in. */
package com.syvevan.dis.analysis.common;

import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;

import javax.json.JsonObject;

public abstract class BaseAnalysisPlugin<H extends BaseAnalysisPluginHealth> implements AnalysisPlugin {
	protected H health;

	/**
	 * The stand-in runs every type of plug-in alike.
	 */
	protected BaseAnalysisPlugin(PluginType type) {
	}

	/**
	 * The class's simple name: data sources are stored under it.
	 */
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public H getHealth() {
		return health;
	}

	@Override
	public boolean execute(AnalysisRun run, JsonObject payload) {
		return run(run, payload);
	}

	protected abstract boolean run(AnalysisRun run, JsonObject payload);
}
