package com.solteno.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

public class CountryToPhonePrefixTest {

    @Test
    public void countriesMapToTheirDialPrefixInAStableOrder() {
        CountryToPhonePrefix codes = new CountryToPhonePrefix();
        assertEquals("381", codes.prefixFor("rs"));
        // the phone spinner pairs keys and values by position
        int rs = new ArrayList<>(codes.getAllCodes().keySet()).indexOf("RS");
        assertEquals("381", new ArrayList<>(codes.getAllCodes().values()).get(rs));
    }
}
