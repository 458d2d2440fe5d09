package com.solteno.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Map;
import java.util.TreeMap;

/**
 * Country (ISO-3166 code, upper case) to international dialling prefix without "+", from
 * libphonenumber's metadata; ordered by country code.
 */
public class CountryToPhonePrefix {
    private final Map<String, String> codes = new TreeMap<>();

    public CountryToPhonePrefix() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions()) {
            // Several regions share one prefix, for example "US" and "CA" both map to "1", so
            // prefixes cannot be mapped back to one country.
            codes.put(region, String.valueOf(util.getCountryCodeForRegion(region)));
        }
    }

    public Map<String, String> getAllCodes() {
        return codes;
    }

    /** The prefix for a country code in any case, null for an unknown country. */
    public String prefixFor(String countryIso) {
        // A null code throws NullPointerException.
        return codes.get(countryIso.toUpperCase());
    }
}
