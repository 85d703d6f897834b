/*
 * Drives MainActivity under Robolectric through two toolbar actions: ending marketing work and
 * taking a field order. Each test checks the request recorded for its type, the state the app
 * keeps afterwards, and the toast or SMS that follows. select and fieldOrder wrap the menu and
 * dialog steps so each test only states its inputs and checks. A fresh activity is built before
 * every test.
 */
package com.miroro.udriver.orderlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.miroro.udriver.MainActivity;
import com.miroro.udriver.R;
import com.miroro.udriver.StandInTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class MarketingWorkFragmentTest extends StandInTest {
    private MainActivity mActivity;

    @Before
    public void open() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens the dialog behind a toolbar action and returns it.
     * ShadowAlertDialog.getLatestAlertDialog gives the newest dialog shown so far, so an action
     * that opens none would return an earlier one.
     */
    private AlertDialog select(int id) {
        // Idling the main looper first runs pending UI work, such as building the toolbar menu,
        // before the action is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) mActivity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void fieldOrder(String number) {
        AlertDialog dialog = select(R.id.action_request_field_order);
        // While the dialog is open, mIsFieldOrdering must already be set, and no view with
        // customdialog_root may be in the activity.
        assertTrue(mActivity.findViewById(R.id.customdialog_root) == null && app.mIsFieldOrdering);
        ((EditText) dialog.findViewById(R.id.edit_fieldorder)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so the flag is only cleared
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.mIsFieldOrdering);
    }

    private void waitForOrderList() throws InterruptedException {
        // Both must hold: the current page is an OrderListFragment, and page 0 is attached to the
        // activity.
        waitFor(() -> mActivity.mViewPagerAdapter.getItem(mActivity.mViewPager.getCurrentItem()) instanceof OrderListFragment
                && mActivity.mViewPagerAdapter.getItem(0).isAdded());
    }

    @Test
    public void endingMarketingShowsTheOrderList() throws Exception {
        // Confirming the end-of-marketing dialog must send request 5391 with workType 1, then
        // switch to the order list and leave mDriverCondition at 1.
        select(R.id.action_request_marketing_end).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, request(5391).get("workType").getAsInt());
        waitForOrderList();
        assertEquals(1, app.mDriverCondition);
    }

    @Test
    public void aFieldOrderSendsTheNumberAndLocationThenTheSms() throws Exception {
        // Simulates a GPS fix at 37.5, 127.03 and waits until the app's location manager reports
        // it, so the field-order request carries those coordinates; without it latitude stays 0,
        // as in the empty-number test.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(127.03);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(() -> app.getLocationInfoManager().getCurrentLocation() != null);

        // The number is typed with dashes, and the request carries it unchanged; the SMS below
        // goes to the digits only, "01012345678".
        fieldOrder("010-1234-5678");
        JsonObject request = request(5221);
        assertEquals("010-1234-5678", request.get("customerContract").getAsString());
        assertEquals(37.5, request.get("latitude").getAsDouble(), 0);
        assertEquals(127.03, request.get("longitude").getAsDouble(), 0);
        assertEquals("", request.get("address").getAsString());

        waitForOrderList();
        // After a field order, the app keeps mAutoCallTime at -1 and mDriverCondition at 2.
        assertEquals(-1, app.mAutoCallTime);
        assertEquals(2, app.mDriverCondition);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("01012345678", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("[UDriver] udriver01 기사가 현장접수했습니다."));
    }

    @Test
    public void anEmptyNumberIsRefusedAndCancelClearsTheFlag() throws Exception {
        // An empty number is still sent, with an empty customerContract and latitude 0 (no fix was
        // simulated). The app shows the refusal message as a toast and stays on
        // MarketingWorkFragment.
        fieldOrder("");
        JsonObject request = request(5221);
        assertEquals("", request.get("customerContract").getAsString());
        assertEquals(0, request.get("latitude").getAsDouble(), 0);
        waitFor(() -> "고객 전화번호를 정확히 입력해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mActivity.mViewPagerAdapter.getItem(0) instanceof MarketingWorkFragment);

        // Right after cancel() the flag is still set, because the cancel handling runs only when
        // the main looper is idled.
        select(R.id.action_request_field_order).cancel();
        assertTrue(app.mIsFieldOrdering);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.mIsFieldOrdering);
    }

    @Test
    public void aReconnectShowsTheNetworkToast() throws Exception {
        // Waits for the app's socket to connect before cutting it, so the network-failure toast
        // comes from a real reconnect.
        waitFor(() -> app.getTmobileSocket().socket != null);
        server.dropConnections();
        waitFor(() -> app.getString(R.string.str_toast_network_fail).equals(ShadowToast.getTextOfLatestToast()));
    }
}
