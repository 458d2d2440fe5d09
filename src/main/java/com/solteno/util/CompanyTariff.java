package com.solteno.util;

/**
 * The company's price list: price per kilometre and start fee.
 */
public class CompanyTariff {
    public double PriceKm;
    public double StartFee;

    @Override
    public String toString() {
        // For logs, for example CompanyTariff{PriceKm=1.5, StartFee=2.0}.
        return "CompanyTariff{PriceKm=" + PriceKm + ", StartFee=" + StartFee + "}";
    }
}
