/* Stand-in for the analysis host: the filters of a plug-in configuration. */
package com.syvevan.dis.common.analysis.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterSet {
	private List<Filter> filters = new ArrayList<>();
	private Map<String, List<? extends Filter>> extraFilters = new HashMap<>();

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public Map<String, List<? extends Filter>> getExtraFilters() {
		return extraFilters;
	}

	/**
	 * Each extra filter is read as a FileFilter.
	 */
	public void setExtraFilters(Map<String, List<FileFilter>> extraFilters) {
		this.extraFilters = new HashMap<>(extraFilters);
	}
}
