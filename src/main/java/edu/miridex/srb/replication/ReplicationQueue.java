package edu.miridex.srb.replication;

import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.connection.DefaultConnectionPoolListener;
import edu.miridex.srb.util.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class is meant to act like a queue for replication work, in a
 * multi-threaded environment. The underlying work queue is a blocking queue
 * that is served by a set of worker threads.
 * It should be able to be shut down properly and restarted. An empty()
 * method is included so someone can discard whatever is in the underlying
 * queue once it has been shut down.
 */

public class ReplicationQueue
{
    private static final Logger LOG = Logger
            .getLogger(ReplicationQueue.class);

    /** For statistics. See Stats class */
    public static final String COUNTER_REQUESTS = "AllocateWorkRequests";

    /** For statistics. See Stats class */
    public static final String COUNTER_COMPLETED = "AllocateWorkCompletion";

    // Accumulated task times and count, used for the average task time
    private long taskTimes = 0;

    private long finishedTasks = 0;

    // States
    private volatile boolean shutdown = true;

    /**
     * Once set, getWork() hands out only what is still queued. workerEnding() stops replacing
     * workers after the queue drains.
     */
    private volatile boolean finished = false;

    // Adapter to SRB
    private ConnectionPool cp;

    // Configuration
    private int maxWorkers;

    // Actual work
    private LinkedBlockingQueue<ReplicationTaskBean> lbq;

    /**
     * Maps each runnable to the thread running it. This map is also the lock that shutdown,
     * setWorkers, workerEnding and fireFinish share.
     */
    private Map<ReplicationThread, Thread> workers = new HashMap<ReplicationThread, Thread>();

    // Callback listeners
    private List<ReplicationListener> listeners = new ArrayList<ReplicationListener>();

    private List<ReplicationCopyListener> copyListeners = new ArrayList<ReplicationCopyListener>();

    // Resets the connection of a worker or of the listing thread that stalls
    private ConnectionMonitoringThread monitor = new ConnectionMonitoringThread();

    /** Milliseconds a worker may hold a connection in one copy, long enough for a large file */
    private static final long WORKER_TIMEOUT = 4 * 60 * 60 * 1000L;

    /**
     * Configure the max number of workers, the capacity of the underlying
     * LinkedBlockingQueue, and register the queue to listen to whatever events
     * come out of the given ConnectionPool
     * 
     * @param maxSize
     *            max size of underlying working quue
     * @param maxWorkers
     *            max size of the worker quue
     * @param cp
     *            reference to underlying connection pool (needed to listen to
     *            downed connection events
     */
    public ReplicationQueue (int maxSize, int maxWorkers, ConnectionPool cp)
    {
        // maxSize bounds lbq, so addWork() blocks while the queue is full. The pool listener stays
        // registered for the life of this queue.
        this.maxWorkers = maxWorkers;
        this.cp = cp;
        cp.addConnectionPoolListener(new MyConnectionPoolListener());
        this.lbq = new LinkedBlockingQueue<ReplicationTaskBean>(maxSize);
    }

    void addListener (ReplicationListener fl)
    {
        listeners.add(fl);
    }

    void removeListener (ReplicationListener fl)
    {
        listeners.remove(fl);
    }

    public void addCopyListener (ReplicationCopyListener rcl)
    {
        copyListeners.add(rcl);
    }

    public void removeCopyListener (ReplicationCopyListener rcl)
    {
        copyListeners.remove(rcl);
    }

    List<ReplicationCopyListener> listCopyListeners ()
    {
        return copyListeners;
    }

    /**
     * Return the current number of tasks waiting to be run
     */
    public int getQueuSize ()
    {
        return lbq.size();
    }

    /**
     * Number of running workers.
     */
    public int getWorkerSize ()
    {
        return workers.size();
    }

    /**
     * Return maximum number of allowed workers
     */
    public int getMaxWorkers ()
    {
        return maxWorkers;
    }

