package com.solteno.util;

/**
 * Another taxi company's server (ekstra mode).
 */
public class AlternateHost {
    public boolean IsEnabled;
    public int IdAlternateHost;
    public String ConnectionUrl;
}
