/*
 * Binds the same order sheets into a second card layout. Each card shows start and end info, an
 * optional penalty line, call header and property text, the distance with an "m" suffix and the
 * charge in units of 10,000 with a "k" suffix. Like the first adapter, it diffs lists with
 * OrderListItemCallback, uses the order sequence number as a stable id and forwards card clicks to
 * the listener set by setItemClickListener. Colours depend on whether the order is new and on its
 * companyType, and no font size is applied.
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

import java.text.DecimalFormat;
import java.util.Locale;

public class OrderListDataAdapterV2 extends ListAdapter<PublicOrderSheetData, OrderListDataAdapterV2.OrderListViewHolder2> {
    OnOrderListItemClickListener mItemClickListener;

    public OrderListDataAdapterV2() {
        super(new OrderListItemCallback());
        // Stable ids need getItemId to return a distinct sequence number for each order.
        setHasStableIds(true);
    }

    public void setItemClickListener(OnOrderListItemClickListener onItemClickListener) {
        mItemClickListener = onItemClickListener;
    }

    @Override
    public OrderListDataAdapterV2.OrderListViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_orderlist_v2, parent, false);
        return new OrderListViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(OrderListDataAdapterV2.OrderListViewHolder2 holder, int position) {
        final PublicOrderSheetData item = getItem(position);
        holder.bind(item);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the card is clicked, not when it was bound, and
                // mItemClickListener must be set before the first click.
                mItemClickListener.onItemClick(item, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getOrderSheetSEQ();
    }

    public static class OrderListViewHolder2 extends RecyclerView.ViewHolder {
        View view;
        TextView txtStartDongInfo;
        TextView txtEndDongInfo;
        TextView txtCallHeaderInfo;
        TextView txtCallPropertyInfo;
        TextView txtDistance;
        TextView txtChargeInfo;
        TextView txtPenaltyInfo;
        CardView cardView;
        LinearLayout llCallInfo;
        LinearLayout llProperty;

        public OrderListViewHolder2(View v) {
            super(v);
            view = v;
            cardView = v.findViewById(R.id.card_view_item_orderlist2);
            txtStartDongInfo = v.findViewById(R.id.txtStartDongInfo);
            txtEndDongInfo = v.findViewById(R.id.txtEndDongInfo);
            txtCallHeaderInfo = v.findViewById(R.id.txtCallHeaderInfo);
            txtCallPropertyInfo = v.findViewById(R.id.txtCallProperty);
            txtDistance = v.findViewById(R.id.txtDistance);
            txtChargeInfo = v.findViewById(R.id.txtChargeInfo);
            txtPenaltyInfo = v.findViewById(R.id.txtPenaltyInfo);
            llCallInfo = view.findViewById(R.id.llCallInfo);
            // These two strips carry the background colour that marks new orders apart from normal
            // ones.
            llProperty = view.findViewById(R.id.llProperty);
        }

        private void bind(PublicOrderSheetData item) {
            int charge = item.getCharge();
            // 1.대표자 구간 출발지 - 도착지 정보
            String distance = item.getDistance();
            // Parsed before any text is set, so a non-numeric distance throws before the card
            // changes; "1500" is later shown as "1,500m".
            long longDistance = Long.parseLong(distance);

            txtStartDongInfo.setText(item.getStartInfo());
            // Selecting the view lets a marquee ellipsize, if the layout sets one, scroll long
            // text.
            txtStartDongInfo.setSelected(true);
            txtEndDongInfo.setText(item.getEndInfo());
            txtEndDongInfo.setSelected(true);
            // An empty penalty text hides the line so it takes no space, and a non-empty one makes
            // it visible again because holders are reused. A null value would throw here.
            if (item.getPenaltyInfo().length() == 0) {
                txtPenaltyInfo.setVisibility(View.GONE);
            } else {
                txtPenaltyInfo.setVisibility(View.VISIBLE);
                txtPenaltyInfo.setText(item.getPenaltyInfo());
            }
            // 2.콜 호출 정보
            txtCallHeaderInfo.setText(item.getCallHeaderinfo());
            txtCallPropertyInfo.setText(item.getCallPropertyInfo());
            // 3.거리정보, 콜 요금 정보

            txtDistance.setText(String.format("%sm", new DecimalFormat("#,##0").format(longDistance)));
            // 35000 shows as "3.5k"; zero or a negative charge leaves the field empty, where the
            // first adapter shows "0".
            if (charge > 0)
                txtChargeInfo.setText(String.format(Locale.KOREA, "%.1fk", charge / 10000.0f));
            else txtChargeInfo.setText("");


            Resources res = view.getResources();
            // 대표자 구간 정보
            txtStartDongInfo.setTextColor(res.getColor(R.color.orderlist_normal_departure));
            txtEndDongInfo.setTextColor(res.getColor(R.color.orderlist_normal_departure));

            // Both strip backgrounds are set on each bind for the same reuse reason: accent
            // colours for new orders, normal colours otherwise.
            if (item.isNewOrder()) {
                llCallInfo.setBackgroundColor(res.getColor(R.color.orderlist_accent_top));
                llProperty.setBackgroundColor(res.getColor(R.color.orderlist_accent_bottom));
                // A positive companyType needs a colour string that Color.parseColor accepts.
                // Otherwise the start and end text keep the plain colour set above.
                if(item.getCompanyType() > 0){
                    txtStartDongInfo.setTextColor(Color.parseColor(item.getCompanyTypeTextColor()));
                    txtEndDongInfo.setTextColor(Color.parseColor(item.getCompanyTypeTextColor()));
                }
            } else {
                llCallInfo.setBackgroundColor(res.getColor(R.color.orderlist_normal_top));
                llProperty.setBackgroundColor(res.getColor(R.color.orderlist_normal_bottom));
                if(item.getCompanyType() > 0){
                    txtStartDongInfo.setTextColor(Color.parseColor(item.getCompanyTypeTextColor()));
                    txtEndDongInfo.setTextColor(Color.parseColor(item.getCompanyTypeTextColor()));
                }
            }

        }
    }
}
