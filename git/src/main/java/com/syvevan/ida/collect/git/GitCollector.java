/*
 * Entry point registered as an OSGi AnalysisPlugin service. Each run builds a GitRunner from the
 * run's configuration and hands it the run. Any Throwable is logged against the run with the
 * git_error message.
 */
package com.syvevan.ida.collect.git;

import com.syvevan.dis.analysis.collect.Collector;
import com.syvevan.dis.analysis.collect.CollectorHealth;
import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.interfaces.AnalysisPlugin;

import javax.json.JsonObject;

import org.osgi.service.component.annotations.Component;

/**
 * Collects GIT commit activities
 *
 */
@Component( service = AnalysisPlugin.class )
public class GitCollector extends Collector<CollectorHealth> {
	public static final String REPOSITORY_URL = "repositoryURL";	
	public static final String REPOSITORY_USER = "repositoryUser";	
	public static final String REPOSITORY_PASSWORD = "repositoryPassword";	
	public static final String BRANCH = "branch";	
	public static final String REPOSITORY_TYPE = "repositoryType";	
	public static final String LOCAL_REPOSITORY = "LOCAL";	
	public static final String REMOTE_REPOSITORY = "REMOTE";
	
    public GitCollector() {
        // The health object is built with a reference to this collector when the collector is
        // constructed.
        health = new CollectorHealth(this);
    }
    
    @Override
	protected boolean run(AnalysisRun run, JsonObject payload) {
        try {
            GitRunner runner = new GitRunner(this, run.getConfiguration());
            runner.run(run);
        } catch (Throwable e) {
        	run.logError(Errors.git_error(), e);
        }
        // Returns true even when the runner threw, so a failure shows only in the run's error log.
        return true;
    }
}
