package edu.miridex.srb.replication;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.connection.ConnectionPool;

import org.apache.log4j.Logger;

/**
 * Context object to replicate a base directory and sub-directories to an
 * alternate destination directory
 * 
 */
public class ReplicationContext {

    private static final Logger LOG = Logger.getLogger(ReplicationContext.class);

    private DirectoryListThread dlt;
    private ReplicationQueue queue;

    /**
     * Passed as the first two ReplicationQueue constructor arguments for every context built here.
     */
    private static final int DEFAULT_QUEUE_SIZE = 10000;
    private static final int DEFAULT_QUEUE_THREADS = 5;

    /**
     * private constructor for replciation context
     * 
     * @param dlt dlt to run
     * @param queue replication queue
     */
    private ReplicationContext(DirectoryListThread dlt, ReplicationQueue queue) {
        this.queue = queue;
        this.dlt = dlt;
    }

    /**
     * create a new ReplicationContext for a base directory, destination, with
     * an optimal set of resources and some defaults for other things
     * 
     * @param account srb account to use
     * @param baseDir source directory
     * @param destDir destination (replica) directory 
     * @param resources resorces to balance across
     * @return new replication context
     * @throws ConnectionException if unable to initialize connection pool
     */
    public static ReplicationContext createReplicationContext(SRBAccount account, String baseDir,
            String destDir, String... resources) throws ConnectionException {

        ConnectionPool cp = new ConnectionPool(account);
        // With no resources given, the pool's resource list is left unset.
        if (resources != null && resources.length > 0) {
            cp.setReourceList(resources);
        }
        cp.setBrokenThreshold(0);
        ReplicationQueue queue = new ReplicationQueue(DEFAULT_QUEUE_SIZE, DEFAULT_QUEUE_THREADS, cp);
        // Built after the queue because the listing thread takes its connection pool from the
        // queue.
        DirectoryListThread dlt = new DirectoryListThread(queue, baseDir, destDir);
        return new ReplicationContext(dlt, queue);
    }

    /**
     * start the context. upon this call, replication starts
     */
    public void start() {
        // Starts only while the queue reports shutdown, so a second call on a running context does
        // nothing. Because the listing runnable runs only once, starting again after a shutdown
        // does not repeat the directory walk.
        if (queue.isShutdown()) {
            // The queue starts before the listing thread: until startup() the queue reports
            // shutdown, and the walk would end at once.
            queue.startup();
            new Thread(dlt.getRunnable()).start();
        }
    }

    /**
     * Blocking shutdown, returns when all threads in the pool have stopped and returned all connections to the
     * pool
     * 
     * @throws InterruptedException if interrupted while waiting for shutdown
     */
    public void blockingShutdown() throws InterruptedException {
        queue.shutdown();
    }

    /**
     * Non blocking shutdown. returns immediatly and shutdown when threads in the pool have stopped and returned all connections to the
     * pool
     * 
     */
    public void nonBlockingShutdown() {
        // Shutdown runs on its own named thread. An interrupt there becomes a RuntimeException on
        // that thread and never reaches the caller.
        new Thread(new Runnable() {

            public void run() {
                try {
                    queue.shutdown();
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Interrupted shutdown", ex);
                }
            }
        }, "Replication Shutdown Thread").start();
    }

    /**
     * add a ReplicationListener to be notified for events
     * 
     * @param fl listener
     */
    public void addListener(ReplicationListener fl) {
        queue.addListener(fl);
    }

    /**
     * remove a ReplicationListener
     * 
     * @param fl listener
     */
    public void removeListener(ReplicationListener fl) {
        queue.removeListener(fl);
    }

    /**
     * get the DirectoryListThread associated with this context
     * @return the DirectoryListThread
     */
    public DirectoryListThread getDirectoryListThread() {
        return dlt;
    }

    /**
     * 
     * @return replication queue
     */
    public ReplicationQueue getReplicationQueue() {
        return queue;
    }

    /**
     * get number of connections in connection pool currently in use
     * @return number in use
     */
    public int getUsedPoolConnections() {
        return queue.getConnectionPool().getUsedConnections();
    }

    /**
     * gets number of free connections in the pool
     * @return number free
     */
    public int getFreePoolConnections() {
        return queue.getConnectionPool().getFreeConnections();
    }
}
