/*
 * Hands out SRBFileSystem connections for one account, reusing returned ones and opening new ones
 * when none are free. getConnection, freeConnection and brokenConnection all update the free
 * stack, the in-use set and the per-connection use counts while holding poolLock. brokenCount goes
 * up with each failed open and each reported broken connection, and a successful return sets it
 * back to zero. Once a positive brokenThreshold is passed, the pool shuts itself down, closes its
 * idle connections and tells listeners through poolAborted. A separate round-robin walks a
 * configured storage resource list.
 */
package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.miridex.srb.util.Stats;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ConnectionPool {

  private static final Logger LOG = Logger.getLogger(ConnectionPool.class);

  /**
   * Names of the Stats counters bumped once per new SRBFileSystem and once per getConnection call.
   */
  public static String COUNTER_CONNECTIONS = "CreatedConnections";


  public static String COUNTER_CONNECTREQUESTS = "ConnectionRequests";

  /**
   * Number of attempts to open a new connection when the free stack is empty; it is static, so
   * every pool shares it.
   */
  public static int retry = 5;

  /**
   * A connection handed out more than this many times is closed when it is returned instead of
   * being reused: its 31st getConnection makes the count 31, and the following freeConnection
   * closes it.
   */
  private int maxUses = 30;

  private Stack<SRBFileSystem> freeConnections = new Stack<SRBFileSystem>();

  private Set<SRBFileSystem> usedConnections = new HashSet<SRBFileSystem>();

  /**
   * Times each live connection has been handed out; set to 0 when the connection is created and
   * removed when it is closed.
   */
  private HashMap<SRBFileSystem, Integer> uses = new HashMap<SRBFileSystem, Integer>();

  private SRBAccount account;

  private Lock poolLock = new ReentrantLock();

  private boolean shutdown = false;

  private List<ConnectionPoolListener> listeners = new ArrayList<ConnectionPoolListener>();

  private int brokenCount = 0;

  /**
   * Zero or below turns off automatic shutdown, because every check also requires brokenThreshold
   * > 0.
   */
  private int brokenThreshold = 0;

  private List<String> resourceList;

  /**
   * Next position in resourceList; getAccountResource wraps it back to 0.
   */
  private int resourceIdx = 0;


  /**
   * Opening and returning one connection makes a bad account fail here with ConnectionException,
   * and leaves that connection on the free stack for the first client.
   */
  public ConnectionPool(SRBAccount account) throws ConnectionException {
    this.account = account;
    // try one connection before letting client connect
    SRBFileSystem sfs = getConnection();
    freeConnection(sfs);
  }


  /**
   * Calls getConnection again after each failure, sleeping retryDelay seconds in between, so each
   * round itself makes up to retry open attempts. It only ends on success, on shutdown (including
   * a shutdown set by a failure in an earlier round) or on interrupt.
   */
  public SRBFileSystem getConnection(int retryDelay) throws ConnectionException, InterruptedException {
    SRBFileSystem sfs = null;
    while(sfs == null) {
      if(shutdown) {
        throw new ConnectionException("Connection pool shutdown, cannot allocate new connections");
      }
      try {
        sfs = getConnection();
      }
      catch(ConnectionException ce) {
        Thread.sleep(retryDelay * 1000);
      }
    }
    return sfs;
  }


  public SRBFileSystem getConnection() throws ConnectionException {
    SRBFileSystem sfs = null;
    if(shutdown) {
      throw new ConnectionException("Connection pool shutdown, cannot allocate new connections");
    }
    Stats.getStats().incrementCounter(COUNTER_CONNECTREQUESTS);
    poolLock.lock();
    try {
      if(freeConnections.empty()) {
        for(int i = 0; i < retry; i++) {
          try {
            sfs = new SRBFileSystem(account);
            Stats.getStats().incrementCounter(COUNTER_CONNECTIONS);
            uses.put(sfs, 0);
            // Setting i to retry ends the loop after the first successful open.
            i = retry;
          }
          catch(Exception ex) {
            sfs = null;
            brokenCount++;
            Stats.getStats().incrementCounter("SRBFileSystem.getConnection.Exception");
            LOG.error("Error in getConnection, retry count: " + i, ex);
            if(i == retry - 1) {
              // Every failed attempt adds to brokenCount, so with retry 5 and threshold 10, three
              // fully failed calls in a row (5, 10, 15) abort the pool on the third.
              // closeFreeConnections locks poolLock again, which a ReentrantLock allows.
              if(brokenThreshold > 0 && brokenCount > brokenThreshold) {
                shutdown = true;
                closeFreeConnections();
                for(ConnectionPoolListener cpl : listeners) {
                  cpl.poolAborted();
                }
              }
              throw new ConnectionException(ex);
            }
          }
        }
      }
      else {

        sfs = freeConnections.pop();
      }
      usedConnections.add(sfs);
      // Counts this hand-out for both reused and new connections; the map entry exists because
      // creation put 0 and closing removes the entry.
      uses.put(sfs, uses.get(sfs) + 1);
    }
    finally {
      poolLock.unlock();
    }
    return sfs;
  }


  public void brokenConnection(SRBFileSystem sfs) {
    // client has signaled there is a problem with this connection
    // remove it from all collections
    poolLock.lock();
    try {
      // Skips sfs.close() and only tears down the raw streams and socket. Listeners are called
      // after the lock is released, followed by the same threshold check that getConnection makes.
      usedConnections.remove(sfs);
      brokenCount++;
      Stats.getStats().incrementCounter("SRBFileSystem.brokenConnection");
      wrappedClose(sfs, true);
    }
    finally {
      poolLock.unlock();
    }
    for(ConnectionPoolListener cpl : listeners) {
      cpl.brokenConnection(sfs);
    }
    if(brokenThreshold > 0 && brokenCount > brokenThreshold) {
      shutdown = true;
      closeFreeConnections();
      for(ConnectionPoolListener cpl : listeners) {
        cpl.poolAborted();
      }
    }
  }


  public void freeConnection(SRBFileSystem sfs) {
    poolLock.lock();
    try {
      // Connections not marked as in use are ignored, so returning one twice, or returning one
      // already reported broken, does nothing.
      if(usedConnections.contains(sfs)) {
        // at least one client connected, okay to setup reconnection
        // system for subsequent connection problems
        brokenCount = 0;

        // check if max uses execeeded, if so close connection
        if(uses.get(sfs) > maxUses) {

          uses.remove(sfs);
          wrappedClose(sfs, false);
        }
        else {
          // if shutting down dont bother adding to free list just close
          if(!shutdown) {
            freeConnections.push(sfs);
          }
          else {
            wrappedClose(sfs, false);
          }
        }
        // Removing it last keeps the connection out of both collections whether it was pushed or
        // closed.
        usedConnections.remove(sfs);
      }
    }
    finally {
      poolLock.unlock();
    }
  }


  public void addConnectionPoolListener(ConnectionPoolListener cpl) {
    listeners.add(cpl);
  }


  public void removeConnectionPoolListener(ConnectionPoolListener cpl) {
    listeners.remove(cpl);
  }


  public void setReourceList(String... resources) {
    // resourceIdx is left as it is; getAccountResource wraps it to 0 if the new list is shorter.
    resourceList = new ArrayList<String>(Arrays.asList(resources));
  }


  public synchronized String getAccountResource() {
    // With the list [a, b], calls return a, b, a, b and so on; with no list, the account's default
    // resource is returned. This is synchronized on the pool object and does not use poolLock.
    if(resourceList == null || resourceList.size() == 0) {
      return account.getDefaultStorageResource();
    }
    else {
      if(resourceIdx + 1 > resourceList.size()) {
        resourceIdx = 0;
      }
      String resource = resourceList.get(resourceIdx);
      resourceIdx++;
      return resource;
    }
  }


  public boolean isShutdown() {
    return shutdown;
  }


  public void poolShutdown() {
    // make pool shutdown object will throw exception and wont try to connect
    shutdown = true;
    // Connections in use stay open until they are returned; freeConnection then closes them
    // because shutdown is set. Listeners get poolShutdown here, not poolAborted.
    closeFreeConnections();
    for(ConnectionPoolListener cpl : listeners) {
      cpl.poolShutdown();
    }
  }


  public int getUsedConnections() {
    return usedConnections.size();
  }


  public int getFreeConnections() {
    return freeConnections.size();
  }


  public int getBrokenThreshold() {
    return brokenThreshold;
  }


  public void setBrokenThreshold(int brokenThreshold) {
    this.brokenThreshold = brokenThreshold;
  }


  /**
   * Closes the connection (unless ignoreSrbClose is set) and afterwards
   * closes the streams and socket held inside SRBFileSystem through reflection.
   */
  private void wrappedClose(SRBFileSystem sfs, boolean ignoreSrbClose) {
    try {
      // The use count is dropped first; a failing close is only logged, and the finally block
      // still runs the socket cleanup.
      uses.remove(sfs);
      if(!ignoreSrbClose) {
        sfs.close();
      }
    }
    catch(IOException ioex) {
      LOG.error("SRBFileSystem.close() failed", ioex);
    }
    finally {
      // manually destroy socket resources, workaround
      LOG.debug("Looking at close");
      try {
        // Reads SRBFileSystem's private commands object and its connection, in and out fields. A
        // missing field or denied access is logged and skips all of the closing below.
        Field commandsField = SRBFileSystem.class.getDeclaredField("commands");
        commandsField.setAccessible(true);
        Object commandsObject = commandsField.get(sfs);
        // ok commands is still there lets see what we can close
        Field socketField = commandsObject.getClass().getDeclaredField("connection");
        socketField.setAccessible(true);
        Socket socket = (Socket)socketField.get(commandsObject);
        socketField.setAccessible(false);

        Field inputField = commandsObject.getClass().getDeclaredField("in");
        inputField.setAccessible(true);
        InputStream is = (InputStream)inputField.get(commandsObject);
        inputField.setAccessible(false);

        Field outputField = commandsObject.getClass().getDeclaredField("out");
        outputField.setAccessible(true);
        OutputStream os = (OutputStream)outputField.get(commandsObject);
        outputField.setAccessible(false);

        // Input stream, then output stream, then socket; each close catches its own error, so a
        // failure does not stop the later closes.
        if(is != null) {
          try {
            is.close();
          }
          catch(Exception ex) {
            LOG.error("Error closing SRB inputstream", ex);
          }
        }
        if(os != null) {
          try {
            os.close();
          }
          catch(Exception ex) {
            LOG.error("Error closing SRB outputstream", ex);
          }
        }

        if(socket != null) {
          try {
            socket.close();
          }
          catch(Exception ex) {
            LOG.error("Error closing SRB socket", ex);
          }
        }

      }
      catch(IllegalArgumentException ex) {
        LOG.error("IllegalArgumentException", ex);
      }
      catch(IllegalAccessException ex) {
        LOG.error("IllegalAccessException", ex);
      }
      catch(NoSuchFieldException ex) {
        LOG.error("NoSuchFieldException", ex);
      }
      catch(SecurityException ex) {
        LOG.error("SecurityException", ex);
      }

    }
  }


  /**
   * Only idle connections are closed; connections in use are left alone. The lock is reentrant, so
   * the callers that already hold it can call this.
   */
  private void closeFreeConnections() {
    poolLock.lock();
    try {
      for(SRBFileSystem sfs : freeConnections) {
        wrappedClose(sfs, false);
      }
      freeConnections.clear();
    }
    finally {
      poolLock.unlock();
    }
  }
}
