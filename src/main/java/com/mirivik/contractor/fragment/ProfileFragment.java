/*
 * Shows the signed-in user's name and email above a six-entry menu and handles taps on that menu.
 * onCreateView inflates the layout once and reuses it, fills the email from stored preferences and
 * builds the menu with buildMenuItems. When the network is connected it fetches the profile;
 * saveProfile writes the response to preferences, and the name line is then rebuilt from those
 * preferences. Three entries open activities, two toggle a boolean preference, and logout asks for
 * confirmation before ending the session and returning to the login screen. onResume re-reads the
 * name from preferences, so a name saved elsewhere shows when the user comes back.
 */
package com.mirivik.contractor.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mirivik.contractor.AboutActivity;
import com.mirivik.contractor.ChangePasswordActivity;
import com.mirivik.contractor.LoginActivity;
import com.mirivik.contractor.MyProfileActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.adapter.ProfileAdapter;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Kept across onCreateView calls so the layout is inflated only once per fragment instance;
     * the views, adapter and listener are still rebound on each call.
     */
    private View rootView;
    private TextView nameView;
    private TextView emailView;
    private ListView itemsList;
    private ProfileAdapter adapter;
    /**
     * Captured in onCreateView and used by the click handlers, logout and error handling, so none
     * of those may run before the view is created.
     */
    private FragmentActivity activity;
    private String requestTag;

    /**
     * Each entry maps "icon" to a drawable id and "profile_item_name" to a label. The click
     * listener switches on the icon id, so every icon here must be distinct and must match a case
     * there. List order is display order.
     */
    private List<Map<String, Object>> buildMenuItems() {
        List<Map<String, Object>> itemList = new ArrayList<>(5);

        // my profile item
        Map<String, Object> myProfileItem = new HashMap<>(2);
        myProfileItem.put("icon", R.mipmap.my_profile);
        myProfileItem.put("profile_item_name", getString(R.string.profile_item_name_my_profile));
        itemList.add(myProfileItem);

        // change password item
        Map<String, Object> changePasswordItem = new HashMap<>(2);
        changePasswordItem.put("icon", R.mipmap.lock);
        changePasswordItem.put("profile_item_name", getString(R.string.profile_item_name_change_password));
        itemList.add(changePasswordItem);

        // wifi item
        Map<String, Object> wifiItem = new HashMap<>(2);
        wifiItem.put("icon", R.mipmap.wifi);
        wifiItem.put("profile_item_name", getString(R.string.profile_item_name_wifi));
        itemList.add(wifiItem);

        // save photo to album item
        Map<String, Object> autoSavePhotoToAlbumItem = new HashMap<>(2);
        autoSavePhotoToAlbumItem.put("icon", R.mipmap.save);
        autoSavePhotoToAlbumItem.put("profile_item_name", getString(R.string.setting_auto_save_to_photo_album));
        itemList.add(autoSavePhotoToAlbumItem);

        // about item
        Map<String, Object> aboutItem = new HashMap<>(2);
        aboutItem.put("icon", R.mipmap.hpa);
        aboutItem.put("profile_item_name", getString(R.string.profile_item_name_about));
        itemList.add(aboutItem);

        // logout item
        Map<String, Object> logoutItem = new HashMap<>(2);
        logoutItem.put("icon", R.mipmap.logout);
        logoutItem.put("profile_item_name", getString(R.string.profile_item_name_logout));
        itemList.add(logoutItem);

        return itemList;
    }

    /**
     * The session-end request is queued and the local logged-in flag is cleared first, then
     * notifications are cancelled. The login screen is started and the host activity is finished,
     * so Back does not lead back into the signed-in screens.
     */
    private void logout() {
        endSession();
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        activity.startActivity(loginIntent);
        activity.finish();
    }

    /**
     * Sends a POST with an empty body and no request tag to the single-sign-on host's end-session
     * endpoint; both callbacks only log. The local flag is cleared right after the request is
     * queued, without waiting for a reply, so logout completes even when the server call fails.
     */
    private void endSession() {
        ApiClient<String> apiClient = new ApiClient<>();
        String url = String.format("%s/NewSecurityService/connect/endsession", PrefsUtils.getPref("sso_host", "https://webservices.portal.example"));
        Map params = new HashMap();
        apiClient.post(url, params, null, 2, new ApiClient.ResponseCallback<String>() {
            @Override
            public void onError(VolleyError error) {
                Log.d("TAG", "error:" + error.getMessage());
            }

            @Override
            public void onSuccess(String result) {
                Log.d("TAG", "response:" + result);
            }
        });

        PrefsUtils.putPref("user_has_logined", false);
    }

    /**
     * Each call generates a new random tag. The response is stored first and the name is then read
     * back from preferences, so the screen shows what was saved: FirstName "Ana" and LastName
     * "Lee" display as "Ana Lee". Failures are handed to ApiClient.handleError with the host
     * activity.
     */
    private void loadProfile() {
        final ApiClient apiClient = new ApiClient<>();

        String url = String.format("%s/API/Profiles", PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"));
        requestTag = UUID.randomUUID().toString().replace("-", "");
        apiClient.get(String.class, url, requestTag, 2, new ApiClient.ResponseCallback<String>() {

            @Override
            public void onSuccess(String response) {
                saveProfile(response);
                nameView.setText(String.format("%s %s", PrefsUtils.getPref("first_name", ""), PrefsUtils.getPref("last_name", "")));
            }

            @Override
            public void onError(VolleyError error) {
                apiClient.handleError(error, activity);
            }
        });
    }

    /**
     * optString returns "" for missing keys. For a JSON null, Android's optString returns the text
     * "null", which the CompanyName check turns into "". All four values are written in one
     * putPrefs call. On malformed JSON the stack trace is printed, nothing is stored and the
     * previously saved name stays.
     */
    private void saveProfile(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Map<String, Object> params = new HashMap<>(4);
            params.put("first_name", jsonObject.optString("FirstName"));
            params.put("last_name", jsonObject.optString("LastName"));
            params.put("phone", jsonObject.optString("Phone"));
            params.put("company_name", "null".equals(jsonObject.optString("CompanyName")) ? "" : jsonObject.optString("CompanyName"));
            PrefsUtils.putPrefs(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // If the fragment's view is created again, for example when it returns from the back
        // stack, the existing layout is reused instead of being inflated again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        }

        nameView = (TextView) rootView.findViewById(R.id.tv_profile_name);
        emailView = (TextView) rootView.findViewById(R.id.tv_profile_email);
        // The default "" leaves the email blank when no user email is stored.
        emailView.setText(PrefsUtils.getPref("user_email", "").toString());


        itemsList = (ListView) rootView.findViewById(R.id.lv_profile_items);
        adapter = new ProfileAdapter(activity, buildMenuItems());
        itemsList.setAdapter(adapter);

        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                final Map<String, Object> itemMap = adapter.getItemMap(position);
                boolean isStatusSelected;
                // The clicked row is identified by its icon resource id, unboxed from the item
                // map.
                switch ((Integer) itemMap.get("icon")) {
                    case R.mipmap.my_profile:
                        intent.setClass(activity, MyProfileActivity.class);
                        activity.startActivity(intent);
                        break;
                    case R.mipmap.lock:
                        intent.setClass(activity, ChangePasswordActivity.class);
                        activity.startActivity(intent);
                        break;
                    case R.mipmap.wifi:
                        // The toggle state lives on the row's iv_setting selected flag. It is
                        // flipped and the new value is persisted: an unselected row becomes
                        // selected and stores only_wifi = true.
                        ImageView wifiSetting = (ImageView) view.findViewById(R.id.iv_setting);
                        isStatusSelected = !wifiSetting.isSelected();
                        wifiSetting.setSelected(isStatusSelected);
                        PrefsUtils.putPref("only_wifi", wifiSetting.isSelected());
                        break;
                    case R.mipmap.save:
                        // Same flip-and-persist toggle as the wifi row, stored under save_photo.
                        ImageView autoSavePhotoToAlbum = (ImageView) view
                                .findViewById(R.id.iv_setting);
                        isStatusSelected = !autoSavePhotoToAlbum.isSelected();
                        autoSavePhotoToAlbum.setSelected(isStatusSelected);
                        PrefsUtils.putPref("save_photo", autoSavePhotoToAlbum.isSelected());
                        break;
                    case R.mipmap.hpa:
                        intent.setClass(activity, AboutActivity.class);
                        activity.startActivity(intent);
                        break;
                    case R.mipmap.logout:
                        // Only the yes button calls logout; cancel just dismisses the dialog and
                        // leaves the session intact.
                        final com.alderen.mobile.android.lib.view.CustomDialog dialog = new com.alderen.mobile.android.lib.view.CustomDialog(activity);
                        dialog.setOnDialogClickListener(new com.alderen.mobile.android.lib.view.CustomDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.cus_dialog_layout_btn_cancel:
                                        dialog.dismiss();
                                        break;
                                    case R.id.cus_dialog_layout_btn_yes:
                                        dialog.dismiss();
                                        logout();
                                        break;
                                }
                            }
                        });
                        dialog.show();
                        dialog.setContent(activity.getString(R.string.logout_content), activity.getString(R.string.ok), activity.getString(R.string.cancel));
                        break;

                }
            }
        });

        // Offline, no request is made and the name comes only from stored preferences through
        // onResume.
        if (NetworkUtils.isNetworkConnected()) {
            loadProfile();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // onResume runs after onCreateView, so the stored name appears at once and is replaced if
        // loadProfile succeeds later.
        nameView.setText(String.format("%s %s", PrefsUtils.getPref("first_name", ""), PrefsUtils.getPref("last_name", "")));
        super.onResume();
    }
}
