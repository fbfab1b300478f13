package edu.miridex.srb.replication;

/**
 * Inteface to allow action on a controlling thread
 * 
 */
public interface MonitoredThread {

    /**
     * Get how long the thread has been stalled
     * 
     * @return miliseconds of the stall
     */
    long getStalledTime();

    /**
     * Reset open connections based on context
     */
    void resetOpenConnection();
}
