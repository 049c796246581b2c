/*
 * Collects git metadata for files in a repository, one configured branch at a time, and collects
 * only what changed since the commit recorded for that branch by the previous run. The constructor
 * turns the plugin configuration into file and folder pattern lists, a project depth and a branch
 * list. run validates these settings, then either opens a local checkout or clones the repository.
 * For each branch it walks commits from the head back to the last recorded commit, removes
 * vanished files from the catalog, turns each collected file into a File object under a project
 * and directory tree, and writes the batch every maxWorkSize files. Per-branch counters are reset
 * for each branch, while projects, directory trees and the static caches stay shared across all
 * branches of a run.
 */
package com.syvevan.ida.collect.git;

import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.dom.Content;
import com.syvevan.dis.analysis.common.dom.Project;
import com.syvevan.dis.analysis.common.dom.data.Directory;
import com.syvevan.dis.analysis.util.DirectoryTree;
import com.syvevan.dis.common.analysis.dom.FileFilter;
import com.syvevan.dis.common.analysis.dom.Filter;
import com.syvevan.dis.common.analysis.dom.PluginConfiguration;
import com.syvevan.dis.common.config.Credential;
import com.syvevan.dis.common.util.ObjectMapperContextResolver;
import com.syvevan.ida.git.datasource.GitDataSourceConstants;
import com.syvevan.ida.git.util.GitUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FileUtils;

/* This class performs the core logic to incrementally collect the
git attributes of the files in a git source-control project.*/
public class GitRunner {

	/**
	 * Relative file paths are counted on this separator to find project boundaries and split on it
	 * to build directory trees.
	 */
	private static final String PATH_SEPARATOR = "/";
	/**
	 * Holds the clone target, or the existing checkout when the repository is local. It is also
	 * the base against which relative paths are resolved for reading content and for logging
	 * absolute paths.
	 */
	private File workDirectory;
	private String repositoryURI;
	/**
	 * Compared case-insensitively with LOCAL_REPOSITORY. Any other value, including null, means
	 * the repository is cloned and a URL is required.
	 */
	private String repositoryType;
	private String user;
	private String password;
	/**
	 * Filled from each filter's BRANCH value in configuration order. When cloning, the first entry
	 * is the branch that gets checked out.
	 */
	private LinkedList<String> branches = new LinkedList<>();
	/**
	 * Project of the file most recently handled by preserveCollectionData. It stays null when
	 * projectDepth is negative, and those files then become batch roots.
	 */
	private Project currentProject;
	/**
	 * Number of leading path segments that form a project name. With 0 every file falls back to
	 * the repository-named project; a negative value means no projects are made.
	 */
	private int projectDepth;
	/**
	 * Projects created lazily by preserveCollectionData, keyed by the same name that
	 * rootDirToProjectNames stores.
	 */
	private HashMap<String, Project> projects;
	/**
	 * Maps each top-level directory tree to the name of its project, so trees can later be
	 * attached to the right project. It is static and replaced in every constructor call.
	 */
	private static HashMap<DirectoryTree, String> rootDirToProjectNames;
	/**
	 * Synthetic unnamed root whose children are the top-level directory trees of all projects.
	 */
	private DirectoryTree rootDirectory = new DirectoryTree("");
	/**
	 * The key is projectName + "/" + first folder, so folders with the same name in two projects
	 * get separate trees.
	 */
	private HashMap<String, DirectoryTree> projectDirectories = new HashMap<>(); // first folders, by project and name
	private AnalysisRun analysisRun;
	private GitCollector plugin;
	/**
	 * Each entry carries the PATHMATCHER_SIMPLE_EXPRESSION or PATHMATCHER_REGEX_EXPRESSION prefix.
	 * run rejects configurations where the simple and regex lists of the same kind are both
	 * non-empty.
	 */
	private List<String> simpleInclusionPattern = new ArrayList<>();
	private List<String> simpleInclusionPatternFolder = new ArrayList<>();
	private List<String> simpleExclusionPattern = new ArrayList<>();
	private List<String> simpleExclusionPatternFolder = new ArrayList<>();
	private List<String> regexInclusionPattern = new ArrayList<>();
	private List<String> regexInclusionPatternFolder = new ArrayList<>();
	private List<String> regexExclusionPattern = new ArrayList<>();
	private List<String> regexExclusionPatternFolder = new ArrayList<>();
	/**
	 * This counter and the excluded, project and source counters are reset to zero at the start of
	 * each branch, so their logged values are per branch.
	 */
	private AtomicLong deletedItemsCount = new AtomicLong(0);
	/**
	 * Starts true and is cleared only when deleteItems reports failure. Nothing in this class sets
	 * it back to true.
	 */
	private boolean hasDeletionCompleted;
	private AtomicLong excludedItemsCount = new AtomicLong(0);
	/**
	 * In dry-run mode files are logged and counted, but no content is read, nothing is deleted,
	 * projects are not added to the batch, and the previous commit hash is kept.
	 */
	private boolean dryRunFlag;
	private AtomicLong projectCount = new AtomicLong(0);
	private AtomicLong sourceCount = new AtomicLong(0);
	/**
	 * True only when the constructor created a temporary folder; run then deletes that folder
	 * recursively when it ends.
	 */
	private boolean deleteWorkingFolder = false;
	/**
	 * Files added since the last batch write. Their heavy fields are cleared and the list is
	 * emptied after each write.
	 */
	private static ArrayList<com.syvevan.dis.analysis.common.dom.data.File> fileCache;
	/**
	 * Top-level directory trees already attached by writeDirectoryFilesToBatch. The final pass in
	 * collectFileDetails skips trees found here.
	 */
	private static HashMap<DirectoryTree,Directory> dirCache;
	/**
	 * Batch size for writes. It is used as a modulus, so run rejects values below 1.
	 */
	private long maxWorkSize;
	
