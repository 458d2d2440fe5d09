package com.solteno.util;

/**
 * The price list of the company whose server serves the map centre (ekstra mode).
 */
public class CompanyTariff {
    public double PriceKm;
    public double StartFee;

    @Override
    public String toString() {
        return "PriceKm=" + PriceKm + ", StartFee=" + StartFee;
    }
}
