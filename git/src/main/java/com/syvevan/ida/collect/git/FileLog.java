/*
 * Holds, for one file, who created and last changed it, when they did, and its size. Both times
 * are set from int seconds and widened to the long fields. The authors start as null, and callers
 * test for null to see whether a value has been filled in yet.
 */
package com.syvevan.ida.collect.git;

/**
 * This class encapsulates the information about the files used by the Collector 
 *
 */
public class FileLog {
    private String creationAuthor;
    private long creationTime;
    private String modificationAuthor;
    private long modificationTime;
    private Long size;
    
	public String getCreationAuthor() {
		return creationAuthor;
	}

	public void setCreationAuthor( String creationAuthor) {
		this.creationAuthor = creationAuthor;
	}

	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Takes int seconds, such as a commit time; creationTime stays 0 until this is called.
	 */
	public void setCreationTime(int time) {
		this.creationTime = time;
	}

	public String getModificationAuthor() {
		return modificationAuthor;
	}

	public void setModificationAuthor(String updateAuthor) {
		this.modificationAuthor = updateAuthor;
	}

	public long getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(int updateTime) {
		this.modificationTime = updateTime;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