    /**
     * If the queue is finished, workers stop once the remaining work has been
     * handed out and the listeners are told replication has finished.
     */
    public boolean isFinished ()
    {
        return this.finished;
    }

    /**
     * Fires right away, so if nothing is queued and no worker is alive, listeners hear
     * replicationFinished at once.
     */
    void setFinished (boolean finished)
    {
        this.finished = finished;
        this.fireFinish();
    }

    public List<ReplicationThread> getWorkerTasks ()
    {
        // Returns a snapshot of the workers. Changing the list does not touch the worker map.
        synchronized (workers)
        {
            return new ArrayList<ReplicationThread>(workers.keySet());
        }
    }

    /** Start workers */
    void startup ()
    {
        // A restart needs a prior shutdown() in which every worker has ended and removed itself
        // through workerEnding().
        if (!this.shutdown)
            throw new IllegalStateException("Cannot start running queue");

        if (workers.size() > 0)
            throw new RuntimeException("Workers in queue!");

        // set correct state since we need this to look false below
        this.shutdown = false;

        for (int i = 0; i < this.maxWorkers; i++)
        {
            ReplicationThread rt = new ReplicationThread(this, this.cp);
            Thread t = new Thread(rt);
            workers.put(rt, t);
            monitor.addMonitoredThread(rt, WORKER_TIMEOUT);
            t.start();
        }

    }

    /** Shutdown queue, but don't delete the underlying work */
    void shutdown () throws InterruptedException
    {
        // if already shutdown
        if (shutdown)
            return;

        // The threads are copied out and joined outside the lock. Each ending worker calls
        // workerEnding(), which needs the workers lock and removes map entries while we wait.
        Set<Thread> waitThreads = new HashSet<Thread>();

        // Set the shutdown flag and collect the threads to wait on
        synchronized (workers)
        {
            shutdown = true;
            waitThreads.addAll(workers.values());
        }

        for (Thread t : waitThreads)
        {
            LOG.debug("waiting on thread, status " + t.getState());
            t.join();
        }

        LOG.debug("shutdown finished");
    }

    /** is the queue shutdown */
    public boolean isShutdown ()
    {
        return shutdown;
    }

    /**
     * Empty the underlying queue. The queue must be shut down first, otherwise
     * an IllegalStateException is thrown.
     */
    public void empty () throws IllegalStateException
    {
        if (shutdown == true)
        {
            lbq.clear();
        }
        else
            throw new IllegalStateException(
                    "Queue must be shutdown prior to emptying");
    }

    /**
     * This uses integer division in the units passed to taskFinished, e.g. 3 tasks totalling 1000
     * give 333. It returns 0 before any task has finished, which avoids dividing by zero.
     */
    public long getAverageTime ()
    {
        if (finishedTasks > 0L)
            return (taskTimes / finishedTasks);
        else
            return 0L;
    }

    /**
     * Change the alloted number workers assigned to the underlying replication
     * queue. When lowering the number, surplus workers are cancelled and stop
     * after their current task.
     */
    public void setWorkers (int numWorkers)
    {

        int oldMax = this.maxWorkers;

        if (numWorkers < 0)
            throw new IllegalArgumentException(
                    "numWorkers must be positive: " + numWorkers);

        // The new count is kept even while shut down, so the next startup() starts this many
        // workers. Zero is allowed.
        this.maxWorkers = numWorkers;

        // nothing to start or stop if the queue is shut down or already at size
        if ((numWorkers != workers.size()) && (shutdown == false))
        {
            synchronized (workers)
            {

                // starting workers
                if (numWorkers > oldMax)
                {
                    // Only the difference from the previous maximum is started, e.g. raising 4 to
                    // 6 starts 2 workers.
                    for (int i = 0; i < (numWorkers - oldMax); i++)
                    {

                        ReplicationThread rt = new ReplicationThread(this,
                                this.cp);
                        Thread t = new Thread(rt);
                        workers.put(rt, t);
                        monitor.addMonitoredThread(rt, WORKER_TIMEOUT);
                        t.start();

                    }

                    LOG.debug("max: " + numWorkers + " actual: "
                            + workers.size());
                }
                else
                // shutting some guys down
                {

                    // This cancels the first oldMax - numWorkers workers not yet cancelled, in map
                    // iteration order, e.g. lowering 6 to 4 cancels 2. Each one finishes its
                    // current task before it exits.
                    int i = 0;

                    for (ReplicationThread rt : workers.keySet())
                    {
                        if ((i < (oldMax - numWorkers)) && !rt.isCancelled())
                        {
                            i++;
                            rt.cancel();
                        }

                    }
                }
            }

        }
    }

