/*
 * Expandable list adapter with one group per folder of a MakeReadyModel and one child per image in
 * that folder. Children are drawn like the edit rows: a local file or a server thumbnail, with the
 * local copy deleted after an online load. A group title depends on the host activity: under
 * PropertyDetailActivity it reads "name (updates/count)" with the bracketed part highlighted, and
 * under ChooseImageTypeActivity it reads "name (count)". Each header's edit label opens
 * EditActivity for a result, sending either the folder's images or the folder's identifiers,
 * together with the root and property ids.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivik.contractor.ChooseImageTypeActivity;
import com.mirivik.contractor.EditActivity;
import com.mirivik.contractor.PropertyDetailActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.StringUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;

public class MakeReadyExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private MakeReadyModel makeReadyModel;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One eighth of the display width in pixels, used as the size segment of thumbnail URLs.
     */
    private int thumbWidth;

    public MakeReadyExpandableAdapter(Context context, MakeReadyModel makeReadyModel) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        thumbWidth = wm.getDefaultDisplay().getWidth() / 8;
        this.context = context;
        this.makeReadyModel = makeReadyModel;

        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.house_small)
                .showImageForEmptyUri(R.mipmap.house_small)
                .showImageOnFail(R.mipmap.house_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .extraForDownloader(ContractorApplication.getInstance().getImageHeaders())
                .considerExifParams(true)
                .build();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes folders and then images directly; getChildrenCount reports 0 for a folder whose
        // image list is null, so the list does not ask for children there.
        return makeReadyModel.getFolders().get(groupPosition).getImages().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is its index within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ImageChildHolder holder;
        // Rows are recycled: the first inflation caches every subview in a holder stored as the
        // view's tag, and later calls reuse it instead of searching again.
        if (convertView == null) {
            holder = new ImageChildHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_image_detail, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_property_house);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_image_name);
            holder.doneIcon = (ImageView) convertView.findViewById(R.id.iv_done);
            holder.locationText = (TextView) convertView.findViewById(R.id.tv_locationName);
            holder.roomText = (TextView) convertView.findViewById(R.id.tv_roomName);
            holder.sizeText = (TextView) convertView.findViewById(R.id.tv_image_size);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.thumbIcon = (ImageView) convertView.findViewById(R.id.iv_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ImageChildHolder) convertView.getTag();
        }

        final ImageModel image = makeReadyModel.getFolders().get(groupPosition).getImages().get(childPosition);
        // An image without a server URL is shown from its local file.
        if (TextUtils.isEmpty(image.getImageUrl())) {
            imageLoader.displayImage(String.format("file:///%s", image.getLocalPath()),
                    holder.imageView, displayOptions);
        } else {
            // Built as host/imageUrl + "thumb"/documentId/width; with imageUrl "api/image/",
            // document 7 and width 135, this yields host/api/image/thumb/7/135.
            final String imageUrl = String.format("%s/%s%s/%s/%s",
                    PrefsUtils.getPref("host", "https://webservices.contractor.example/ContractorPortalApi"),
                    image.getImageUrl(),
                    "thumb",
                    image.getDocumentId(),
                    thumbWidth);
            if (NetworkUtils.isNetworkConnected()) {
                imageLoader.displayImage(imageUrl,
                        holder.imageView, displayOptions, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri,
                                          View view) {
                            }

                            // After the server copy has loaded, a remaining local file is deleted
                            // and its path is blanked in memory and in the image_local_path
                            // column, so later binds skip this step.
                            @Override
                            public void onLoadingComplete(
                                    String imageUri, View view,
                                    Bitmap loadedImage) {
                                //delete local cache if need
                                if (!TextUtils.isEmpty(image.getLocalPath())) {
                                    PhotoFileUtils.deleteCachedPhoto(context, image.getLocalPath());
                                    DbUtils dbUtils = DbHelper.getDbUtils(context);
                                    image.setLocalPath("");
                                    try {
                                        dbUtils.update(image, "image_local_path");
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                          View view,
                                          FailReason failReason) {
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                          View view) {
                            }
                        });
            } else {
                // Offline, the local file wins; with no local path, the loader gets the remote URL
                // and may answer from its cache.
                if (!TextUtils.isEmpty(image.getLocalPath())) {
                    imageLoader.displayImage(String.format("file:///%s", image.getLocalPath()),
                            holder.imageView, displayOptions);
                } else {
                    imageLoader.displayImage(imageUrl,
                            holder.imageView, displayOptions);
                }
            }
        }
        holder.nameText.setText(image.getImageName());

        // The done mark shows only for done images that are not updated; INVISIBLE keeps the row
        // layout fixed.
        if (image.getDone() && !image.getUpdated()) {
            holder.doneIcon.setVisibility(View.VISIBLE);
        } else {
            holder.doneIcon.setVisibility(View.INVISIBLE);
        }

        holder.locationText.setText(image.getLocationName());
        holder.roomText.setText(image.getRoomName());
        // Size text comes from PhotoFileUtils with an empty suffix.
        holder.sizeText.setText(PhotoFileUtils.formatFileSize(image.getImageSize(), ""));

        if (TextUtils.isEmpty(image.getComment())) {
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setVisibility(View.VISIBLE);
            holder.commentText.setText(image.getComment());
        }

        // Values 0, 1 and 2 mean no thumb, up and down; any other value leaves the recycled icon
        // as it was.
        switch (image.getThumb()) {
            case 0:
                holder.thumbIcon.setVisibility(View.GONE);
                break;
            case 1:
                holder.thumbIcon.setVisibility(View.VISIBLE);
                holder.thumbIcon.setBackgroundResource(R.mipmap.thumb_up_mini);
                break;
            case 2:
                holder.thumbIcon.setVisibility(View.VISIBLE);
                holder.thumbIcon.setBackgroundResource(R.mipmap.thumb_down_mini);
                break;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A folder with a null image list has no children.
        return makeReadyModel.getFolders().get(groupPosition).getImages() == null ?
                0 : makeReadyModel.getFolders().get(groupPosition).getImages().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return makeReadyModel.getFolders().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null folder list shows no groups.
        return makeReadyModel.getFolders() == null ? 0 : makeReadyModel.getFolders().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        FolderGroupHolder holder;
        if (convertView == null) {
            holder = new FolderGroupHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_folder, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_msg);
            holder.editText = (TextView) convertView.findViewById(R.id.tv_edit);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.iv_expand);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
            convertView.setTag(holder);
        } else {
            holder = (FolderGroupHolder) convertView.getTag();
        }
        FolderModel folder = makeReadyModel.getFolders().get(groupPosition);
        // Under PropertyDetailActivity, a folder "Kitchen" with update time 3 and five images is
        // titled "Kitchen (3/5)" before highlighting; any other host leaves the recycled title
        // unchanged.
        if (context instanceof PropertyDetailActivity) {
            holder.titleText.setText(StringUtils.highlightParenthesized(String.format("%s (%d/%d)", folder.getShowName(), folder.getUpdateTime(),
                            (folder.getImages() == null ? 0 : folder.getImages().size()))));
        } else if (context instanceof ChooseImageTypeActivity) {
            holder.titleText.setText(String.format("%s (%d)", folder.getShowName(),
                                          (folder.getImages() == null ? 0 : folder.getImages().size())));
        }
        // The arrow points up while the group is open and down while it is closed.
        if (isExpanded) {
            holder.expandIcon.setBackgroundResource(R.mipmap.up);
        } else {
            holder.expandIcon.setBackgroundResource(R.mipmap.down);
        }

        if (TextUtils.isEmpty(folder.getComment())) {
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setVisibility(View.VISIBLE);
            holder.commentText.setText(folder.getComment());
        }

        // A fresh listener is set on every bind, so a recycled header always opens the folder it
        // currently shows; the folder's update time goes along as the done count.
        holder.editText.setOnClickListener(new EditClickListener(folder, folder.getShowName(), folder.getUpdateTime()));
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
     * Holds the folder a header was bound to, and turns a tap into an EditActivity launch for it.
     */
    private class EditClickListener implements View.OnClickListener {
        private FolderModel folder;
        private String showName;
        private long doneCount;

        public EditClickListener(FolderModel folder, String showName, long doneCount) {
            this.folder = folder;
            this.doneCount = doneCount;
            this.showName = showName;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, EditActivity.class);
            Bundle bundle = new Bundle();
            try {
                // A folder with images sends them as the list; an empty or null one sends its
                // location, room and folder ids instead.
                if (folder.getImages() != null && folder.getImages().size() > 0) {
                    bundle.putSerializable("list", (Serializable)folder.getImages());
                } else {
                    bundle.putString("location_id", folder.getLocationId());
                    bundle.putString("location_name", folder.getLocationName());
                    bundle.putString("room_id", folder.getRoomId());
                    bundle.putString("room_name", folder.getRoomName());
                    bundle.putInt("folder_id", folder.getFolderId());
                }
                // These extras are sent in both cases: the done count, the display name, show_add
                // off, and the root, property and make-ready ids.
                bundle.putLong("done_count", doneCount);
                bundle.putString("show_name", showName);
                bundle.putBoolean("show_add", false);
                bundle.putString("root_id", makeReadyModel.getRootId());
                bundle.putString("root_name", makeReadyModel.getRootName());
                bundle.putString("property_id", makeReadyModel.getPropertySubmissionId());
                bundle.putInt("make_ready_id", makeReadyModel.getMakeReadyId());
                // The host sets both the temp flag and the request code: PropertyDetailActivity
                // sends false with 101, ChooseImageTypeActivity sends true with 201, and any other
                // context starts nothing.
                if (context instanceof PropertyDetailActivity) {
                    bundle.putBoolean("is_temp_data", false);
                    intent.putExtras(bundle);
                    ((PropertyDetailActivity) context).startActivityForResult(intent, 101);
                } else if (context instanceof ChooseImageTypeActivity) {
                    bundle.putBoolean("is_temp_data", true);
                    intent.putExtras(bundle);
                    ((ChooseImageTypeActivity) context).startActivityForResult(intent, 201);
                }
            } catch (Exception ex) {
                // Any exception while building or starting lands here, logged under the too-large
                // label.
                Log.d("TAG", "TransactionTooLargeException");
                // The first 99 images at most. It replaces the earlier "list" entry in the same
                // bundle, while keys already put above remain.
                bundle.putSerializable("list", (Serializable)folder.getImages().subList(0, Math.min(99, folder.getImages().size())));
                // The shared keys are put again, so they are present even if the try failed before
                // reaching them.
                bundle.putLong("done_count", doneCount);
                bundle.putBoolean("show_add", false);
                bundle.putString("root_id", makeReadyModel.getRootId());
                bundle.putString("root_name", makeReadyModel.getRootName());
                bundle.putString("property_id", makeReadyModel.getPropertySubmissionId());
                bundle.putInt("make_ready_id", makeReadyModel.getMakeReadyId());
                // Same host rule as above: flag false with 101, or true with 201.
                if (context instanceof PropertyDetailActivity) {
                    bundle.putBoolean("is_temp_data", false);
                    intent.putExtras(bundle);
                    ((PropertyDetailActivity) context).startActivityForResult(intent, 101);
                } else if (context instanceof ChooseImageTypeActivity) {
                    bundle.putBoolean("is_temp_data", true);
                    intent.putExtras(bundle);
                    ((ChooseImageTypeActivity) context).startActivityForResult(intent, 201);
                }
            }
        }
    }

    /**
     * Child subviews cached after the first inflation so a recycled row is filled without
     * searching its view tree again.
     */
    public static class ImageChildHolder {
        ImageView imageView;
        TextView nameText;
        ImageView doneIcon;
        TextView locationText;
        TextView roomText;
        TextView sizeText;
        TextView commentText;
        ImageView thumbIcon;
    }

    /**
     * Group header subviews cached the same way for recycled folder rows.
     */
    public static class FolderGroupHolder {
        TextView titleText;
        TextView editText;
        ImageView expandIcon;
        TextView commentText;
    }
}
