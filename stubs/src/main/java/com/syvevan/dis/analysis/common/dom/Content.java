/* Stand-in for the analysis host: the bytes of a file, handed to the analyzers. */
package com.syvevan.dis.analysis.common.dom;

public class Content {
	private final String name;
	private final byte[] bytes;

	public Content(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}
}