	public long getDeletedItemsCount() {
		return deletedItemsCount.get();
	}

	public void setDeletedItemsCount(long deletedItemsCount) {
		this.deletedItemsCount.set(deletedItemsCount);
	}
	
	public void incDeletedItemsCount() {
		this.deletedItemsCount.incrementAndGet();
	}
	
	public long getExcludedItemsCount() {
		return excludedItemsCount.get();
	}

	public void setExcludedItemsCount(long excludedItemsCount) {
		this.excludedItemsCount.set(excludedItemsCount);
	}
	
	public void incExcludedItemsCount() {
		this.excludedItemsCount.incrementAndGet();
	}

	
	/**
	 * Reads every setting once: working folder, file and folder filters, repository type, dry-run
	 * flag, project depth and branches. A non-numeric depth is logged and ends the constructor at
	 * that point.
	 */
	public GitRunner(GitCollector collector, AnalysisRun analysisRun) throws IOException {
		// These static collections are replaced with new empty ones each time a runner is
		// constructed.
		dirCache=new HashMap<>();
		rootDirToProjectNames = new HashMap<>();
		fileCache=new ArrayList<>();
		PluginConfiguration config = analysisRun.getConfiguration(); //get the configuration part (properties and filters)
		String workingFolder = collector.getString(config, "workingFolder");
		if(workingFolder != null) {
			workDirectory = new File(workingFolder);
		} else {
			workDirectory = Files.createTempDirectory(collector.getName()).toFile(); // Create a temporary directory prefixed with the collector name
			// Only a folder created here is deleted at the end of run; a configured working folder
			// is kept.
			deleteWorkingFolder=true;
		}
		// The filter list under FILE_FOLDER_FILTER_NAME is cast to FileFilter without a check.
		Map<String, List<? extends Filter>> extraFiltersMap = config.getFilter().getExtraFilters();
		if (extraFiltersMap != null && extraFiltersMap.containsKey(GitCollector.FILE_FOLDER_FILTER_NAME)) {
			List<FileFilter> fileFiltersList = (List<FileFilter>) extraFiltersMap.get(GitCollector.FILE_FOLDER_FILTER_NAME);
			for (FileFilter filter : fileFiltersList) {
				String mode = filter.getFileMode();
				String objectType = filter.getObjectType();
				String expressionType = filter.getExpressionType();
				List<String> expressions = filter.getExpressions();
				for (String expression : expressions) {
					// Mode, object type and expression type are joined into one key. A combination
					// that matches none of the eight constants is dropped without notice.
					String filterNotation = mode + objectType + expressionType;
					switch (filterNotation) {
					case GitCollector.INCLUDE_FILE_SIMPLE:
						this.simpleInclusionPattern.add(GitCollector.PATHMATCHER_SIMPLE_EXPRESSION+expression); //make sure the pattern works with java Pathmatcher
						break;
					case GitCollector.INCLUDE_FILE_REGEX:
						this.regexInclusionPattern.add(GitCollector.PATHMATCHER_REGEX_EXPRESSION+expression);
						break;
					case GitCollector.EXCLUDE_FILE_REGEX:
						this.regexExclusionPattern.add(GitCollector.PATHMATCHER_REGEX_EXPRESSION+expression);
						break;
					case GitCollector.EXCLUDE_FILE_SIMPLE:
						this.simpleExclusionPattern.add(GitCollector.PATHMATCHER_SIMPLE_EXPRESSION+expression);
						break;
					case GitCollector.EXCLUDE_FOLDER_SIMPLE:
						// Simple folder patterns go through addSimplePattern, which adds variants
						// for each folder-inclusion wildcard. Simple file patterns are stored only
						// once.
						this.simpleExclusionPatternFolder=addSimplePattern(expression,this.simpleExclusionPatternFolder);
						break;
					case GitCollector.EXCLUDE_FOLDER_REGEX:
						this.regexExclusionPatternFolder.add(GitCollector.PATHMATCHER_REGEX_EXPRESSION+expression);
						break;
					case GitCollector.INCLUDE_FOLDER_REGEX:
						this.regexInclusionPatternFolder.add(GitCollector.PATHMATCHER_REGEX_EXPRESSION+expression);
						break;
					case GitCollector.INCLUDE_FOLDER_SIMPLE:
						this.simpleInclusionPatternFolder=addSimplePattern(expression,this.simpleInclusionPatternFolder);
						break;
					}
				}
			}
		}
		repositoryType = collector.getString(config, GitCollector.REPOSITORY_TYPE);
		// A null value, or anything other than "true" in any case, gives false.
		dryRunFlag = Boolean.parseBoolean(collector.getString(config,GitCollector.DRYRUN));
		String projectDepthValue = collector.getString(config, "projectDepth");
		if(projectDepthValue != null && !projectDepthValue.isEmpty()) {
			// Accepts an optional minus sign followed by digits, so "-1" passes. A number too
			// large for an int still makes parseInt throw NumberFormatException.
			if(!projectDepthValue.matches("-?\\d+")) {
				analysisRun.logError(Errors.git_project_depth_error(), null);
				return;
			}
			projectDepth = Integer.parseInt(projectDepthValue);
		} else {
			// A missing or empty depth becomes 0, which puts every file in a single project named
			// after the repository.
			projectDepth = 0;
		}
		// Filters without a BRANCH value add nothing. With no branches, run's loop does nothing
		// and a clone takes the remote's default branch.
		for(Filter f : config.getFilter().getFilters()) {
			String branch = collector.getString(f, GitCollector.BRANCH);
			if(branch != null) {
				branches.add(branch);
			}
		}
		currentProject = null;
		projects = new HashMap<>();
		plugin = collector;
		hasDeletionCompleted=true;
	}
	
