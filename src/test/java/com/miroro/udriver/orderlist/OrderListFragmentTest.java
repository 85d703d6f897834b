/*
 * Checks how the order list shows the server's three orders in each of the two row designs, chosen
 * by the "orderListV2" preference. It then taps the third row and follows its offer to
 * AllocationDialogActivity. show writes the preference before building the activity and waits for
 * all three rows. The row, text and background helpers read views from the view holder bound at an
 * adapter position.
 */
package com.miroro.udriver.orderlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.miroro.udriver.MainActivity;
import com.miroro.udriver.R;
import com.miroro.udriver.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderListFragmentTest extends StandInTest {
    /** The order list page, in the design the setting names, once the stand-in's three orders are shown. */
    private RecyclerView show(boolean v2) throws Exception {
        // commit() writes synchronously, so the activity built on the next line already sees the
        // chosen design.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("orderListV2", v2).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mViewPagerAdapter.setOrderListFragment();
        // A one-element array lets the waitFor lambda store the view it finds, since a captured
        // local must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // Waiting for three laid-out children matters because findViewHolderForAdapterPosition
        // returns null for rows not laid out, and the helpers below dereference it.
        waitFor(() -> (list[0] = (RecyclerView) activity.mViewPagerAdapter.getItem(0).getView()) != null
                && list[0].getChildCount() == 3);
        // Showing the list must have sent an order-list request of type 5011.
        assertEquals(5011, request(5011).get("type").getAsInt());
        return list[0];
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView text(RecyclerView list, int position, int id) {
        return row(list, position).findViewById(id);
    }

    private static int background(RecyclerView list, int position, int id) {
        // The cast holds only when the view's background is a ColorDrawable; anything else throws
        // ClassCastException.
        return ((ColorDrawable) row(list, position).findViewById(id).getBackground()).getColor();
    }

    private int color(int id) {
        // Resolves a colour resource with no theme, for comparison with the colours the rows
        // actually show.
        return app.getResources().getColor(id, null);
    }

    /** A tap on the row asks for its order; the offer that answers opens the allocation dialog. */
    private void tap(RecyclerView list, int cardId) throws Exception {
        // Taps the third row (position 2). The app must then request order 13 of work date
        // 20261217 with type 5091, receive the offer into mAllocationInfo, and start
        // AllocationDialogActivity.
        row(list, 2).findViewById(cardId).performClick();
        JsonObject request = request(5091);
        assertEquals(13, request.get("orderSheetSEQ").getAsInt());
        assertEquals("20261217", request.get("orderSheetWorkDate").getAsString());
        waitFor(() -> app.mAllocationInfo != null);
        assertEquals(AllocationDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstDesignShowsTheOrdersWithTheirFormatsAndColours() throws Exception {
        RecyclerView list = show(false);
        // The first design shows the distance with a thousands separator and no unit, e.g.
        // "1,500"; the second design appends "m" and "k" (see the other test).
        assertEquals("1,500", text(list, 0, R.id.txt_orderlist_distance).getText().toString());
        assertEquals("2.5", text(list, 0, R.id.txt_orderlist_charge).getText().toString());
        assertEquals(color(R.color.orderlist_normal_background), background(list, 0, R.id.layout_item_orderlist));
        assertEquals(color(R.color.orderlist_normal_charge), text(list, 0, R.id.txt_orderlist_charge).getCurrentTextColor());

        assertEquals("12,345", text(list, 1, R.id.txt_orderlist_distance).getText().toString());
        assertEquals("R홍대입구", text(list, 1, R.id.txt_orderlist_departure).getText().toString());
        assertEquals(color(R.color.orderlist_routing_background), background(list, 1, R.id.layout_item_orderlist));
        assertEquals(color(R.color.orderlist_routing_departure), text(list, 1, R.id.txt_orderlist_departure).getCurrentTextColor());

        assertEquals(color(R.color.orderlist_update_background), background(list, 2, R.id.layout_item_orderlist));
        // This colour is compared as a literal ARGB value rather than a resource.
        assertEquals(0xFF2E7D32, text(list, 2, R.id.txt_orderlist_departure).getCurrentTextColor());
        // 18sp in pixels is 18 × scaledDensity; getTextSize returns pixels, so the check allows
        // 0.01 for rounding.
        assertEquals(18f * app.getResources().getDisplayMetrics().scaledDensity,
                text(list, 2, R.id.txt_orderlist_charge).getTextSize(), 0.01f);

        tap(list, R.id.card_view_item_orderlist);
    }

    @Test
    public void theSecondDesignShowsTheOrdersWithTheirFormatsAndColours() throws Exception {
        RecyclerView list = show(true);
        assertEquals("1,500m", text(list, 0, R.id.txtDistance).getText().toString());
        assertEquals("2.5k", text(list, 0, R.id.txtChargeInfo).getText().toString());
        // Row 0 hides the penalty label entirely (GONE), while row 1 shows its penalty text.
        assertEquals(View.GONE, text(list, 0, R.id.txtPenaltyInfo).getVisibility());
        assertEquals(color(R.color.orderlist_normal_top), background(list, 0, R.id.llCallInfo));

        assertEquals("12,345m", text(list, 1, R.id.txtDistance).getText().toString());
        assertEquals("마포구 동교동", text(list, 1, R.id.txtStartDongInfo).getText().toString());
        assertEquals("취소 시 벌점", text(list, 1, R.id.txtPenaltyInfo).getText().toString());
        assertEquals(color(R.color.orderlist_accent_bottom), background(list, 1, R.id.llProperty));

        assertEquals(0xFF2E7D32, text(list, 2, R.id.txtEndDongInfo).getCurrentTextColor());

        tap(list, R.id.card_view_item_orderlist2);

        // A row that showed a company colour takes the plain one for an order without a company type.
        ((OrderListDataAdapterV2) list.getAdapter()).onBindViewHolder(
                (OrderListDataAdapterV2.OrderListViewHolder2) list.findViewHolderForAdapterPosition(2), 0);
        // Rebinding row 2's holder with order 0 must reset the end-area text colour to the plain
        // resource rather than keep the earlier value.
        assertEquals(color(R.color.orderlist_normal_departure), text(list, 2, R.id.txtEndDongInfo).getCurrentTextColor());
    }
}
