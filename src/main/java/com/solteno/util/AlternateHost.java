package com.solteno.util;

/**
 * Another taxi company's dispatch server (ekstra mode); ConnectionUrl is its bare host.
 */
public class AlternateHost {
    /**
     * Public fields that default to false, 0 and null until filled.
     */
    public boolean IsEnabled;
    public int IdAlternateHost;
    public String ConnectionUrl;
}
