package com.syvevan.ida.collect.git;

import com.syvevan.dis.analysis.common.AnalysisRun;
import com.syvevan.dis.analysis.common.dom.Content;
import com.syvevan.dis.analysis.common.dom.Project;
import com.syvevan.dis.common.analysis.dom.Filter;
import com.syvevan.dis.common.analysis.dom.PluginConfiguration;
import com.syvevan.dis.common.util.ObjectMapperContextResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.json.JsonArray;
import javax.json.JsonObject;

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

public class GitRunner {

	private File workDirectory; // location of the directory in filesystem
	private String repositoryURI; // location of the repository
	private String user; // username to be used for accessing the repository
	private String password; // password to be used for accessing the
								// repository
	// list of branches or tags from the repository to be collected.
	private LinkedList<String> branches = new LinkedList<String>();
	private Project currentProject; // project used for collection
	private int projectDepth; // level of depth from root path to be
								// considered as project
	private HashMap<String, Project> projects; // cache of projects created
												// during collection

	private AnalysisRun run; // holds the analysis details
	private GitCollector plugin; // collector used for analysis

	// list of patterns used for collecting/excluding files
	private String simpleInclusionPattern;
	private String simpleExclusionPattern;
	private String regexInclusionPattern;
	private String regexExclusionPattern;

	// statistics of data collected from repository
	private AtomicLong deletedItemsCount = new AtomicLong(0L);
	private boolean hasDeletionCompleted;
	private AtomicLong excludedItemsCount = new AtomicLong(0L);
	private AtomicLong projectCount = new AtomicLong(0L);
	private AtomicLong sourceCount = new AtomicLong(0L);
	private boolean deleteWorkingFolder = false;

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
	 * Reads the connection, working folder, filter patterns and branch list from the
	 * configuration. Filters without a "branch" value are ignored.
	 */
	public GitRunner(GitCollector collector, PluginConfiguration configuration) throws IOException {
		// initializes the required properties for analysis
		String workingFolder = collector.getString(configuration, "workingFolder");
		if (workingFolder != null) {
			this.workDirectory = new File(workingFolder);
		} else {
			// A temporary folder made here is removed at the end of run(), once run() has got as far as
			// getting the repository.
			this.workDirectory = Files.createTempDirectory(collector.getName()).toFile();
			deleteWorkingFolder = true;
		}
		repositoryURI = collector.getString(configuration, GitCollector.REPOSITORY_URL);
		user = collector.getString(configuration, GitCollector.REPOSITORY_USER);
		password = collector.getString(configuration, GitCollector.REPOSITORY_PASSWORD);
		simpleInclusionPattern = collector.getString(configuration, "simpleIncludePattern");
		simpleExclusionPattern = collector.getString(configuration, "simpleExcludePattern");
		regexInclusionPattern = collector.getString(configuration, "regexIncludePattern");
		regexExclusionPattern = collector.getString(configuration, "regexExcludePattern");

		// iterate through each branches defined in configuration
		for (Filter filter : configuration.getFilter().getFilters()) {
			String branch = collector.getString(filter, GitCollector.BRANCH);
			if (branch != null)
				branches.add(branch);
		}
		currentProject = null;
		projects = new HashMap<String, Project>();
		plugin = collector;
		// This starts true, so runs without deletions count as complete.
		hasDeletionCompleted = true;
	}

