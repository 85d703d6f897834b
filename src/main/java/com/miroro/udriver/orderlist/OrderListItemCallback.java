package com.miroro.udriver.orderlist;

import androidx.recyclerview.widget.DiffUtil;

import com.miroro.udriver.Messages.PublicOrderSheetData;

/**
 * Diffs order lists: the same order is the same orderSheetSEQ. Every list comes in new from the
 * server, so a row whose order is still listed is bound again with the new data.
 */
public class OrderListItemCallback extends DiffUtil.ItemCallback<PublicOrderSheetData> {
    @Override
    public boolean areItemsTheSame(PublicOrderSheetData oldItem, PublicOrderSheetData newItem) {
        return oldItem.getOrderSheetSEQ() == newItem.getOrderSheetSEQ();
    }

    @Override
    public boolean areContentsTheSame(PublicOrderSheetData oldItem, PublicOrderSheetData newItem) {
        return oldItem == newItem;
    }
}
