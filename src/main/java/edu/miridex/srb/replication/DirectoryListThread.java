/*
 * Walks a source directory tree depth-first, compares it with a mirrored destination tree, and
 * feeds replication tasks into a shared work queue. A stack of source paths is seeded with the
 * base. Each popped directory is listed on both sides through pooled connections, retrying each
 * listing up to `retry` times. Subdirectories are pushed, and directories found only on the
 * replica side are reported recursively. Files with matching checksums are reported as existing
 * replicas, and the rest become queued tasks. The one connection in use is kept in `sfs` with a
 * timestamp, so a connection monitor can measure stalls and reset the connection.
 */
package edu.miridex.srb.replication;

import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.util.SrbUtil;
import edu.miridex.srb.util.Stats;
import edu.miridex.srb.util.StringUtil;
import edu.miridex.srb.util.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Thread to recursively traverse a directory, find all the files in each
 * subdirectory and then insert them into the work queue
 * 
 */
public class DirectoryListThread implements MonitoredThread {

	private static final Logger LOG = Logger
			.getLogger(DirectoryListThread.class);

	/**
	 * Counter names passed to the shared `Stats` object, so other code can read totals by the same
	 * keys.
	 */
	public static final String COUNTER_TOTALFILES = "TotalFiles";
	public static final String COUNTER_TOTALDUPLICATEFILES = "TotalDuplicateFiles";
	public static final String COUNTER_TOTALDIRECTORIES = "TotalDirectories";

	private ReplicationQueue workQueue;
	private ConnectionPool connectionPool;
	private String originalBase;
	private String originalDestination;

	private String workingDirectory;

	/**
	 * Source directories still to walk; it is a LIFO stack, so the walk goes depth-first. Every
	 * entry is a full source path that starts with `originalBase`.
	 */
	private Stack<String> directoriesToProcess = new Stack<String>();
	private Status status = Status.STOPPED;

	private MyRunnable runnable = new MyRunnable();

	private List<DirectoryListListener> listeners = new ArrayList<DirectoryListListener>();

	private long totalFilesSeen = 0;

	/**
	 * Attempts per listing or checksum; only the last failed attempt is reported to listeners as
	 * fatal.
	 */
	private int retry = 5;

	/**
	 * Connection currently checked out, or null between SRB calls; the monitor thread reads it
	 * through `getStalledTime` and `resetOpenConnection`.
	 */
	private SRBFileSystem sfs;
	/**
	 * Set just before each blocking SRB call, so the stall time covers the call in progress.
	 */
	private long lastSfsActivity;

	/**
	 * Milliseconds this thread may hold a connection in one listing or checksum before the
	 * monitor resets it.
	 */
	private static final long LISTING_TIMEOUT = 60 * 60 * 1000L;

	public static enum Status {
		RUNNING, BLOCKED, STOPPED, FINISHED
	}

	/**
	 * Default constructor
	 * 
	 * @param workQueue work queue to place replicatio taks
	 * @param originalBase base direcory to recurse
	 * @param originalDestination destination base directory
	 */
	DirectoryListThread(ReplicationQueue workQueue, String originalBase,
			String originalDestination) {
		this.workQueue = workQueue;
		this.originalBase = originalBase;
		this.originalDestination = originalDestination;
		this.connectionPool = workQueue.getConnectionPool();
		directoriesToProcess.push(originalBase);
		// Counts the base directory itself; subdirectories are counted when found, but
		// replica-only directories are not.
		Stats.getStats().incrementCounter(COUNTER_TOTALDIRECTORIES);
	}

	/**
	 * Get how long this thread has been without checkin with the connection
	 * pool
	 * 
	 * @return how long this thread has been stalled in milliseconds
	 */
	public long getStalledTime() {
		// Returns 0 while no connection is held, so the monitor sees no stall between SRB calls.
		if (sfs == null) {
			return 0;
		}
		return System.currentTimeMillis() - lastSfsActivity;
	}

	/**
	 * Reset any open connections
	 */
	public void resetOpenConnection() {
		if (sfs != null) {
			// Called from the monitor thread while `run` may still be inside the listing that uses
			// this connection.
			connectionPool.brokenConnection(sfs);
		}
	}

	/**
	 * get the directory being traversed
	 * 
	 * @return current working directory
	 */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * get Running status of this thread
	 * 
	 * @return status
	 */
	public Status getStatus() {
		return status;
	}

	public void addDirectoryListListener(DirectoryListListener dll) {
		listeners.add(dll);
	}

	public void removeDirectoryListListener(DirectoryListListener dll) {
		listeners.remove(dll);
	}

