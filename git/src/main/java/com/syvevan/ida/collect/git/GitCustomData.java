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

	/**
	 * The commit of this branch; data of the earlier form holds one commit for every branch.
	 */
	public String getCommit(String branch) {
		return commits.isEmpty() ? commit : commits.get(branch);
	}

	public Map<String, String> getCommits() {
		return commits;
	}

	public void setCommits(Map<String, String> commits) {
		this.commits = commits;
	}

}
