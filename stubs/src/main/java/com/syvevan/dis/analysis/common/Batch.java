/* Stand-in for the analysis host: the items a run hands to the catalog; each list holds an item once. */
package com.syvevan.dis.analysis.common;

import com.syvevan.dis.analysis.common.dom.Item;

import java.util.ArrayList;
import java.util.List;

public class Batch {
	private final List<Item> roots = new ArrayList<>();

	public List<Item> getRoots() {
		return roots;
	}

	public void addRoot(Item item) {
		add(roots, item);
	}

	public void addChild(List<Item> contains, Item child) {
		add(contains, child);
	}

	public void addRef(List<Item> references, Item item) {
		add(references, item);
	}

	private static void add(List<Item> list, Item item) {
		if (!list.contains(item)) {
			list.add(item);
		}
	}
}
