/*
 * Carries one file to copy into a ReplicationQueue through addWork, for a worker to take: the
 * source path, the destination path and the resource to copy to; fields have no checks and stay
 * null until set.
 */
package edu.miridex.srb.replication;

/**
 * One file to copy, and where to
 * 
 */
public class ReplicationTaskBean {

    private String sourceFile;
    private String destinationFile;
    /**
     * A resource name the grid does not know makes the copy fail, as the monitoring test relies
     * on.
     */
    private String destinationResource;

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public String getDestinationResource() {
        return destinationResource;
    }

    public void setDestinationResource(String destinationResource) {
        this.destinationResource = destinationResource;
    }
}
