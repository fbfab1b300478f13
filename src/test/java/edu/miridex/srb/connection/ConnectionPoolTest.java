/*
 * Checks a ConnectionPool over a grid in a temporary folder: the order in which freed connections
 * are reused, retiring a much-used connection, shutting down on broken ones, bookkeeping under
 * concurrent use, the shutdown notice and resource rotation. makePool builds a fresh pool before
 * each test and adds a listener that appends "aborted" or "shutdown" to events. Tests then assert
 * which notices came and how many.
 */
package edu.miridex.srb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.miridex.srb.TestGrid;
import edu.miridex.srb.util.SrbUtil;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionPoolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectionPool pool;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void makePool() {
        pool = new ConnectionPool(new TestGrid(folder.getRoot()).account());
        pool.addConnectionPoolListener(new DefaultConnectionPoolListener() {
            @Override
            public void poolAborted() {
                events.add("aborted");
            }

            @Override
            public void poolShutdown() {
                events.add("shutdown");
            }
        });
    }

    @Test
    public void reusesFreedConnectionsLastInFirstOutAndIgnoresASecondFree() {
        SRBFileSystem first = pool.getConnection();
        SRBFileSystem second = pool.getConnection();
        pool.freeConnection(first);
        pool.freeConnection(second);
        // A second free of the same connection must not put it on the free list twice, so the
        // count stays 2, not 3.
        pool.freeConnection(second);
        assertEquals(2, pool.getFreeConnections());

        // Last in, first out: second was freed after first, so it comes back first.
        assertSame(second, pool.getConnection());
        assertSame(first, pool.getConnection());
        assertEquals(2, pool.getUsedConnections());
    }

    @Test
    public void closesAConnectionCheckedOutMoreThanThirtyTimes() throws Exception {
        // the pool's constructor made the first of the 31 checkouts
        SRBFileSystem sfs = pool.getConnection();
        // Each pass frees the one connection and takes it back, covering checkouts 3 through 31;
        // it is the only free one, so the same object returns each time.
        for (int checkout = 3; checkout <= 31; checkout++) {
            pool.freeConnection(sfs);
            assertSame(sfs, pool.getConnection());
        }
        // After its 31st checkout this free retires the connection instead of keeping it, so
        // nothing is free and the next request yields a different object.
        pool.freeConnection(sfs);

        assertEquals(0, pool.getFreeConnections());
        assertNotSame(sfs, pool.getConnection());
        try {
            // A listing over the retired connection must throw IOException, which shows it was
            // closed and not just dropped from the pool.
            SrbUtil.listFilesInDirectory(sfs, "/zone/home");
            fail("a retired connection still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void shutsDownOnceBrokenConnectionsPassTheThreshold() {
        // With a threshold of 1, the first broken report is tolerated and the second exceeds it,
        // aborting the pool.
        pool.setBrokenThreshold(1);
        SRBFileSystem first = pool.getConnection();
        SRBFileSystem second = pool.getConnection();
        pool.brokenConnection(first);
        assertFalse(pool.isShutdown());
        pool.brokenConnection(second);

        assertTrue(pool.isShutdown());
        // Exactly one abort notice and no shutdown notice.
        assertEquals("[aborted]", events.toString());
        try {
            pool.getConnection();
            fail("a shut down pool handed out a connection");
        } catch (ConnectionException expected) {
        }
    }

    @Test
    public void keepsItsBooksWhenThreadsCheckOutAndFreeAtOnce() throws Exception {
        List<Thread> threads = new ArrayList<Thread>();
        // Several threads add at once, hence a copy-on-write list; an exception in another thread
        // would not fail the test unless collected here.
        final List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 100000; i++) {
                            pool.freeConnection(pool.getConnection());
                        }
                    } catch (Throwable failure) {
                        failures.add(failure);
                    }
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Comparing the string form puts any collected failures into the assertion message.
        assertEquals("[]", failures.toString());
        assertEquals(0, pool.getUsedConnections());
    }

    @Test
    public void poolShutdownTellsTheListeners() {
        pool.poolShutdown();
        assertEquals("[shutdown]", events.toString());
    }

    @Test
    public void goesRoundTheResourcesAndFallsBackToTheAccountDefault() {
        // Before a resource list is set, the account's own default resource is returned.
        assertEquals("disk1", pool.getAccountResource());
        pool.setReourceList("r1", "r2", "r3");
        String picks = pool.getAccountResource() + pool.getAccountResource() + pool.getAccountResource()
                + pool.getAccountResource();
        // Picks go round the list in order and wrap: after r3 comes r1 again.
        assertEquals("r1r2r3r1", picks);
    }
}
