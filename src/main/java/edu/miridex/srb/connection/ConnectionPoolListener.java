package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBFileSystem;

/**
 * Hears what happens to a ConnectionPool.
 */
public interface ConnectionPoolListener {

  /**
   * The pool shut itself down after too many broken connections.
   */
  void poolAborted();


  /**
   * The pool was shut down by its owner.
   */
  void poolShutdown();


  /**
   * A client reported sfs broken.
   */
  void brokenConnection(SRBFileSystem sfs);
}
