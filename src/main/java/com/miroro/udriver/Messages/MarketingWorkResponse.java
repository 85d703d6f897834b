package com.miroro.udriver.Messages;

/** 5392: the result of a marketing work change, with the driver's new condition. */
public class MarketingWorkResponse extends BasicMessage {
    private int driverCondition;

    public int getDriverCondition() { return driverCondition; }
}