	/**
	 * get the total files seen by this thread
	 * 
	 * @return total number of files visited
	 */
	public long getTotalFilesSeen() {
		return totalFilesSeen;
	}

	Runnable getRunnable() {
		return runnable;
	}

	class MyRunnable implements Runnable {
		/**
		 * Guards against a second `run`, which would return at once without registering with the
		 * monitor again.
		 */
		private boolean hasRun = false;

		public void run() {
			Timer timer = new Timer();
			Timer totalTimer = new Timer();
			long dirListTime = 0;
			long masterListTime = 0;
			long replicaListTime = 0;

			if (hasRun)
				return;
			hasRun = true;

			// Registers with the connection monitor for the whole walk; the `finally` block below
			// unregisters it on every exit path.
			workQueue.getConnectionMonitor().addMonitoredThread(DirectoryListThread.this, LISTING_TIMEOUT);
			LOG.debug("Starting directory list thread: " + originalBase);
			Thread.currentThread().setName("DLT " + originalBase);
			try {
				// while there are things to process and the queue is not shutdown
				while (!(workQueue.isShutdown() || directoriesToProcess.empty())) {

					status = Status.RUNNING;
					workingDirectory = directoriesToProcess.pop();
					// Maps the source directory to its replica twin by replacing the base prefix.
					// For example, base `/a`, destination `/b` and working directory `/a/x/y` give
					// relPath `/x/y` and newDir `/b/x/y`.
					String relPath = workingDirectory.substring(originalBase.length());
					String newDir = originalDestination + relPath;

					LOG.debug("Popping directory: " + workingDirectory);
					//
					// Add in the directories to process
					//
					totalTimer.start();
					// Each attempt takes a fresh connection. A pool shutdown ends the loop early,
					// and the directory then gets no subdirectories pushed.
					for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
						sfs = connectionPool.getConnection(60);
						try {
							timer.start();
							lastSfsActivity = System.currentTimeMillis();
							List<String> dirList = SrbUtil.listDirectoriesInDirectory(sfs, workingDirectory);
							lastSfsActivity = System.currentTimeMillis();
							connectionPool.freeConnection(sfs);
							sfs = connectionPool.getConnection(60);
							List<String> replicaDirectoryList = SrbUtil.listDirectoriesInDirectory(sfs, newDir);
							lastSfsActivity = System.currentTimeMillis();
							connectionPool.freeConnection(sfs);
							sfs = null;

							timer.stop();
							dirListTime = timer.getElapsedTime();
							// add directories to our processing list
							for (String dir : dirList) {
								String relativeDirPath = dir.substring(originalBase.length());
								String replicaDirEquivalent = originalDestination + relativeDirPath;
								// Pushes happen only after both listings succeed, so a retry never
								// pushes the same directory twice.
								directoriesToProcess.push(dir);
								for (DirectoryListListener dll : listeners) {
									dll.foundDirectory(dir);
								}
								Stats.getStats().incrementCounter(COUNTER_TOTALDIRECTORIES);

								// Strikes the matched twin from the replica list; whatever is left
								// afterwards exists only on the replica side.
								replicaDirectoryList.remove(replicaDirEquivalent);
							}
							// Forces the retry loop to end after this pass; the leftover replica
							// directories are still handled below.
							i = retry;
							// notify on leftover replica directories; by this
							// time all directories that exist on both sides
							// will no longer be in the list
							for (String replicaOnlyDir : replicaDirectoryList) {
								notifyOnReplicaOnlyDirectory(replicaOnlyDir);
							}
						} catch (IOException ex) {
							connectionPool.brokenConnection(sfs);
							Stats.getStats().incrementCounter("DirectoryListThread.run.IOException");
							LOG.error("Exception listing directory " + workingDirectory, ex);
							sfs = null;
							timer.stop();
							dirListTime = timer.getElapsedTime();
							// With retry = 5, attempts run for i = 0 to 4, and only i = 4 is
							// reported as fatal.
							boolean isFatal = i == retry - 1;
							for (DirectoryListListener dll : listeners) {
								dll.directoryListException(workingDirectory, isFatal, ex);
							}
						}
					}
					//
					// Add in the files to process
					//

					Map<String, String> fileList = null;
					// Both maps stay null if every attempt fails or the pool shuts down;
					// `addFilesToQueue` then skips this directory.
					Map<String, String> destFileList = null;

					for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
						sfs = connectionPool.getConnection(60);

						try {
							timer.start();
							lastSfsActivity = System.currentTimeMillis();
							fileList = SrbUtil.listFilesAndChecksumsInDirectory(sfs, workingDirectory);
							connectionPool.freeConnection(sfs);
							sfs = null;
							timer.stop();
							masterListTime = timer.getElapsedTime();
							if (fileList != null) {
								// Counts every file listed in the source directory, whether or not
								// it is later queued.
								totalFilesSeen += fileList.keySet().size();
							}
							i = retry;
						} catch (IOException ioe) {
							connectionPool.brokenConnection(sfs);
							sfs = null;
							timer.stop();
							masterListTime = timer.getElapsedTime();
							Stats.getStats().incrementCounter("DirectoryListThread.run.IOException");
							LOG.error(
									"Error listing files and cheksums in directory " + workingDirectory, ioe);
							boolean isFatal = i == retry - 1;
							for (DirectoryListListener dll : listeners) {
								dll.directoryListException(workingDirectory, isFatal, ioe);
							}
						}
					}
					// now list files in the replica location
					for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
						sfs = connectionPool.getConnection(60);
						try {
							timer.start();
							lastSfsActivity = System.currentTimeMillis();
							destFileList = SrbUtil.listFilesAndChecksumsInDirectory(sfs, newDir);
							connectionPool.freeConnection(sfs);
							sfs = null;
							timer.stop();
							replicaListTime = timer.getElapsedTime();
							i = retry;
						} catch (IOException ex) {
							connectionPool.brokenConnection(sfs);
							sfs = null;
							timer.stop();
							replicaListTime = timer.getElapsedTime();
							Stats.getStats().incrementCounter("DirectoryListThread.run.IOException");
							LOG.error("Error listing files and cheksums in directory " + workingDirectory, ex);
							boolean isFatal = i == retry - 1;
							for (DirectoryListListener dll : listeners) {
								dll.directoryListException(newDir, isFatal, ex);
							}
						}
					}

