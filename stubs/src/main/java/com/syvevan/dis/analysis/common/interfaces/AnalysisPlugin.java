/* Stand-in for the analysis host: the type a plug-in registers as; the runner calls it through it. */
package com.syvevan.dis.analysis.common.interfaces;

import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.BaseAnalysisPluginHealth;

import javax.json.JsonObject;

public interface AnalysisPlugin {

	String getName();

	BaseAnalysisPluginHealth getHealth();

	/**
	 * Runs the plug-in once with the run's payload and returns its result.
	 */
	boolean execute(AnalysisRun run, JsonObject payload);
}
