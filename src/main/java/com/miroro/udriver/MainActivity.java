/*
 * Sets up the launcher screen. It installs the crash reporter, registers this screen as the
 * notification's target, builds a one-page pager and asks for location, SMS and notification
 * permissions. On a fresh start that carries the allocationConfirm extra, it stores the auto-dial
 * delay in the shared TMobile and, when sharing is on, texts each SMS to the given number.
 * onDestroy removes the screen's notification entry, and every permission answer restarts location
 * updates.
 */
package com.miroro.udriver;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miroro.udriver.base.BaseActivity;
import com.miroro.udriver.notice.DriverNoticeActivity;
import com.miroro.udriver.notice.DriverTypeNoticeActivity;
import com.miroro.udriver.orderlist.MarketingWorkFragment;
import com.miroro.udriver.orderlist.OrderListFragment;

import java.util.ArrayList;

/**
 * The launcher screen: a pager that opens on the marketing page, until setOrderListFragment()
 * puts the order list in its place. It also takes the call confirmed in AllocationDialogActivity:
 * the auto-dial delay and the SMS for the customer.
 */
public class MainActivity extends BaseActivity {
    public ViewPager mViewPager;
    public ViewPagerAdapter mViewPagerAdapter;

    /**
     * The shared application object; the cast in onCreate works only while TMobile is the app's
     * Application class.
     */
    private TMobile mGlobalContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation replaces the process-wide handler, so a crash report names the most
        // recently created MainActivity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_main);

        mGlobalContext = (TMobile) getApplicationContext();
        // Pairs with restorePendingActivity in onDestroy; skipping either leaves the
        // notification's stack of intents unbalanced.
        mGlobalContext.getTMobileNotification().setPendingActivity(this);

        mViewPager = findViewById(R.id.viewpager);
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.POST_NOTIFICATIONS}, 0);

        // 배차 확정: the extras AllocationDialogActivity hands on, used once (not again when the
        // screen is recreated).
        Intent intent = getIntent();
        // After recreation getIntent() still holds the same extras, so without the
        // savedInstanceState check the SMS would go out again.
        if (savedInstanceState == null && intent.hasExtra("allocationConfirm")) {
            mGlobalContext.mAutoCallTime = intent.getIntExtra("allocationConfirm", 0);
            ArrayList<String> smsList = intent.getStringArrayListExtra("com.miroro.tmobile.smsMessage");
            // SMS goes out only when shareSMS is exactly 1 and a list came with it; a missing list
            // sends nothing.
            if (intent.getIntExtra("com.miroro.tmobile.shareSMS", 0) == 1 && smsList != null) {
                for (String sms : smsList) {
                    // Every entry becomes its own message, all to the same receive number, in list
                    // order.
                    sendSMS(intent.getStringExtra("com.miroro.tmobile.receiveLinenumber"), sms);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        mGlobalContext.getTMobileNotification().restorePendingActivity();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the answer was; when location is still refused, requestLocationUpdates
        // catches the SecurityException and does nothing.
        mGlobalContext.getLocationInfoManager().requestLocationUpdates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Opens the notice screens; marketing end and field order go on to MarketingWorkFragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_driver_notice) {
            startActivity(new Intent(this, DriverNoticeActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_driver_type_notice) {
            startActivity(new Intent(this, DriverTypeNoticeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendSMS(String number, String text) {
        // No sent or delivery intents are passed, so the outcome of the send is never reported
        // back.
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }

    /**
     * One page: the marketing page, or the order list once setOrderListFragment() is called.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The first page is the marketing page; setOrderListFragment swaps it for the order list
         * at most once.
         */
        private Fragment mFragment = new MarketingWorkFragment();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            // Only the page on screen is resumed; with a single page that is always the current
            // fragment.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void setOrderListFragment() {
            // A repeated call finds an OrderListFragment already in place and changes nothing.
            if (!(mFragment instanceof OrderListFragment)) {
                mFragment = new OrderListFragment();
                // This makes the pager call getItemPosition; the old fragment gets POSITION_NONE,
                // is removed, and getItem(0) supplies the new one.
                notifyDataSetChanged();
            }
        }

        public int getOrderListPosition() {
            // With a single page, the order list can only be at position 0.
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // The page that was replaced is taken out.
            return object == mFragment ? POSITION_UNCHANGED : POSITION_NONE;
        }
    }
}
