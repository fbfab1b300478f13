/*
 * Checks two things. ConnectionMonitoringThread resets only a registered thread whose stall
 * exceeds its timeout. A ReplicationThread whose copy failed reports a stall time of zero. The
 * first test uses Probe objects with a fixed stall time and waits on their latches. The second
 * runs a real worker in the test thread over a queue holding one task that cannot succeed.
 */
package edu.miridex.srb.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.miridex.srb.TestGrid;
import edu.miridex.srb.connection.ConnectionPool;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionMonitoringThreadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A monitored thread that reports a fixed stall and counts its resets. */
    private static class Probe implements MonitoredThread {
        private final long stalledTime;
        /**
         * Counted down on the first reset; a count still at 1 proves no reset happened.
         */
        final CountDownLatch reset = new CountDownLatch(1);

        Probe(long stalledTime) {
            this.stalledTime = stalledTime;
        }

        public long getStalledTime() {
            return stalledTime;
        }

        public void resetOpenConnection() {
            reset.countDown();
        }
    }

    @Test
    public void resetsOnlyAMonitoredThreadStalledPastItsTimeout() throws Exception {
        ConnectionMonitoringThread monitor = new ConnectionMonitoringThread();
        // 10000 ms stalled against a 1000 ms timeout must be reset; 500 ms against the same
        // timeout must not.
        Probe stalled = new Probe(10000);
        Probe within = new Probe(500);
        Probe removed = new Probe(10000);
        monitor.addMonitoredThread(stalled, 1000);
        monitor.addMonitoredThread(within, 1000);
        monitor.addMonitoredThread(removed, 1000);
        // Once removed, a thread is no longer checked even though its stall exceeds the timeout.
        monitor.removeThread(removed);
        try {
            // Allows up to three check intervals for the monitor to act before failing.
            assertTrue(stalled.reset.await(3 * ConnectionMonitoringThread.CHECK_INTERVAL, TimeUnit.MILLISECONDS));
            assertEquals(1, within.reset.getCount());
            assertEquals(1, removed.reset.getCount());
        } finally {
            // Removes the remaining probes so the monitor no longer holds them after the test.
            monitor.removeThread(stalled);
            monitor.removeThread(within);
        }
    }

    @Test
    public void aWorkerWhoseCopyFailedReportsNoStall() throws Exception {
        TestGrid grid = new TestGrid(folder.getRoot());
        grid.write("/zone/home/src/a.txt", "alpha");
        ConnectionPool cp = new ConnectionPool(grid.account());
        ReplicationQueue queue = new ReplicationQueue(10, 0, cp);
        Recorder recorder = new Recorder(null);
        queue.addCopyListener(recorder);
        queue.startup();
        ReplicationTaskBean task = new ReplicationTaskBean();
        task.setSourceFile("/zone/home/src/a.txt");
        task.setDestinationFile("/zone/home/dst/a.txt");
        // "unlisted" is not among the grid's resources disk1 and disk2, so every copy attempt
        // fails and the last one is reported as fatal.
        task.setDestinationResource("unlisted");
        queue.addWork(task);
        // Marking the queue finished after its single task lets run() return once that task is
        // done instead of waiting for more work.
        queue.setFinished(true);

        ReplicationThread worker = new ReplicationThread(queue, cp);
        // Called directly, so the worker runs in the test thread and has returned before the
        // assertions.
        worker.run();
        // The pause would show up in the stall time if the failed copy had left its stall clock
        // running.
        Thread.sleep(20);

        assertEquals(Arrays.asList("/zone/home/src/a.txt"), recorder.fatalCopies);
        assertEquals(0, worker.getStalledTime());
    }
}