	// initiates collection of data
	public void run(AnalysisRun run) throws Exception {

		this.run = run;
		// When projectDepth is not configured, it defaults to 0, so a single project is named
		// after the configured working folder, or after the collector for a temporary one.
		projectDepth = ((GitCollector) run.getPlugin()).getInteger(run.getConfiguration(),
				"projectDepth", 0);

		// validates repository is valid
		if ((repositoryURI == null) || repositoryURI.isEmpty()) {
			run.logError(Errors.git_nourl(), null);
			return;
		}
		// validates repository and branch can not have both filter pattenrs for
		// collection
		if ((simpleInclusionPattern != null) && (regexInclusionPattern != null)) {
			run.logError(Errors.git_inclusion_filter_error(), null);
			return;
		}
		// validates repository and branch can not have both filter pattenrs for
		// exclusion

		if ((simpleExclusionPattern != null) && (regexExclusionPattern != null)) {
			run.logError(Errors.git_exclusion_filter_error(), null);
			return;
		}
		// collect data for each branches configured
		ImmutablePair<Git, Boolean> repoPair = getGitRepository(); // get the local copy of git repository
		try {
			Repository rep = repoPair.getLeft().getRepository();
			try {
				for (String branch : branches) {
					// the statistics are of each branch
					setSourceCount(0);
					setProjectCount(0);
					setDeletedItemsCount(0);
					setExcludedItemsCount(0);
					run.logInfo(Errors.git_collection_initiated(branch));

					// Resolve the revision specification
					final Ref ref = rep.findRef(branch);
					// Make sure branch or tag is valid
					if (ref == null) {
						run.logError(Errors.git_ref_error(branch), null);
						// An unknown branch or tag ends the whole run, skipping later branches.
						return;
					} else {
						// Parse the Git repository specified by the location
						// in given branch
						try (RevWalk walk = new RevWalk(rep)) {
							final RevCommit commit = walk.parseCommit(ref.getObjectId());
							String lastRunCommit = getLastRunCommitHash(branch);
							// check if the lastrun commit is same as returned
							// commit, then dont collect data
							if ((lastRunCommit == null) || !commit.name().equalsIgnoreCase(lastRunCommit)) {
								// collect data from the repository
								collectFileDetails(rep, walk, commit, lastRunCommit);
								// hasDeletionCompleted is set false by deleteCollectionData when
								// the delete call fails.
								if (hasDeletionCompleted) {
									// store the commit hash
									setLastRunCommitHash(branch, commit.name());
								} else {
									// If deletion failed, the previous hash is stored again so the
									// next run recomputes the same changes and retries the
									// deletes.
									setLastRunCommitHash(branch, lastRunCommit);
									return;
								}
							} else {
								// Even when nothing changed, the hash is written into the current
								// analysis so the next run still finds it.
								setLastRunCommitHash(branch, commit.name());
							}
							// display statistics of collection
							long deletedCount = getDeletedItemsCount();
							// log the deletion statistics
							if (deletedCount > 0) {
								run.logInfo(Errors.git_deletion_count(deletedCount, branch));
							}
							long excludedCount = getExcludedItemsCount();
							// log the exclusion statistics
							if (excludedCount > 0) {
								run.logInfo(Errors.git_exclusion_count(excludedCount, branch));
							}
							run.logInfo(Errors.git_source_count(getSourceCount(), branch));
							run.logInfo(Errors.git_project_count(getProjectCount(), branch));
						}
					}
					// log the completion of collection
					run.logInfo(Errors.git_collection_completed(branch));
				}
			} finally {
				// close git repository
				if (repoPair.getRight()) {
					// Only the locally opened repository is closed here. Git.close() closes only a
					// repository that Git itself opened, which holds for a clone but not for new
					// Git(repository).
					rep.close();
				}
			}
		} finally {
			repoPair.getLeft().close();

			// since the execution is completed, delete the working directory if it
			// is a temporary one
			if (deleteWorkingFolder) {
				FileUtils.delete(workDirectory, FileUtils.RECURSIVE | FileUtils.IGNORE_ERRORS);
			}
		}
	}

	/**
	 * Returns the Git handle, and true when the caller must also close its Repository.
	 */
	public ImmutablePair<Git, Boolean> getGitRepository() throws GitAPIException, IOException {

		// initializes the repository cache value
		final WindowCacheConfig config = new WindowCacheConfig();
		// install() applies this to the window cache shared across the JVM, not just to this
		// repository.
		config.setPackedGitMMAP(false);
		config.install();
		String repoType = ((GitCollector) run.getPlugin()).getString(run.getConfiguration(),
				GitCollector.REPOSITORY_TYPE);
		Git git = null;
		boolean shouldClose = false;
		// LOCAL opens the existing .git under workDirectory. Any other type, or none, clones into
		// workDirectory.
		if ((repoType != null) && repoType.equals(GitCollector.LOCAL_REPOSITORY)) {
			git = openRepository();
			// shouldClose tells run() to close the Repository separately, since Git does not own
			// it here.
			shouldClose = true;
		} else {
			git = cloneRepository();
		}
		return new ImmutablePair<Git, Boolean>(git, shouldClose);
	}

	/**
	 * Returns the commit of this branch stored by the previous run, or null when there is no
	 * previous run, custom data or commit of the branch.
	 */
	public String getLastRunCommitHash(String branch) throws IOException {
		GitCustomData customObj = null;
		String lastRunCommit = null;
		if ((run.getLastRun() != null) && (run.getLastRun().getCustomData() != null)) {
			// get the custom data of lastRun
			customObj = ObjectMapperContextResolver.INSTANCE.jsonToBean(GitCustomData.class,
					run.getLastRun().getCustomData());
			if (customObj != null) {
				lastRunCommit = customObj.getCommit(branch);
			}
		}
		return lastRunCommit;
	}

