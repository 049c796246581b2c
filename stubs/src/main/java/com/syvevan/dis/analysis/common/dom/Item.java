/* Stand-in for the analysis host: a catalog item; its properties become the properties of its vertex. */
package com.syvevan.dis.analysis.common.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Item {
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final List<Item> contains = new ArrayList<>();
	private Object id;

	protected Item(String name) {
		set("name", name);
	}

	public String getName() {
		return (String) properties.get("name");
	}

	public void setLocation(String location) {
		set("location", location);
	}

	public List<Item> getContains() {
		return contains;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * The id of the item's vertex, once the catalog holds it.
	 */
	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	protected void set(String key, Object value) {
		properties.put(key, value);
	}
}
