/* Stand-in for the analysis host: a collector's counts of projects and sources. */
package com.syvevan.dis.analysis.collect;

import com.syvevan.dis.analysis.common.BaseAnalysisPluginHealth;
import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;

import java.util.concurrent.atomic.AtomicLong;

public class CollectorHealth extends BaseAnalysisPluginHealth {
	private static final long serialVersionUID = 1L;
	private final AtomicLong projectCount = new AtomicLong();
	private final AtomicLong sourceCount = new AtomicLong();

	public CollectorHealth(AnalysisPlugin collector) {
		super(collector);
	}

	public void incProjectCount() {
		projectCount.incrementAndGet();
	}

	public void incSourceCount() {
		sourceCount.incrementAndGet();
	}

	public long getProjectCount() {
		return projectCount.get();
	}

	public long getSourceCount() {
		return sourceCount.get();
	}
}
