/*
 * Asks for the content of one notice by its long code, the same type as NoticeData's code.
 */
package com.miroro.udriver.Messages;

/** 5031: the content of one notice. */
public class DetailsNoticeRequest extends AbstractMessage {
    private int driverCode;
    private long noticeCode;

    public DetailsNoticeRequest(int driverCode, long noticeCode) {
        type = 5031;
        this.driverCode = driverCode;
        this.noticeCode = noticeCode;
    }
}
