/*
 * Builds a per-path record of the files in a Git repository, holding each file's blob size and the
 * author and time of its creation and of a modification. initializeFilesCollection walks one
 * commit's tree, applies the inclusion and exclusion patterns and seeds fileMap. buildFileLogMap
 * diffs a pair of commits, stamps author data on paths already in fileMap, lists deletions and
 * counts adds and modifications. finalizeFilesCollection then fills any author fields still blank.
 * The repository must be set before any of these, since sizing and diffing read from it. The diff
 * step touches only seeded paths and the final step only fills blanks, so they must run in that
 * order.
 */
package com.syvevan.ida.collect.git;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

public class CollectFileDetails {
	private Repository repo;
	private Git git;
	/**
	 * Keyed by the repository-relative path the tree walk reports, such as "src/main/App.java".
	 * Only paths that pass the filters in initializeFilesCollection get an entry, and the later
	 * steps update only those entries.
	 */
	private HashMap<String, FileLog> fileMap = new HashMap<String, FileLog>();
	/**
	 * Each kind of filter has a simple list and a regex list, and they are never combined:
	 * initializeFilesCollection uses the simple list when it is non-null and non-empty, and
	 * otherwise falls back to the regex one. Every string goes to PathMatcher as written, so it
	 * needs a syntax prefix such as "glob:" or "regex:".
	 */
	private List<String> simpleInclusionFilter;
	private List<String> simpleExclusionFilter;
	private List<String> regexInclusionFilter;
	private List<String> regexExclusionFilter;
	
	/**
	 * Folder filters are matched against the whole path with a leading slash, while the file
	 * filters above see only the last path segment.
	 */
	private List<String> simpleInclusionFilterFolder;
	private List<String> simpleExclusionFilterFolder;
	private List<String> regexInclusionFilterFolder;
	private List<String> regexExclusionFilterFolder;

	/**
	 * Used as sets: this class always stores null as the value, so only the keys carry
	 * information.
	 */
	private HashMap<String, FileLog> deletedFilesMap = new HashMap<String, FileLog>();
	private HashMap<String, FileLog> excludedFilesMap = new HashMap<String, FileLog>();

	/**
	 * Raised only by buildFileLogMap, at most once per file for each counter, because the matching
	 * author field is filled straight after the increment.
	 */
	private long modifiedItemsCount;
	private long addedItemsCount;

	CollectFileDetails() throws IOException {
	}

	public List<String> getSimpleInclusionFilterFolder() {
		return simpleInclusionFilterFolder;
	}

	public void setSimpleInclusionFilterFolder(List<String> simpleInclusionFilterFolder) {
		this.simpleInclusionFilterFolder = simpleInclusionFilterFolder;
	}

	public List<String> getSimpleExclusionFilterFolder() {
		return simpleExclusionFilterFolder;
	}

	public void setSimpleExclusionFilterFolder(List<String> simpleExclusionFilterFolder) {
		this.simpleExclusionFilterFolder = simpleExclusionFilterFolder;
	}

	public List<String> getRegexInclusionFilterFolder() {
		return regexInclusionFilterFolder;
	}

	public void setRegexInclusionFilterFolder(List<String> regexInclusionFilterFolder) {
		this.regexInclusionFilterFolder = regexInclusionFilterFolder;
	}

	public List<String> getRegexExclusionFilterFolder() {
		return regexExclusionFilterFolder;
	}

