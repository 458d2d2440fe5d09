/*
 * Holds one tariff's id, name, price per kilometre, start fee and hourly waiting price plus a
 * default flag, filled by setters; only the three prices can be read back.
 */
package com.solteno.model;

/**
 * The company's default tariff, as HelperMethods.getDefaultTariff reads it.
 */
public class Tariff {
    private int idTariff;
    private String tariffName;
    private double priceKm;
    /**
     * All three prices are doubles left at 0.0 until set, so an unfilled tariff returns zero for
     * each of them.
     */
    private double startFee;
    private double waitTimeHour;
    private boolean isDefault;

    public void setIdTariff(int idTariff) {
        this.idTariff = idTariff;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public double getPriceKm() {
        return priceKm;
    }

    public void setPriceKm(double priceKm) {
        this.priceKm = priceKm;
    }

    public double getStartFee() {
        return startFee;
    }

    public void setStartFee(double startFee) {
        this.startFee = startFee;
    }

    public double getWaitTimeHour() {
        return waitTimeHour;
    }

    public void setWaitTimeHour(double waitTimeHour) {
        this.waitTimeHour = waitTimeHour;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
