/* Stand-in for the analysis host: a folder tree whose Directory items contain their subfolders and files. */
package com.syvevan.dis.analysis.util;

import com.syvevan.dis.analysis.common.dom.data.Directory;
import com.syvevan.dis.analysis.common.dom.data.File;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DirectoryTree {
	private final Directory directory;
	private final Map<String, DirectoryTree> children = new LinkedHashMap<>();

	public DirectoryTree(String name) {
		directory = new Directory(name);
	}

	public Directory getDirectory() {
		return directory;
	}

	public DirectoryTree getChild(String name) {
		return children.get(name);
	}

	public Collection<DirectoryTree> getChildren() {
		return children.values();
	}

	/**
	 * Adding a child of a name already held changes nothing.
	 */
	public void addChild(DirectoryTree child) {
		if (children.putIfAbsent(child.getDirectory().getName(), child) == null) {
			directory.getContains().add(child.getDirectory());
		}
	}

	public void addFile(File file) {
		directory.getContains().add(file);
	}
}
