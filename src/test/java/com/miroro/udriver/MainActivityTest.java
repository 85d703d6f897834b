/*
 * Tests MainActivity against the test dispatch server set up by StandInTest. The tests cover the
 * first page and toolbar menu, the report sent for an uncaught exception before the process is
 * killed, and which screen the single notification opens as activities come and go.
 */
package com.miroro.udriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.miroro.udriver.notice.DriverNoticeActivity;
import com.miroro.udriver.orderlist.MarketingWorkFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends StandInTest {
    @Test
    public void startsOnTheMarketingPageWithTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof TMobile);
        assertTrue(activity.mViewPagerAdapter.getItem(0) instanceof MarketingWorkFragment);
        assertNotNull(activity.findViewById(R.id.marketing_progressbar));

        // Runs pending main-thread work before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_request_marketing_end));
        assertNotNull(menu.findItem(R.id.action_request_field_order));
        // Fires the item's handler as a tap would; Robolectric records the intent it starts
        // instead of launching anything.
        menu.performIdentifierAction(R.id.action_driver_notice, 0);
        assertEquals(DriverNoticeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUncaughtExceptionIsReportedThenTheProcessEnds() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Calls the default handler that is in place after setup directly, as if a thread had died
        // with this exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("broken job"));

        // Waits for the first message the server gets that has a "path" field, skipping the
        // others.
        JsonObject report = received(message -> message.has("path"));
        assertEquals("/ReportUncaughtException", report.get("path").getAsString());
        assertEquals("UDriver", report.get("appName").getAsString());
        assertEquals("MainActivity", report.get("location").getAsString());
        assertTrue(report.get("message").getAsString().startsWith("java.lang.IllegalStateException: broken job"));
        assertEquals("1", report.get("driverCode").getAsString());
        // Robolectric records the kill request instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theNotificationOpensTheScreenInFront() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each activity in front makes the one notification point at itself; after the notice
        // screen is destroyed it points back at MainActivity.
        assertEquals(MainActivity.class.getName(), notificationTarget());

        ActivityController<DriverNoticeActivity> notice = Robolectric.buildActivity(DriverNoticeActivity.class).setup();
        assertEquals(DriverNoticeActivity.class.getName(), notificationTarget());

        notice.pause().stop().destroy();
        assertEquals(MainActivity.class.getName(), notificationTarget());
    }

    /**
     * Asserts there is exactly one notification, so a second posting fails the test, and returns
     * the class named by its content intent.
     */
    private String notificationTarget() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent()
                .getComponent().getClassName();
    }
}
