/*
 * Shows the signed-in user's inspection properties in a list that can be pulled to refresh,
 * searched and sorted. It fetches them from the web API, caches them per user email in a local
 * database and keeps one calendar event per inspection deadline. A pull or startRefreshing runs
 * refreshListener, which checks the two calendar permissions. Then loadProperties requests the
 * list, parseProperties builds the models, saveToDatabase reconciles calendar events against the
 * cached rows and replaces them, and refreshList redraws the list. The properties field is the
 * master list shared by all of these steps, while search and sorting build what the adapter shows
 * from it. With no network, onCreateView shows the cached rows instead of calling the API.
 */
package com.mirivik.contractor.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mirivik.contractor.MainActivity;
import com.mirivik.contractor.PropertyDetailActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.adapter.PropertyAdapter;
import com.mirivik.contractor.config.ConfigValues;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.CalendarHelper;
import com.mirivik.contractor.sync.DateUtil;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.KeyboardUtils;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.mirivik.contractor.view.ClearEditText;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.view.CustomDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted only by MainActivity: onCreateView casts getActivity() to it, and the activity's
 * updateWifiTip is called on each load and on each resume.
 */
public class PropertyFragment extends Fragment {
    /**
     * The two permissions, taken from the shared config table, that refreshListener and
     * saveToDatabase check together before calendar work; a calendar event is only added when both
     * are granted.
     */
    private static final String[] permissions = {
            ConfigValues.permissions[5],
            ConfigValues.permissions[6]
    };

    /**
     * Master list of the user's properties: parseProperties and loadFromDatabase clear and refill
     * it in place, the adapter is built on it, and filterProperties always searches it rather than
     * what is on screen.
     */
    private List<PropertyModel> properties = new ArrayList<>(); // property list data
    private List<PropertyModel> searchResults = new ArrayList<>();

    /**
     * Modes 0 and 2 both sort by inspection deadline, earliest first; 0 leaves every sort option
     * unhighlighted and 2 highlights the first option. Mode 1 is latest first, 3 is address Z to A
     * and 4 is address A to Z; see sortProperties.
     */
    private int sortMode = 0; //sort mode
    /**
     * Created by showSortWindow on the first tap of the sort button and reused after that; the
     * option views below stay null until then, which is why resetSortViews checks it.
     */
    private PopupWindow sortPopup; // sort popup view

    private PullToRefreshListView listView; //pull refresh ListView
    private PropertyAdapter adapter;

    private MainActivity activity;
    private View rootView;

    //search layout
    private RelativeLayout searchLayout; // search view
    private LinearLayout searchCancelLayout; // two views: search bar, cancel
    private ClearEditText searchEdit; //user input
    private TextView cancelText; // cancel view

    //sort layout
    private ImageView sortButton; // sort image view
    private LinearLayout sortLayout;
    private LinearLayout idOnLayout;
    private TextView idOnText;
    private LinearLayout idNoLayout;
    private TextView idNoText;
    private LinearLayout paAzLayout;
    private TextView paAzText;
    private LinearLayout paZaLayout;
    private TextView paZaText;

    // current api request tag
    private String requestTag;

    //check permission or not
    public boolean checkPermissions = true;