					totalTimer.stop();
					LOG.debug("Total Time: " + totalTimer.getElapsedTime() + "Directory List time: "
							+ dirListTime + " Master File List Time: " + masterListTime + " Replica File List Time: " + replicaListTime);

					// Runs even when listings failed; the null checks inside decide whether
					// anything is compared.
					addFilesToQueue(fileList, destFileList, newDir);
				}
			} catch (Exception e) {
				LOG.error("uncaught exception on list thread", e);
			} finally {
				workQueue.getConnectionMonitor().removeThread(DirectoryListThread.this);
				// The queue is flagged finished only when the walk ends without a queue shutdown;
				// otherwise the thread reports STOPPED.
				if (!workQueue.isShutdown()) {
					workQueue.setFinished(true);
					status = Status.FINISHED;
				} else {
					status = Status.STOPPED;
				}
				LOG.debug("finishing directory list thread, shutdown status: " + workQueue.isShutdown());
			}
		}
	}

	/**
	 * Reports a replica-only directory under its source-side path, then recurses into its child
	 * directories and reports each of its files as an extra replica. The child directories are
	 * full replica paths, and the files are plain names joined to replicaDir.
	 */
	private void notifyOnReplicaOnlyDirectory(String replicaDir)
			throws InterruptedException {
		// Reverses the mapping used in `run`. For example, destination `/b`, base `/a` and
		// replicaDir `/b/z` give masterDirectory `/a/z`.
		String relPath = replicaDir.substring(originalDestination.length());
		String masterDirectory = originalBase + relPath;
		LOG.debug("Processing replica-only directory: " + replicaDir
				+ " master: " + masterDirectory);

		for (DirectoryListListener dll : listeners) {
			dll.foundDirectory(masterDirectory);
		}

		try {
			for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
				try {
					sfs = connectionPool.getConnection(60);
					lastSfsActivity = System.currentTimeMillis();
					List<String> childDirs = SrbUtil.listDirectoriesInDirectory(sfs, replicaDir);
					connectionPool.freeConnection(sfs);
					sfs = null;
					sfs = connectionPool.getConnection(60);
					lastSfsActivity = System.currentTimeMillis();
					List<String> childFiles = SrbUtil.listFilesInDirectory(sfs, replicaDir);
					connectionPool.freeConnection(sfs);
					sfs = null;
					// The recursion and file reports below run after the loop counter is maxed, so
					// they happen once even though they sit inside the retry loop.
					i = retry;
					for (String d : childDirs) {
						notifyOnReplicaOnlyDirectory(d);
					}
					for (String f : childFiles) {
						for (DirectoryListListener dll : listeners) {
							dll.extraReplica(replicaDir + SRBFile.PATH_SEPARATOR + f);
						}
					}
				} catch (IOException ioe) {
					connectionPool.brokenConnection(sfs);
					sfs = null;
					boolean isFatal = i == retry - 1;
					for (DirectoryListListener dll : listeners) {
						dll.directoryListException(replicaDir, isFatal, ioe);
					}
				}
			}
		} finally {
			// Frees a connection still held when a non-IOException, such as an interruption,
			// leaves the loop.
			if (sfs != null) {
				connectionPool.freeConnection(sfs);
			}
		}
	}

	private void addFilesToQueue(Map<String, String> fileList, Map<String, String> destFileList, String newDir) {
		// Both listings are required; if the replica listing failed, nothing from this directory
		// is queued or reported.
		if (fileList != null && destFileList != null) {

			try {
				for (String file : fileList.keySet()) {
					String origFile = workingDirectory + SRBFile.PATH_SEPARATOR + file;
					String newFile = newDir + SRBFile.PATH_SEPARATOR + file;
					Stats.getStats().incrementCounter(COUNTER_TOTALFILES);
					for (DirectoryListListener dll : listeners) {
						dll.foundFile(origFile);
					}

					// An empty, "0" or "-1" checksum counts as missing, so one is computed.
					// `doCheckSum` may still return null.
					if (StringUtil.isEmpty(fileList.get(file)) || fileList.get(file).equals("0") || fileList.get(file).equals("-1")) {
						// no usable checksum listed, force one to be computed
						fileList.put(file, doCheckSum(origFile));
					}
					// Only replica files that exist get a computed checksum; an absent file stays
					// absent, so the comparison below fails.
					if (destFileList.containsKey(file)
							&& (StringUtil.isEmpty(destFileList.get(file)) || destFileList.get(file).equals("0")
							|| destFileList.get(file).equals("-1"))) {
						destFileList.put(file, doCheckSum(newFile));
					}

					// The null check means a source file with no checksum is always queued. For
					// example, source "abc" with replica "abc" gives an existing replica, while a
					// missing replica entry (null) sends the file to the queue.
					if (fileList.get(file) != null && fileList.get(file).equals(destFileList.get(file))) {
						for (DirectoryListListener dll : listeners) {
							dll.existingReplica(origFile, newFile);
						}
						Stats.getStats().incrementCounter(COUNTER_TOTALDUPLICATEFILES);
						LOG.debug("Equal files, chksum: '" + fileList.get(file)
								+ "' New Chksum: '" + destFileList.get(file)
								+ "' file: " + origFile);
					} else {
						LOG.debug("new: " + newFile + " chk: "
								+ destFileList.get(file) + " orig: " + origFile
								+ " chk: "
								+ fileList.get(file));
						ReplicationTaskBean rtb = new ReplicationTaskBean();
						rtb.setDestinationFile(newFile);
						rtb.setSourceFile(origFile);
						rtb.setDestinationResource(connectionPool.getAccountResource());
						// `addWork` may wait, for example when the queue is full, and BLOCKED
						// tells observers that the thread is waiting there.
						status = Status.BLOCKED;
						workQueue.addWork(rtb);
						status = Status.RUNNING;
					}
				}
				// now find extra replicas
				for (String file : destFileList.keySet()) {
					// relPath is the same for every file here, so replicaFile below is equivalent
					// to newDir plus the file name.
					String relPath = workingDirectory.substring(originalBase.length());
					if (!fileList.containsKey(file)) {
						// we have an extra replica
						String replicaFile = originalDestination + relPath + SRBFile.PATH_SEPARATOR + file;
						LOG.debug("Extra replica: " + replicaFile);
						for (DirectoryListListener dll : listeners) {
							dll.extraReplica(replicaFile);
						}
					}
				}
			} catch (InterruptedException e) {
				// Wrapped because `addFilesToQueue` declares no checked exceptions; the catch in
				// `run` logs it and ends the walk.
				throw new RuntimeException("List Thread interrupted", e);
			}
		}
	}

	/**
	 * Returns "-1" when the server gives no checksum, and null when every attempt failed or the
	 * pool shut down. The counter is maxed once the checksum succeeds, so a failed checksum is
	 * tried again.
	 */
	private String doCheckSum(String file) throws InterruptedException {
		for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
			try {
				sfs = connectionPool.getConnection(60);
				lastSfsActivity = System.currentTimeMillis();
				// The connection is freed only after a successful checksum; on IOException it is
				// marked broken and a fresh one is taken.
				SRBFile sf = new SRBFile(sfs, file);
				String checksum = sf.checksum(true);
				i = retry;
				connectionPool.freeConnection(sfs);
				sfs = null;
				return checksum == null ? "-1" : checksum;
			} catch (IOException ex) {
				connectionPool.brokenConnection(sfs);
				sfs = null;
				LOG.error("Error forcing checksum on file " + file, ex);
			}
		}
		LOG.info("Returning null checksum for file: " + file);
		return null;
	}
}
