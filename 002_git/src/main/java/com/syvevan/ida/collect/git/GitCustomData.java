package com.syvevan.ida.collect.git;

import java.util.HashMap;
import java.util.Map;

public class GitCustomData {
	
    /**
     * Commit identifier, as data written before commits were kept by branch holds it.
     */
    private String commit;

    /**
     * Commit identifier of each collected branch, by branch name.
     */
    private Map<String, String> commits = new HashMap<>();

    
    public String getCommit() {
		return commit;
	}

	public void setCommit(String commit) {
		this.commit = commit;
	}

	public Map<String, String> getCommits() {
		return commits;
	}

	public void setCommits(Map<String, String> commits) {
		this.commits = commits;
	}

}