    //click listener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // One handler for the search bar, its cancel text, the sort button and the four sort
        // options. Each sort option toggles: tapping the active option falls back to the
        // earliest-deadline order, and tapping another makes it the only highlighted one. Sorting
        // re-sorts whatever the adapter currently holds, so an active search keeps its filter.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Pull-to-refresh stays off while the search field is open, and the cancel case
                // below turns it back on.
                case R.id.rl_property_list_search:
                    searchCancelLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    searchEdit.requestFocus();
                    KeyboardUtils.showKeyboard(activity, searchEdit);
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    break;
                case R.id.tv_property_list_cancel:
                    searchCancelLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    KeyboardUtils.hideKeyboard(activity);
                    searchEdit.setText(""); // Restoring the initial state
                    // Clearing the text has already fired afterTextChanged with an empty query;
                    // this then gives the adapter the master list itself, sorted in place by the
                    // current mode.
                    adapter.setProperties(sortProperties(properties, sortMode));
                    adapter.notifyDataSetChanged();
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    break;
                case R.id.iv_sort:
                    // The popup does not exist until the first tap; later taps only toggle whether
                    // it is showing under the sort bar.
                    if (sortPopup == null) {
                        showSortWindow();
                    } else {
                        if (sortPopup.isShowing()) {
                            sortPopup.dismiss();
                        } else {
                            sortPopup.showAsDropDown(sortLayout);
                        }
                    }
                    break;
                // Earliest-first option: a second tap sets mode 0, which sorts the same way but
                // clears the highlight, while a first tap sets mode 2 and clears the other three
                // highlights.
                case R.id.ll_id_on:
                    if (sortMode == 2) {
                        sortMode = 0;
                        sortButton.setBackgroundResource(R.mipmap.sort);
                        idOnLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idOnText.setTextColor(Color.parseColor("#1B1C1F"));
                    } else {
                        sortMode = 2;
                        sortButton.setBackgroundResource(R.mipmap.sorted);
                        idOnLayout.setBackgroundColor(Color.parseColor("#FF6D38"));
                        idOnText.setTextColor(Color.parseColor("#FFFFFF"));
                        idNoLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idNoText.setTextColor(Color.parseColor("#1B1C1F"));
                        paAzLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paAzText.setTextColor(Color.parseColor("#1B1C1F"));
                        paZaLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paZaText.setTextColor(Color.parseColor("#1B1C1F"));
                    }
                    // sortPopup cannot be null in these option cases, because the option views
                    // only exist inside the popup built by showSortWindow.
                    if (sortPopup.isShowing()) {
                        sortPopup.dismiss();
                    }

                    // Sorts the list the adapter currently returns, so search results stay
                    // filtered; with a search showing three matches, only those three are
                    // reordered.
                    adapter.setProperties(sortProperties(adapter.getProperties(), sortMode));
                    adapter.notifyDataSetChanged();
                    KeyboardUtils.hideKeyboard(activity);
                    break;
                case R.id.ll_id_no:
                    // Latest-first option: tapping it while active returns to mode 2, the default
                    // earliest-first order, leaving no option highlighted.
                    if (sortMode == 1) {
                        sortMode = 2;
                        sortButton.setBackgroundResource(R.mipmap.sort);
                        idNoLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idNoText.setTextColor(Color.parseColor("#1B1C1F"));
                    } else {
                        sortMode = 1;
                        sortButton.setBackgroundResource(R.mipmap.sorted);
                        idNoLayout.setBackgroundColor(Color.parseColor("#FF6D38"));
                        idNoText.setTextColor(Color.parseColor("#FFFFFF"));
                        idOnLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idOnText.setTextColor(Color.parseColor("#1B1C1F"));
                        paAzLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paAzText.setTextColor(Color.parseColor("#1B1C1F"));
                        paZaLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paZaText.setTextColor(Color.parseColor("#1B1C1F"));
                    }
                    if (sortPopup.isShowing()) {
                        sortPopup.dismiss();
                    }

                    adapter.setProperties(sortProperties(adapter.getProperties(), sortMode));
                    adapter.notifyDataSetChanged();
                    KeyboardUtils.hideKeyboard(activity);
                    break;
                // Address A to Z option, mode 4; as with the others, a second tap returns to mode
                // 2 and the earliest-deadline order.
                case R.id.ll_pa_az:
                    if (sortMode == 4) {
                        sortMode = 2;
                        sortButton.setBackgroundResource(R.mipmap.sort);
                        paAzLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paAzText.setTextColor(Color.parseColor("#1B1C1F"));
                    } else {
                        sortMode = 4;
                        sortButton.setBackgroundResource(R.mipmap.sorted);
                        paAzLayout.setBackgroundColor(Color.parseColor("#FF6D38"));
                        paAzText.setTextColor(Color.parseColor("#FFFFFF"));
                        idNoLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idNoText.setTextColor(Color.parseColor("#1B1C1F"));
                        idOnLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idOnText.setTextColor(Color.parseColor("#1B1C1F"));
                        paZaLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paZaText.setTextColor(Color.parseColor("#1B1C1F"));
                    }
                    if (sortPopup.isShowing()) {
                        sortPopup.dismiss();
                    }

