/*
 * Tests the two notice screens against the test dispatch server. Each screen lists only its own
 * category, and expanding a group asks for that notice's detail once and shows it when it arrives.
 * A reconnect makes a screen ask for its list again, and an empty list swaps the list view for the
 * empty text.
 */
package com.miroro.udriver.notice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.miroro.udriver.Messages.NoticeData;
import com.miroro.udriver.R;
import com.miroro.udriver.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

public class NoticeTest extends StandInTest {
    private static ExpandableListView list(Activity activity) {
        return activity.findViewById(R.id.notice_expandablelist);
    }

    /**
     * Ends each group title with a slash, so a wait can compare a whole list, order included, as
     * one string.
     */
    private static String titles(Activity activity) {
        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.append(((NoticeData) adapter.getGroup(i)).getTitle()).append('/');
        }
        return titles.toString();
    }

    private static String child(Activity activity) {
        ExpandableListView list = list(activity);
        // Builds a fresh child view for group 0 with no view to reuse, so each call reflects the
        // adapter's current data.
        View view = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void eachScreenListsItsOwnCategoryAndShowsADetailOnceExpanded() throws Exception {
        Activity driver = Robolectric.buildActivity(DriverNoticeActivity.class).setup().get();
        waitFor(() -> titles(driver).equals("안전운행 당부/12월 정산 안내/앱 업데이트/"));
        assertEquals(View.GONE, driver.findViewById(R.id.progress_notice).getVisibility());

        // The driver-type screen's reply (102) reaches the driver screen too, and changes nothing there.
        Activity type = Robolectric.buildActivity(DriverTypeNoticeActivity.class).setup().get();
        waitFor(() -> titles(type).equals("연말 할증 안내/대리기사 보험 갱신/"));
        // Gives the other screen's reply time to reach the driver screen before its titles are
        // checked again.
        Thread.sleep(200);
        waitFor(() -> titles(driver).equals("안전운행 당부/12월 정산 안내/앱 업데이트/"));

        list(type).expandGroup(0);
        // Read right after expanding, before the detail reply can arrive.
        assertEquals("불러오는 중…", child(type));
        assertEquals(2002, request(5031).get("noticeCode").getAsLong());
        waitFor(() -> child(type).equals("12월 24일부터 할증이 붙습니다."));

        // Asked once: expanding it again sends nothing before the next list request.
        list(type).collapseGroup(0);
        list(type).expandGroup(0);
        ((DriverTypeNoticeActivity) type).requestNotices();
        // The first message after re-expanding and a list request is the list request itself, type
        // 5021, so the second expand sent no detail request.
        assertEquals(5021, server.received.poll(5, TimeUnit.SECONDS).get("type").getAsInt());

        list(driver).expandGroup(1);
        // Group 1 on the driver screen is notice 1001.
        assertEquals(1001, request(5031).get("noticeCode").getAsLong());
    }

    @Test
    public void aReconnectAsksAgainAndAnEmptyCategoryShowsTheEmptyText() throws Exception {
        Activity driver = Robolectric.buildActivity(DriverNoticeActivity.class).setup().get();
        View empty = driver.findViewById(R.id.notice_empty_list);
        waitFor(() -> list(driver).getExpandableListAdapter().getGroupCount() == 3);
        assertEquals(View.GONE, empty.getVisibility());

        // Moves every notice into the other screen's category, 102, so after the restart the
        // driver screen's fresh request returns none.
        restart(data -> data.getAsJsonArray("notices").forEach(notice ->
                notice.getAsJsonObject().addProperty("category", 102)));
        waitFor(() -> list(driver).getExpandableListAdapter().getGroupCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list(driver).getVisibility());
    }
}
