package com.syvevan.ida.collect.git;

public class GitCustomData {
	
    /**
     * Commit identifier.
     */
    private String commit;

    
    public String getCommit() {
		return commit;
	}

	public void setCommit(String commit) {
		this.commit = commit;
	}

}
