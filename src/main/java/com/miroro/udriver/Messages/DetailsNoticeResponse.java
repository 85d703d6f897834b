package com.miroro.udriver.Messages;

/**
 * 5032: the content of one notice. deleteYN is 0 (kept) or 1 (deleted); a new instance, not yet
 * answered, reports -1.
 */
public class DetailsNoticeResponse extends AbstractMessage {
    private long noticeCode;
    private int deleteYN = -1;
    private String content;

    public long getNoticeCode() { return noticeCode; }
    public int getDeleteYN() { return deleteYN; }
    public String getContent() { return content; }
}
