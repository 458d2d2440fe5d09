/*
 * Carries one route's start and end text, travel time and distance, each set field by field; only
 * the travel time has a getter.
 */
package com.solteno.model;

/**
 * Length (metres) and driving time (seconds) of the route between two points.
 */
public class RouteSummary {
    private String startPoint;
    private String endPoint;
    /**
     * Stays 0 until setTotalTime is called.
     */
    private int totalTime;
    private int totalDistance;

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }
}
