package edu.miridex.srb.replication;

/**
 * Hears what the directory walk finds
 * 
 */
public interface DirectoryListListener {

    void foundDirectory(String directory);

    void foundFile(String file);

    /**
     * The replica already holds an identical copy of source
     */
    void existingReplica(String source, String replica);

    /**
     * The replica holds a file that the source lacks
     */
    void extraReplica(String replica);

    /**
     * A listing failed; isFatal is set on the last attempt
     */
    void directoryListException(String directory, boolean isFatal, Exception ex);
}