	/**
	 * Checks run in a fixed order: credentials, then the URL, then that simple and regex filters
	 * are not mixed, then maxWorkSize. Only after all pass is the repository opened or cloned. Any
	 * failed check logs an error and returns before touching the repository.
	 */
	public void run(AnalysisRun analysisRun) throws Exception {
		this.analysisRun = analysisRun;
		String credentialName = analysisRun.getConfiguration().getCredential();
		Credential credential = GitUtils.getCredential(analysisRun, credentialName);
		// User name and password are set only for credentials of the git credential type.
		// Otherwise cloning proceeds without a credentials provider.
		if(credential != null && credential.getType().equals(GitDataSourceConstants.CREDENTIAL_TYPE)) {
                       user = GitUtils.getUserName(credential);
                       password = GitUtils.getPassword(credential,credentialName,analysisRun);
		}
		repositoryURI = GitUtils.getRepositoryURL(analysisRun);
		// A null repository type counts as non-local here, so it also requires a URL.
		if(repositoryType != null && !repositoryType.equalsIgnoreCase(GitCollector.LOCAL_REPOSITORY) && (repositoryURI == null || repositoryURI.isEmpty())){
			analysisRun.logError(Errors.git_nourl(),null);
			return;
		}	
		if (simpleInclusionPattern != null && !simpleInclusionPattern.isEmpty() && regexInclusionPattern != null && !regexInclusionPattern.isEmpty()){
			analysisRun.logError(Errors.git_inclusion_filter_error(),null);
			return;
		}
		if (simpleInclusionPatternFolder != null && !simpleInclusionPatternFolder.isEmpty() && regexInclusionPatternFolder != null && !regexInclusionPatternFolder.isEmpty()){
			analysisRun.logError(Errors.git_inclusion_filter_error(),null);
			return;
		}
		if (simpleExclusionPattern != null && !simpleExclusionPattern.isEmpty() && regexExclusionPattern != null && !regexExclusionPattern.isEmpty()){
			analysisRun.logError(Errors.git_exclusion_filter_error(),null);
			return;
		}	
		if (simpleExclusionPatternFolder != null && !simpleExclusionPatternFolder.isEmpty() && regexExclusionPatternFolder != null && !regexExclusionPatternFolder.isEmpty()){
			analysisRun.logError(Errors.git_exclusion_filter_error(),null);
			return;
		}
		maxWorkSize = analysisRun.getConfiguration().getMaxWorkSize();
		// The value is later used as count % maxWorkSize, so zero would throw ArithmeticException.
		if(maxWorkSize<1) {  // validate maxWorkSize property
			analysisRun.logError(Errors.git_max_work_size_error(maxWorkSize));
			return;
		}	

		ImmutablePair<Git, Boolean> gitRepository = getGitRepository();
		try {
			Repository rep = gitRepository.getLeft().getRepository();
			try {
				for(String branch : this.branches) {
					// Only the counters are reset here; projects, directory trees and caches carry
					// over to the next branch.
					setSourceCount(0);
					setProjectCount(0);
					setDeletedItemsCount(0);
					setExcludedItemsCount(0);
					analysisRun.logInfo(Errors.git_collection_initiated(branch));
					// A branch name that cannot be resolved ends the whole run and skips the
					// remaining branches. The finally blocks still close the repository and remove
					// a temporary folder.
					Ref ref = rep.findRef(branch);
					if(ref == null) {
						analysisRun.logError(Errors.git_ref_error(branch), null);
						return;
					}
					try(RevWalk walk = new RevWalk(rep)) {
						RevCommit commit = walk.parseCommit(ref.getObjectId());
						String lastRunCommit = getLastRunCommitHash(branch);
						// When the head equals the recorded commit, nothing is collected and only
						// the hash is carried forward.
						if(lastRunCommit == null || !(commit.name().equalsIgnoreCase(lastRunCommit))) {
							analysisRun.logInfo(Errors.git_branch_name(branch));
							collectFileDetails(rep, walk, commit, lastRunCommit);
							if(hasDeletionCompleted) {  // deletion succeeded, record the new commit as last run commit.
								if ( !dryRunFlag) {
									// In dry-run mode the previous hash is kept instead, so the
									// next real run covers the same commits. That hash is null
									// when there was no earlier run.
									setLastRunCommitHash(branch, commit.name());
								} else {
									setLastRunCommitHash(branch, lastRunCommit);
								}
							} else {								// set previous last run commit.
								// Keeping the previous hash makes the next run retry the same
								// commit range. The remaining branches are skipped.
								setLastRunCommitHash(branch, lastRunCommit);
								return;
							}
						} else {
							if ( !dryRunFlag ) {
								// The hash is written even when nothing changed, because
								// getLastRunCommitHash reads only the previous run's custom data.
								// Without this, the next run would see no commit for the branch
								// and collect everything.
								setLastRunCommitHash(branch, commit.name());
							} else {
								setLastRunCommitHash(branch, lastRunCommit);
							}
						}
						long deletedCount = getDeletedItemsCount();
						if(deletedCount > 0) {
								analysisRun.logInfo(Errors.git_deletion_count(deletedCount,branch));
						}
						long excludedCount = getExcludedItemsCount();
						if(excludedCount > 0) {
								analysisRun.logInfo(Errors.git_exclusion_count(excludedCount,branch));
						}
						analysisRun.logInfo(Errors.git_source_count(getSourceCount(),branch));
						analysisRun.logInfo(Errors.git_project_count(getProjectCount(),branch));
					}
					analysisRun.logInfo(Errors.git_collection_completed(branch));
				}
			} finally {
				// getRight is true only for repositories opened by openRepository.
				if(gitRepository.getRight()) {		 // close this call only if the repository is "LOCAL".
					rep.close();
				}
			}
		} finally {
				// The Git handle is always closed. A temporary working folder is deleted
				// recursively, ignoring errors.
				gitRepository.getLeft().close();
				if(deleteWorkingFolder) {
					FileUtils.delete(workDirectory, FileUtils.RECURSIVE | FileUtils.IGNORE_ERRORS);
				}
		}
	}

