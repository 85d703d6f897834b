package com.miroro.udriver.Messages;

/** 5011: the orders open to every driver. */
public class PublicOrderSheetRequest extends AbstractMessage {
    private int driverCode;

    public PublicOrderSheetRequest(int driverCode) {
        type = 5011;
        this.driverCode = driverCode;
    }
}
