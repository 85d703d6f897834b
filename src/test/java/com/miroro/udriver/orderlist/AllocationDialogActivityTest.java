/*
 * Tests AllocationDialogActivity, the screen for an order offer, against the test dispatch server.
 * Most tests call offer, which writes an allocation request, catches the activity TMobile starts
 * for the offer and builds the dialog from that intent. Each test then checks what the dialog
 * shows, taps a button twice and reads the answer message, type 5101, from the server. Answers by
 * tap and by countdown carry allocationConfirmMethod 0, a timeout carries 1, and
 * allocationConfirmYN is 1 only for a confirm. The last test builds the intent by hand to cover
 * offers that close at once.
 */
package com.miroro.udriver.orderlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miroro.udriver.MainActivity;
import com.miroro.udriver.Messages.AllocationRequest;
import com.miroro.udriver.Messages.DetailsNoticeRequest;
import com.miroro.udriver.R;
import com.miroro.udriver.StandInTest;
import com.miroro.udriver.network.ProtocolMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class AllocationDialogActivityTest extends StandInTest {
    /**
     * Controller of the dialog opened by offer, kept so that a test can destroy the activity
     * itself.
     */
    private ActivityController<AllocationDialogActivity> shown;

    /** Asks the stand-in for the order, and opens the dialog that TMobile starts for its offer. */
    private AllocationDialogActivity offer(int seq) throws Exception {
        app.getTmobileSocket().write(new ProtocolMessage(app.getGson().toJson(
                new AllocationRequest(1, "20261217", seq))).toBytes());
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals; the loop ends once TMobile has started an activity.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The offer TMobile kept must be for the order just requested.
        assertEquals(seq, app.mAllocationInfo.getOrderSheetSEQ());
        shown = Robolectric.buildActivity(AllocationDialogActivity.class, started[0]).setup();
        return shown.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tapTwice(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // After one tap the button shows "1"; the tests look for an answer only after the second
        // tap.
        assertEquals("1", text(activity, id));
        activity.findViewById(id).performClick();
    }

    @Test
    public void aConfirmedOfferHandsTheCallAndItsSmsToMainActivity() throws Exception {
        AllocationDialogActivity dialog = offer(12);
        // The offer is logged with its order number and the server address the socket used: the
        // loopback host on port 9100, where StandInTest runs the server.
        JsonObject log = request(5111);
        assertEquals(12, log.get("orderSheetSEQ").getAsInt());
        assertEquals("/127.0.0.1", log.get("serverIp").getAsString());
        assertEquals(9100, log.get("serverPort").getAsInt());

        ImageView title = dialog.findViewById(R.id.img_title_backcall);
        assertEquals(View.VISIBLE, title.getVisibility());
        // Robolectric records which drawable resource the image was created from.
        assertEquals(R.drawable.backcall_img_title, shadowOf(title.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llMemberName).getVisibility());
        assertEquals("이영희", text(dialog, R.id.txt_allocation_dialog_member_msg));
        assertEquals("복귀콜", text(dialog, R.id.txt_allocation_dialog_calltype_msg));
        assertEquals("R홍대입구", text(dialog, R.id.txt_allocation_dialog_departure_msg));
        assertEquals("장항동", text(dialog, R.id.txt_allocation_dialog_destination_msg));
        assertEquals("경유 1곳", text(dialog, R.id.txt_allocation_dialog_via_msg));
        assertEquals("30,000원", text(dialog, R.id.txt_allocation_dialog_charge_msg));
        assertEquals("12345", text(dialog, R.id.txt_allocation_dialog_distance_msg));
        assertEquals("트렁크에 짐 있음", text(dialog, R.id.txt_allocation_dialog_note_msg));

        // A reconnect before the driver answers sends nothing.
        server.dropConnections();
        // Waits until the socket has no connection, then writes an unrelated notice request and
        // waits for it at the server, so the new connection is in use before the driver answers.
        waitFor(() -> app.getTmobileSocket().socket == null);
        app.getTmobileSocket().write(new ProtocolMessage(app.getGson().toJson(new DetailsNoticeRequest(1, 1001))).toBytes());
        request(5031);
        // Runs whatever the reconnect posted to the main thread before the tap.
        shadowOf(Looper.getMainLooper()).idle();

        tapTwice(dialog, R.id.btn_allocation_dialog_dispatch);
        JsonObject confirm = request(5101);
        assertEquals("udriver01", confirm.get("driverID").getAsString());
        assertEquals(12, confirm.get("orderSheetSEQ").getAsInt());
        assertEquals(0, confirm.get("allocationConfirmMethod").getAsInt());
        assertEquals(1, confirm.get("allocationConfirmYN").getAsInt());

        Intent[] main = new Intent[1];
        // A confirm finishes the dialog, clears the offer kept in TMobile and starts MainActivity
        // with the intent built below.
        waitFor(() -> (main[0] = shadowOf(dialog).getNextStartedActivity()) != null);
        assertTrue(dialog.isFinishing());
        assertNull(app.mAllocationInfo);
        // The SMS goes out only once MainActivity is created with that intent.
        Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        assertEquals(3000, app.mAutoCallTime);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("010-2345-6789", sms.getDestinationAddress());
        assertEquals("[UDriver] udriver01 기사가 R홍대입구(으)로 갑니다.", sms.getText());
    }

    @Test
    public void aRejectedOfferShowsTheRefusalAndOpensNothing() throws Exception {
        AllocationDialogActivity dialog = offer(11);
        // Order 11 hides the title image, member name, call type and via rows.
        assertEquals(View.GONE, dialog.findViewById(R.id.img_title_backcall).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.llMemberName).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_allocation_dialog_calltype).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_allocation_dialog_via).getVisibility());

        tapTwice(dialog, R.id.btn_allocation_dialog_reject);
        JsonObject reject = request(5101);
        assertEquals(0, reject.get("allocationConfirmMethod").getAsInt());
        assertEquals(0, reject.get("allocationConfirmYN").getAsInt());
        waitFor(dialog::isFinishing);
        assertEquals("배차를 거부했습니다.", ShadowToast.getTextOfLatestToast());
        // A rejection starts no activity.
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }

    @Test
    public void anOfferClosedUnansweredStopsItsVibration() throws Exception {
        offer(11);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Destroying the dialog without an answer must stop the vibration that started when it
        // opened.
        shown.destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void noAnswerBeforeTheWaitEndsSendsOneTimeoutReject() throws Exception {
        AllocationDialogActivity dialog = offer(13);
        ImageView title = dialog.findViewById(R.id.img_title_backcall);
        assertEquals(R.drawable.leave_backcall_img_title, shadowOf(title.getDrawable()).getCreatedFromResId());
        // Order 13 shows a different title image, a set call-type text colour and no destination
        // row.
        assertEquals(0xFF2E7D32, ((TextView) dialog.findViewById(R.id.txt_allocation_dialog_calltype_msg)).getCurrentTextColor());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_allocation_dialog_destination).getVisibility());
        request(5111);

        // Advances the paused main looper's clock by 15 seconds and runs the delayed tasks that
        // fall within it at once, so the wait runs out without real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        JsonObject timeout = request(5101);
        assertEquals(1, timeout.get("allocationConfirmMethod").getAsInt());
        assertEquals(0, timeout.get("allocationConfirmYN").getAsInt());

        // Exactly one answer goes out.
        tapTwice(dialog, R.id.btn_allocation_dialog_dispatch);
        // Nothing more arrives within a second, so the tap after the timeout sent no second
        // answer.
        assertNull(server.received.poll(1, TimeUnit.SECONDS));
        waitFor(dialog::isFinishing);
        assertEquals("응답 시간이 지나 오더가 반납되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCountdownConfirmsByItselfAtZero() throws Exception {
        // The server's countDown setting of 1 makes the dialog show a countdown that confirms on
        // its own.
        restart(data -> data.getAsJsonObject("settings").addProperty("countDown", 1));
        AllocationDialogActivity dialog = offer(11);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txt_allocation_dialog_count_down).getVisibility());

        JsonObject confirm = request(5101);
        assertEquals(0, confirm.get("allocationConfirmMethod").getAsInt());
        assertEquals(1, confirm.get("allocationConfirmYN").getAsInt());
        assertEquals("0", text(dialog, R.id.txt_allocation_dialog_count_down));
    }

    @Test
    public void aStaleOrUntimedOfferClosesAtOnceAndIsOnlyLogged() throws Exception {
        // Waits for a connection first, so the logs written by the dialogs reach the server.
        waitFor(() -> app.getTmobileSocket().socket != null);
        // One offer time is ten seconds in the past and one is 0; each makes the dialog finish
        // during setup and send only a log.
        for (long time : new long[]{System.currentTimeMillis() - 10000, 0}) {
            Intent intent = new Intent(app, AllocationDialogActivity.class).putExtra("isAllocationConfirmYN",
                    "{\"type\":5100,\"orderSheetSEQ\":11,\"isAllocationTime\":" + time + "}");
            assertTrue(Robolectric.buildActivity(AllocationDialogActivity.class, intent).setup().get().isFinishing());
            JsonObject log = request(5111);
            assertEquals(11, log.get("orderSheetSEQ").getAsInt());
            assertTrue(log.get("logMessage").getAsString().contains(time == 0 ? "Time = 0" : "시간초과"));
        }
        // After both logs the server receives nothing within a second, so neither offer sent an
        // answer.
        assertNull(server.received.poll(1, TimeUnit.SECONDS));
    }
}
