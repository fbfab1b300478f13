package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBFileSystem;

/**
 * Ignores every event, so subclasses override only what they need.
 */
public class DefaultConnectionPoolListener implements ConnectionPoolListener {

  public void poolAborted() {
  }


  public void poolShutdown() {
  }


  public void brokenConnection(SRBFileSystem sfs) {
  }
}
