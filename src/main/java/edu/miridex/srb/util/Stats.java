package edu.miridex.srb.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named counters shared by the whole library. The workers and the listing thread count at once,
 * so each counter is atomic.
 */
public class Stats
{
    private static final Stats STATS = new Stats();

    private final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

    private Stats ()
    {

    }

    /**
     * Returns the one shared instance.
     */
    public static Stats getStats ()
    {
        return STATS;
    }

    public void incrementCounter (String name)
    {
        AtomicLong counter = counters.get(name);
        if (counter == null)
        {
            counters.putIfAbsent(name, new AtomicLong());
            counter = counters.get(name);
        }
        counter.incrementAndGet();
    }

    /**
     * Returns the count under name, 0 for a name never counted.
     */
    public long getCounter (String name)
    {
        AtomicLong counter = counters.get(name);
        return counter == null ? 0L : counter.get();
    }
}
