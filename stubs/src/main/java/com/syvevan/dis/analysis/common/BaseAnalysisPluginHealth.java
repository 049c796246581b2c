/* Stand-in for the analysis host: a plug-in's health record. */
package com.syvevan.dis.analysis.common;

import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;

import java.io.Serializable;

public class BaseAnalysisPluginHealth implements Serializable {
	private static final long serialVersionUID = 1L;

	public BaseAnalysisPluginHealth(AnalysisPlugin plugin) {
	}
}
