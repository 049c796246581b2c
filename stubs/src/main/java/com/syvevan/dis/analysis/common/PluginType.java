/* Stand-in for the analysis host: the kinds of plug-in. */
package com.syvevan.dis.analysis.common;

public enum PluginType {
	COLLECTOR, DATASOURCE
}
