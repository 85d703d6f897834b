/*
 * One entry of NoticeReponse's list; its code is what DetailsNoticeRequest asks for.
 */
package com.miroro.udriver.Messages;

public class NoticeData {
    private long code;
    private String title;
    private String date;

    public long getCode() { return code; }
    public String getTitle() { return title; }
    public String getDate() { return date; }
}
