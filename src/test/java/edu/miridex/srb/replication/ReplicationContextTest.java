/*
 * Runs a full replication between two trees in a temporary grid and checks copies, listener
 * events, status and counters. It then runs again to check that nothing is copied a second time,
 * and checks that an account whose home collection is missing is refused. makeTrees gives the
 * source four files. On the destination a.txt matches the source, b.txt differs, and x.txt and
 * only/y.txt have no source counterpart.
 */
package edu.miridex.srb.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.miridex.srb.TestGrid;
import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.util.Stats;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplicationContextTest {

    private static final String SRC = "/zone/home/src";
    private static final String DST = "/zone/home/dst";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestGrid grid;

    @Before
    public void makeTrees() throws Exception {
        grid = new TestGrid(folder.getRoot());
        grid.write(SRC + "/a.txt", "alpha");
        grid.write(SRC + "/b.txt", "beta");
        grid.write(SRC + "/sub/c.txt", "gamma");
        grid.write(SRC + "/sub/deep/d.txt", "delta");
        grid.write(DST + "/a.txt", "alpha");
        // Differs from the source, so the run must overwrite it with "beta".
        grid.write(DST + "/b.txt", "old beta");
        // Files with no source counterpart must be reported as extra replicas.
        grid.write(DST + "/x.txt", "extra");
        grid.write(DST + "/only/y.txt", "replica only");
    }

    private ReplicationContext context() {
        // Two target resources, both known to the grid.
        return ReplicationContext.createReplicationContext(grid.account(), SRC, DST, "disk1", "disk2");
    }

    private static Recorder replicate(ReplicationContext context) throws InterruptedException {
        Recorder recorder = new Recorder(null).listenTo(context);
        context.start();
        recorder.awaitEnd();
        return recorder;
    }

    @Test
    public void copiesMissingAndChangedFilesAndReportsTheRest() throws Exception {
        Stats stats = Stats.getStats();
        // Stats counters are shared by the whole process and keep counting across tests, so the
        // values are read before the run and only the differences are checked.
        long files = stats.getCounter(DirectoryListThread.COUNTER_TOTALFILES);
        long duplicates = stats.getCounter(DirectoryListThread.COUNTER_TOTALDUPLICATEFILES);
        long processed = stats.getCounter(ReplicationThread.COUNTER_PROCESSED);
        ReplicationContext context = context();
        long start = System.currentTimeMillis();
        Recorder recorder = replicate(context);
        // The elapsed time of the whole run is the upper bound for the queue's average time below.
        long elapsed = System.currentTimeMillis() - start;

        assertEquals(Arrays.asList("finished"), recorder.ends);
        assertEquals("beta", grid.read(DST + "/b.txt"));
        assertEquals("gamma", grid.read(DST + "/sub/c.txt"));
        assertEquals("delta", grid.read(DST + "/sub/deep/d.txt"));
        // Copies start only for the three files whose replica is missing or differs; a.txt is
        // identical and is skipped.
        assertEquals(set(SRC + "/b.txt", SRC + "/sub/c.txt", SRC + "/sub/deep/d.txt"), set(recorder.started));
        assertEquals(set(SRC + "/b.txt", SRC + "/sub/c.txt", SRC + "/sub/deep/d.txt"), set(recorder.copied));
        assertEquals(Arrays.asList(DST + "/a.txt"), recorder.existing);
        assertEquals(set(DST + "/x.txt", DST + "/only/y.txt"), set(recorder.extra));
        assertEquals(set(SRC + "/a.txt", SRC + "/b.txt", SRC + "/sub/c.txt", SRC + "/sub/deep/d.txt"),
                set(recorder.files));
        assertTrue(recorder.directories.containsAll(Arrays.asList(SRC + "/sub", SRC + "/sub/deep")));

        DirectoryListThread listing = context.getDirectoryListThread();
        ReplicationQueue queue = context.getReplicationQueue();
        assertEquals(DirectoryListThread.Status.FINISHED, listing.getStatus());
        // All four source files are seen, including the one that needs no copy.
        assertEquals(4, listing.getTotalFilesSeen());
        assertTrue(queue.isFinished());
        assertTrue(queue.getAverageTime() >= 0 && queue.getAverageTime() <= elapsed);
        // Differences: 4 files seen, 1 identical (a.txt), 3 files processed by workers.
        assertEquals(4, stats.getCounter(DirectoryListThread.COUNTER_TOTALFILES) - files);
        assertEquals(1, stats.getCounter(DirectoryListThread.COUNTER_TOTALDUPLICATEFILES) - duplicates);
        assertEquals(3, stats.getCounter(ReplicationThread.COUNTER_PROCESSED) - processed);

        // A fresh context over the now-matching trees starts no copy and reports all four files as
        // existing replicas.
        Recorder again = replicate(context());
        assertEquals(Arrays.asList("finished"), again.ends);
        assertTrue(again.started.isEmpty());
        assertEquals(4, again.existing.size());
    }

    @Test(expected = ConnectionException.class)
    public void refusesAnAccountWhoseHomeIsMissing() {
        // TestGrid only creates /zone/home, so /zone/nobody is missing and context creation throws
        // ConnectionException.
        ReplicationContext.createReplicationContext(TestGrid.account("/zone/nobody"), SRC, DST, "disk1");
    }

    /**
     * Sets make the checks independent of the order in which workers and the listing report.
     */
    private static HashSet<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    private static HashSet<String> set(java.util.List<String> items) {
        return new HashSet<String>(items);
    }
}
