/* Stand-in for the analysis host: a folder item. */
package com.syvevan.dis.analysis.common.dom.data;

import com.syvevan.dis.analysis.common.dom.Item;

public class Directory extends Item {

	public Directory(String name) {
		super(name);
	}
}
