package com.miroro.udriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.miroro.udriver.notice.DriverNoticeActivity;
import com.miroro.udriver.orderlist.MarketingWorkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheMarketingPageWithTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof TMobile);
        assertTrue(activity.mViewPagerAdapter.getItem(0) instanceof MarketingWorkFragment);
        assertNotNull(activity.findViewById(R.id.marketing_progressbar));

        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_request_marketing_end));
        assertNotNull(menu.findItem(R.id.action_request_field_order));
        menu.performIdentifierAction(R.id.action_driver_notice, 0);
        assertEquals(DriverNoticeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
