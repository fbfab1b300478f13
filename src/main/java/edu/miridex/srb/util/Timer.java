package edu.miridex.srb.util;

/**
 * Measures elapsed wall-clock time in milliseconds.
 */
public class Timer
{
    private long startTime;

    private long stopTime;

    public void start ()
    {
        startTime = System.currentTimeMillis();
    }

    public void stop ()
    {
        stopTime = System.currentTimeMillis();
    }

    /**
     * Returns the time from the last start to the last stop.
     */
    public long getElapsedTime ()
    {
        return stopTime - startTime;
    }

    /**
     * Returns the time from the last start until now.
     */
    public long getCurrentElapsedTime ()
    {
        return System.currentTimeMillis() - startTime;
    }
}
