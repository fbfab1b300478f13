package edu.miridex.srb.replication;

import java.util.HashMap;
import java.util.Map;

class ConnectionMonitoringThread {
  
  /**
   * Static, so shared by every instance; adding a thread again replaces its timeout.
   */
  private static final Map<MonitoredThread, Long> monitoredThreads = new HashMap<MonitoredThread, Long>();
  
  private Thread thread;
  
  void addMonitoredThread(MonitoredThread newThread, long maxTimeout) {
    monitoredThreads.put(newThread, maxTimeout);
    if(thread == null) {
      
    }
  }
  
  void removeThread(MonitoredThread thread) {
    
  }
  
}
