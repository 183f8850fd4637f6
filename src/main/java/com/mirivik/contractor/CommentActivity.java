/*
 * Edits the comment on either a folder or an image, chosen by the "type" extra: 0 for a folder, 1
 * for an image. initViews fills in the name, location, room and any existing comment, and loads a
 * thumbnail for a single selected image from the server or from its local file. If the server
 * thumbnail loads, the cached local photo is deleted and its path is cleared in the database.
 * Confirm returns the typed text as the "comment" extra with RESULT_OK, while back finishes with
 * no result set.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.KeyboardUtils;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class CommentActivity extends Activity {

    private ImageView thumbnailView;
    private LinearLayout locationRoomLayout;
    private TextView imageNameView;
    private TextView locationNameView;
    private TextView roomNameView;
    private EditText commentInput;

    private DisplayImageOptions displayOptions;
    /**
     * Thumbnail edge in pixels, appended to the thumbnail URL. For example, a screen 1080 wide
     * gives 135.
     */
    private int thumbnailSize;
    /**
     * Only one of folderModel and imageModel is set, matching the type extra; the other stays
     * null.
     */
    private FolderModel folderModel;
    private ImageModel imageModel;

    private void initViews() {

        // Thumbnails are requested at an eighth of the screen width
        thumbnailSize = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 8;

        thumbnailView = (ImageView) findViewById(R.id.iv_image);
        locationRoomLayout = (LinearLayout) findViewById(R.id.ll_location_room);
        imageNameView = (TextView) findViewById(R.id.tv_image_name);
        locationNameView = (TextView) findViewById(R.id.tv_locationName);
        roomNameView = (TextView) findViewById(R.id.tv_roomName);
        commentInput = (EditText) findViewById(R.id.et_comment);

        // A missing extra gives -1, and any value other than 0 or 1 leaves the views unfilled.
        int type = getIntent().getIntExtra("type", -1);
        if (type == 0) {
            folderModel = (FolderModel) getIntent().getSerializableExtra("folder");
            thumbnailView.setBackgroundResource(R.mipmap.folder);
            // A folder has no location or room, so that row is hidden.
            locationRoomLayout.setVisibility(View.GONE);
            imageNameView.setText(folderModel.getShowName());
            if (!TextUtils.isEmpty(folderModel.getComment())) {
                commentInput.setText(folderModel.getComment());
                // Puts the cursor after the prefilled comment.
                commentInput.setSelection(commentInput.getText().toString().length());
            }
        } else if (type == 1) {
            imageModel = (ImageModel) getIntent().getSerializableExtra("image");
            // Defaults to true when the extra is absent. When false, a generic icon is shown, the
            // name is hidden and no comment is prefilled.
            if (getIntent().getBooleanExtra("is_single_selected",true)) {
                // One placeholder covers loading, an empty URI and failure. The application's
                // image headers are handed to the downloader with each request.
                displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.house_small)
                        .showImageForEmptyUri(R.mipmap.house_small)
                        .showImageOnFail(R.mipmap.house_small)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .extraForDownloader(ContractorApplication.getInstance().getImageHeaders())
                        .considerExifParams(true)
                        .build();

                // An image without a server URL can only be shown from its local file.
                if (TextUtils.isEmpty(imageModel.getImageUrl())) {
                    ImageLoader.getInstance().displayImage(String.format("file:///%s", imageModel.getLocalPath()), thumbnailView, displayOptions);
                } else {
                    // Builds host/imageUrl + "thumb"/documentId/size with no slash between
                    // imageUrl and "thumb". For example, host "H", imageUrl "img/", documentId
                    // "42" and size 135 give "H/img/thumb/42/135".
                    String url = String.format("%s/%s%s/%s/%s", PrefsUtils.getPref("host", "https://api.example/ContractorPortalApi"),
                            imageModel.getImageUrl(), "thumb", imageModel.getDocumentId(), thumbnailSize);
                    if (NetworkUtils.isNetworkConnected()) {
                        ImageLoader.getInstance().displayImage(url, thumbnailView, displayOptions, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The remote copy is available, so the local file is no longer needed
                                if (!TextUtils.isEmpty(imageModel.getLocalPath())) {
                                    PhotoFileUtils.deleteCachedPhoto(CommentActivity.this, imageModel.getLocalPath());
                                    DbUtils dbUtils = DbHelper.getDbUtils(CommentActivity.this);
                                    imageModel.setLocalPath("");
                                    try {
                                        dbUtils.update(imageModel, "image_local_path");
                                    } catch (DbException e) {
                                        // A failed database update is only printed, so the file is
                                        // gone while the stored path may still point to it.
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    } else {
                        // When offline, the local file is preferred. Otherwise the server URL is
                        // still passed, which the loader can serve only from its memory or disk
                        // cache.
                        if (!TextUtils.isEmpty(imageModel.getLocalPath())) {
                            ImageLoader.getInstance().displayImage(String.format("file:///%s", imageModel.getLocalPath()), thumbnailView, displayOptions);
                        } else {
                            ImageLoader.getInstance().displayImage(url, thumbnailView, displayOptions);
                        }
                    }
                }

                imageNameView.setText(imageModel.getImageName());
                locationNameView.setText(imageModel.getLocationName());
                roomNameView.setText(imageModel.getRoomName());

                if (!TextUtils.isEmpty(imageModel.getComment())) {
                    commentInput.setText(imageModel.getComment());
                    commentInput.setSelection(commentInput.getText().toString().length());
                }
            } else {
                thumbnailView.setBackgroundResource(R.mipmap.file_more);
                imageNameView.setVisibility(View.GONE);
            }
            // Runs for single and multiple selection alike, so location and room are always shown
            // for an image.
            locationNameView.setText(imageModel.getLocationName());
            roomNameView.setText(imageModel.getRoomName());
        }
    }

    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_confirm:
                // The keyboard is hidden before the result is returned and the screen closes.
                KeyboardUtils.hideKeyboard(this);
                Intent data = new Intent();
                // The raw, untrimmed text is returned, and it may be empty.
                data.putExtra("comment", commentInput.getText().toString());
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews looks up views by id.
        setContentView(R.layout.activity_comment);
        initViews();
    }

}
