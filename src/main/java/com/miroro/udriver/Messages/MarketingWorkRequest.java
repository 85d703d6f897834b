package com.miroro.udriver.Messages;

/** 5391: changes the marketing work; workType 1 ends it. */
public class MarketingWorkRequest extends AbstractMessage {
    private int driverCode;
    private int workType;

    public MarketingWorkRequest(int driverCode, int workType) {
        type = 5391;
        this.driverCode = driverCode;
        this.workType = workType;
    }
}
