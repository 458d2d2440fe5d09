package com.solteno.util;

import java.util.Locale;

/**
 * Finds the user's country (ISO-3166 code such as "RS") off the calling thread and hands it to
 * the listener on that background thread. Callers pass no Context, so the device locale's
 * country is the source.
 */
public class CountryCodeDetector {

    public interface OnCountryCodeDetectedListener {
        void onCountryCodeDetected(String countryIso);
    }

    public CountryCodeDetector(OnCountryCodeDetectedListener listener) {
        // Calls the listener on a new thread, not the UI thread. The code is "" when the default
        // locale has no country.
        new Thread(() -> listener.onCountryCodeDetected(Locale.getDefault().getCountry())).start();
    }
}
