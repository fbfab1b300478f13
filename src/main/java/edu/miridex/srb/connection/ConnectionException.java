package edu.miridex.srb.connection;

/**
 * Thrown when the pool cannot hand out a connection. Unchecked, so workers may ask for a
 * connection outside any try.
 */
public class ConnectionException extends RuntimeException {

  public ConnectionException(String message) {
    super(message);
  }


  public ConnectionException(Exception cause) {
    super(cause);
  }
}
