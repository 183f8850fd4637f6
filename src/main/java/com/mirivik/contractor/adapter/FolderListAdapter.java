/*
 * Feeds a two-level expandable list in which each MakeReadyModel is a group headed by its root
 * name, and each of its folders is a selectable child row. Rows use the view-holder pattern. A
 * holder is created and stored as the view's tag when a row is first inflated, then read back when
 * the list recycles that view. The caller's list is held by reference, so changes to it appear
 * once the list is told its data changed.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivik.contractor.R;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.MakeReadyModel;

import java.util.List;

public class FolderListAdapter extends BaseExpandableListAdapter {
    /**
     * Held as given, not copied; group positions index straight into it.
     */
    private List<MakeReadyModel> models;
    private Context context;

    public FolderListAdapter(Context context, List<MakeReadyModel> readyList) {
        this.models = readyList;
        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes the group's folder list directly. When that list is null, getChildrenCount
        // reports zero children, so no child of that group is requested.
        return models.get(groupPosition).getFolders().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions. With hasStableIds returning true, the list treats a position as
        // naming the same item across refreshes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Visibility of the edit text, expand icon and select icon is set only on first inflation.
        // This still holds after recycling because every child row uses the same settings.
        FolderViewHolder holder = null;
        if (convertView == null) {
            holder = new FolderViewHolder();
            // Inflated without a parent, so the row's root layout parameters are not resolved
            // against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_folder, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_msg);
            holder.editText = (TextView) convertView.findViewById(R.id.tv_edit);
            holder.editText.setVisibility(View.GONE);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.iv_expand);
            holder.expandIcon.setVisibility(View.GONE);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        FolderModel folder = models.get(groupPosition).getFolders().get(childPosition);
        holder.title.setText(folder.getShowName());
        // The folder's selected flag drives the select icon's drawable state. For example, a
        // folder with getSelected() true shows the selected look. Both branches run, so a recycled
        // row never keeps the previous folder's state.
        if (folder.getSelected()) {
            holder.selectIcon.setSelected(true);
        } else {
            holder.selectIcon.setSelected(false);
        }

        // The comment view collapses when the comment is null or empty, and otherwise shows the
        // text.
        if (TextUtils.isEmpty(folder.getComment())) {
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setVisibility(View.VISIBLE);
            holder.commentText.setText(folder.getComment());
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null folder list counts as zero children, so the group can still expand with no rows.
        return models.get(groupPosition).getFolders() == null ? 0 : models.get(groupPosition).getFolders().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return models.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return models.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Borrows MakeReadyAdapter's group holder and group layout, so headers look alike in both
        // adapters. A recycled group view must carry that holder type as its tag.
        MakeReadyAdapter.GroupViewHolder holder = null;
        if (convertView == null) {
            holder = new MakeReadyAdapter.GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_make_ready, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_msg);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_expand);
            convertView.setTag(holder);
        } else {
            holder = (MakeReadyAdapter.GroupViewHolder) convertView.getTag();
        }

        MakeReadyModel readyModel = models.get(groupPosition);
        holder.title.setText(readyModel.getRootName());
        // The arrow image follows expansion: up when the group is open, down when it is closed.
        if (isExpanded) {
            holder.arrowIcon.setBackgroundResource(R.mipmap.up);
        } else {
            holder.arrowIcon.setBackgroundResource(R.mipmap.down);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the child row's subviews; editText and expandIcon are looked up only to be hidden.
     */
    public static class FolderViewHolder {
        TextView title;
        ImageView expandIcon;
        ImageView selectIcon;
        TextView editText;
        TextView commentText;
    }
}