	public void setRegexExclusionFilterFolder(List<String> regexExclusionFilterFolder) {
		this.regexExclusionFilterFolder = regexExclusionFilterFolder;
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

	public void setRepository(Repository mrepo) {
		this.repo = mrepo;
	}

	public void setGit(Git mgit) {
		this.git = mgit;
	}

	public void setFileMap(HashMap<String, FileLog> fileMap) {
		this.fileMap = fileMap;
	}

	public List<String> getSimpleInclusionFilter() {
		return simpleInclusionFilter;
	}

	public void setSimpleInclusionFilter(List<String> simpleInclusionFilter) {
		this.simpleInclusionFilter = simpleInclusionFilter;
	}

	public List<String> getSimpleExclusionFilter() {
		return simpleExclusionFilter;
	}

	public void setSimpleExclusionFilter(List<String> simpleExclusionFilter) {
		this.simpleExclusionFilter = simpleExclusionFilter;
	}

	public List<String> getRegexInclusionFilter() {
		return regexInclusionFilter;
	}

	public void setRegexInclusionFilter(List<String> regexInclusionFilter) {
		this.regexInclusionFilter = regexInclusionFilter;
	}

	public List<String> getRegexExclusionFilter() {
		return regexExclusionFilter;
	}

	public void setRegexExclusionFilter(List<String> regexExclusionFilter) {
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

	public long getModifiedItemsCount() {
		return modifiedItemsCount;
	}

	public void setModifiedItemsCount(long modifiedItemsCount) {
		this.modifiedItemsCount = modifiedItemsCount;
	}

	public long getAddedItemsCount() {
		return addedItemsCount;
	}

	public void setAddedItemsCount(long addedItemsCount) {
		this.addedItemsCount = addedItemsCount;
	}

	public void incModifiedItemsCount() {
		modifiedItemsCount += 1;
	}

	public void incAddedItemsCount() {
		addedItemsCount += 1;
	}

	/**
	 * Takes epoch seconds, as RevCommit.getCommitTime returns them, and formats in the JVM's
	 * default time zone, so 86400 gives "1970-01-02 00:00:00" only when that zone is UTC. A new
	 * formatter per call means concurrent callers never share one SimpleDateFormat.
	 */
	public static String getDate(long unixSeconds) {
		// convert seconds to milliseconds
		Date date = new Date(unixSeconds * 1000L);
		// format of the date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * Returns the stored object's size in bytes; since the id comes from the tree walk, for a blob
	 * this is the file's length at that commit.
	 */
	long getFileSize(ObjectId id) throws IOException {

		ObjectLoader loader = getRepository().open(id);

		return loader.getSize();

	}

	/*
	 * Initialize files from the tree of the given commit
	 */
	void initializeFilesCollection(RevCommit commit)
			throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
		String filename = null;

		
		List<String> inclusionFilter = (simpleInclusionFilter != null && !simpleInclusionFilter.isEmpty()) ? simpleInclusionFilter
				: regexInclusionFilter;
		List<String> exclusionFilter = (simpleExclusionFilter != null && !simpleExclusionFilter.isEmpty()) ? simpleExclusionFilter
				: regexExclusionFilter;
		List<String> inclusionFilterFolder = (simpleInclusionFilterFolder != null && !simpleInclusionFilterFolder.isEmpty()) ? simpleInclusionFilterFolder
				: regexInclusionFilterFolder;
		List<String> exclusionFilterFolder = (simpleExclusionFilterFolder != null && !simpleExclusionFilterFolder.isEmpty()) ? simpleExclusionFilterFolder
				: regexExclusionFilterFolder;
		
		// A null or empty list yields no matchers, and isPatternMatches then returns false. That
		// is why each use below first checks the list itself, so that a missing inclusion filter
		// means include everything.
		List<PathMatcher> fileInclusionFilter = generatePatternList(inclusionFilter);
		List<PathMatcher> fileExclusionFilter = generatePatternList(exclusionFilter);
		
		List<PathMatcher> folderInclusionFilter = generatePatternList(inclusionFilterFolder);
		List<PathMatcher> folderExclusionFilter = generatePatternList(exclusionFilterFolder);
		
		RevTree tree = commit.getTree();
		TreeWalk treeWalk = new TreeWalk(getRepository());
		treeWalk.addTree(tree);
		// Recursive mode descends into subtrees, so next() yields files and submodule links but
		// never directory entries.
		treeWalk.setRecursive(true);
		
		while (treeWalk.next()) {
			// Skipping here also keeps getFileSize from being asked to open that commit id.
			if (treeWalk.getFileMode(0) == FileMode.GITLINK) { // a submodule's commit, not held in this repository
				continue;
			}
			filename = treeWalk.getPathString();
			String filterFilename= filename;
			// For "src/main/App.java" the last slash is at index 8, so file filters see
			// "App.java"; a top-level "pom.xml" has no slash and is used whole.
			int index = filename.lastIndexOf("/");
		    if (index > 0) {
		    	filterFilename = filename.substring(index+1, filename.length());
		    }
		    
			Path filterFolderPathWithfile = Paths.get("/"+filename);		
			Path filterFilenamePath = Paths.get(filterFilename);
			
			// A path is added only if it passes both inclusion tests, where an absent or empty
			// list passes everything.
			if((inclusionFilterFolder == null || inclusionFilterFolder.isEmpty() || isPatternMatches(folderInclusionFilter, filterFolderPathWithfile)) 
					&& (inclusionFilter == null || inclusionFilter.isEmpty() || isPatternMatches(fileInclusionFilter, filterFilenamePath)))
			{
				// The first entry for a path wins, so a later call with another commit neither
				// resets nor resizes a file already held.
				if (!fileMap.containsKey(filename)) {
					FileLog fileLog = new FileLog();
					fileLog.setSize(getFileSize(treeWalk.getObjectId(0)));
					fileMap.put(filename, fileLog);
				}
				// File exclusion is checked only for paths that passed inclusion. It runs after
				// the entry was added and sized, and moves the path from fileMap into
				// excludedFilesMap.
				if (exclusionFilter != null && !exclusionFilter.isEmpty())  {
					if (isPatternMatches(fileExclusionFilter, filterFilenamePath)) {
						if (fileMap.containsKey(filename)) {
							fileMap.remove(filename);
							excludedFilesMap.put(filename, null);
						}
					}
				}
			} 
						
			// Folder exclusion runs for every walked path, whether or not it passed inclusion, but
			// records only paths currently in fileMap. It can therefore also drop entries kept
			// from an earlier call.
			if(exclusionFilterFolder != null && !exclusionFilterFolder.isEmpty())  {
				
				if (isPatternMatches(folderExclusionFilter, filterFolderPathWithfile)) {
					if (fileMap.containsKey(filename)) {
						fileMap.remove(filename);
						excludedFilesMap.put(filename, null);
					}
				}
			} 
			
		}
		treeWalk.close();


		
	}

	/**
	 * Returns true at the first matcher that accepts the path, and false for an empty list.
	 */
	private boolean isPatternMatches(List<PathMatcher> foldermatcherList, Path filterFolderName) {
		for(PathMatcher exp: foldermatcherList) {
			if(exp.matches(filterFolderName)) {
				return true;
			}
		}
		return false;
	}

	private List<PathMatcher> generatePatternList(List<String> filters) {
		List<PathMatcher> pathMatcherList = new ArrayList<PathMatcher>();
		// getPathMatcher throws IllegalArgumentException when an expression lacks a "syntax:"
		// prefix or has a malformed pattern, so one bad filter stops the whole collection.
		for(String expression : filters == null ? new ArrayList<String>() : filters) { // a kind without a list has no patterns
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher(expression);

			pathMatcherList.add(matcher);
		}
		return pathMatcherList;
	}

	/**
	 * Fills only fields that are still null, so values set earlier by buildFileLogMap are kept.
	 * Run after the diffs, it gives every remaining file this commit's author and commit time as a
	 * fallback.
	 */
	void finalizeFilesCollection(RevCommit commit) {
		String authorName = commit.getAuthorIdent().getName();
		int time = commit.getCommitTime();

		for (String filePath : fileMap.keySet()) {

			FileLog log = fileMap.get(filePath);
			if (fileMap.containsKey(filePath)) {
				if (log.getCreationAuthor() == null) {
					log.setCreationAuthor(authorName);
					log.setCreationTime(time);
				}
				if (log.getModificationAuthor() == null) {
					log.setModificationAuthor(authorName);
					log.setModificationTime(time);
				}
			}

		}

	}
	
	/**
	 * Diffs bottomCommit's tree against topCommit's tree, so ADD means present only in the top
	 * commit and MODIFY means changed between them. Author and time always come from topCommit.
	 */
	void buildFileLogMap(RevCommit topCommit, RevCommit bottomCommit) throws IOException {
		
		// Check for added/deleted and modified files
	
		List<DiffEntry> entries = this.getDeltaChanges(bottomCommit.name(), topCommit.name());
		
		for (DiffEntry entry : entries) {
			
			// For a DELETE, JGit reports the new path as "/dev/null", which is why that branch
			// reads getOldPath instead.
			String filename = entry.getNewPath();
			
			if (entry.getChangeType().toString().equalsIgnoreCase("DELETE")) {
				// Deletions are recorded for any path, filtered or not, and the FileLog in fileMap
				// is left untouched.
				deletedFilesMap.put(entry.getOldPath(), null);
				
			} else if (fileMap.containsKey(filename)) {
				if (entry.getChangeType().toString().equalsIgnoreCase("MODIFY")) {
					FileLog fileLog = fileMap.get(filename);
					// Only the first diff that reaches a file sets its modification data.
					// Whichever commit pair is processed first therefore decides it, and later
					// pairs cannot overwrite it.
					if (fileLog.getModificationAuthor() == null) {
						incModifiedItemsCount();
						fileLog.setModificationAuthor(topCommit.getAuthorIdent().getName());
						fileLog.setModificationTime(topCommit.getCommitTime());
					
						fileMap.put(filename, fileLog);
					}
				} else if (entry.getChangeType().toString().equalsIgnoreCase("ADD")) {
					FileLog fileLog = fileMap.get(filename);
					if (fileLog.getCreationAuthor() == null) {
						incAddedItemsCount();
						fileLog.setCreationAuthor(topCommit.getAuthorIdent().getName());
						fileLog.setCreationTime(topCommit.getCommitTime());
						
						fileMap.put(filename, fileLog);
					}
					// An added file also gets its modification data from the same commit if none
					// is set, without raising the modified count.
					if (fileLog.getModificationAuthor() == null) {
						
						fileLog.setModificationAuthor(topCommit.getAuthorIdent().getName());
						fileLog.setModificationTime(topCommit.getCommitTime());
						
						fileMap.put(filename, fileLog);
					}
				}
			}
			
		}
	}

	/**
	 * Resolves both revision strings, parses the commits and diffs their root trees, with the
	 * bottom tree as old and the top as new. The DiffFormatter writes to a discarded in-memory
	 * stream because only scan's list of entries is used. Both tree parsers share one
	 * ObjectReader, which the try-with-resources closes.
	 */
	List<DiffEntry> getDeltaChanges(String bottomCommitStr, String topCommitStr) throws RevisionSyntaxException,
			MissingObjectException, IncorrectObjectTypeException, AmbiguousObjectException, IOException {

		List<DiffEntry> entries = null;
		DiffFormatter df = null;
		RevWalk topWalk = new RevWalk(this.getRepository());

		RevWalk bottomWalk = new RevWalk(this.getRepository());
		RevCommit topCommit = topWalk.parseCommit(this.getRepository().resolve(topCommitStr));
		RevCommit bottomCommit = bottomWalk.parseCommit(this.getRepository().resolve(bottomCommitStr));
		try (ObjectReader reader = getRepository().newObjectReader()) {
			CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
			newTreeIter.reset(reader, topCommit.getTree().getId());
			CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
			oldTreeIter.reset(reader, bottomCommit.getTree().getId());
			df = new DiffFormatter(new ByteArrayOutputStream());
			df.setRepository(this.getRepository());

			entries = df.scan(oldTreeIter, newTreeIter);

			df.close();

		}

		topWalk.close();
		bottomWalk.close();

		return entries;
	}

}
