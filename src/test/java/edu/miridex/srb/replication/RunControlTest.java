/*
 * Starts a run over twenty source files whose copies all block at the recorder's gate, and waits
 * until five workers are held there. Each test then drives shutdown, emptying or the worker count
 * while the copies are held. The method run after each test releases plenty of permits and waits
 * for the end event, so no run outlives its test.
 */
package edu.miridex.srb.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.miridex.srb.TestGrid;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shutdown, worker count and emptying during a run whose copies wait at a gate.
 */
public class RunControlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReplicationContext context;
    private ReplicationQueue queue;
    private Recorder recorder;

    @Before
    public void startGatedRun() throws Exception {
        TestGrid grid = new TestGrid(folder.getRoot());
        for (int i = 0; i < 20; i++) {
            grid.write("/zone/home/src/f" + i, "file " + i);
        }
        context = ReplicationContext.createReplicationContext(grid.account(), "/zone/home/src",
                "/zone/home/dst", "disk1");
        queue = context.getReplicationQueue();
        // Zero permits: every copy blocks at start until permits are released; fairness releases
        // waiters in arrival order.
        recorder = new Recorder(new Semaphore(0, true)).listenTo(context);
        context.start();
        // Five waiting copies means five busy workers, the worker count that the non-blocking test
        // also asserts.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return recorder.gate.getQueueLength() == 5;
            }
        });
    }

    @After
    public void openGateAndAwaitEnd() throws InterruptedException {
        // 1000 permits exceed the twenty files, so no copy can block again.
        recorder.gate.release(1000);
        recorder.awaitEnd();
    }

    @Test
    public void blockingShutdownWaitsForTheWorkersAndEmptyDiscardsTheRest() throws Exception {
        try {
            // empty throws IllegalStateException while the queue is still running.
            queue.empty();
            fail("emptied a running queue");
        } catch (IllegalStateException expected) {
        }
        // The release has to come from another thread: blockingShutdown holds the test thread
        // until the workers end, and they are waiting at the gate.
        new Thread(new Runnable() {
            public void run() {
                sleep(200);
                recorder.gate.release(1000);
            }
        }).start();
        // Returns only after every worker has ended, so the worker count is 0 and "stopped" has
        // already been reported.
        context.blockingShutdown();

        assertEquals(0, queue.getWorkerSize());
        assertEquals(Arrays.asList("stopped"), recorder.ends);
        // The listing thread may still be winding down after the workers end, so the test waits
        // until it is neither running nor blocked.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                DirectoryListThread.Status status = context.getDirectoryListThread().getStatus();
                return status != DirectoryListThread.Status.RUNNING && status != DirectoryListThread.Status.BLOCKED;
            }
        });
        // Only a few of the twenty files were taken before shutdown; the rest are still queued,
        // and once stopped the queue can be emptied.
        assertTrue(queue.getQueuSize() > 0);
        queue.empty();
        assertEquals(0, queue.getQueuSize());
    }

    @Test
    public void nonBlockingShutdownReturnsAtOnce() throws Exception {
        // Returns at once: all five workers are still held at the gate and no end event has come.
        context.nonBlockingShutdown();
        assertEquals(5, queue.getWorkerSize());
        assertTrue(recorder.ends.isEmpty());

        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return queue.isShutdown();
            }
        });
        // Releasing the gate lets the held workers finish their current copy and end, after which
        // "stopped" arrives.
        recorder.gate.release(1000);
        recorder.awaitEnd();
        assertEquals(Arrays.asList("stopped"), recorder.ends);
    }

    @Test
    public void setWorkersStartsTheDifferenceAndCancelsTheSurplusAfterTheirTask() throws Exception {
        // Raising the count from 5 to 7 starts two more workers; each takes a file and blocks, so
        // seven copies wait.
        queue.setWorkers(7);
        assertEquals(7, queue.getWorkerSize());
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return recorder.gate.getQueueLength() == 7;
            }
        });

        // Lowering to 2 stops no busy worker; the count stays 7 until their current copies finish.
        queue.setWorkers(2);
        assertEquals(7, queue.getWorkerSize());
        // Seven permits free all held copies. Five workers then end and two continue, each taking
        // a new file and blocking again, so 7 + 2 = 9 copies have started.
        recorder.gate.release(7);
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return queue.getWorkerSize() == 2 && recorder.started.size() == 9;
            }
        });
        assertEquals(2, queue.getWorkerSize());

        try {
            // A negative worker count is refused with IllegalArgumentException.
            queue.setWorkers(-1);
            fail("accepted a negative number of workers");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, then checks once more so a condition
     * never reached fails with a message.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            sleep(100);
        }
        assertTrue("condition not reached", condition.call());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Rethrows as unchecked so the Runnable and Callable bodies can sleep without a throws
            // clause.
            throw new RuntimeException(ex);
        }
    }
}