	/**
	 * Installs a JGit window cache configuration that reads pack files without memory mapping. The
	 * setting applies to JGit across the whole JVM. Returns the Git handle together with a flag
	 * telling run whether it must also close the Repository.
	 */
	public ImmutablePair<Git, Boolean> getGitRepository() throws GitAPIException, IOException {

		WindowCacheConfig config = new WindowCacheConfig();
        config.setPackedGitMMAP(false);
        config.install();
		Git git = null;
		boolean shouldClose = false;
		if(repositoryType != null && repositoryType.equalsIgnoreCase(GitCollector.LOCAL_REPOSITORY)) { // check if it is local repository
			git = openRepository();
			shouldClose=true;
		} else {  // Clone the repository
			git = cloneRepository();
		}
		return new ImmutablePair<Git, Boolean>(git, shouldClose);
	}
	
    /**
     * Parses the previous run's custom data as GitCustomData JSON. Returns null when there is no
     * previous run or no custom data; otherwise it returns whatever getCommit gives for the
     * branch.
     */
    public String getLastRunCommitHash(String branch) throws IOException {
    	GitCustomData customObj = null;
    	String lastRunCommit=null;
		if(analysisRun.getLastRun() != null && analysisRun.getLastRun().getCustomData() != null) {
			customObj = ObjectMapperContextResolver.INSTANCE.jsonToBean(GitCustomData.class,analysisRun.getLastRun().getCustomData());
			if(customObj != null) {
				lastRunCommit=customObj.getCommit(branch);
			}
		}
		return lastRunCommit;
	}

	/**
	 * Reads, changes and writes back the current analysis's custom data, so hashes stored for
	 * branches handled earlier in the run are kept. A second call for the same branch overwrites
	 * its value.
	 */
	public void setLastRunCommitHash(String branch, String commitStr) throws IOException {
		GitCustomData data = new GitCustomData();
		if(analysisRun.getCurrentAnalysis().getCustomData() != null) { // keep the commits of the branches collected before
			data = ObjectMapperContextResolver.INSTANCE.jsonToBean(GitCustomData.class,analysisRun.getCurrentAnalysis().getCustomData());
		}
		data.getCommits().put(branch, commitStr);
		analysisRun.getCurrentAnalysis().setCustomData(ObjectMapperContextResolver.INSTANCE.beanToJsonString(data));
	}
	
