/*
 * Binds a list of PropertyModel rows to list item views, each showing a photo, address, deadline
 * and a sync control whose look comes from the property's refreshing and failed flags. Tapping the
 * control checks the network and the only_wifi preference, asks for confirmation, then starts a
 * SubmissionSyncer for that property and appends it to syncItems. The syncer's callbacks redraw
 * the captured row views only while the container's tag still names that property, then write the
 * result into the property's flags and call notifyDataSetChanged so getView redraws every row from
 * those flags. The notify button opens a dialog whose Notify button passes the submission id to
 * the OnNotifyListener, so setListener must be called before that button can be used.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivik.contractor.MainActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.SubmissionSyncer;
import com.mirivik.contractor.sync.ToastUtils;
import com.mirivik.contractor.view.CircleProgressView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.view.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PropertySyncAdapter extends BaseAdapter {
    /**
     * Used for inflation, database access and dialogs, and cast to MainActivity in the Wi-Fi
     * dialog, so it must be a MainActivity when that dialog's cancel button is pressed.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Null when the one-argument constructor is used, and getCount then reports 0 rows; the sync
     * callbacks write their flags into this same list by position.
     */
    private List<PropertyModel> properties;

    private DisplayImageOptions displayOptions;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Every syncer started from a row is appended here after startSync; nothing in this class
     * removes one.
     */
    private List<SubmissionSyncer> syncItems = new ArrayList<>();

    /**
     * Called with the submission id when the Notify button of the notify dialog is pressed.
     */
    private OnNotifyListener listener;

    public PropertySyncAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);

        // One placeholder image covers loading, an empty URI and a failed load; the application's
        // image headers go to the downloader as extras, so ContractorApplication.onCreate must
        // already have set its instance.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.house_small)
                .showImageForEmptyUri(R.mipmap.house_small)
                .showImageOnFail(R.mipmap.house_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .extraForDownloader(ContractorApplication.getInstance().getImageHeaders())
                .considerExifParams(true)
                .build();
    }

    public PropertySyncAdapter(Context context, List<PropertyModel> properties) {
        this(context);
        this.properties = properties;
    }

    /**
     * Joins property to make-ready by submission id, make-ready to folder, and folder to image,
     * keeping images of the user_email preference; any row means true, and an empty result or a
     * DbException means false.
     */
    private boolean hasImages(String propertySubmissionId) {
        DbUtils db = DbHelper.getDbUtils(context);

        String sql = "SELECT i.id from com_mirivik_contractor_model_PropertyModel as p,com_mirivik_contractor_model_MakeReadyModel as m,com_mirivik_contractor_model_FolderModel as f ," +
                "com_mirivik_contractor_model_ImageModel as i WHERE p.propertySubmissionId = m.propertySubmissionId and m.id = f.makeReadyId and f.id = i.folderId " +
                "and i.user_email = ? and p.propertySubmissionId = ?";

        List<DbModel> models = null;

        try {
            // values are bound rather than formatted into the statement
            models = db.findDbModelAll(new SqlInfo(sql, PrefsUtils.getPref("user_email", "").toString(),
                    String.valueOf(propertySubmissionId)));

            if (null != models && models.size() > 0) {
                return true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void showNotifyDialog(final String submissionId) {
        final CustomDialog dialog = new CustomDialog(context);

        dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cus_dialog_layout_btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.cus_dialog_layout_btn_yes:
                        dialog.dismiss();
                        listener.onNotify(submissionId);
                        break;
                }
            }
        });

        dialog.show();

        dialog.setContent("Job done notify PPM", "Notify", "Cancel");
    }

    /**
     * Returns the live list, so callers see syncers added later.
     */
    public List<SubmissionSyncer> getSyncItems() {
        return syncItems;
    }

    /**
     * @param listener the listener to set.
     */
    public void setListener(OnNotifyListener listener) {
        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return properties == null ? 0 : properties.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return properties == null ? null : properties.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is only the position, so it changes when rows shift.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (null == convertView) {
            holder = new ViewHolder();
            // With a null root the inflated layout takes no layout params from the parent.
            convertView = inflater.inflate(R.layout.adapter_sync, null);

            holder.photo = (ImageView) convertView.findViewById(R.id.iv_property_house);
            holder.deadline = (TextView) convertView.findViewById(R.id.tv_property_deadline);
            holder.address = (TextView) convertView.findViewById(R.id.tv_property_address);
            holder.message = (TextView) convertView.findViewById(R.id.tv_sync_msg);
            holder.syncAll = (TextView) convertView.findViewById(R.id.tv_all_sync);
            holder.rightContainer = (RelativeLayout) convertView.findViewById(R.id.rl_right);
            holder.syncIcon = (ImageView) convertView.findViewById(R.id.iv_sync);
            holder.progressView = (CircleProgressView) convertView.findViewById(R.id.pb_sync);
            holder.notifyButton = (Button) convertView.findViewById(R.id.btn_notify);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only reached when properties is non-null, since getCount returns 0 for a null list and
        // the list then asks for no rows.
        PropertyModel property = properties.get(position);

        imageLoader.displayImage(property.getImageUrl(), holder.photo, displayOptions);

        holder.address.setText(property.getPropertyAddress());

        // Three states: refreshing shows Uploading with the progress view; not refreshing with
        // failed true shows All Synced; otherwise Sync All is offered.
        if (!property.getRefreshing()) {
            holder.deadline.setText(property.getInspectionDeadline());

            // A true failed flag is the synced state here, because onComplete sets failed to true
            // and onError sets it to false.
            if (property.getFailed()) {
                holder.message.setText("Some data has been synchronized");
                holder.syncIcon.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);

                holder.syncIcon.setBackgroundResource(R.mipmap.synced);
                holder.syncAll.setText("All Synced");
                holder.syncAll.setTextColor(Color.parseColor("#66CD00"));

                // The notify button appears only when the database holds at least one image of the
                // current user for this submission.
                holder.notifyButton.setVisibility(hasImages(property.getPropertySubmissionId()) ? View.VISIBLE : View.GONE);
                holder.rightContainer.setBackgroundResource(R.color.color_text_background);
                // Disabled so a synced row cannot start another sync; the refreshing branch below
                // disables it for the same reason during an upload.
                holder.rightContainer.setEnabled(false);
            } else {
                holder.message.setText("Some data needs to be synchronized");
                holder.syncIcon.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);

                holder.syncIcon.setBackgroundResource(R.mipmap.sync);
                holder.syncAll.setText("Sync All");
                holder.syncAll.setTextColor(Color.parseColor("#FFFFFF"));
                holder.notifyButton.setVisibility(View.GONE);
                holder.rightContainer.setBackgroundResource(R.drawable.login_button_selector);
                holder.rightContainer.setEnabled(true);
            }
        } else {
            holder.message.setText("Some data needs to be synchronized");
            holder.rightContainer.setBackgroundResource(R.drawable.login_button_selector);
            holder.rightContainer.setEnabled(false);
            holder.syncIcon.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.syncAll.setTextColor(Color.parseColor("#FFFFFF"));
            holder.syncAll.setText("Uploading...");
            holder.notifyButton.setVisibility(View.GONE);
        }

        // A new listener is built on each bind so it captures this position and this row's views;
        // the container and the notify button share it and onClick branches on the view id.
        SyncClickListener listener = new SyncClickListener(position, holder.rightContainer,
                holder.syncIcon, holder.progressView, holder.syncAll, holder.message, holder.notifyButton);

        holder.rightContainer.setOnClickListener(listener);
        holder.notifyButton.setOnClickListener(listener);
        // Marks which property the row views show now, so a sync started from a recycled row
        // draws only while its property is still shown there.
        holder.rightContainer.setTag(property.getPropertySubmissionId());

        return convertView;
    }

    /**
     * Created once per inflated row and kept on the row view's tag, so findViewById runs only on
     * inflation.
     */
    public static class ViewHolder {
        ImageView photo;
        TextView address;
        TextView deadline;
        TextView message;
        TextView syncAll;
        RelativeLayout rightContainer;
        ImageView syncIcon;
        CircleProgressView progressView;
        Button notifyButton;
    }

    public interface OnNotifyListener {
        public void onNotify(String propertySubmissionId);
    }

    /**
     * Holds the property and views of one bind; the callbacks use showsProperty to avoid drawing
     * onto a row that has since been rebound to another property.
     */
    private class SyncClickListener implements android.view.View.OnClickListener {
        private PropertyModel property;
        private int position;
        private RelativeLayout container;
        private CircleProgressView progressView;
        private TextView syncAll;
        private ImageView syncIcon;
        private TextView message;

        private Button notifyButton;

        /**
         * Per listener, so a new bind starts with no progress reset recorded.
         */
        private boolean progressStarted = false;

        public SyncClickListener(int position, RelativeLayout container, ImageView syncIcon, CircleProgressView progressView,
                                 TextView syncAll, TextView message, Button button) {
            this.position = position;
            this.syncIcon = syncIcon;
            this.container = container;

            // Looked up at bind time; the flag writes later go through properties.get(position),
            // which reaches the same object as long as the list is unchanged.
            property = properties.get(position);

            this.syncAll = syncAll;
            this.message = message;
            this.notifyButton = button;

            this.progressView = progressView;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_notify:    //发送通知
                    showNotifyDialog(property.getPropertySubmissionId());
                    break;
                // Does nothing without a connection except a toast; with only_wifi true (its
                // default) on a mobile connection, a warning dialog is shown and no sync starts.
                case R.id.rl_right:
                    if (NetworkUtils.isNetworkConnected()) {
                        if ((Boolean) PrefsUtils.getPref("only_wifi", true) && NetworkUtils.isMobileConnected()) {
                            final CustomDialog dialog = new CustomDialog(context);
                            dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        // In this dialog the cancel button carries the Setting
                                        // label from setContent and switches to the profile tab,
                                        // while the yes button, labelled I Know, only closes it.
                                        case R.id.cus_dialog_layout_btn_cancel:
                                            dialog.dismiss();
                                            ((MainActivity) context).selectProfileTab();
                                            break;
                                        case R.id.cus_dialog_layout_btn_yes:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });

                            dialog.show();

                            dialog.setContent(context.getString(R.string.profile_item_name_wifi), "I Know", "Setting");
                            return;
                        }

                        // The sync starts only after the user confirms with the yes button,
                        // labelled Confirm.
                        final CustomDialog dialog = new CustomDialog(context);
                        dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.cus_dialog_layout_btn_cancel:
                                        dialog.dismiss();
                                        break;
                                    case R.id.cus_dialog_layout_btn_yes:
                                        dialog.dismiss();
                                        // The row switches to the uploading look at once rather
                                        // than waiting for the first callback.
                                        container.setEnabled(false);
                                        syncIcon.setVisibility(View.GONE);
                                        progressView.setVisibility(View.VISIBLE);
                                        syncAll.setText("Uploading...");

                                        SubmissionSyncer syncer = new SubmissionSyncer(context);

                                        // Flags are set before startSync, so a rebind during the
                                        // upload draws the uploading state from them.
                                        properties.get(position).setRefreshing(true);
                                        properties.get(position).setLoaded(false);
                                        properties.get(position).setFailed(false);

                                        syncer.setModel(properties.get(position));
                                        // The listener is attached before startSync so any
                                        // callback fired from inside startSync already reaches
                                        // uploadCallback.
                                        syncer.setListener(uploadCallback);

                                        syncer.startSync();

                                        syncItems.add(syncer);

                                        break;
                                }
                            }
                        });

                        dialog.show();

                        dialog.setContent("Are you sure the pictures you want to upload are all your photos?", "Confirm", "No");
                    } else {
                        ToastUtils.showShortToast(context, R.string.title_disconnected);
                    }
                    break;
            }
        }

        /** True while the views captured at bind time still show this listener's property. */
        private boolean showsProperty() {
            // Compares this listener's submission id with the tag that getView stores on the
            // container; after a rebind to another property the tag differs and this returns
            // false.
            return property.getPropertySubmissionId().equals(container.getTag());
        }

        /**
         * The callbacks update the views captured at bind time while they still show this
         * property, and the flags of properties.get(position). The end of a sync rebinds the list,
         * so a row that shows the property in other views is redrawn from those flags.
         */
        private SubmissionSyncer.SyncListener uploadCallback = new SubmissionSyncer.SyncListener() {
            @Override
            public void onSyncStart() {
                // Progress is zeroed only on the first onSyncStart for this listener. Later calls
                // leave the current progress in place.
                if (!progressStarted && showsProperty()) {
                    progressView.setProgress(0);
                    progressStarted = true;
                }
            }

            @Override
            public void onProgress(int progress) {
                // Progress is drawn only on the row that still shows this property; the flags, not
                // the progress value, carry state across rebinds.
                if (showsProperty()) {
                    progressView.setProgress(progress);
                }
            }

            // Restores the Sync All look so the user can retry, and records refreshing false,
            // failed false and loaded true, which getView also draws as Sync All.
            @Override
            public void onError() {
                if (showsProperty()) {
                    message.setText("Some data needs to be synchronized");
                    syncIcon.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    syncIcon.setBackgroundResource(R.mipmap.sync);
                    syncAll.setText("Sync All");
                    syncAll.setTextColor(Color.parseColor("#FFFFFF"));
                    notifyButton.setVisibility(View.GONE);
                    container.setBackgroundResource(R.drawable.login_button_selector);
                    container.setEnabled(true);
                }

                properties.get(position).setRefreshing(false);
                properties.get(position).setFailed(false);
                properties.get(position).setLoaded(true);
                // Redraws all rows from the flags, including a row that now shows this property in
                // different views.
                notifyDataSetChanged();
            }

            // Draws the synced look and records failed true, which getView treats as synced; the
            // database is queried again to decide the notify button.
            @Override
            public void onComplete() {
                if (showsProperty()) {
                    message.setText("Some data has been synchronized");
                    syncIcon.setVisibility(View.VISIBLE);
                    syncIcon.setBackgroundResource(R.mipmap.synced);
                    progressView.setVisibility(View.GONE);
                    syncAll.setText("All Synced");
                    syncAll.setTextColor(Color.parseColor("#66CD00"));
                    notifyButton.setVisibility(hasImages(property.getPropertySubmissionId()) ? View.VISIBLE : View.GONE);
                    container.setBackgroundResource(R.color.color_text_background);
                    container.setEnabled(false);
                }

                properties.get(position).setRefreshing(false);
                properties.get(position).setFailed(true);
                properties.get(position).setLoaded(false);
                notifyDataSetChanged();
            }
        };
    }
}
