package com.syvevan.ida.collect.git;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * This class encapsulates the information about the files used by the Collector 
 *
 */
public class CollectFileDetails {
	private Repository repo; 
	private Git git;

	private HashMap<String, FileLog> fileMap = new HashMap<String, FileLog>();
    private String simpleInclusionFilter =null;  // Holds the inclusion filter
    private String simpleExclusionFilter =null;   // Holds the exclusions filter
	private String regexInclusionFilter =null;  // Holds the inclusion filter
	private String regexExclusionFilter =null;   // Holds the exclusions filter
	private HashMap<String, FileLog> deletedFilesMap = new HashMap<String, FileLog>();
	private HashMap<String, FileLog> excludedFilesMap = new HashMap<String, FileLog>();

    CollectFileDetails() throws IOException {
	}
    
    public Repository getRepository() {
		return repo;
	}

	public Git getGit() {
		return git;
	}

	public HashMap<String, FileLog> getFileMap() {
		return fileMap;
	}

	public void setRepository(Repository mrepo){
		this.repo = mrepo;
	}
	
	public void setGit(Git mgit){
		this.git = mgit;
	}
	
	public void setFileMap(HashMap<String, FileLog> fileMap) {
		this.fileMap = fileMap;
	}

	public String getSimpleInclusionFilter() {
		return simpleInclusionFilter;
	}

	public void setSimpleInclusionFilter( String simpleInclusionFilter) {
		simpleInclusionFilter = simpleInclusionFilter.replace(".", "\\.");
		simpleInclusionFilter = simpleInclusionFilter.replace("*", ".*");
		this.simpleInclusionFilter = simpleInclusionFilter;
	}

	public String getSimpleExclusionFilter() {
		return simpleExclusionFilter;
	}

	public void setSimpleExclusionFilter( String simpleExclusionFilter) {
		simpleExclusionFilter = simpleExclusionFilter.replace(".", "\\.");
		simpleExclusionFilter = simpleExclusionFilter.replace("*", ".*");
		this.simpleExclusionFilter = simpleExclusionFilter;
	}

	public String getRegexInclusionFilter() {
		return regexInclusionFilter;
	}

	public void setRegexInclusionFilter(String regexInclusionFilter) {
		this.regexInclusionFilter = regexInclusionFilter;
	}

	public String getRegexExclusionFilter() {
		return regexExclusionFilter;
	}

	public void setRegexExclusionFilter( String regexExclusionFilter) {
		this.regexExclusionFilter = regexExclusionFilter;
	}


	public HashMap<String, FileLog> getDeletedFilesMap() {
	return deletedFilesMap;
	}

	public void setDeletedFilesMap(HashMap<String, FileLog> deletedFilesMap) {
		this.deletedFilesMap = deletedFilesMap;
	}

	public HashMap<String, FileLog> getExcludedFilesMap() {
		return excludedFilesMap;
	}

	public void setExcludedFilesMap(HashMap<String, FileLog> excludedFilesMap) {
		this.excludedFilesMap = excludedFilesMap;
	}

	/**
	 * Converts an epoch in seconds to a date
	 */
	public static String getDate( long unixSeconds ) {
	    // Seconds since the epoch are scaled to milliseconds in long arithmetic, so large values
	    // do not overflow int. For example, 86400 becomes 86400000 ms, which formats as 1970-01-02
	    // 00:00:00 when the default time zone is UTC.
	    Date date = new Date(unixSeconds * 1000L); // *1000 is to convert seconds to milliseconds
	    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
	    // output uses the JVM default time zone.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the format of the date
	    return sdf.format(date);
	}

	/**
	 * Get the file size
	 * @param id
	 * @return
	 * @throws IOException
	 */
	long getFileSize(ObjectId id) throws IOException {
		// The size is read from the object database, so the id must name an object in this
		// repository.
		ObjectLoader loader = this.getRepository().open(id);
		return loader.getSize();
	}	
	
