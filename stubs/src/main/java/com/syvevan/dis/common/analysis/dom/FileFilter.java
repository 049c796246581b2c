/* Stand-in for the analysis host: a file or folder filter (an entry of the filefilters extra filters). */
package com.syvevan.dis.common.analysis.dom;

import java.util.ArrayList;
import java.util.List;

public class FileFilter extends Filter {
	private String fileMode;
	private String objectType;
	private String expressionType;
	private List<String> expressions = new ArrayList<>();

	public String getFileMode() {
		return fileMode;
	}

	public void setFileMode(String fileMode) {
		this.fileMode = fileMode;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getExpressionType() {
		return expressionType;
	}

	public void setExpressionType(String expressionType) {
		this.expressionType = expressionType;
	}

	public List<String> getExpressions() {
		return expressions;
	}

	public void setExpressions(List<String> expressions) {
		this.expressions = expressions;
	}
}
