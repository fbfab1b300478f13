/*
 * addMonitoredThread records a thread with its timeout and starts the monitor thread if none is
 * running; removeThread drops a thread. Each pass copies the map under its lock and then resets,
 * outside the lock, those whose getStalledTime exceeds their timeout. The map is static and shared
 * by all instances, while the thread field belongs to each instance.
 */
package edu.miridex.srb.replication;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Resets the connection of each monitored thread that has stalled past its timeout. A daemon
 * thread looks every few seconds, and ends once nothing is monitored.
 */
class ConnectionMonitoringThread {
  
  private static final Logger LOG = Logger.getLogger(ConnectionMonitoringThread.class);

  /** Milliseconds between two looks at the monitored threads. */
  static final long CHECK_INTERVAL = 5000;

  /**
   * Maps each thread to the most milliseconds it may stall; adding a thread again replaces its
   * timeout.
   */
  private static final Map<MonitoredThread, Long> monitoredThreads = new HashMap<MonitoredThread, Long>();
  
  private Thread thread;
  
  void addMonitoredThread(MonitoredThread newThread, long maxTimeout) {
    synchronized(monitoredThreads) {
      monitoredThreads.put(newThread, maxTimeout);
      if(thread == null) {
        thread = new Thread(new Runnable() {

          public void run() {
            monitor();
          }
        }, "Connection monitor");
        thread.setDaemon(true);
        thread.start();
      }
    }
  }
  
  void removeThread(MonitoredThread thread) {
    synchronized(monitoredThreads) {
      monitoredThreads.remove(thread);
    }
  }
  
  private void monitor() {
    while(true) {
      try {
        Thread.sleep(CHECK_INTERVAL);
      }
      catch(InterruptedException ex) {
        LOG.warn("Connection monitor interrupted, monitoring goes on", ex);
      }
      Map<MonitoredThread, Long> timeouts;
      synchronized(monitoredThreads) {
        if(monitoredThreads.isEmpty()) {
          // Cleared under the lock so that a later addMonitoredThread starts a new monitor thread.
          thread = null;
          return;
        }
        // Working on a copy keeps resets from blocking add and remove calls.
        timeouts = new HashMap<MonitoredThread, Long>(monitoredThreads);
      }
      for(Map.Entry<MonitoredThread, Long> entry : timeouts.entrySet()) {
        long stalledTime = entry.getKey().getStalledTime();
        if(stalledTime > entry.getValue()) {
          LOG.warn("Resetting a connection stalled for " + stalledTime + " ms");
          entry.getKey().resetOpenConnection();
        }
      }
    }
  }
}
