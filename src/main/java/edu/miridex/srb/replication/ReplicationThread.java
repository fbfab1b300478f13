/*
 * Runs as one worker thread of a replication queue: it repeatedly takes a task from
 * ReplicationQueue.getWork, copies the task's source file to its destination and resource over a
 * pooled SRB connection, and retries on failure. Copy listeners registered on the queue hear about
 * the start, the finish and every failed attempt of each copy. Each task's elapsed time goes back
 * to the queue through taskFinished. When the loop ends for any reason, the finally block calls
 * workerEnding so the queue can drop this worker and maybe start a replacement. getStalledTime and
 * resetOpenConnection let a monitor spot a copy that hangs and break its connection.
 */
package edu.miridex.srb.replication;

import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.util.Stats;
import edu.miridex.srb.util.Timer;

import org.apache.log4j.Logger;

public class ReplicationThread implements Runnable, MonitoredThread
{
    private static final Logger LOG = Logger
            .getLogger(ReplicationThread.class);

    /** For statistics. See Stats class */
    public static final String COUNTER_PROCESSED = "TotalProcessedFiles";

    private ReplicationQueue workQueue;

    private ConnectionPool cp;

    /**
     * Task being copied; null between tasks, so getBean returns null while the worker is idle.
     */
    private ReplicationTaskBean currentBean;

    private Timer timer = new Timer();

    private boolean running = false;

    /**
     * Set by the queue when it lowers its worker count; checked only between tasks, so a task
     * already in progress still runs to the end.
     */
    private boolean cancelled = false;

    /**
     * Number of copy attempts per task; each failure returns the connection as broken and tries
     * again with a new one.
     */
    private int retry = 5;

    private SRBFileSystem sfs;

    // Time when the current copy started, reset to 0 once it completes
    private long startTime;

    public ReplicationThread (ReplicationQueue rq, ConnectionPool cp)
    {
        this.workQueue = rq;
        this.cp = cp;
    }

    public void run ()
    {

        System.out.println("starting replication thread");
        Thread.currentThread().setName("RepThread idle");

        try
        {
            // The loop also ends when getWork returns null, which happens once the queue is
            // finished and empty, or when it shuts down while polling.
            while ((workQueue.isShutdown() == false) && (cancelled == false))
            {

                try
                {
                    currentBean = workQueue.getWork();
                    if (currentBean == null)
                        break;

                    // name the thread after the file being replicated
                    Thread.currentThread().setName(
                            "RepThread" + currentBean.getSourceFile());

                    doReplication();

                    Thread.currentThread().setName("RepThread idle");
                    currentBean = null;
                }
                catch (InterruptedException ex)
                {
                    LOG.error("Interrupted exception", ex);
                    break;
                }

            }

        }
        catch (Exception e)
        {
            LOG.error("Uncaught replication exception", e);
        }
        finally
        {
            System.out.println("ending replication thread");
            // Runs even after an interrupt or an unexpected exception, so the queue never keeps a
            // worker that has stopped.
            this.workQueue.workerEnding(this);
        }

    }

    public void setRetry (int retries)
    {
        retry = retries;
    }

    private void doReplication () throws InterruptedException
    {
        timer.start();
        running = true;

        for (ReplicationCopyListener rcl : workQueue.listCopyListeners())
        {
            rcl.replicaCopyStart(currentBean.getSourceFile());
        }

        // Success sets i to retry, which ends the loop. With retry = 5, attempts run for i = 0..4,
        // and only a failure at i = 4 is reported as fatal. A pool shutdown also ends the retries
        // early.
        for (int i = 0; (i < retry) && (cp.isShutdown() == false); i++)
        {
            sfs = cp.getConnection(60);

            try
            {
                SRBFile sourceFile = new SRBFile(sfs,
                        currentBean.getSourceFile());
                SRBFile destFile = new SRBFile(sfs,
                        currentBean.getDestinationFile());
                destFile.setResource(currentBean.getDestinationResource());

                // Copying
                startTime = System.currentTimeMillis();
                // startTime is nonzero only while this call runs, which is the window
                // getStalledTime measures.
                sourceFile.copyTo(destFile, true, false);
                startTime = 0;

                cp.freeConnection(sfs);
                sfs = null;
                i = retry;

                for (ReplicationCopyListener rcl : workQueue.listCopyListeners())
                {
                    rcl
                            .replicaCopyFinish(currentBean
                                    .getSourceFile());
                }

            }
            catch (Exception ioe)
            {

                boolean isFatal = (i == (retry - 1));

                for (ReplicationCopyListener rcl : workQueue.listCopyListeners())
                {
                    rcl.replicaCopyException(
                            currentBean.getSourceFile(), isFatal, ioe);
                }

                LOG.error("Error copying file "
                        + currentBean.getDestinationFile(), ioe);
                Stats.getStats().incrementCounter(
                        "ReplicationThread.doReplication.IOException");
                this.cp.brokenConnection(sfs);
                sfs = null;

            }

        }

        // Runs whether or not any attempt succeeded, so failed tasks and retry time also count
        // toward the queue's average. With retry set to 0 no copy is tried, yet the task is still
        // counted.
        timer.stop();
        workQueue.taskFinished(timer.getElapsedTime());

        running = false;
        Stats.getStats().incrementCounter(COUNTER_PROCESSED);

    }

    public ReplicationTaskBean getBean ()
    {
        return currentBean;
    }

    public long getElapsedTime ()
    {
        if (running)
            return timer.getCurrentElapsedTime();
        else
            return timer.getElapsedTime();
    }

    void cancel ()
    {
        cancelled = true;
    }

    boolean isCancelled ()
    {
        return cancelled;
    }

    public boolean isRunning ()
    {
        return running;
    }

    public long getStalledTime ()
    {
        // Reports 0 unless a connection is held and a copy is in progress. For example, a copy
        // started 5000 ms ago gives 5000.
        if ((sfs == null) || (startTime == 0))
            return 0L;
        else
            return (System.currentTimeMillis() - startTime);
    }

    public void resetOpenConnection ()
    {
        if (sfs != null)
            cp.brokenConnection(sfs);
    }

}
