/*
 * Feeds order sheets into a RecyclerView as cards showing distance, departure name and charge, and
 * colours each card by its kind. ListAdapter diffs submitted lists with OrderListItemCallback, and
 * stable ids come from each order's sequence number. The text size comes from the TMobile object's
 * mFontSize when a holder is created. Card clicks go to the listener passed to
 * setItemClickListener, together with the item and its position at click time.
 */
package com.miroro.udriver.orderlist;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.miroro.udriver.Messages.PublicOrderSheetData;
import com.miroro.udriver.R;
import com.miroro.udriver.TMobile;

import java.text.DecimalFormat;
import java.util.Locale;

public class OrderListDataAdapter extends ListAdapter<PublicOrderSheetData, OrderListDataAdapter.OrderListViewHolder> {
    private OnOrderListItemClickListener mItemClickListener;
    private TMobile globalContext;

    public OrderListDataAdapter(TMobile appContext) {
        super(new OrderListItemCallback());
        globalContext = appContext;
        // With stable ids on, getItemId must give each order a distinct value, since RecyclerView
        // uses it to track rows across list changes.
        setHasStableIds(true);
    }

    public void setItemClickListener(OnOrderListItemClickListener onItemClickListener) {
        mItemClickListener = onItemClickListener;
    }

    @Override
    public OrderListDataAdapter.OrderListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_orderlist, parent, false);
        // mFontSize is read only here, so a later change affects only holders created after it.
        return new OrderListViewHolder(view, globalContext.mFontSize);
    }

    @Override
    public void onBindViewHolder(OrderListDataAdapter.OrderListViewHolder holder, int position) {
        final PublicOrderSheetData item = getItem(position);
        holder.bind(item);
        // A new listener is set on each bind, so a click reports the item from the latest binding
        // of this holder.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the row may have moved since binding;
                // it can be RecyclerView.NO_POSITION while a change is pending.
                // setItemClickListener must have been called before any card is clicked.
                mItemClickListener.onItemClick(item, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The sequence number serves as the stable id; see the rule in the constructor.
        return getItem(position).getOrderSheetSEQ();
    }

    public static class OrderListViewHolder extends RecyclerView.ViewHolder {
        View view;
        LinearLayout layout;
        TextView tvDistance;
        TextView tvDeparture;
        TextView tvCharge;
        CardView cardView;

        public OrderListViewHolder(View v, float fontSize) {
            super(v);
            view = v;
            layout = v.findViewById(R.id.layout_item_orderlist);
            cardView = v.findViewById(R.id.card_view_item_orderlist);
            tvDistance = v.findViewById(R.id.txt_orderlist_distance);
            tvDeparture = v.findViewById(R.id.txt_orderlist_departure);
            tvCharge = v.findViewById(R.id.txt_orderlist_charge);
            tvDistance.setTextSize(fontSize);
            tvDeparture.setTextSize(fontSize);
            tvCharge.setTextSize(fontSize);
        }

        private void bind(PublicOrderSheetData item) {
            String distance = item.getDistance();
            // The distance arrives as a digit string: "12345" is parsed and shown as "12,345",
            // while an empty or non-numeric string makes Long.parseLong throw.
            long longDistance = Long.parseLong(distance);
            DecimalFormat format = new DecimalFormat("#,##0");
            distance = format.format(longDistance);
            tvDistance.setText(distance);
            tvDeparture.setText(item.getStartPOIName());

            int charge = item.getCharge();
            // The charge is shown in units of 10,000 with one decimal: 35000 becomes "3.5" and
            // 12345 becomes "1.2"; zero or a negative charge shows "0".
            if (charge > 0)
                tvCharge.setText(String.format(Locale.KOREA, "%.1f", charge / 10000.0f));
            else tvCharge.setText("0");
            // The first character of the start name picks the colour scheme: "R" selects the
            // routing colours, and anything else goes on to the new-or-normal choice. An empty
            // name makes substring throw.
            String startString = item.getStartPOIName().substring(0, 1);
            Resources res = view.getResources();
            if (startString.equals("R")) {
                layout.setBackgroundColor(res.getColor(R.color.orderlist_routing_background));
                tvDistance.setTextColor(res.getColor(R.color.orderlist_routing_distance));
                tvDeparture.setTextColor(res.getColor(R.color.orderlist_routing_departure));
                tvCharge.setTextColor(res.getColor(R.color.orderlist_routing_charge));
            } else {
                // Background, distance and charge colours are set on every path, because holders
                // are reused and would otherwise keep an earlier card's colours.
                if (item.isNewOrder()) {
                    layout.setBackgroundColor(res.getColor(R.color.orderlist_update_background));
                    tvDistance.setTextColor(res.getColor(R.color.orderlist_update_distance));
                    // A negative companyType sets no departure colour, so the text keeps the
                    // colour the recycled holder last had. A positive one needs a string that
                    // Color.parseColor accepts, such as "#FF3300", or it throws.
                    if(item.getCompanyType() == 0){
                        tvDeparture.setTextColor(res.getColor(R.color.orderlist_update_departure));
                    } else if(item.getCompanyType() > 0){
                        tvDeparture.setTextColor(Color.parseColor(item.getCompanyTypeTextColor()));
                    }
                    tvCharge.setTextColor(res.getColor(R.color.orderlist_update_charge));
                } else {
                    layout.setBackgroundColor(res.getColor(R.color.orderlist_normal_background));
                    tvDistance.setTextColor(res.getColor(R.color.orderlist_normal_distance));
                    // Same companyType rule as in the new-order branch above.
                    if(item.getCompanyType() == 0){
                        tvDeparture.setTextColor(res.getColor(R.color.orderlist_normal_departure));
                    } else if(item.getCompanyType() > 0){
                        tvDeparture.setTextColor(Color.parseColor(item.getCompanyTypeTextColor()));
                    }
                    tvCharge.setTextColor(res.getColor(R.color.orderlist_normal_charge));
                }
            }

        }
    }
}
