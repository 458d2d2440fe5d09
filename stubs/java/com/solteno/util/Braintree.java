// Stand-in for the Braintree billing service (not available here): there is no payment account, so no client token.
package com.solteno.util;

public class Braintree {

    /** The token for the payment screens; null: unpaid, card payment is not set up. */
    public static String getClientToken() {
        return null;
    }

    /** The customer's stored card as the screens show it; null: no card stored. */
    public static String getStoredCard() {
        return null;
    }

    /** Charges the ride's amount to the stored card; false: refused, the ride stays unpaid. */
    public static boolean pay(String amount) {
        return false;
    }
}
