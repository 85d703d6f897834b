/*
 * A reply without orderSheets leaves it null, not an empty list.
 */
package com.miroro.udriver.Messages;

import java.util.ArrayList;

/** 5012: the open orders. */
public class PublicOrderSheetResponse extends AbstractMessage {
    private ArrayList<PublicOrderSheetData> orderSheets;

    public ArrayList<PublicOrderSheetData> getOrderSheets() { return orderSheets; }
}
