/*
 * Runs one replication from the command line and prints each event as it arrives. It builds a
 * context from an account whose home collection is the first argument, adds listeners for listing,
 * copy and end events, starts the run, and blocks the main thread until an end event comes. The
 * three end callbacks share one latch, so whichever of finished, stopped or aborted fires first
 * releases main. Main then prints the shared counters and exits. A failed connection exits with
 * status 1 before any listener is added.
 */
package edu.miridex.srb.example;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.replication.DirectoryListListener;
import edu.miridex.srb.replication.DirectoryListThread;
import edu.miridex.srb.replication.ReplicationContext;
import edu.miridex.srb.replication.ReplicationCopyListener;
import edu.miridex.srb.replication.ReplicationListener;
import edu.miridex.srb.replication.ReplicationQueue;
import edu.miridex.srb.replication.ReplicationThread;
import edu.miridex.srb.util.Stats;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example caller: replicates a collection tree and prints each event as it comes.
 * Arguments: home collection, source collection, destination collection, resource names...
 */
public class Replicate {

    /**
     * args needs at least three entries (home, source, destination); with fewer, the indexing
     * below throws ArrayIndexOutOfBoundsException before anything connects.
     */
    public static void main(String[] args) throws InterruptedException {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        // Only the home collection comes from the arguments; host, port, user, password, domain,
        // default resource and zone are fixed here.
        SRBAccount account = new SRBAccount("localhost", 5544, "user", "password", args[0], "domain",
                "resource", "zone");
        ReplicationContext context;
        try {
            // Every argument from the fourth onward is a resource name. For example, "h s d r1 r2"
            // gives {"r1", "r2"}; with exactly three arguments the resource array is empty.
            context = ReplicationContext.createReplicationContext(account, args[1], args[2],
                    Arrays.copyOfRange(args, 3, args.length));
        } catch (ConnectionException ex) {
            System.out.println("Cannot connect: " + ex.getMessage());
            System.exit(1);
            // System.exit does not return, but the compiler cannot know that, so this return is
            // what lets context count as definitely assigned below.
            return;
        }
        // Count of one: the first end event releases main, and any later countDown on a zero latch
        // does nothing.
        final CountDownLatch done = new CountDownLatch(1);
        context.addListener(new ReplicationListener() {
            public void replicationFinished(ReplicationQueue queue) {
                System.out.println("finished");
                done.countDown();
            }

            public void replicationStopped(ReplicationQueue queue) {
                System.out.println("stopped");
                done.countDown();
            }

            public void replicationAborted(ReplicationQueue queue, String message, Exception ex) {
                System.out.println("aborted: " + message);
                done.countDown();
            }
        });
        // All listeners are added before context.start() below, so events raised as soon as the
        // run begins reach them.
        context.getDirectoryListThread().addDirectoryListListener(new DirectoryListListener() {
            public void foundDirectory(String directory) {
                System.out.println("directory " + directory);
            }

            public void foundFile(String file) {
                System.out.println("file " + file);
            }

            public void existingReplica(String source, String replica) {
                System.out.println("replica exists " + replica);
            }

            public void extraReplica(String replica) {
                System.out.println("extra replica " + replica);
            }

            public void directoryListException(String directory, boolean isFatal, Exception ex) {
                System.out.println("listing failed " + directory + (isFatal ? " (fatal): " : ": ") + ex);
            }
        });
        context.getReplicationQueue().addCopyListener(new ReplicationCopyListener() {
            public void replicaCopyStart(String sourceFile) {
                System.out.println("copying " + sourceFile);
            }

            public void replicaCopyFinish(String sourceFile) {
                System.out.println("copied " + sourceFile);
            }

            public void replicaCopyException(String sourceFile, boolean isFatal, Exception ex) {
                System.out.println("copy failed " + sourceFile + (isFatal ? " (fatal): " : ": ") + ex);
            }
        });
        context.start();
        // Waits with no timeout; if no end event is ever delivered, main blocks forever.
        done.await();
        // Stats is one instance per process, so these counts cover everything counted in this JVM,
        // not only this context.
        Stats stats = Stats.getStats();
        System.out.println("connections: " + stats.getCounter(ConnectionPool.COUNTER_CONNECTIONS));
        System.out.println("files: " + stats.getCounter(DirectoryListThread.COUNTER_TOTALFILES));
        System.out.println("identical: " + stats.getCounter(DirectoryListThread.COUNTER_TOTALDUPLICATEFILES));
        System.out.println("directories: " + stats.getCounter(DirectoryListThread.COUNTER_TOTALDIRECTORIES));
        System.out.println("processed: " + stats.getCounter(ReplicationThread.COUNTER_PROCESSED));
        // System.exit ends the JVM even if listing or worker threads are still alive.
        System.exit(0);
    }
}
