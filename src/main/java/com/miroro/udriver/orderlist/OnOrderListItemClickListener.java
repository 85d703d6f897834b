/*
 * Callback that receives a tapped order sheet and its current adapter position.
 */
package com.miroro.udriver.orderlist;

import com.miroro.udriver.Messages.PublicOrderSheetData;

public interface OnOrderListItemClickListener {
    void onItemClick(PublicOrderSheetData data, int position);
}
