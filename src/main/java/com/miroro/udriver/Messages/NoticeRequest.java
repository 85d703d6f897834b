package com.miroro.udriver.Messages;

/** 5021: one page of the notices of a category (102 driver type, 103 driver). */
public class NoticeRequest extends AbstractMessage {
    private int driverCode;
    private int category;
    private int page;

    public NoticeRequest(int driverCode, int category, int page) {
        type = 5021;
        this.driverCode = driverCode;
        this.category = category;
        this.page = page;
    }
}