	/**
	 * Collect all files in the source according to the filters
	 * @param commit
	 * @throws MissingObjectException
	 * @throws IncorrectObjectTypeException
	 * @throws CorruptObjectException
	 * @throws IOException
	 */
	void initializeFilesCollection(RevCommit commit) throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {

		// A simple filter takes precedence over a regex filter of the same kind. The regex filter
		// is used only when no simple filter was set.
		String inclusionFilter = ( this.simpleInclusionFilter == null ) ? this.regexInclusionFilter : this.simpleInclusionFilter;
		String exclusionFilter = ( this.simpleExclusionFilter == null ) ? this.regexExclusionFilter : this.simpleExclusionFilter;
		RevTree tree = commit.getTree();

		// now use a TreeWalk to iterate over all files in the Tree recursively
		TreeWalk treeWalk = new TreeWalk(this.getRepository());
		treeWalk.addTree(tree);
		treeWalk.setRecursive(true);
		while (treeWalk.next()) {
			// a submodule's entry names a commit of another repository, not a file of this one
			if ( treeWalk.getFileMode(0) == FileMode.GITLINK )
				continue;
			String filename = treeWalk.getPathString();
			String filterFilename = filename;
			// Filters are matched against the last path segment only. A path with no slash, or
			// whose only slash is at index 0, is matched whole.
			int index = filename.lastIndexOf("/");
			if ( index > 0 )
				filterFilename = filename.substring(index + 1, filename.length() );
			
			// String.matches needs the whole name to match, not a substring. A null or empty
			// inclusion filter lets every file through.
			if ( inclusionFilter != null && !inclusionFilter.isEmpty() && !filterFilename.matches( inclusionFilter )  )   
				continue;
			
			// Only add the file if it is not already in the Map
			if (!this.fileMap.containsKey(filename)) {
				FileLog fileLog = new FileLog();
				fileLog.setSize(this.getFileSize(treeWalk.getObjectId(0)));
				this.fileMap.put(filename, fileLog);
			}

			// Check if file should be excluded - remove from fileMap
			if ( exclusionFilter != null && !exclusionFilter.isEmpty() ) {
				if (  filterFilename.matches( exclusionFilter )  ) {
					if (this.fileMap.containsKey(filename)) {
						this.fileMap.remove(filename);
						this.excludedFilesMap.put(filename, null);
					}
				}	
			}
		}
		// The walk is closed only on normal exit; an exception thrown inside the loop skips this
		// line.
		treeWalk.close();
	}

	/**
	 * Process the remaining files in the Map, which don't have an author/creation date, yet
	 * @param commit
	 */
	void finalizeFilesCollection(RevCommit commit) {
		
		// Every file whose creation or modification fields are still unset gets this commit's
		// author and time. Values set earlier always take precedence.
		String authorName = commit.getAuthorIdent().getName(); 
        int time = commit.getCommitTime(); // This is in seconds
		
        Set<String> keySet = this.fileMap.keySet();
		for (String filePath : keySet) {
			FileLog log = this.fileMap.get(filePath);
			// The key comes from the map's own key set, so this check always holds; the null test
			// on the fields is what decides.
			if (this.fileMap.containsKey(filePath)) {
				if ( log.getCreationAuthor() == null ) {
					log.setCreationAuthor( authorName);
					log.setCreationTime(time);
				}
				if ( log.getModificationAuthor() == null ) {
					log.setModificationAuthor( authorName );
					log.setModificationTime(time); 
				}
			} 			
		}
	}	
	
