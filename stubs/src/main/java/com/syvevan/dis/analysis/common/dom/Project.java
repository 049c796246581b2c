/* Stand-in for the analysis host: a project item. */
package com.syvevan.dis.analysis.common.dom;

public class Project extends Item {

	public Project(String name) {
		super(name);
	}
}
