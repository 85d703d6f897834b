/*
 * Sends an order taken on the spot, with its position and address. Longitude comes before latitude
 * in both the constructor and the fields.
 */
package com.miroro.udriver.Messages;

/** 5221: an order the driver took on the spot, for the customer's number. */
public class FieldOrderRequest extends AbstractMessage {
    private int driverCode;
    private double longitude;
    private double latitude;
    private String address;
    private String customerContract;

    /**
     * Callers must pass longitude first; swapping the two compiles silently because both are
     * doubles.
     */
    public FieldOrderRequest(int driverCode, double longitude, double latitude, String address, String customerContract) {
        type = 5221;
        this.driverCode = driverCode;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
        this.customerContract = customerContract;
    }
}
