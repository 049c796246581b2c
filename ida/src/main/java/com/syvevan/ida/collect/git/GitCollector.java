/*
 * Registers a Git collector with the analysis framework as an OSGi AnalysisPlugin component. Each
 * run builds a GitRunner from this collector and the AnalysisRun and hands control to it. The
 * public string constants name configuration keys, repository-type values and java.nio PathMatcher
 * prefixes ("glob:", "regex:") for file and folder filters.
 */
package com.syvevan.ida.collect.git;

import com.syvevan.dis.analysis.collect.Collector;
import com.syvevan.dis.analysis.collect.CollectorHealth;
import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;

import javax.json.JsonObject;

import org.osgi.service.component.annotations.Component;

@Component(service = AnalysisPlugin.class)
public class GitCollector extends Collector<CollectorHealth> {

	public static final String BRANCH = "branch";
	public static final String REPOSITORY_TYPE = "repositoryType";
	public static final String LOCAL_REPOSITORY = "LOCAL";
	public static final String REMOTE_REPOSITORY = "REMOTE";
	public static final String DRYRUN = "dryRun";
	public static final String INCLUDE_FILE_SIMPLE = "includefilesimple";
	public static final String INCLUDE_FILE_REGEX = "includefileregex";	
	public static final String EXCLUDE_FILE_REGEX = "excludefileregex";
	public static final String EXCLUDE_FILE_SIMPLE = "excludefilesimple";	
	public static final String INCLUDE_FOLDER_SIMPLE = "includefoldersimple";
	public static final String INCLUDE_FOLDER_REGEX = "includefolderregex";	
	public static final String EXCLUDE_FOLDER_REGEX = "excludefolderregex";
	public static final String EXCLUDE_FOLDER_SIMPLE = "excludefoldersimple";	

	/**
	 * In glob syntax "**" matches across directory boundaries, so this pattern matches a folder
	 * name at any depth.
	 */
	public static final String FOLDER_INCLUSION_PATTERN = "/**/";
	public static final String PATHMATCHER_SIMPLE_EXPRESSION = "glob:";
	public static final String PATHMATCHER_REGEX_EXPRESSION = "regex:";
	public static final String FILE_FOLDER_FILTER_NAME = "filefilters";
	/**
	 * The health object is built with this collector, so it exists before any run starts.
	 */
	public GitCollector() {
		health = new CollectorHealth(this);
	}

	@Override
	protected boolean run(AnalysisRun run, JsonObject payload) {
		try {
			GitRunner runner = new GitRunner(this, run);
			runner.run(run);

		} catch (Throwable e) {
			// Throwable is caught, including JVM errors, so a GitRunner failure is only logged
			// here and the run is not marked failed.
			run.logError(Errors.git_error(), e);
		}

		// The result is true whether the runner finished or threw.
		return true;

	}
}