    // package protected b/c only a replication thread can notify this queue
    // that it is ending
    void workerEnding (ReplicationThread worker)
    {

        // Every worker calls this from its finally block, including after an exception.
        synchronized (workers)
        {

            workers.remove(worker);
            monitor.removeThread(worker);

            // replace the ending worker while there may still be work
            if ((shutdown == false)
                    && (workers.size() < this.maxWorkers)
                    && ((this.finished == false) || ((this.finished == true) && (lbq
                            .size() > 0))))
            {

                ReplicationThread rt = new ReplicationThread(this, this.cp);
                Thread t = new Thread(rt);
                workers.put(rt, t);
                monitor.addMonitoredThread(rt, WORKER_TIMEOUT);
                t.start();
            }

            // The last worker to leave is the one that triggers the finished or stopped notice.
            this.fireFinish();
        }
    }

    /**
     * Listeners hear replicationFinished when finished, drained and without workers. They hear
     * replicationStopped when shut down with no workers left. Both paths call cp.poolShutdown().
     */
    private void fireFinish ()
    {

        synchronized (workers)
        {

            // all work done and all workers gone
            if ((this.finished == true) && (lbq.size() == 0)
                    && (workers.size() == 0))
            {
                for (ReplicationListener l : listeners)
                    l.replicationFinished(this);

                cp.poolShutdown();

            }
            else
            {
                if ((shutdown == true) && (workers.size() == 0))
                {
                    for (ReplicationListener l : listeners)
                        l.replicationStopped(this);

                    cp.poolShutdown();
                }
            }
        }
    }

    /**
     * This locks on the queue itself, not on the workers map.
     */
    synchronized void taskFinished (long completionTime)
    {
        Stats.getStats().incrementCounter(COUNTER_COMPLETED);
        taskTimes += completionTime;
        finishedTasks++;
    }

    /**
     * Returns null when finished with nothing queued, or once shut down. The 1-second poll lets a
     * blocked worker see either flag within about a second. Every call counts as a request.
     */
    ReplicationTaskBean getWork () throws InterruptedException
    {
        Stats.getStats().incrementCounter(COUNTER_REQUESTS);

        if (finished && lbq.isEmpty())
            return null;

        ReplicationTaskBean work = null;

        while ((work == null)
                && !shutdown
                && ((finished == false) || ((finished == true) && lbq
                        .isEmpty() == false)))
        {
            work = lbq
                    .poll(1, TimeUnit.SECONDS);
        }

        return work;
    }

    void addWork (ReplicationTaskBean rtb) throws InterruptedException
    {
        lbq.put(rtb);
    }

    ConnectionPool getConnectionPool ()
    {
        return cp;
    }

    ConnectionMonitoringThread getConnectionMonitor ()
    {
        return monitor;
    }

    /** Shuts the queue down and notifies listeners when the connection pool aborts */
    class MyConnectionPoolListener extends DefaultConnectionPoolListener
    {

        @Override
        public void poolAborted ()
        {
            // This sets the flag without joining threads. Workers end on their own, and the last
            // one to leave triggers replicationStopped through fireFinish().
            shutdown = true;

            for (ReplicationListener rl : listeners)
                rl.replicationAborted(ReplicationQueue.this,
                            "Connection pool shutting down on too many failures",
                            null);
        }
    }

}
