// Stand-in for Splunk MINT analytics (the discontinued SDK is not served by any registry): events go to the log.
package com.splunk.mint;

import android.util.Log;

import java.util.HashMap;

public class Mint {

    public static void logEvent(String name, MintLogLevel level, HashMap<String, Object> data) {
        Log.i("Mint", level + " " + name + " " + data);
    }
}
