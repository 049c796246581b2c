/* Stand-in for the analysis host: a folder tree whose Directory items contain their subfolders and files. */
package com.syvevan.dis.analysis.util;

import com.syvevan.dis.analysis.common.dom.data.Directory;
import com.syvevan.dis.analysis.common.dom.data.File;

import java.util.ArrayList;
import java.util.List;

public class DirectoryTree {
	private final Directory directory;
	private final List<DirectoryTree> children = new ArrayList<>();

	public DirectoryTree(String name) {
		directory = new Directory(name);
	}

	public Directory getDirectory() {
		return directory;
	}

	public DirectoryTree getChild(String name) {
		return children.stream().filter(child -> child.getDirectory().getName().equals(name)).findFirst().orElse(null);
	}

	public List<DirectoryTree> getChildren() {
		return children;
	}

	/**
	 * Adding the same child again changes nothing.
	 */
	public void addChild(DirectoryTree child) {
		if (!children.contains(child)) {
			children.add(child);
			directory.getContains().add(child.getDirectory());
		}
	}

	public void addFile(File file) {
		directory.getContains().add(file);
	}
}
