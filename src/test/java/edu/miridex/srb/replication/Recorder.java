/*
 * Records each event of a replication run in thread-safe lists, acting for all three listener
 * kinds, so tests can compare what happened with what they expect. listenTo adds it to a context's
 * lists before the run, and awaitEnd blocks until the first end event. With a gate,
 * replicaCopyStart holds each copying worker until the test releases a permit. Tests use this to
 * keep workers busy mid-run.
 */
package edu.miridex.srb.replication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A caller's listeners that record every event; with a gate, each copy waits for a permit before
 * it starts.
 */
class Recorder implements ReplicationListener, ReplicationCopyListener, DirectoryListListener {

    /**
     * Synchronized lists because workers and the listing thread report at the same time.
     */
    final List<String> ends = Collections.synchronizedList(new ArrayList<String>());
    final List<String> started = Collections.synchronizedList(new ArrayList<String>());
    final List<String> copied = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only the final, fatal failure of a file is kept; attempts that will be retried are not
     * recorded.
     */
    final List<String> fatalCopies = Collections.synchronizedList(new ArrayList<String>());
    final List<String> directories = Collections.synchronizedList(new ArrayList<String>());
    final List<String> files = Collections.synchronizedList(new ArrayList<String>());
    final List<String> existing = Collections.synchronizedList(new ArrayList<String>());
    final List<String> extra = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Null means copies never wait; otherwise each copy start takes one permit.
     */
    final Semaphore gate;
    /**
     * Count of one: the first end event releases awaitEnd, and later ones still add to ends.
     */
    private final CountDownLatch end = new CountDownLatch(1);

    Recorder(Semaphore gate) {
        this.gate = gate;
    }

    /** Adds this recorder to every listener list of the context. */
    Recorder listenTo(ReplicationContext context) {
        context.addListener(this);
        context.getReplicationQueue().addCopyListener(this);
        context.getDirectoryListThread().addDirectoryListListener(this);
        return this;
    }

    void awaitEnd() throws InterruptedException {
        // After 30 seconds without an end event, the test fails with an AssertionError instead of
        // hanging.
        if (!end.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("replication did not end");
        }
    }

    public void replicationFinished(ReplicationQueue queue) {
        ends.add("finished");
        end.countDown();
    }

    public void replicationStopped(ReplicationQueue queue) {
        ends.add("stopped");
        end.countDown();
    }

    public void replicationAborted(ReplicationQueue queue, String message, Exception ex) {
        ends.add("aborted");
        end.countDown();
    }

    public void replicaCopyStart(String sourceFile) {
        started.add(sourceFile);
        if (gate != null) {
            // The worker that reported the start blocks here until a permit is released, even if
            // interrupted; its file is already in started.
            gate.acquireUninterruptibly();
        }
    }

    public void replicaCopyFinish(String sourceFile) {
        copied.add(sourceFile);
    }

    public void replicaCopyException(String sourceFile, boolean isFatal, Exception ex) {
        if (isFatal) {
            fatalCopies.add(sourceFile);
        }
    }

    public void foundDirectory(String directory) {
        directories.add(directory);
    }

    public void foundFile(String file) {
        files.add(file);
    }

    public void existingReplica(String source, String replica) {
        // Only the replica path is kept, not the source.
        existing.add(replica);
    }

    public void extraReplica(String replica) {
        extra.add(replica);
    }

    /**
     * Listing failures are ignored.
     */
    public void directoryListException(String directory, boolean isFatal, Exception ex) {
    }
}
