/*
 * Lets the user pick one make-ready category, one location tag and one room tag from three
 * drop-down popups, then returns the chosen codes and labels to the caller. On create, categories
 * come from the server when a network is connected, or else from the JSON string cached in
 * preferences. The network path caches the raw response before parsing it, so the offline path
 * parses the same format. Parsing fills three pairs of parallel lists: labels feed the adapters
 * and models become the selections, each at the same index. btnClick builds each popup on the
 * first tap and toggles it afterwards, and Save checks that all three picks exist before it sets
 * the result and finishes.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.model.CategoryModel;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.alderen.mobile.android.lib.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFolderActivity extends Activity {

    /**
     * Anchor rows for the three popups: each popup drops down below its row and takes the row's
     * width.
     */
    private LinearLayout makeReadyLayout;
    private LinearLayout locationLayout;
    private LinearLayout roomLayout;

    private ListView makeReadyList;
    private ListView locationList;
    private ListView roomList;

    /**
     * Models and display names are kept as parallel lists, so the label at index i in
     * makeReadyNames belongs to the model at index i in makeReadyModels, and the same holds for
     * the location and room pairs; item clicks rely on this to map a tapped position back to a
     * model.
     */
    private List<CategoryModel> makeReadyModels = new ArrayList<>();
    private List<CategoryModel> locationModels = new ArrayList<>();
    private List<CategoryModel> roomModels = new ArrayList<>();
    private List<String> makeReadyNames = new ArrayList<>();
    private List<String> locationNames = new ArrayList<>();
    private List<String> roomNames = new ArrayList<>();

    private TextView makeReadyText;
    private TextView locationText;
    private TextView roomText;

    /**
     * These stay null until the user taps an item, and Save refuses to continue while any of the
     * three is null.
     */
    private CategoryModel selectedMakeReady;
    private CategoryModel selectedLocation;
    private CategoryModel selectedRoom;

    /**
     * Each popup is created on the first tap of its row and reused after that; null means it has
     * never been shown.
     */
    private PopupWindow makeReadyPopup;
    private PopupWindow locationPopup;
    private PopupWindow roomPopup;
    /**
     * Each adapter is built on the matching names list, so rows appended to that list later show
     * up after notifyDataSetChanged.
     */
    private ArrayAdapter<String> makeReadyAdapter;
    private ArrayAdapter<String> locationAdapter;
    private ArrayAdapter<String> roomAdapter;

    /**
     * Random tag of the category fetch: a UUID with its hyphens removed, 32 hex characters.
     * onDestroy uses it to cancel the request; it stays null when categories came from the cache.
     */
    private String requestTag;

    private LoadingDialog loadingDialog;

    // height of the first five items plus the dividers
    private int measureListHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there are no rows to measure, so the popup falls back to wrapping its
        // content.
        if (listAdapter == null) {
            return WindowManager.LayoutParams.WRAP_CONTENT;
        }

        int totalHeight = 0;
        // Callers use this only when the adapter has more than five items, so positions 0 to 4
        // exist; each row is built without a recycled view and measured with unspecified size to
        // get its natural height.
        for (int i = 0; i < 5; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // For example, five rows of 48 px give 240 px, and the divider height times one less than
        // the item count is added on top.
        totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
        return totalHeight;
    }

    private void loadCategories() {
        // Online, the server copy is fetched and re-cached. Offline, the last cached response is
        // used; if nothing was ever cached, the lists stay empty and the popups open with no rows.
        if (NetworkUtils.isNetworkConnected()) {
            fetchCategories();
        } else {
            loadCachedCategories();
        }
    }

    private void parseCategories(String jsonStr) {
        // All three arrays are read before any list is touched, so a response missing Categories,
        // LocationTags or RoomTags throws here and leaves every list unchanged.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray categoryArray = jsonObject.getJSONArray("Categories");
            JSONArray locationArray = jsonObject.getJSONArray("LocationTags");
            JSONArray roomArray = jsonObject.getJSONArray("RoomTags");

            // parse data
            int length = categoryArray.length();

            // Each entry becomes a model whose code is CategoryId and whose label is
            // ShortDescription; optString gives an empty string when a key is absent. Entries are
            // appended to the lists, which are never cleared first.
            for (int i = 0; i < length; i++) {
                CategoryModel categoryModel = new CategoryModel();
                categoryModel.setCode(categoryArray.optJSONObject(i).optString("CategoryId"));
                categoryModel.setLabel(categoryArray.optJSONObject(i).optString("ShortDescription"));
                makeReadyModels.add(categoryModel);
                makeReadyNames.add(categoryModel.getLabel());
            }

            // parse data
            int locationCount = locationArray.length();
            for (int i = 0; i < locationCount; i++) {
                CategoryModel categoryModel = new CategoryModel();
                // Location and room tags take TagId as their code instead of CategoryId.
                categoryModel.setCode(locationArray.optJSONObject(i).optString("TagId"));
                categoryModel.setLabel(locationArray.optJSONObject(i).optString("ShortDescription"));
                locationModels.add(categoryModel);
                locationNames.add(categoryModel.getLabel());
            }

            // parse data
            int roomCount = roomArray.length();
            for (int i = 0; i < roomCount; i++) {
                CategoryModel categoryModel = new CategoryModel();
                categoryModel.setCode(roomArray.optJSONObject(i).optString("TagId"));
                categoryModel.setLabel(roomArray.optJSONObject(i).optString("ShortDescription"));
                roomModels.add(categoryModel);
                roomNames.add(categoryModel.getLabel());
            }
        } catch (JSONException e) {
            // A malformed payload is only logged, and the screen still opens with whatever the
            // lists hold.
            e.printStackTrace();
        }
    }

    private void initViews() {
        // The loading dialog is created here, before onCreate calls loadCategories, so
        // fetchCategories can show it.
        loadingDialog = new LoadingDialog(this);
        makeReadyText = (TextView) findViewById(R.id.tv_make_ready);
        makeReadyLayout = (LinearLayout) findViewById(R.id.ll_make_ready);

        locationText = (TextView) findViewById(R.id.tv_location);
        locationLayout = (LinearLayout) findViewById(R.id.ll_location);

        roomText = (TextView) findViewById(R.id.tv_room);
        roomLayout = (LinearLayout) findViewById(R.id.ll_room);
    }

    private void cacheCategories(String rspStr) {
        // Stores the raw response string under the key that loadCachedCategories reads back.
        PrefsUtils.putPref("categories", rspStr);
    }

    private void fetchCategories() {
        final ApiClient apiClient = new ApiClient<String>();

        // The host comes from preferences, with a built-in default, and the categories endpoint
        // path is appended to it.
        final String url = String.format("%s/API/Properties/Categories", PrefsUtils.getPref("host",
                "https://webservices.portal.example/ContractorPortalApi"));

        requestTag = UUID.randomUUID().toString().replace("-", "");
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // String.class makes the body arrive as a plain string; both callbacks dismiss the loading
        // dialog first, so it closes whether the request fails or succeeds.
        apiClient.get(
                String.class,
                url,
                requestTag,
                2,
                new ApiClient.ResponseCallback<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Error reporting is handed to ApiClient with this activity as context;
                        // nothing is cached or parsed, so the lists keep their previous contents.
                        apiClient.handleError(error, NewFolderActivity.this);
                    }

                    @Override
                    public void onSuccess(String response) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Caching before parsing means that even a response parseCategories
                        // rejects is stored, and it will be parsed again on the next offline open.
                        cacheCategories(response);

                        // If a popup was already built from empty lists, the next tap on its row
                        // rebinds the adapter and calls notifyDataSetChanged, which picks up these
                        // rows.
                        parseCategories(response);
                    }
                });
    }

    private void loadCachedCategories() {
        String categoriesStr = (String) PrefsUtils.getPref("categories", "");

        // An empty string is what getPref returns when nothing has been cached, and it is skipped
        // rather than handed to the JSON parser.
        if (!"".equals(categoriesStr)) {
            parseCategories(categoriesStr);
        }
    }

    private void showMakeReadyPopup() {
        // btnClick calls this only while makeReadyPopup is null, and nothing here sets it back to
        // null, so this list is built once per screen.
        makeReadyList = new ListView(this);
        makeReadyList.setDivider(null);

        // measure(0, 0) asks for the row's unconstrained size, which becomes the list's layout
        // width.
        makeReadyLayout.measure(0, 0);
        int listWidth = makeReadyLayout.getMeasuredWidth();
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(listWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        makeReadyList.setLayoutParams(linearParams);
        makeReadyAdapter = new ArrayAdapter<String>(this, R.layout.adapter_categories, makeReadyNames);
        makeReadyList.setAdapter(makeReadyAdapter);

        makeReadyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes both the names and the models list, which relies on them
                // staying parallel; the popup closes as soon as a choice is made.
                makeReadyText.setText(makeReadyNames.get(position));
                selectedMakeReady = makeReadyModels.get(position);
                if (makeReadyPopup != null && makeReadyPopup.isShowing()) {
                    makeReadyPopup.dismiss();
                }
            }
        });

        makeReadyPopup = new PopupWindow(makeReadyList);
        // The popup width is the row's laid-out width, so the drop-down lines up under it.
        makeReadyPopup.setWidth(makeReadyLayout.getWidth());
        // With more than five entries the popup is fixed to about five rows high and the list
        // scrolls; with five or fewer it wraps. For example, 12 categories give a scrolling
        // five-row popup, while 3 give a popup exactly three rows tall.
        if (makeReadyList.getAdapter().getCount() > 5) {
            makeReadyPopup.setHeight(measureListHeight(makeReadyList));
        } else {
            makeReadyPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A background drawable combined with outside-touchable lets a tap outside the popup
        // dismiss it; the popup is made focusable only below KitKat.
        makeReadyPopup.setOutsideTouchable(true);
        makeReadyPopup.setTouchable(true);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            makeReadyPopup.setFocusable(true);
        } else {
            makeReadyPopup.setFocusable(false);
        }
        makeReadyPopup.setBackgroundDrawable(new BitmapDrawable());
        makeReadyPopup.showAsDropDown(makeReadyLayout);
    }

    private void showLocationPopup() {
        // Built the same way as the make-ready popup, but for the location row, names and
        // selection.
        locationList = new ListView(this);
        locationList.setDivider(null);

        locationLayout.measure(0, 0);
        int listWidth = locationLayout.getMeasuredWidth();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        locationList.setLayoutParams(layoutParams);
        locationAdapter = new ArrayAdapter<String>(this, R.layout.adapter_categories, locationNames);
        locationList.setAdapter(locationAdapter);

        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                locationText.setText(locationNames.get(position));
                selectedLocation = locationModels.get(position);
                if (locationPopup != null && locationPopup.isShowing()) {
                    locationPopup.dismiss();
                }
            }
        });

        locationPopup = new PopupWindow(locationList);
        locationPopup.setWidth(locationLayout.getWidth());
        if (locationList.getAdapter().getCount() > 5) {
            locationPopup.setHeight(measureListHeight(locationList));
        } else {
            locationPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        locationPopup.setOutsideTouchable(true);
        locationPopup.setTouchable(true);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            locationPopup.setFocusable(true);
        } else {
            locationPopup.setFocusable(false);
        }
        locationPopup.setBackgroundDrawable(new BitmapDrawable());
        locationPopup.showAsDropDown(locationLayout);
    }

    private void showRoomPopup() {
        // Built the same way as the make-ready popup, but for the room row, names and selection.
        roomList = new ListView(this);
        roomList.setDivider(null);

        roomLayout.measure(0, 0);
        int listWidth = roomLayout.getMeasuredWidth();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        roomList.setLayoutParams(layoutParams);
        roomAdapter = new ArrayAdapter<String>(this, R.layout.adapter_categories, roomNames);
        roomList.setAdapter(roomAdapter);

        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                roomText.setText(roomNames.get(position));
                selectedRoom = roomModels.get(position);
                if (roomPopup != null && roomPopup.isShowing()) {
                    roomPopup.dismiss();
                }
            }
        });

        roomPopup = new PopupWindow(roomList);
        roomPopup.setWidth(roomLayout.getWidth());
        if (roomList.getAdapter().getCount() > 5) {
            roomPopup.setHeight(measureListHeight(roomList));
        } else {
            roomPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        roomPopup.setOutsideTouchable(true);
        roomPopup.setTouchable(true);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            roomPopup.setFocusable(true);
        } else {
            roomPopup.setFocusable(false);
        }
        roomPopup.setBackgroundDrawable(new BitmapDrawable());
        roomPopup.showAsDropDown(roomLayout);
    }

    public void btnClick(View view) {
        // One handler serves every clickable view on the screen, and it branches on the view id.
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_make_ready:
                // The first tap builds and shows the popup, and later taps toggle it; in the
                // toggle case the adapter is re-set and notified so that names parsed after the
                // popup was built become visible.
                if (makeReadyPopup == null) {
                    showMakeReadyPopup();
                } else {
                    if (!makeReadyPopup.isShowing()) {
                        makeReadyPopup.showAsDropDown(makeReadyLayout);
                    } else {
                        makeReadyPopup.dismiss();
                    }
                    makeReadyList.setAdapter(makeReadyAdapter);
                    makeReadyAdapter.notifyDataSetChanged();
                }

                break;
            case R.id.ll_location:
                // Same lazy-build-then-toggle logic as the make-ready row.
                if (locationPopup == null) {
                    showLocationPopup();
                } else {
                    if (!locationPopup.isShowing()) {
                        locationPopup.showAsDropDown(locationLayout);
                    } else {
                        locationPopup.dismiss();
                    }
                    locationList.setAdapter(locationAdapter);
                    locationAdapter.notifyDataSetChanged();
                }

                break;
            case R.id.ll_room:
                // Same lazy-build-then-toggle logic as the make-ready row.
                if (roomPopup == null) {
                    showRoomPopup();
                } else {
                    if (!roomPopup.isShowing()) {
                        roomPopup.showAsDropDown(roomLayout);
                    } else {
                        roomPopup.dismiss();
                    }
                    roomList.setAdapter(roomAdapter);
                    roomAdapter.notifyDataSetChanged();
                }

                break;
            case R.id.btn_save:
                // Selections are checked in a fixed order, and only the first missing one is
                // reported; the screen stays open.
                if (selectedMakeReady == null) {
                    ToastUtils.showShortToast(this, R.string.please_select_make_ready);
                    break;
                }
                if (selectedLocation == null) {
                    ToastUtils.showShortToast(this, R.string.please_select_location);
                    break;
                }
                if (selectedRoom == null) {
                    ToastUtils.showShortToast(this, R.string.please_select_room);
                    break;
                }
                // The result carries codes as the id extras and labels as the name extras for the
                // three choices, with the make-ready choice sent as root_id and root_name.
                Intent intent = new Intent();
                intent.putExtra("root_id", selectedMakeReady.getCode());
                intent.putExtra("root_name", selectedMakeReady.getLabel());
                intent.putExtra("location_id", selectedLocation.getCode());
                intent.putExtra("location_name", selectedLocation.getLabel());
                intent.putExtra("room_id", selectedRoom.getCode());
                intent.putExtra("room_name", selectedRoom.getLabel());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_folder);

        initViews();
        // load categories from local or internet
        loadCategories();

        // Registers this screen in the application's activity list; onDestroy removes it again.
        ContractorApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Any showing popup is dismissed before the activity goes, so none stays attached to its
        // window.
        if (makeReadyPopup != null && makeReadyPopup.isShowing()) {
            makeReadyPopup.dismiss();
        }

        if (locationPopup != null && locationPopup.isShowing()) {
            locationPopup.dismiss();
        }

        if (roomPopup != null && roomPopup.isShowing()) {
            roomPopup.dismiss();
        }

        // Cancels any fetch still in flight, so onSuccess cannot write to this destroyed screen,
        // and so closes the loading dialog here.
        RequestManager.getInstance().cancelByTag(requestTag);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Unregisters from the application list before the superclass teardown.
        ContractorApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