                    adapter.setProperties(sortProperties(adapter.getProperties(), sortMode));
                    adapter.notifyDataSetChanged();
                    KeyboardUtils.hideKeyboard(activity);
                    break;
                // Address Z to A option, mode 3, with the same toggle back to mode 2.
                case R.id.ll_pa_za:
                    if (sortMode == 3) {
                        sortMode = 2;
                        sortButton.setBackgroundResource(R.mipmap.sort);
                        paZaLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paZaText.setTextColor(Color.parseColor("#1B1C1F"));
                    } else {
                        sortMode = 3;
                        sortButton.setBackgroundResource(R.mipmap.sorted);
                        paZaLayout.setBackgroundColor(Color.parseColor("#FF6D38"));
                        paZaText.setTextColor(Color.parseColor("#FFFFFF"));
                        paAzLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        paAzText.setTextColor(Color.parseColor("#1B1C1F"));
                        idNoLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idNoText.setTextColor(Color.parseColor("#1B1C1F"));
                        idOnLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
                        idOnText.setTextColor(Color.parseColor("#1B1C1F"));
                    }
                    if (sortPopup.isShowing()) {
                        sortPopup.dismiss();
                    }

                    adapter.setProperties(sortProperties(adapter.getProperties(), sortMode));
                    adapter.notifyDataSetChanged();
                    KeyboardUtils.hideKeyboard(activity);
                    break;
            }
        }
    };

    // Pull refresh listener
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        // Runs on every pull and after startRefreshing. It stamps the header time, then loads at
        // once if requestPermissions has just seen both permissions granted. Otherwise it checks
        // both itself and asks the user to open settings if either is denied.
        @Override
        public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
            updateLastUpdatedLabel(refreshView, true, false);
            // checkPermissions is a one-shot bypass: requestPermissions sets it to false after
            // finding both granted, and it is set back to true here so later refreshes check
            // again.
            if (!checkPermissions) {
                loadProperties();
                checkPermissions = true;
                return;
            }

            // Anything other than PERMISSION_DENIED counts as granted; both must pass to load
            // without a prompt.
            if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_DENIED) {
                if (ContextCompat.checkSelfPermission(activity, permissions[1]) != PackageManager.PERMISSION_DENIED) {
                    loadProperties();
                } else {
                    // Cancel still loads the properties, only without calendar access. Setting
                    // ends the refresh animation and opens the app's settings page, and
                    // onActivityResult restarts the refresh if the user comes back with both
                    // granted.
                    final CustomDialog dialog = new CustomDialog(activity);
                    dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.cus_dialog_layout_btn_cancel:
                                    dialog.dismiss();
                                    loadProperties();
                                    break;
                                case R.id.cus_dialog_layout_btn_yes:
                                    refreshView.onRefreshComplete();
                                    dialog.dismiss();
                                    openAppSettings();
                                    break;
                            }
                        }
                    });

                    dialog.show();
                    dialog.setContent("The current application lacks calendar permissions.Click setting to open calendar permissions.",
                            "Setting", activity.getString(R.string.cancel));
                }
            } else {
                // Same prompt as above, reached when the first permission is denied, whatever the
                // state of the second.
                final CustomDialog dialog = new CustomDialog(activity);
                dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.cus_dialog_layout_btn_cancel:
                                dialog.dismiss();
                                loadProperties();
                                break;
                            case R.id.cus_dialog_layout_btn_yes:
                                refreshView.onRefreshComplete();
                                dialog.dismiss();
                                openAppSettings();
                                break;
                        }
                    }
                });

                dialog.show();
                dialog.setContent("The current application lacks calendar permissions.Click setting to open calendar permissions.",
                        "Setting", activity.getString(R.string.cancel));
            }
        }
    };

    // click listener to start the property detail activity
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Opens the tapped property's detail screen; it is started through the activity with code
        // 101, so any result reaches the activity rather than this fragment's onActivityResult.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent i = new Intent(activity, PropertyDetailActivity.class);
            // The pull-to-refresh list puts its header row above the adapter rows, so the adapter
            // index is position minus one; the third property shown has position 3 and index 2.
            i.putExtra("property_model", adapter.getProperties().get(position - 1));

            activity.startActivityForResult(i, 101);
        }
    };

    // load properties from the database
    private void loadFromDatabase(){
        // Fills the master list from the cache with only the rows saved under the current user
        // email; it does not touch the adapter, so callers run refreshList afterwards.
        DbUtils db = DbHelper.getDbUtils(activity);
        // Cleared first, so a DbException or an empty cache leaves an empty list rather than the
        // previous rows.
        properties.clear();

        try {
            List<PropertyModel> list = db.findAll(Selector.from(PropertyModel.class).where("user_email", "=", PrefsUtils.getPref("user_email", "")));
            if(list != null && list.size() > 0){
                properties.addAll(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // save properties loaded from the api to the database
    private void saveToDatabase(){
        // Replaces the user's cached rows with the freshly parsed list and keeps the device
        // calendar in step. Matched rows carry over their synced time and event id, changed or new
        // deadlines get a new event, and events of cached rows no longer in the list are deleted.
        // Example: cached A (event 7) and C (event 9), new list A and B. A keeps event 7 if its
        // deadline is unchanged, B gets a new event if it has a deadline, and event 9 is deleted.
        DbUtils db = DbHelper.getDbUtils(activity);
        try {
            // An empty API result skips all calendar work and deletes the user's cached rows with
            // one SQL statement keyed on the stored user email.
            if(properties.size() > 0){
                // load properties from the database
                List<PropertyModel> oldList = db.findAll(Selector.from(PropertyModel.class).where("user_email", "=", PrefsUtils.getPref("user_email", "")));

                // create or update the event associated with the property's inspection deadline
                int propertyCount = properties.size();
                // -1 means there is no calendar to use, because a permission is missing or
                // CalendarHelper found none; each addEvent call below requires calendarId >= 0.
                int calendarId = -1;
                if(ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED){
                    calendarId = CalendarHelper.getCalendarId(activity);
                    if(calendarId == -1){
                        ToastUtils.showLongToast(activity, CalendarHelper.noCalendarMessage);
                    }
                }

                // With cached rows present, each new item is matched by submission id; otherwise
                // every item with a deadline is treated as new.
                if(oldList != null && oldList.size() > 0){
                    int oldListSize = oldList.size();
                    for (int i = 0; i < propertyCount; i++) {
                        PropertyModel item = properties.get(i);
                        // Scans the cached rows from the end and stops at the first match, so if
                        // two cached rows share a submission id, the later one supplies the synced
                        // time and event id. j ends at -1 when no cached row matches.
                        int j = oldListSize - 1;
                        for (; j >= 0; j--) {
                            if(item.getPropertySubmissionId().equals(oldList.get(j).getPropertySubmissionId())){
                                item.setSyncedTime(oldList.get(j).getSyncedTime());
                                // Kept unless an event is added below, so a row refreshed without
                                // calendar access still knows its event.
                                item.setEventId(oldList.get(j).getEventId());

                                // Calendar work needs a calendar found above and both permissions
                                // still granted; without them, the event id copied just above
                                // stays as it was.
                                if(calendarId >= 0){
                                    if(ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                                            ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED){
                                        if(!TextUtils.isEmpty(item.getInspectionDeadline())){
                                            // An old event id of 0 means the cached row never got
                                            // an event, so one is added now. A non-zero id is
                                            // replaced only when the deadline text differs: the
                                            // old event is deleted and the new event's id is
                                            // stored.
                                            if(oldList.get(j).getEventId() != 0){
                                                // if the old time and new time are inconsistent, then update the event
                                                if(!item.getInspectionDeadline().equals(oldList.get(j).getInspectionDeadline())) {
                                                    CalendarHelper.deleteEvent(activity, oldList.get(j).getEventId());

                                                    long eventId = CalendarHelper.addEvent(activity, calendarId,
                                                            item.getPropertyAddress(),
                                                            String.format(CalendarHelper.addressDeadlineFormat, item.getPropertyAddress(), item.getInspectionDeadline()),
                                                            item.getInspectionDeadline());
                                                    item.setEventId(eventId);
                                                }else{
                                                    item.setEventId(oldList.get(j).getEventId());
                                                }
                                            }else{
                                                long eventId = CalendarHelper.addEvent(activity, calendarId,
                                                        item.getPropertyAddress(),
                                                        String.format(CalendarHelper.addressDeadlineFormat, item.getPropertyAddress(), item.getInspectionDeadline()),
                                                        item.getInspectionDeadline());
                                                item.setEventId(eventId);
                                            }
                                        }
                                    }
                                }

                                // The expanded flag serves here as a matched mark on the cached
                                // row; the loop below deletes the events of cached rows whose flag
                                // is still false.
                                oldList.get(j).setExpanded(true);
                                break;
                            }
                        }
                        // A property new to the cache gets its event as on a first load.
                        if(j < 0 && calendarId >= 0 && !TextUtils.isEmpty(item.getInspectionDeadline())){
                            item.setEventId(CalendarHelper.addEvent(activity, calendarId,
                                    item.getPropertyAddress(),
                                    String.format(CalendarHelper.addressDeadlineFormat, item.getPropertyAddress(), item.getInspectionDeadline()),
                                    item.getInspectionDeadline()));
                        }
                    }

                    // A cached row with its flag still unset had no match in the new list, so its
                    // calendar event, if it has one, is deleted; this runs even when calendarId is
                    // -1.
                    for (int i = oldListSize - 1; i >= 0; i--) {
                        PropertyModel item = oldList.get(i);
                        if(!item.getExpanded()){
                            if(item.getEventId() != 0){
                                CalendarHelper.deleteEvent(activity, item.getEventId());
                            }
                        }
                    }

                }else{
                    // First load for this user, or an empty cache: events are created for every
                    // item with a deadline, under the same calendar and permission conditions as
                    // above.
                    if(calendarId >= 0){
                        if(ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED){
                            for (int i = 0; i < propertyCount; i++) {
                                PropertyModel item = properties.get(i);
                                if(!TextUtils.isEmpty(item.getInspectionDeadline())){
                                    long eventId = CalendarHelper.addEvent(activity, calendarId,
                                            item.getPropertyAddress(),
                                            String.format(CalendarHelper.addressDeadlineFormat, item.getPropertyAddress(), item.getInspectionDeadline()),
                                            item.getInspectionDeadline());
                                    item.setEventId(eventId);
                                }
                            }
                        }
                    }
                }

                // delete old list, saving new list
                db.deleteAll(oldList);
                db.saveAll(properties);
            }else {
                // The table name is the model's full class name with dots replaced by underscores,
                // which is how the database library names entity tables.
                db.execNonQuery(new SqlInfo("DELETE FROM com_mirivik_contractor_model_PropertyModel WHERE user_email = ? ", PrefsUtils.getPref("user_email", "")));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // refresh list
    private void refreshList(){
        // Redraws from the adapter's data and ends the pull-to-refresh animation.
        adapter.notifyDataSetChanged();
        listView.onRefreshComplete();
    }

    /**
     * Sets the default order. When the popup exists, it also clears the sort button's sorted icon
     * and every option highlight; before the popup is first shown, those views are still null.
     */
    private void resetSortViews() {
        sortMode = 0;

        if (sortPopup != null) {
            sortButton.setBackgroundResource(R.mipmap.sort);
            idOnLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
            idOnText.setTextColor(Color.parseColor("#1B1C1F"));
            idNoLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
            idNoText.setTextColor(Color.parseColor("#1B1C1F"));
            paAzLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
            paAzText.setTextColor(Color.parseColor("#1B1C1F"));
            paZaLayout.setBackgroundColor(Color.parseColor("#E7E9F5"));
            paZaText.setTextColor(Color.parseColor("#1B1C1F"));
        }
    }

    // show sort popup view
    private void showSortWindow(){
        // Builds the popup once and binds the four option views that clickListener and
        // resetSortViews use; the layout is inflated without a parent because the popup window
        // holds it.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_sort_window, null);

        idOnLayout = (LinearLayout) contentView.findViewById(R.id.ll_id_on);
        idOnLayout.setOnClickListener(clickListener);

        idNoLayout = (LinearLayout) contentView.findViewById(R.id.ll_id_no);
        idNoLayout.setOnClickListener(clickListener);

        paAzLayout = (LinearLayout) contentView.findViewById(R.id.ll_pa_az);
        paAzLayout.setOnClickListener(clickListener);

        paZaLayout = (LinearLayout) contentView.findViewById(R.id.ll_pa_za);
        paZaLayout.setOnClickListener(clickListener);

        idOnText = (TextView) contentView.findViewById(R.id.tv_id_on);
        idNoText = (TextView) contentView.findViewById(R.id.tv_id_no);
        paAzText = (TextView) contentView.findViewById(R.id.tv_pa_az);
        paZaText = (TextView) contentView.findViewById(R.id.tv_pa_za);
        sortPopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setTouchable(true);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            sortPopup.setFocusable(true);
        }else{
            sortPopup.setFocusable(false);
        }

        // On older platforms a PopupWindow only closes on an outside touch when it has a
        // background drawable, so an empty one is set alongside setOutsideTouchable.
        sortPopup.setBackgroundDrawable(new BitmapDrawable());
        sortPopup.showAsDropDown(sortLayout);
    }

    /**
     * Sort property list in place
     * PA stands for PROPERTY ADDRESS
     * <p/>
     * 1 inspection deadline, latest first
     * 2 and default: inspection deadline, earliest first
     * 3 PA Z to A
     * 4 PA A to Z
     *
     * @param properties list to sort
     * @param mode sort mode
     */
    private List<PropertyModel> sortProperties(List<PropertyModel> properties, int mode) {
        // Each case sorts the given list in place with Collections.sort and returns that same
        // list, so callers can pass the master list or the adapter's list and get it back
        // reordered. Collections.sort is stable, so rows with equal keys keep their previous
        // relative order.
        switch (mode) {
            case 1:
                Collections.sort(properties, new Comparator<PropertyModel>() {
                    public int compare(PropertyModel model1, PropertyModel model2) {
                        // Deadlines are stored as MM/dd/yyyy, which does not sort as plain text,
                        // so both sides are parsed and rewritten year first before the string
                        // compare. As text, 12/01 of one year sorts after 01/15 of the next;
                        // rewritten as yyyy/MM/dd/, the earlier year comes first. The formats are
                        // created per comparison, so no instance is shared.
                        final SimpleDateFormat MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");
                        final SimpleDateFormat YYYY_MM_DD_FORMATTER = new SimpleDateFormat("yyyy/MM/dd/");
                        try {
                            // Comparing model2 against model1 reverses the order, so the latest
                            // deadline comes first.
                            return YYYY_MM_DD_FORMATTER.format(MM_DD_YYYY.parse(model2.getInspectionDeadline())).compareTo(YYYY_MM_DD_FORMATTER.format(MM_DD_YYYY.parse(model1.getInspectionDeadline())));
                        } catch (ParseException e) {
                            // An empty or unreadable deadline lands here; empty values are
                            // replaced by a fixed placeholder and the raw strings are compared,
                            // reversed as above.
                            e.printStackTrace();
                            String a = model1.getInspectionDeadline();
                            String b = model2.getInspectionDeadline();
                            if (TextUtils.isEmpty(a)) {
                                a = "1970/01/01";
                            }
                            if (TextUtils.isEmpty(b)) {
                                b = "1970/01/01";
                            }
                            return b.compareTo(a);
                        }
                    }
                });
                break;
            case 2:
                Collections.sort(properties, new Comparator<PropertyModel>() {
                    public int compare(PropertyModel model1, PropertyModel model2) {
                        final SimpleDateFormat MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");
                        final SimpleDateFormat YYYY_MM_DD_FORMATTER = new SimpleDateFormat("yyyy/MM/dd/");

                        try {
                            // Same parse and rewrite as mode 1 with the operands in natural order,
                            // so the earliest deadline comes first.
                            return YYYY_MM_DD_FORMATTER.format(MM_DD_YYYY.parse(model1.getInspectionDeadline())).compareTo(YYYY_MM_DD_FORMATTER.format(MM_DD_YYYY.parse(model2.getInspectionDeadline())));
                        } catch (ParseException e) {
                            e.printStackTrace();

                            String a = model1.getInspectionDeadline();
                            String b = model2.getInspectionDeadline();
                            if (TextUtils.isEmpty(a)) {
                                a = "1970/01/01";
                            }
                            if (TextUtils.isEmpty(b)) {
                                b = "1970/01/01";
                            }
                            return a.compareTo(b);
                        }
                    }
                });
                break;
            // Address orders ignore case, so addresses differing only in letter case compare equal
            // and keep their previous relative order.
            case 3:
                Collections.sort(properties, new Comparator<PropertyModel>() {
                    public int compare(PropertyModel model1, PropertyModel model2) {
                        return model2.getPropertyAddress().compareToIgnoreCase(model1.getPropertyAddress());
                    }
                });
                break;
            case 4:
                Collections.sort(properties, new Comparator<PropertyModel>() {
                    public int compare(PropertyModel model1, PropertyModel model2) {
                        return model1.getPropertyAddress().compareToIgnoreCase(model2.getPropertyAddress());
                    }
                });
                break;
            // Mode 0 and any other unlisted value land here and sort exactly like mode 2.
            default:
                Collections.sort(properties, new Comparator<PropertyModel>() {
                    public int compare(PropertyModel model1, PropertyModel model2) {
                        final SimpleDateFormat MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");
                        final SimpleDateFormat YYYY_MM_DD_FORMATTER = new SimpleDateFormat("yyyy/MM/dd/");

                        try {
                            return YYYY_MM_DD_FORMATTER.format(MM_DD_YYYY.parse(model1.getInspectionDeadline())).compareTo(YYYY_MM_DD_FORMATTER.format(MM_DD_YYYY.parse(model2.getInspectionDeadline())));
                        } catch (ParseException e) {
                            e.printStackTrace();

                            String a = model1.getInspectionDeadline();
                            String b = model2.getInspectionDeadline();
                            if (TextUtils.isEmpty(a)) {
                                a = "1970/01/01";
                            }
                            if (TextUtils.isEmpty(b)) {
                                b = "1970/01/01";
                            }
                            return a.compareTo(b);
                        }
                    }
                });
                break;
        }

        return properties;
    }

    private void updateLastUpdatedLabel(PullToRefreshBase<ListView> refreshView, boolean includeStart, boolean includeEnd) {
        // Formats the current time as a time of day only; passing includeStart true and includeEnd
        // false sets the label on the top loading header, which is the one pull-from-start uses.
        String currentTime = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        refreshView.getLoadingLayoutProxy(includeStart, includeEnd).setLastUpdatedLabel(currentTime);
    }

    //open permission settings
    private void openAppSettings(){
        // Opens the system details page for this app's package so the user can grant permissions
        // there; it is started from the fragment, so the 103 result comes back to this fragment's
        // onActivityResult.
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        localIntent.setData(uri);
        startActivityForResult(localIntent, 103);
    }

    // request android api permissions
    private void requestPermissions(){
        // Only called from onCreateView on API 23 and above, where permissions are granted at
        // runtime. Denied ones are requested with code 102 through the activity, so the answer is
        // delivered to the activity. When none are denied, the refresh starts here after 800 ms.
        List<String> ungrantedPermissions = new ArrayList<>();
        for (String item : permissions) {
            if (ContextCompat.checkSelfPermission(activity, item) == PackageManager.PERMISSION_DENIED) {
                ungrantedPermissions.add(item);
            }
        }

        if (ungrantedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), 102);
        }else{
            // Lets the next onRefresh skip its own check, since both permissions were just seen
            // granted.
            checkPermissions = false;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRefreshing();
                }
            }, 800);
        }
    }

    // load properties categories from the api
    private void loadCategories() {
        // Fetches the category list on each connected onCreateView and stores the raw response
        // text in preferences under categories; on an error, the client's shared handler runs and
        // nothing is stored.
        final ApiClient<String> client = new ApiClient();
        String url = String.format("%s/API/Properties/Categories",
                PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"));

        // Each request gets a new random tag that overwrites requestTag, so onDestroy can cancel
        // only whichever of this and loadProperties started last.
        requestTag = UUID.randomUUID().toString().replace("-", "");
        client.get(String.class, url, requestTag, 2, new ApiClient.ResponseCallback<String>() {
            @Override
            public void onError(VolleyError e) {
                client.handleError(e, activity);
            }

            @Override
            public void onSuccess(String data) {
                PrefsUtils.putPref("categories", data);
            }
        });
    }

    // load properties from the api and store them to the database
    private void loadProperties(){
        // Called from onRefresh. It resets sorting first, so after loading, the list shows in the
        // order the API returned it with no option highlighted.
        activity.updateWifiTip();

        // restore the initial state of the properties sort
        resetSortViews();

        final ApiClient<String> client = new ApiClient();
        String url = String.format("%s/API/Properties", PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"));

        requestTag = UUID.randomUUID().toString().replace("-", "");
        client.get(String.class, url, requestTag, 2, new ApiClient.ResponseCallback<String>() {
            @Override
            public void onError(VolleyError e) {
                // On failure the refresh animation ends and the list keeps what it showed before;
                // the cache is not reloaded here.
                listView.onRefreshComplete();
                client.handleError(e, activity);
            }

            @Override
            public void onSuccess(String data) {
                parseProperties(data);
            }
        });
    }

    // parse JSONArray
    private void parseProperties(String data) {
        // Cleared before parsing. A failed parse shows the cached rows again instead.
        properties.clear();
        // Each array element becomes a model; missing keys give optString's empty string and
        // optBoolean's false rather than an exception.
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                PropertyModel item = new PropertyModel();
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                item.setPropertyAddress(jsonObject.optString("PropertyAddress"));
                item.setInspectionDeadline(DateUtil.stripTime(jsonObject.optString("InspectionDeadline")));
                item.setNotify(jsonObject.optBoolean("Notify"));
                item.setPropertySubmissionId(jsonObject.optString("PropertySubmissionId"));
                item.setCompletionDate(DateUtil.stripTime(jsonObject.optString("ActualMoveInDate")));
                item.setImageUrl(jsonObject.optString("PhotoUrl"));
                // Stamping the current user email lets the user_email queries in loadFromDatabase
                // and saveToDatabase find these rows.
                item.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                // Starts empty; saveToDatabase copies the cached value over it for rows it can
                // match by submission id.
                item.setSyncedTime("");

                properties.add(item);
            }
            // Only a whole list replaces the user's cached rows.
            saveToDatabase();
        } catch (JSONException e) {
            // A JSONException drops everything parsed so far and reloads this user's cached rows
            // in its place.
            e.printStackTrace();
            loadFromDatabase();
        } finally {
            // Runs on success and on a parse failure alike, so the list redraws and the refresh
            // animation ends once a response has arrived.
            refreshList();
        }
    }

    // Search for a property containing the keyword
    private List<PropertyModel> filterProperties(String string){
        // Case-insensitive substring match on the deadline text or the address, over the full
        // master list. An empty query matches every row, so clearing the field shows everything
        // again; the query main matches an address containing Main.
        List<PropertyModel> list = new ArrayList<>();
        for (PropertyModel model : properties) {
            if (model.getInspectionDeadline().toLowerCase().contains(string.toLowerCase()) || model.getPropertyAddress().toLowerCase().contains(string.toLowerCase())) {
                list.add(model);
            }
        }

        return list;
    }

    /**
     * Inflates the layout only the first time and reuses it if the view is recreated, then rebinds
     * views and listeners on each call. With a connection, the first load starts as a refresh and
     * categories are fetched; offline, the cached rows are shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_property, container, false);
        }

        searchLayout = (RelativeLayout) rootView.findViewById(R.id.rl_property_list_search);
        searchCancelLayout = (LinearLayout) rootView.findViewById(R.id.ll_property_list_search_and_cancel);
        searchEdit = (ClearEditText) rootView.findViewById(R.id.et_property_list_search);
        cancelText = (TextView) rootView.findViewById(R.id.tv_property_list_cancel);
        searchLayout.setOnClickListener(clickListener);
        cancelText.setOnClickListener(clickListener);

        sortButton = (ImageView) rootView.findViewById(R.id.iv_sort);
        sortButton.setOnClickListener(clickListener);
        sortLayout = (LinearLayout) rootView.findViewById(R.id.ll_sort);

        // input listener
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters the master list and applies the current sort mode, so
                // search results keep the chosen order.
                List<PropertyModel> searchResult = filterProperties(s.toString());
                adapter.setProperties(sortProperties(searchResult, sortMode));
                adapter.notifyDataSetChanged();
            }
        });

        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change, including the start of a scroll, closes the keyboard.
                KeyboardUtils.hideKeyboard(activity);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


        // The adapter starts on the master list; later searches, sorts and cancels hand it lists
        // through setProperties.
        adapter = new PropertyAdapter(activity, properties);
        listView.setAdapter(adapter);

        if(NetworkUtils.isNetworkConnected()){
            // Below API 23, permissions are granted at install, so the refresh starts after 1000
            // ms without a runtime request.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshing();
                    }
                }, 1000);
            }else{
                requestPermissions();
            }

            loadCategories();
        }else{
            // Offline: no API call and no categories request; only this user's cached rows are
            // shown.
            loadFromDatabase();
            refreshList();
        }

        return rootView;
    }

    /**
     * start refreshing
     */
    public void startRefreshing() {
        // Does nothing until onCreateView has bound the list. Otherwise it puts the list into its
        // refreshing state, and the library then calls refreshListener.
        if (listView != null) {
            listView.setRefreshing(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings page opened by openAppSettings uses 103. The refresh restarts after
        // 500 ms only if both permissions are now granted; otherwise nothing happens.
        if (requestCode == 103 &&
                ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRefreshing();
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels only the most recent request, the one whose tag requestTag still holds.
        if (requestTag != null) {
            RequestManager.getInstance().cancelByTag(requestTag);
        }

        // A sort popup still on screen is dismissed before the fragment goes away.
        if(sortPopup != null && sortPopup.isShowing()){
            sortPopup.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume as well as in loadProperties, so the activity's Wi-Fi tip is updated
        // when the user returns from the detail or settings screens.
        activity.updateWifiTip();
    }
}