	/**
	 * Credentials are attached only when both the user name and the password are non-blank. With
	 * branches configured, only those refs are cloned and the first one is checked out.
	 */
	public Git cloneRepository() throws GitAPIException {
		analysisRun.logInfo(Errors.git_clone(repositoryURI));

		CloneCommand cloneCommand = Git.cloneRepository().setDirectory(workDirectory).setURI(repositoryURI);
		if(!(StringUtils.isBlank(user) || StringUtils.isBlank(password)))
		{
			cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, password));
		}
		if(branches.size() > 0) {
			cloneCommand.setBranchesToClone(branches);
			cloneCommand.setBranch(branches.getFirst());
		}
		return cloneCommand.call();
	}

	/**
	 * Expects a non-bare checkout with its .git folder directly inside workDirectory.
	 */
	public Git openRepository() throws GitAPIException, IOException {
		analysisRun.logInfo(Errors.git_open(workDirectory));
		FileRepositoryBuilder builder = new FileRepositoryBuilder();
		Repository repository = builder.setGitDir(new File(workDirectory, ".git")).build();
		return new Git(repository);
	}

	//This method collects files with correct timedate and other git attributes
	//Use JGit to log the file changes since the last run commit.
	public void collectFileDetails(Repository rep, RevWalk revWalk, RevCommit topCommit, String lastRunCommit) throws IOException {
		// Pairs consecutive commits from the head back to lastRunCommit and lets
		// CollectFileDetails build per-file logs from each pair. After the walk it deletes
		// vanished files, logs excluded ones, and preserves files in batches of maxWorkSize. Last,
		// it attaches any directory trees not yet written.
		CollectFileDetails fileDetails = new CollectFileDetails();
		String currentCommitName;
		// The lists start non-empty-safe but can be replaced with null through the setters. Null
		// lists are simply not passed on.
		if(simpleInclusionPattern != null) {
			fileDetails.setSimpleInclusionFilter(simpleInclusionPattern);
		}
		if(simpleExclusionPattern != null) {
			fileDetails.setSimpleExclusionFilter(simpleExclusionPattern);
		}
		if(regexInclusionPattern != null) {
			fileDetails.setRegexInclusionFilter(regexInclusionPattern);
		}
		if(regexExclusionPattern != null) {
			fileDetails.setRegexExclusionFilter(regexExclusionPattern);
		}
		if(simpleInclusionPatternFolder != null) {
			fileDetails.setSimpleInclusionFilterFolder(simpleInclusionPatternFolder);
		}
		if(simpleExclusionPatternFolder != null) {
			fileDetails.setSimpleExclusionFilterFolder(simpleExclusionPatternFolder);
		}
		if(regexInclusionPatternFolder != null) {
			fileDetails.setRegexInclusionFilterFolder(regexInclusionPatternFolder);
		}
		if(regexExclusionPatternFolder != null) {
			fileDetails.setRegexExclusionFilterFolder(regexExclusionPatternFolder);
		}

		try{
			revWalk.markStart(topCommit);
			// Consumes the head so the loop starts at the next commit. For history C3, C2, C1 with
			// last run C1, the pairs are (C3,C2) then (C2,C1), and the loop stops with topCommit
			// at C1.
			revWalk.next(); //Gets the top commit
			fileDetails.setRepository(rep);
			fileDetails.initializeFilesCollection(topCommit);  // Collect Files from topCommit tree
			for(RevCommit currentCommit : revWalk) {	// Iterate and build File-Commit Log till last RevCommit
				fileDetails.buildFileLogMap(topCommit, currentCommit);
				currentCommitName = currentCommit.name();
				// topCommit moves to the commit just visited, so each call compares consecutive
				// commits in walk order.
				topCommit = currentCommit;
				if(currentCommitName.equalsIgnoreCase(lastRunCommit))
				{
					break;
				}
			}
			// Runs when the walk reached the end without meeting lastRunCommit. That happens on a
			// first run, since equalsIgnoreCase(null) is false, or when the recorded commit is not
			// in this history.
			if(!topCommit.name().equalsIgnoreCase(lastRunCommit))
			{
				fileDetails.finalizeFilesCollection(topCommit);
			}
			// Deletion happens only on incremental runs; a first run has no earlier data to
			// remove.
			if(lastRunCommit != null) {
				if (!dryRunFlag) { // Delete data for preserved file in previous commit history.
					deleteCollectionData(fileDetails.getDeletedFilesMap());
					// On failure it returns before any file is preserved, and run then keeps the
					// old hash.
					if(!hasDeletionCompleted) {
						return;
					}
				}
			}
			for(String filePath : fileDetails.getExcludedFilesMap().keySet()) {
				analysisRun.logInfo(Errors.git_file_excluded(new File(workDirectory,filePath).getAbsolutePath()));
				incExcludedItemsCount();
			}
			// count starts at 1, so with maxWorkSize 3 writes happen after the 3rd, 6th and later
			// collected files. Files after the last full batch stay in the batch and fileCache
			// when this method returns.
			long count=1;
			for(String filePath : fileDetails.getFileMap().keySet()) {
				FileLog log = fileDetails.getFileMap().get(filePath);
				// Files without a modification author are skipped and do not advance count.
				if(log.getModificationAuthor() != null) {
					preserveCollectionData(filePath, log);
				       if (count%maxWorkSize==0) {                         //perform writes after batch size is reached
					      	writeProcessedItems(analysisRun, projectDepth, projects, rootDirectory);
				               // Clears content, size, type and collection time on files already
				               // written, so they stop holding file data.
				               for(com.syvevan.dis.analysis.common.dom.data.File cachedFile:fileCache) {
				                       cachedFile.setContentText(null);
				                       cachedFile.setCollectedAt(null);
						       cachedFile.setFileSize(null);
				                       cachedFile.setMimeType(null);
				                       cachedFile.setExtension(null);
				                }
				               fileCache.clear();
				       }
				       count++;
				}
			}
			//add directories not yet written to their own project
			rootDirectory.getChildren().forEach(child -> {
				// Every tree in rootDirectory was registered in rootDirToProjectNames when it was
				// added in preserveCollectionData, so the project lookup finds a name.
				if (!dirCache.containsKey(child)) {
					analysisRun.getBatch().addChild(projects.get(rootDirToProjectNames.get(child)).getContains(), child.getDirectory());
					analysisRun.getBatch().addRef(analysisRun.getCurrentAnalysis().getProcessed(), child.getDirectory());
				}
			});
			// The dry-run summary is logged only when the walk stopped exactly at the recorded
			// commit.
			if(dryRunFlag && lastRunCommit != null && lastRunCommit.equalsIgnoreCase(topCommit.name())) {
				if(fileDetails.getDeletedFilesMap().size() > 0) {
					analysisRun.logInfo(Errors.git_deleted_file_count(fileDetails.getDeletedFilesMap().size()));
				}
				if(fileDetails.getModifiedItemsCount() > 0) {
					analysisRun.logInfo(Errors.git_modified_file_count(fileDetails.getModifiedItemsCount()));
				}
				if(fileDetails.getAddedItemsCount() > 0) {
					analysisRun.logInfo(Errors.git_added_file_count(fileDetails.getAddedItemsCount()));
				}
			}
		} catch(Exception e) {
			// Logs the failure and rethrows it, so run's finally blocks still close the
			// repository.
			analysisRun.logError(Errors.git_parse_error(), e);
			throw e;
		}
	}
	//method to write remaining dirs tree files to batch
        //create dir and its children to api
        //if dir is present in cache no need to again write its children
	
	  
	public static void writeDirectoryFilesToBatch(AnalysisRun run, int projectDepth,
	                HashMap<String, Project> projects, DirectoryTree rootDirectory) {
	   // Attaches each top-level directory tree to its project's contains, but only the first
	   // time; every tree is then recorded in dirCache. Unlike the final pass in
	   // collectFileDetails, no processed reference is added here.
	   rootDirectory.getChildren().forEach(child -> {
	                Project project = null;
	                String projectName = rootDirToProjectNames.get(child);
	                //Get the project based on projectName if present
	                if (null != projectName) {
	                        project = projects.get(projectName);
	                }
        
	                //projectDepth is 0 and one project is already created , reuse it
	                if (projectDepth == 0 && !projects.isEmpty()) {
	                        // With depth 0 every file maps to the single repository-named project,
	                        // so the first map entry is that project.
	                        Map.Entry<String, Project> entry = projects.entrySet().iterator().next();
	                        project = entry.getValue();
	                }
	             // create dir and its children to api 
	                 // if dir is not in cache write its children
	                   if (dirCache.containsKey(child) == false) {
	                          if(project!= null) {
	                    	    run.getBatch().addChild( project.getContains(), child.getDirectory());
	                    	  }
	                   }  
	                // The tree is recorded even when no project was found, so it will not be
	                // attached later.
	                dirCache.put(child,child.getDirectory());
	        
	          });
	}     
          
	//method to write all processed dirs and files to batch
	public static void writeProcessedItems(AnalysisRun run, int projectDepth , HashMap<String, Project> projects , DirectoryTree rootDirectory) {
		//to write remaining dirs tree files to batch
		writeDirectoryFilesToBatch(run, projectDepth, projects, rootDirectory);
		//write root dirs and files
		run.getAPI().write(run.getCatalog(), "http://www.syvevan.com/Analyzer/10.3.0", run.getBatch().getRoots(), run.getPlugin(),null);
	}
	/**
	 * Removes catalog File items whose location matches a path in fileLog, counting each match as
	 * a deleted item. A failed deleteItems call clears hasDeletionCompleted. With an empty map the
	 * query and the delete still run, with an empty within list and an empty id list.
	 */
	public void deleteCollectionData(HashMap<String, FileLog> fileLog) {
		List<String> ids = new ArrayList<>();
		String catalogName = analysisRun.getCatalog();
		String pluginName = analysisRun.getCurrentAnalysis().getPluginName();
		List<String> filePaths =  new ArrayList<>();
		for(String filePath: fileLog.keySet()) {
			// escape the path so it stays a single quoted literal in the query
			filePaths.add("'"+filePath.replace("\\","\\\\").replace("'","\\'")+"'");
			analysisRun.logInfo(Errors.git_file_deleted(new File(workDirectory,filePath).getAbsolutePath()));
		}
		String filePathsStr = String.join(", ", filePaths);
		// Starts at this plugin's Analysis vertices, follows processed edges and then contains
		// edges repeatedly, emitting every vertex. It keeps File vertices whose location is in the
		// list and removes duplicates. The locations compared are the relative slash paths set in
		// preserveCollectionData.
		String query = "g.V().hasLabel('${schema}.Analysis').has('pluginName','${pluginName}').out('processed').emit().repeat(out('contains')).hasLabel('${schema}.File').has('location',org.apache.tinkerpop.gremlin.process.traversal.P.within("+filePathsStr+")).dedup()";
		Map<String, String> parameters = new HashMap<>();
		parameters.put("pluginName", pluginName);
		JsonArray array = analysisRun.getAPI().runQuery(catalogName, query, null, parameters);

		for (int i=0; i<array.size(); i++) {
			JsonObject object = array.getJsonObject(i);
			ids.add(object.getString("id"));
			// Counted per match, before deleteItems reports whether deletion succeeded.
			incDeletedItemsCount();
		}
		if(!analysisRun.getAPI().deleteItems(catalogName, ids)) {
			hasDeletionCompleted=false;
		}
	}

	/**
	 * Builds one File object from a path and its log and assigns it to a project derived from
	 * projectDepth. Outside dry-run mode it reads and analyzes the content, then places the file
	 * in a directory tree, the project, or the batch roots.
	 */
	public void preserveCollectionData(String filePath, FileLog fileLog) throws IOException {
		String projectName = null;
		Path root = Paths.get(workDirectory.getAbsolutePath());
		Path file = root.resolve(filePath);
		// Path relative to the working folder. It is written with slashes as the file's location,
		// which deleteCollectionData later matches.
		Path location = root.relativize(file);

		//calculate project name based on project depth.
		String actualFilePath = filePath;
		// With depth 1, a/b/c.txt gives index 1, project plugin name plus /a, and remaining path
		// b/c.txt. With depth 2 the index is 3, giving project plugin name plus /a/b and c.txt.
		// With depth 0, ordinalIndexOf returns -1, so the repository name is used.
		if(projectDepth > -1) {
			int projectLength = StringUtils.ordinalIndexOf(filePath, PATH_SEPARATOR, projectDepth);
			if (projectLength > 0) {
				projectName = plugin.getName() + PATH_SEPARATOR + filePath.substring(0,projectLength);
				actualFilePath = filePath.substring(projectLength + PATH_SEPARATOR.length());
			} else {
				projectName = GitUtils.getRepoName(repositoryURI);
			}
			currentProject = projects.get(projectName);
			if(currentProject == null) {
				currentProject = new Project(projectName);
				currentProject.setLocation(projectLength > 0 ? filePath.substring(0,projectLength) : ""); // the project's folder
				// In dry-run mode the project is counted and cached but not added to the batch.
				if(!dryRunFlag) {
					analysisRun.getBatch().addRoot(currentProject);
					analysisRun.getBatch().addRef(analysisRun.getCurrentAnalysis().getProcessed(), currentProject);
				}
				incProjectCount();
				projects.put(projectName, currentProject); // keyed by project name
			}
		}
		com.syvevan.dis.analysis.common.dom.data.File  source = new com.syvevan.dis.analysis.common.dom.data.File(file.getFileName().toString());
		source.setLocation(com.syvevan.dis.common.util.FileUtils.toSlashPath(location));
		source.setFileName(file.getFileName().toString());
		if(fileLog.getCreationAuthor() != null) {
			source.setOwner(fileLog.getCreationAuthor());
			// Times are in seconds and are turned into milliseconds; the long literal keeps the
			// product in long arithmetic. Formatting uses the JVM's default time zone.
			source.setCreated(new SimpleDateFormat("yyyyMMddHHmmss").format(fileLog.getCreationTime()*1000L));
		}
		source.setModifier(fileLog.getModificationAuthor());
		source.setModified(new SimpleDateFormat("yyyyMMddHHmmss").format(fileLog.getModificationTime()*1000L));
		source.setFileSize(fileLog.getSize().longValue());
		source.setExtension(FilenameUtils.getExtension(source.getFileName()));
		source.setCollectedAt(new Date());
		// Dry-run files are counted and logged only; they never reach the batch or fileCache.
		if(dryRunFlag) {
                        incSourceCount();
			analysisRun.logInfo(Errors.git_file_collected(file));
			return;
		} else {
			// Reads the whole file into memory. analyzeSource may return a replacement object, and
			// a null result keeps the original.
			Content content = new Content(source.getName(), Files.readAllBytes(file));
			source.setContent(content);
			com.syvevan.dis.analysis.common.dom.data.File analyzedSource = plugin.analyzeSource(source, analysisRun);
			if(analyzedSource != null) {
				source = analyzedSource;
			}
		}
		
		  if(currentProject!=null) {
                    // For project P and path src/main/A.java, dirs is [src, main, A.java] and the
                    // tree key is P/src. The loop adds main under src and the file goes into main,
                    // while the last element, the file name, is never made a directory. Paths
                    // without a separator after position 0 go straight into the project.
                    if(actualFilePath.lastIndexOf(PATH_SEPARATOR)>0) {
                         //seperate dirs from paths
                         String[] dirs=actualFilePath.split(PATH_SEPARATOR);
                        // add root of dir tree
                        DirectoryTree parent=projectDirectories.get(projectName+PATH_SEPARATOR+dirs[0]);
                        if(parent==null) {
                        	 parent=new DirectoryTree(dirs[0]);
                        	 projectDirectories.put(projectName+PATH_SEPARATOR+dirs[0], parent);
                        }
                        DirectoryTree currentDirectory=parent;

                             //add rest dir's and its child dirs
                             for(int i=1;i<dirs.length-1;i++) {
                                 DirectoryTree child=currentDirectory.getChild(dirs[i]);
                                 if(child==null) {
                                         child=new DirectoryTree(dirs[i]);
                                         currentDirectory.addChild(child);
                                 }
                                 currentDirectory=child;
                             }
             //add file to current dir
                             currentDirectory.addFile(source);
                             // Registers the top-level tree and its project, so the later writes
                             // can attach it to the right project.
                             rootDirectory.addChild(parent); 
                             rootDirToProjectNames.put(parent, projectName);
                             
                     } else {
	                                //add file to run batch which doesn't include dirs
	                                analysisRun.getBatch().addChild(currentProject.getContains(), source);
	                                analysisRun.getBatch().addRef(analysisRun.getCurrentAnalysis().getProcessed(), source);
	                        }
	                } else {
	                	//add file to run batch
	                        analysisRun.getBatch().addRoot(source);
	                        analysisRun.getBatch().addRef(analysisRun.getCurrentAnalysis().getProcessed(), source);
	                }
                // add files to cache only after analysis is done
	               fileCache.add(source);
                incSourceCount();
                analysisRun.logInfo(Errors.git_file_collected(file));
        }
	   
	
	 /**
	  * Adds the expression itself, then one extra entry for each folder-inclusion wildcard, in
	  * which that single occurrence is collapsed to "/". An expression with two occurrences
	  * therefore yields three entries. The given list is changed and also returned.
	  */
	 private List<String> addSimplePattern(String expression, List<String> simplePatternList) {    // store simple patterns 0..n times in a List
		//add first occurence of pattern in location
		simplePatternList.add(GitCollector.PATHMATCHER_SIMPLE_EXPRESSION+expression);
		//add all other occurence of pattern in location
		List<Integer> folderFilterPosition = new ArrayList<Integer>();
		String result = expression;
		while ( result != null && result.contains(GitCollector.FOLDER_INCLUSION_PATTERN))  {
			int index = result.indexOf(GitCollector.FOLDER_INCLUSION_PATTERN);
			folderFilterPosition.add(index);
			// replace "/**/" with "////" so that we don't process the same index twice
			result = result.replaceFirst(Pattern.quote(GitCollector.FOLDER_INCLUSION_PATTERN), "////");
		}
		for ( int i : folderFilterPosition ) {
			if((i+4) <= expression.length()) {
				// Replaces the four characters at index i with one slash, leaving every other
				// occurrence as written.
				String modifiedPath = (expression.substring(0,i)).concat("/").concat(expression.substring(i+4,expression.length()));
				simplePatternList.add(GitCollector.PATHMATCHER_SIMPLE_EXPRESSION + modifiedPath);
			}
		}
		return simplePatternList;
	 }
	 
	/**
	 * Also increments the plugin health counter, which is not reset per branch.
	 */
	public void incProjectCount() {
		projectCount.incrementAndGet();
		plugin.getHealth().incProjectCount();
	}

	public void incSourceCount() {
		sourceCount.incrementAndGet();
		plugin.getHealth().incSourceCount();
	}

	public long getSourceCount() {
		return sourceCount.get();
	}

	public void setSourceCount(long sourceCount) {
		this.sourceCount.set(sourceCount);
	}

	public long getProjectCount() {
		return projectCount.get();
	}

	public void setProjectCount(long projectCount) {
		this.projectCount.set(projectCount);
	}

	/**
	 * The getters return the live lists, so changes made through them affect later filtering.
	 */
	public List<String> getSimpleInclusionPattern() {
		return simpleInclusionPattern;
	}

	/**
	 * These setters replace the lists outright. A null list is skipped by both run's checks and
	 * collectFileDetails.
	 */
	public void setSimpleInclusionPattern(List<String> simpleInclusionPattern) {
		this.simpleInclusionPattern = simpleInclusionPattern;
	}
	
	public List<String> getSimpleInclusionPatternFolder() {
		return simpleInclusionPatternFolder;
	}

	public void setSimpleInclusionPatternFolder(List<String> simpleInclusionPatternFolder) {
		this.simpleInclusionPatternFolder = simpleInclusionPatternFolder;
	}

	public List<String> getSimpleExclusionPattern() {
		return simpleExclusionPattern;
	}

	public void setSimpleExclusionPattern(List<String> simpleExclusionPattern) {
		this.simpleExclusionPattern = simpleExclusionPattern;
	}
	
	public List<String> getSimpleExclusionPatternFolder() {
		return simpleExclusionPatternFolder;
	}

	public void setSimpleExclusionPatternFolder(List<String> simpleExclusionPatternFolder) {
		this.simpleExclusionPatternFolder = simpleExclusionPatternFolder;
	}

	public List<String> getRegexInclusionPattern() {
		return regexInclusionPattern;
	}

	public void setRegexInclusionPattern(List<String> regexInclusionPattern) {
		this.regexInclusionPattern = regexInclusionPattern;
	}
	
	public List<String> getRegexInclusionPatternFolder() {
		return regexInclusionPatternFolder;
	}

	public void setRegexInclusionPatternFolder(List<String> regexInclusionPatternFolder) {
		this.regexInclusionPatternFolder = regexInclusionPatternFolder;
	}
	
	public List<String> getRegexExclusionPattern() {
		return regexExclusionPattern;
	}

	public void setRegexExclusionPattern(List<String> regexExclusionPattern) {
		this.regexExclusionPattern = regexExclusionPattern;
	}

	public List<String> getRegexExclusionPatternFolder() {
		return regexExclusionPatternFolder;
	}

	public void setRegexExclusionPatternFolder(List<String> regexExclusionPatternFolder) {
		this.regexExclusionPatternFolder = regexExclusionPatternFolder;
	}	
	
	
	/**
	 * These replace the counter objects themselves, so later increments and resets act on the
	 * object passed in.
	 */
	public void setExcludedItemsCount(AtomicLong excludedItemsCount) {
		this.excludedItemsCount = excludedItemsCount;
	}

	public void setProjectCount(AtomicLong projectCount) {
		this.projectCount = projectCount;
	}

	public void setSourceCount(AtomicLong sourceCount) {
		this.sourceCount = sourceCount;
	}
}
