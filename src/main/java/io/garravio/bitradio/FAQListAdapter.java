/*
 * Feeds an ExpandableListView from FAQEntity items. Rows use Android's stock layouts: a group row
 * comes from simple_expandable_list_item_1 and a child row from simple_list_item_1. Both fill
 * text1 and reuse convertView when the list passes one. Group and child ids are plain positions.
 */
package io.garravio.bitradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import io.garravio.bitradio.Entity.FAQEntity;

import java.util.List;

/**
 * Shows each question as a group and its answer as the group's only child. The list is the
 * caller's, kept by reference.
 */
public class FAQListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final List<FAQEntity> faqList;
    /**
     * Not final: setInflater can replace the inflater after construction, and both row methods use
     * whichever one is set when they run.
     */
    private LayoutInflater inflater;

    FAQListAdapter(Context context, List<FAQEntity> faqList) {
        this.mContext = context;
        this.faqList = faqList;
        this.inflater = LayoutInflater.from(mContext);
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getGroupCount() {
        // Read from the list on each call, so a change to the caller's list shows up in the next
        // count.
        return faqList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, so the only child position is 0, and getChild ignores childPosition.
        return 1;
    }

    @Override
    public FAQEntity getGroup(int groupPosition) {
        return faqList.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return faqList.get(groupPosition).getAnswer();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and change when the list changes, which is why hasStableIds returns
        // false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getQuestion());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The answer rows are for display only and take no selection.
        return false;
    }
}