	/**
     * This method is used to find all the files that changed between two commits.
     * Deleted files are recorded; added or modified files found in the fileMap
     * get the author and time of the topCommit, if not set yet.
     * @param topCommit
     * @param bottomCommit
     * @throws Exception
     */
    void buildFileLogMap( RevCommit topCommit, RevCommit bottomCommit) throws Exception {
    	
    	// The entries describe changes going from bottomCommit to topCommit. ADD means the path
    	// exists only in topCommit, and DELETE means it exists only in bottomCommit.
    	List<DiffEntry> entries = this.getDeltaChanges(bottomCommit.name(), topCommit.name()); 
         for (DiffEntry entry : entries) {
        	 String filename = entry.getNewPath();
        	 
 			if ( entry.getChangeType().toString().equalsIgnoreCase( "DELETE" )) {
				// A deleted file has no new path, so the old path is the key. Only the key
				// matters; the stored value is null.
				this.deletedFilesMap.put(entry.getOldPath(), null);
 			}
        	 else {
        		// Changes to paths that are not in fileMap are ignored. This covers files that
        		// were filtered out or excluded.
        		if ( this.fileMap.containsKey(filename)  ) {
        			if ( entry.getChangeType().toString().equalsIgnoreCase( "MODIFY" )) {
        				FileLog fileLog = this.fileMap.get(filename);
        				// Only the first commit that fills the field counts. Later calls never
        				// overwrite it.
        				if ( fileLog.getModificationAuthor() == null ) {
        					fileLog.setModificationAuthor(topCommit.getAuthorIdent().getName());
        					fileLog.setModificationTime(topCommit.getCommitTime());
        					this.fileMap.put(filename, fileLog); 
        				}            			
        			} 
        			else if ( entry.getChangeType().toString().equalsIgnoreCase( "ADD" )) {
        				FileLog fileLog = this.fileMap.get(filename);
        				if ( fileLog.getCreationAuthor() == null ) {
        					fileLog.setCreationAuthor(topCommit.getAuthorIdent().getName());
        					fileLog.setCreationTime(topCommit.getCommitTime());
        					this.fileMap.put(filename, fileLog); 
        				}      
   						// An added file also counts as modified by the same commit, unless a
   						// modification was already recorded.
   						if ( fileLog.getModificationAuthor() == null ) {
   	    					fileLog.setModificationAuthor(topCommit.getAuthorIdent().getName());
   	    					fileLog.setModificationTime(topCommit.getCommitTime());
   	    					this.fileMap.put(filename, fileLog); 
   	    				}        			
        			}            			
        		}
        	 } 
         } 
    }
    
	/**
	 * Computes the diff entries between the trees of the bottom and top commits
	 * @param bottom
	 * @param top
	 * @return
	 * @throws RevisionSyntaxException
	 * @throws MissingObjectException
	 * @throws IncorrectObjectTypeException
	 * @throws AmbiguousObjectException
	 * @throws IOException
	 */
	List<DiffEntry> getDeltaChanges(String bottom, String top) throws RevisionSyntaxException, MissingObjectException, IncorrectObjectTypeException, AmbiguousObjectException, IOException {
		List<DiffEntry> entries = null;
		// Two walks parse the two commits. Both are closed only on normal return.
		RevWalk topWalk = new RevWalk(this.getRepository());
		RevWalk bottomWalk = new RevWalk(this.getRepository());
		RevCommit topCommit = topWalk.parseCommit(this.getRepository().resolve(top));
		RevCommit bottomCommit = bottomWalk.parseCommit(this.getRepository().resolve(bottom));
		try (ObjectReader reader = this.getRepository().newObjectReader()) {
			CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
			newTreeIter.reset(reader, topCommit.getTree().getId());
			CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
			oldTreeIter.reset(reader, bottomCommit.getTree().getId());
			DiffFormatter df = new DiffFormatter( new ByteArrayOutputStream());
			df.setRepository(this.getRepository());
			// Bottom is the old side and top is the new side. Swapping the two arguments would
			// turn ADD and DELETE entries into each other.
			entries = df.scan(oldTreeIter, newTreeIter);
			df.close(); 	
		}
		topWalk.close();
		bottomWalk.close();
		return entries; 
	}
}
