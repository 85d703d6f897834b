/*
 * Backs an ExpandableListView of notices: the owner's list supplies the groups in order, and the
 * owner's map, keyed by notice code, supplies each group's single child. The adapter keeps the
 * caller's list and map themselves, not copies, so a detail the owner stores later shows once the
 * child view is rebuilt. Group and child ids are both the notice code, and ids are declared
 * stable.
 */
package com.miroro.udriver.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.miroro.udriver.Messages.DetailsNoticeResponse;
import com.miroro.udriver.Messages.NoticeData;
import com.miroro.udriver.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A group per notice (title and date, id = notice code) and one child that shows its content once
 * the detail has come in, a loading text before.
 */
public class NoticeDataAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final ArrayList<NoticeData> mNoticeDatas;
    private final Hashtable<Long, DetailsNoticeResponse> mDetailNoticeMap;

    public NoticeDataAdapter(Context context, ArrayList<NoticeData> noticeDatas,
                             Hashtable<Long, DetailsNoticeResponse> detailNoticeMap) {
        mContext = context;
        mNoticeDatas = noticeDatas;
        mDetailNoticeMap = detailNoticeMap;
    }

    @Override
    public int getGroupCount() {
        return mNoticeDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child per notice, even before its detail exists, so a group can be expanded
        // while the detail is still loading.
        return 1;
    }

    @Override
    public NoticeData getGroup(int groupPosition) {
        return mNoticeDatas.get(groupPosition);
    }

    @Override
    public DetailsNoticeResponse getChild(int groupPosition, int childPosition) {
        // Looks up by the group's notice code, not by position; returns null while the map holds
        // no entry for that code, and two notices with the same code share one entry.
        return mDetailNoticeMap.get(getGroupId(groupPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).getCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group, the child reuses the notice code as its id.
        return getGroupId(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused and only a missing one is inflated, with attachToRoot false
        // because the list view attaches rows itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        }
        NoticeData data = getGroup(groupPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(data.getTitle());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(data.getDate());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        DetailsNoticeResponse detail = getChild(groupPosition, childPosition);
        TextView textView = convertView.findViewById(android.R.id.text1);
        // A missing detail, or one whose deleteYN is -1, shows the loading text instead of
        // content.
        if (detail == null || detail.getDeleteYN() == -1) {
            textView.setText(R.string.str_notice_loading);
        } else {
            textView.setText(detail.getContent());
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Detail rows only display text and take no taps.
        return false;
    }
}