	/**
	 * Stores the commit of this branch, beside those of the branches collected before it, as JSON
	 * custom data on the current analysis.
	 */
	public void setLastRunCommitHash(String branch, String commitStr) throws IOException {
		GitCustomData data = new GitCustomData();
		if (run.getCurrentAnalysis().getCustomData() != null) {
			data = ObjectMapperContextResolver.INSTANCE.jsonToBean(GitCustomData.class, run.getCurrentAnalysis().getCustomData());
		}
		data.getCommits().put(branch, commitStr);
		run.getCurrentAnalysis().setCustomData(ObjectMapperContextResolver.INSTANCE.beanToJsonString(data));
	}

	public Git cloneRepository() throws GitAPIException {
		// logs when repository clone is initiated
		run.logInfo(Errors.git_clone(repositoryURI));
		// Set the path of the local file system, where the Git repository need
		// to be store
		CloneCommand cloneCommand = Git.cloneRepository().setDirectory(workDirectory).setURI(repositoryURI);
		// Credentials are sent only when both user and password are configured.
		if ((user != null) && (password != null)) {
			// Set the username & password to access the repository
			cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, password));
		}
		// check for branches configured for collection
		if (branches.size() > 0) {
			// Only the configured refs are fetched, and the first one is checked out. With none
			// configured, the clone's defaults apply.
			cloneCommand.setBranchesToClone(branches);
			cloneCommand.setBranch(branches.getFirst());
		}
		return cloneCommand.call();
	}

	public Git openRepository() throws GitAPIException, IOException {
		// logs when opening of the local repository is initiated
		run.logInfo(Errors.git_open(workDirectory));
		final FileRepositoryBuilder builder = new FileRepositoryBuilder();
		final Repository repository = builder.setGitDir(new File(workDirectory, ".git")).build();
		return new Git(repository);
	}

	/*
	 * Extracts the details of a files from given repository based on last
	 * collection commit and current commit
	 */
	public void collectFileDetails(Repository rep, RevWalk revWalk, RevCommit topCommit, String lastRunCommit) throws Exception {
		CollectFileDetails fileDetails = new CollectFileDetails();
		if (simpleInclusionPattern != null) {
			fileDetails.setSimpleInclusionFilter(simpleInclusionPattern);
		}
		if (simpleExclusionPattern != null) {
			fileDetails.setSimpleExclusionFilter(simpleExclusionPattern);
		}
		if (regexInclusionPattern != null) {
			fileDetails.setRegexInclusionFilter(regexInclusionPattern);
		}
		if (regexExclusionPattern != null) {
			fileDetails.setRegexExclusionFilter(regexExclusionPattern);
		}
		try {
			revWalk.markStart(topCommit);
			// skip the top most commits
			revWalk.next();
			fileDetails.setRepository(rep);
			// extracts the details of all files from top commit
			fileDetails.initializeFilesCollection(topCommit);
			// iterate through each commit and collect file details
			for (RevCommit currentCommit : revWalk) {
				// extract the details of files change between two commit
				fileDetails.buildFileLogMap(topCommit, currentCommit);
				topCommit = currentCommit;
				// The break comes after the last-run commit has been compared, so the changes made
				// since that commit are included. topCommit then equals lastRunCommit, which skips
				// the finalize step below. With no last run, equalsIgnoreCase(null) is always
				// false, so the whole history is walked and finalized at the oldest commit.
				if (currentCommit.name().equalsIgnoreCase(lastRunCommit)) {
					break;
				}
			}
			// check if last run commit and current commit is different
			if (!topCommit.name().equalsIgnoreCase(lastRunCommit)) {
				// extracts the details of all files from current commit
				fileDetails.finalizeFilesCollection(topCommit);
			}
			// delete collected data for deleted files
			if (lastRunCommit != null) {
				deleteCollectionData(fileDetails.getDeletedFilesMap());
				if (!hasDeletionCompleted) {
					return;
				}
			}
			// log files excluded based on filter configuration
			for (String filePath : fileDetails.getExcludedFilesMap().keySet()) {
				run.logInfo(Errors.git_file_excluded(new File(workDirectory, filePath).getAbsolutePath()));
				incExcludedItemsCount();
			}
			// Collect data for the files identified for collection
			for (String filePath : fileDetails.getFileMap().keySet()) {
				FileLog log = fileDetails.getFileMap().get(filePath);
				// read data of file from local filesystem and ingest the data
				// to IDA
				if (log.getModificationAuthor() != null) {
					preserveCollectionData(filePath, log);
				}
			}
		} catch (Exception e) {
			// logs error message when there is exception occurs during
			// collection
			run.logError(Errors.git_parse_error(), e);
			throw e;
		}
	}

	/**
	 * Finds items processed by this plugin's analyses whose name matches a deleted path, then
	 * deletes them. Every match is counted, whether or not the delete succeeds.
	 */
	public void deleteCollectionData(HashMap<String, FileLog> fileLog) {
		List<String> ids = new ArrayList<String>();
		String catalogName = run.getCatalog();
		String pluginName = run.getCurrentAnalysis().getPluginName();
		// create list of names of deleted files to fetch corresponding
		// collected items
		List<String> filePaths = new ArrayList<String>();
		for (String filePath : fileLog.keySet()) {
			// escape the path so it stays a single quoted literal in the query
			filePaths.add("'" + filePath.replace("\\", "\\\\").replace("'", "\\'") + "'");
			run.logInfo(Errors.git_file_deleted(new File(workDirectory, filePath).getAbsolutePath()));
		}
		// "'a', 'b'" for the within(...) list
		String filePathsStr = String.join(", ", filePaths);
		// fetch list of collected items related to deleted files
		final String query = "g.V().hasLabel('${schema}.Analysis').has('pluginName','${pluginName}').out('processed').has('name',org.apache.tinkerpop.gremlin.process.traversal.P.within("
				+ filePathsStr + ")).dedup()";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("pluginName", pluginName);
		JsonArray array = run.getAPI().runQuery(catalogName, query, null, parameters);
		// iterate collected items id to delete
		for (int i = 0; i < array.size(); i++) {
			JsonObject object = array.getJsonObject(i);
			ids.add(object.getString("id"));
			incDeletedItemsCount();
		}
		// A failed delete is recorded rather than thrown, so run() can keep the old commit hash.
		if (!run.getAPI().deleteItems(catalogName, ids)) {
			hasDeletionCompleted = false;
		}
	}

	// read file from local filesystem and ingest the file data to IDA catalog
	public void preserveCollectionData(String filePath, FileLog fileLog) throws IOException {
		Path root = Paths.get(workDirectory.getAbsolutePath());
		Path file = root.resolve(filePath);
		Path location = root.relativize(file);
		if (projectDepth > -1) {
			// With projectDepth 2 and "a/b/c.txt" this is 3, giving project "<plugin name>/a/b".
			// With depth 1 it is 1, giving "<plugin name>/a". With depth 0, or when there are too
			// few slashes, it is -1, and the configured working folder's name is used instead; a
			// temporary folder is named anew on each run, so the collector's name stands for it.
			final int projectLength = StringUtils.ordinalIndexOf(filePath, "/", projectDepth);
			String projectName;
			// An index of 0 means the path starts with "/", which also falls back to the folder
			// name.
			if (projectLength > 0) {
				projectName = plugin.getName() + "/" + filePath.substring(0, projectLength);
			} else {
				projectName = deleteWorkingFolder ? plugin.getName() : root.getFileName().toString();
			}
			// Each project is created and added to the batch once per runner, keyed by name.
			currentProject = projects.get(projectName);
			if (currentProject == null) {
				currentProject = new Project(projectName);
				// the project's folder: its leading folders, or the working folder itself
				currentProject.setLocation(projectLength > 0 ? filePath.substring(0, projectLength) : "");
				run.getBatch().addRoot(currentProject);
				run.getBatch().addRef(run.getCurrentAnalysis().getProcessed(), currentProject);
				incProjectCount();
				projects.put(projectName, currentProject);
			}
		}

		com.syvevan.dis.analysis.common.dom.data.File src = new com.syvevan.dis.analysis.common.dom.data.File(com.syvevan.dis.common.util.FileUtils.toSlashPath(Paths.get(filePath)));
		src.setLocation(com.syvevan.dis.common.util.FileUtils.toSlashPath(location));
		src.setFileName(file.getFileName().toString());
		src.setMimeType(Files.probeContentType(file));
		// creation details are only set when a creation author is known
		if (fileLog.getCreationAuthor() != null) {
			src.setOwner(fileLog.getCreationAuthor());
			// Git times are in seconds and Date takes milliseconds, so 1700000000 becomes
			// 1700000000000. The L suffix keeps the product a long.
			src.setCreated(new Date(fileLog.getCreationTime() * 1000L));
		}
		src.setModifier(fileLog.getModificationAuthor());
		src.setModified(new Date(fileLog.getModificationTime() * 1000L));
		src.setFileSize(fileLog.getSize());
		Content fileData = new Content(src.getName(), Files.readAllBytes(file));
		src.setContent(fileData);
		// attach the source to its project, or add it as a root
		if (currentProject != null) {
			run.getBatch().addChild(currentProject.getContains(), src);
		} else {
			run.getBatch().addRoot(src);
		}
		run.getBatch().addRef(run.getCurrentAnalysis().getProcessed(), src);
		incSourceCount();
		// log file collected information
		run.logInfo(Errors.git_file_collected(file));
	}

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
}
