package edu.miridex.srb.util;

/**
 * String helpers.
 */
public class StringUtil
{
    private StringUtil ()
    {

    }

    /**
     * Returns true for null or "".
     */
    public static boolean isEmpty (String s)
    {
        return (s == null) || (s.length() == 0);
    }
}
