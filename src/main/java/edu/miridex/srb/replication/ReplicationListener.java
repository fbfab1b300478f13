package edu.miridex.srb.replication;

/**
 * Hears how a replication run ends
 * 
 */
public interface ReplicationListener {

    /**
     * Every file was handed out and every worker has ended
     */
    void replicationFinished(ReplicationQueue queue);

    /**
     * The queue was shut down and every worker has ended
     */
    void replicationStopped(ReplicationQueue queue);

    /**
     * The run is abandoned, e.g. the connection pool gave up
     */
    void replicationAborted(ReplicationQueue queue, String message, Exception ex);
}
