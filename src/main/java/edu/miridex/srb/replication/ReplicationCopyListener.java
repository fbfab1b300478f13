package edu.miridex.srb.replication;

/**
 * Hears each copy a worker makes
 * 
 */
public interface ReplicationCopyListener {

    void replicaCopyStart(String sourceFile);

    void replicaCopyFinish(String sourceFile);

    /**
     * A copy attempt failed; isFatal is set on the last attempt
     */
    void replicaCopyException(String sourceFile, boolean isFatal, Exception ex);
}
