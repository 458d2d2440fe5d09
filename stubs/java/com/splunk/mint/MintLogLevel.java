// Stand-in for Splunk MINT's log levels (the discontinued SDK is not served by any registry).
package com.splunk.mint;

public enum MintLogLevel {
    Info
}
