/* Stand-in for the analysis host: base of the collectors, reading their configuration and filters. */
package com.syvevan.dis.analysis.collect;

import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.BaseAnalysisPlugin;
import com.syvevan.dis.analysis.common.BaseAnalysisPluginHealth;
import com.syvevan.dis.analysis.common.PluginType;
import com.syvevan.dis.analysis.common.dom.data.File;
import com.syvevan.dis.common.analysis.dom.Filter;
import com.syvevan.dis.common.analysis.dom.PluginConfiguration;

public abstract class Collector<H extends BaseAnalysisPluginHealth> extends BaseAnalysisPlugin<H> {

	protected Collector() {
		super(PluginType.COLLECTOR);
	}

	public String getString(PluginConfiguration configuration, String key) {
		Object value = configuration.getOthers().get(key);
		return value == null ? null : value.toString();
	}

	public String getString(Filter filter, String key) {
		Object value = filter.getProperties().get(key);
		return value == null ? null : value.toString();
	}

	public int getInteger(PluginConfiguration configuration, String key, int defaultValue) {
		String value = getString(configuration, key);
		return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * No analyzers are installed in the stand-in, so the file comes back as it is.
	 */
	public File analyzeSource(File source, AnalysisRun run) {
		return source;
	}
}
