/*
 * Shows MakeReadyModels as groups of an outer expandable list. Each group has one child: a newly
 * built nested expandable list of that group's folders, with its own adapter. A child click inside
 * a nested list is read as a folder (group position) and an image index (child position). It opens
 * PreviewActivity with that folder's images and identifiers, and the type of the hosting activity
 * decides the temp-data flag and request code. The group header holder defined here is also used
 * by FolderListAdapter.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivik.contractor.ChooseImageTypeActivity;
import com.mirivik.contractor.PreviewActivity;
import com.mirivik.contractor.PropertyDetailActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.view.CustomExpandableListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MakeReadyAdapter extends BaseExpandableListAdapter {

    private List<MakeReadyModel> models;
    private Context context;

    public MakeReadyAdapter(Context context, List<MakeReadyModel> list) {
        models = list;
        this.context = context;
    }

    /**
     * Builds the nested list with no group indicator arrow and MakeReadyExpandableAdapter for its
     * rows. It also attaches a click listener bound to the model's property submission id, root id
     * and folder list.
     */
    public ExpandableListView createFolderList(MakeReadyModel readyModel) {
        ExpandableListView elv = new CustomExpandableListView(context);
        elv.setGroupIndicator(null);
        MakeReadyExpandableAdapter folderAdapter = new MakeReadyExpandableAdapter(context, readyModel);
        elv.setOnChildClickListener(new FolderClickListener(readyModel.getPropertySubmissionId(),
                readyModel.getRootId(), readyModel.getFolders()));
        elv.setAdapter(folderAdapter);
        return elv;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns a folder by position. Because getChildrenCount reports one child, only position
        // 0 is requested, which yields the first folder.
        return models.get(groupPosition).getFolders().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Ignores convertView and builds a fresh nested list and adapter on every call, so the
        // nested list's expansion state does not survive a redraw.
        return createFolderList(models.get(groupPosition));
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one child per group, the nested folder list, whether or not the model has
        // folders.
        return 1;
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
        GroupViewHolder holder = null;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_make_ready, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_msg);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_expand);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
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
     * Holds the folder list of one MakeReadyModel; positions reported by the nested list index
     * into it.
     */
    private class FolderClickListener implements ExpandableListView.OnChildClickListener {

        private List<FolderModel> folders;
        private String propertyId;
        private String rootId;

        public FolderClickListener(String propertyId, String rootId, List<FolderModel> list) {
            this.folders = list;
            this.propertyId = propertyId;
            this.rootId = rootId;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Group position selects the folder, and child position selects the image within it.
            // The whole image list is passed so the preview can start at the tapped image.
            List<ImageModel> list = folders.get(groupPosition).getImages();

            Intent previewIntent = new Intent(context, PreviewActivity.class);
            Bundle bundle = new Bundle();
            try {
                // The cast requires the folder's image list to be Serializable.
                bundle.putSerializable("list", (Serializable) list);
                bundle.putInt("current", childPosition);
                bundle.putString("root_id", rootId);
                bundle.putString("location_id", folders.get(groupPosition).getLocationId());
                bundle.putString("room_id", folders.get(groupPosition).getRoomId());
                bundle.putInt("folder_id", folders.get(groupPosition).getFolderId());
                bundle.putString("property_id", propertyId);
                bundle.putBoolean("enableEdit", true);
                // Only ChooseImageTypeActivity and PropertyDetailActivity hosts start the preview.
                // They differ in is_temp_data (true versus false) and request code (203 versus
                // 103). Any other context fills the bundle and starts nothing.
                if (context instanceof ChooseImageTypeActivity) {
                    bundle.putBoolean("is_temp_data", true);
                    previewIntent.putExtras(bundle);
                    ((ChooseImageTypeActivity) context).startActivityForResult(previewIntent, 203);
                } else if (context instanceof PropertyDetailActivity) {
                    bundle.putBoolean("is_temp_data", false);
                    previewIntent.putExtras(bundle);
                    ((PropertyDetailActivity) context).startActivityForResult(previewIntent, 103);
                }
            } catch (Exception e) {
                // Too much data for the intent: pass only the tapped image
                Log.d("TAG", "TransactionTooLargeException");
                // Puts a one-item list holding only the tapped image into the same bundle, so
                // current becomes 0. The other keys are written again.
                List<ImageModel> singleList = new ArrayList<>();
                singleList.add(list.get(childPosition));
                bundle.putSerializable("list", (Serializable) singleList);
                bundle.putInt("current", 0);
                bundle.putString("location_id", folders.get(groupPosition).getLocationId());
                bundle.putString("room_id", folders.get(groupPosition).getRoomId());
                bundle.putInt("folder_id", folders.get(groupPosition).getFolderId());
                bundle.putString("property_id", propertyId);
                bundle.putBoolean("enableEdit", true);
                if (context instanceof ChooseImageTypeActivity) {
                    bundle.putBoolean("is_temp_data", true);
                    previewIntent.putExtras(bundle);
                    ((ChooseImageTypeActivity) context).startActivityForResult(previewIntent, 203);
                } else if (context instanceof PropertyDetailActivity) {
                    bundle.putBoolean("is_temp_data", false);
                    previewIntent.putExtras(bundle);
                    ((PropertyDetailActivity) context).startActivityForResult(previewIntent, 103);
                }
            }
            // Returning false reports the click as not consumed by this listener.
            return false;
        }
    }


    /**
     * Group header holder shared with FolderListAdapter; any adapter recycling these group views
     * must tag them with this type.
     */
    public static class GroupViewHolder {
        TextView title;
        ImageView arrowIcon;
    }
}
