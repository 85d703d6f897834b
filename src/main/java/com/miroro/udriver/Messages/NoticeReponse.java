/*
 * A reply with no notices field leaves notices null, not empty, so callers must check before
 * iterating.
 */
package com.miroro.udriver.Messages;

import java.util.ArrayList;

/** 5022: the notices of one category. */
public class NoticeReponse extends AbstractMessage {
    private int category;
    private ArrayList<NoticeData> notices;

    public int getCategory() { return category; }
    public ArrayList<NoticeData> getNotices() { return notices; }
}
