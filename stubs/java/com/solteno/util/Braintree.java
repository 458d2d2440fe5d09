// Stand-in for the Braintree billing service (not available here): there is no payment account, so no client token.
package com.solteno.util;

public class Braintree {

    /** The token for the payment screens; null: unpaid, card payment is not set up. */
    public static String getClientToken() {
        return null;
    }
}
