/*
 * RecyclerView adapter for an editable list of ImageModel entries, hosted by EditActivity, which
 * the click handlers cast the context to. Each row shows a thumbnail plus name, location, room,
 * size, comment, a selection mark and a thumb icon. The thumbnail comes from the local file when
 * the model has no server URL; otherwise it comes from a server thumb URL built from the stored
 * host. After a successful online load, the local copy is deleted and its path is cleared in the
 * database. Row taps open a preview, toggle selection or confirm a delete; the last two change the
 * shared list and then ask EditActivity to refresh its selection UI.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivik.contractor.EditActivity;
import com.mirivik.contractor.PreviewActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.view.DeleteCancelDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EditImageAdapter extends RecyclerView.Adapter<EditImageAdapter.ImageViewHolder> {
    private Context context;
    /**
     * The caller's list itself, not a copy, so checks and removals made here are seen by the code
     * that passed it in.
     */
    private List<ImageModel> images;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One eighth of the display width in pixels (1080 gives 135, by integer division), sent as the
     * last segment of the thumbnail URL.
     */
    private int thumbWidth;

    @Override
    public int getItemCount() {
        // A null list shows as an empty one rather than throwing.
        return images == null ? 0 : images.size();
    }

    public EditImageAdapter(Context context, List<ImageModel> images) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        thumbWidth = wm.getDefaultDisplay().getWidth() / 8;
        this.context = context;
        this.images = images;
        // The house placeholder covers loading, empty URI and failure alike; the application's
        // image headers ride along to the downloader, and results are cached in memory and on
        // disk.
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
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_edit, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageHolder, int position) {
        // All binding lives in the holder so its click handler and the row share the same fields.
        imageHolder.bind(position);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView imageView;
        private TextView nameText;
        private ImageView doneIcon;
        private TextView locationText;
        private TextView roomText;
        private TextView sizeText;
        private TextView commentText;
        private ImageView selectIcon;
        private LinearLayout checkLayout;
        private ImageView thumbIcon;

        /**
         * Delete, image and check area all report to this holder's onClick, which tells them apart
         * by view id.
         */
        public ImageViewHolder(View itemView) {
            super(itemView);
            View delete = itemView.findViewById(R.id.delete);
            delete.setOnClickListener(this);

            imageView = (ImageView) itemView.findViewById(R.id.iv_property_house);
            imageView.setOnClickListener(this);
            nameText = (TextView) itemView.findViewById(R.id.tv_image_name);
            doneIcon = (ImageView) itemView.findViewById(R.id.iv_done);
            selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);
            checkLayout = (LinearLayout) itemView.findViewById(R.id.ll_check);
            checkLayout.setOnClickListener(this);
            locationText = (TextView) itemView.findViewById(R.id.tv_locationName);
            roomText = (TextView) itemView.findViewById(R.id.tv_roomName);
            sizeText = (TextView) itemView.findViewById(R.id.tv_image_size);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment);
            thumbIcon = (ImageView) itemView.findViewById(R.id.iv_thumb);
        }

        private void bind(final int position) {
            final ImageModel model = images.get(position);
            // No server URL means the image exists only locally, so it is loaded as a file URI
            // built from the stored path.
            if (TextUtils.isEmpty(model.getImageUrl())) {
                imageLoader.displayImage(String.format("file:///%s", model.getLocalPath()),
                        imageView, displayOptions);
            } else {
                // Pieces are joined as host/imageUrl + "thumb"/documentId/width, with no slash
                // between imageUrl and "thumb"; for imageUrl "api/image/", document 42 and width
                // 135, this gives host/api/image/thumb/42/135. The default host is used when none
                // is stored.
                final String imageUrl = String.format("%s/%s%s/%s/%s",
                        PrefsUtils.getPref("host", "https://webservices.contractor.example/ContractorPortalApi"),
                        model.getImageUrl(),
                        "thumb",
                        model.getDocumentId(),
                        thumbWidth);
                if (NetworkUtils.isNetworkConnected()) {
                    imageLoader.displayImage(imageUrl,
                            imageView, displayOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri,
                                                   View view) {
                                }

                                // A successful server load makes the local copy redundant: the
                                // cached file is deleted, the path is blanked and only the
                                // image_local_path column is written. Later binds see an empty
                                // path and skip this.
                                @Override
                                public void onLoadingComplete(
                                        String imageUri, View view,
                                        Bitmap loadedImage) {
                                    //delete local cache if need
                                    if (!TextUtils.isEmpty(model.getLocalPath())) {
                                        PhotoFileUtils.deleteCachedPhoto(context, model.getLocalPath());
                                        DbUtils dbUtils = DbHelper.getDbUtils(context);
                                        model.setLocalPath("");
                                        try {
                                            dbUtils.update(model, "image_local_path");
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
                    // Offline, the local file is preferred; without one, the remote URL is still
                    // handed to the loader, which can serve it from its memory or disk cache.
                    if (!TextUtils.isEmpty(model.getLocalPath())) {
                        imageLoader.displayImage(String.format("file:///%s", model.getLocalPath()),
                                imageView, displayOptions);
                    } else {
                        imageLoader.displayImage(imageUrl,
                                imageView, displayOptions);
                    }
                }
            }
            nameText.setText(model.getImageName());

            // The done mark shows only for images that are done and not updated; INVISIBLE keeps
            // its space so rows stay aligned.
            if (model.getDone() && !model.getUpdated()) {
                doneIcon.setVisibility(View.VISIBLE);
            } else {
                doneIcon.setVisibility(View.INVISIBLE);
            }

            locationText.setText(model.getLocationName());
            roomText.setText(model.getRoomName());
            sizeText.setText(PhotoFileUtils.formatFileSize(model.getImageSize(), ""));

            // GONE collapses the comment line so rows without a comment are shorter.
            if (TextUtils.isEmpty(model.getComment())) {
                commentText.setVisibility(View.GONE);
            } else {
                commentText.setVisibility(View.VISIBLE);
                commentText.setText(model.getComment());
            }

            // The selected flag on the icon is what the ll_check handler reads to decide the new
            // checked value.
            if (model.getChecked()) {
                selectIcon.setSelected(true);
            } else {
                selectIcon.setSelected(false);
            }

            // Thumb values 0, 1 and 2 mean hidden, up and down; any other value leaves the icon as
            // this recycled row last set it.
            switch (model.getThumb()) {
                case 0:
                    thumbIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    thumbIcon.setVisibility(View.VISIBLE);
                    thumbIcon.setBackgroundResource(R.mipmap.thumb_up_mini);
                    break;
                case 2:
                    thumbIcon.setVisibility(View.VISIBLE);
                    thumbIcon.setBackgroundResource(R.mipmap.thumb_down_mini);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Read at click time, so the index matches the row's current place after earlier
            // removals.
            final int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.iv_property_house:
                    Intent intent = new Intent(context, PreviewActivity.class);
                    Bundle bundle = new Bundle();
                    try {
                        // The whole list goes to the preview so it can page through it; if
                        // starting throws, the catch retries with just the tapped image at index
                        // 0.
                        bundle.putSerializable("list",(Serializable)images);
                        bundle.putInt("current", position);
                        bundle.putBoolean("enableEdit", false);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                    catch (Exception ex) {
                        Log.d("TAG", "TransactionTooLargeException");
                        List<ImageModel> subList = new ArrayList<ImageModel>();
                        subList.add(images.get(position));
                        bundle.putSerializable("list", (Serializable)subList);
                        bundle.putInt("current", 0);
                        bundle.putBoolean("enableEdit", false);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                    break;
                case R.id.ll_check:
                    // The model takes the opposite of what the icon shows, and is changed before
                    // notifyDataSetChanged so the rebind draws the new state.
                    images.get(position).setChecked(!selectIcon.isSelected());
                    notifyDataSetChanged();
                    ((EditActivity) context).refreshSelectionUi();
                    break;
                case R.id.delete:
                    // Deletion waits for confirmation in a dialog; the position captured above is
                    // the one removed when it is confirmed.
                    final DeleteCancelDialog dialog = new DeleteCancelDialog(context);
                    dialog.setClickListener(new com.alderen.mobile.android.lib.view.listener.DialogClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.cus_delete_btn:
                                    ((EditActivity) context).deleteImage(images.get(position));
                                    images.remove(position);
                                    EditImageAdapter.this.notifyItemRemoved(position);
                                    ((EditActivity) context).refreshSelectionUi();
                                    dialog.dismiss();
                                    break;
                                case R.id.cus_cancel_btn:
                                    dialog.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    dialog.show();
                    break;
            }
        }
    }
}
