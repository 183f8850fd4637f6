/*
 * Runs the sign-in screen: it checks input and connectivity, calls ApiClient.login, and on success
 * stores the token, the login time and the credentials in prefs before opening MainActivity.
 * onCreate first fills the views and then asks for runtime permissions. The image loader is set up
 * only once the permissions are held, either directly or from onRequestPermissionsResult. A config
 * dialog switches between three server settings and drops the local tables whenever the choice
 * changes. Each login request carries a random tag, which onDestroy uses to cancel it.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;

import com.android.volley.VolleyError;
import com.mirivik.contractor.config.ConfigValues;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.StringUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.mirivik.contractor.view.ClearEditText;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.imageloader.CacheFileNameGenerator;
import com.alderen.mobile.android.lib.imageloader.ImageDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alderen.mobile.android.lib.imageloader.LimitedDiskCache;
import com.alderen.mobile.android.lib.imageloader.LimitedMemoryCache;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.alderen.mobile.android.lib.view.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private long lastBackPressTime;

    private ClearEditText emailField;
    private ClearEditText passwordField;
    private LoadingDialog progressDialog;
    private String requestTag;

    /**
     * Only the first two entries of ConfigValues.permissions are requested here.
     */
    private static final String[] PERMISSIONS = {ConfigValues.permissions[0], ConfigValues.permissions[1]};

    private void initViews() {
        emailField = (ClearEditText) findViewById(R.id.login_layout_et_email);
        passwordField = (ClearEditText) findViewById(R.id.login_layout_et_password);
        progressDialog = new LoadingDialog(this);
        // A stored email is prefilled and focus moves to the password field; with no stored email
        // the email field gets focus.
        if ("".equals(PrefsUtils.getPref("user_email", ""))) {
            emailField.requestFocus();
        } else {
            emailField.setText(PrefsUtils.getPref("user_email", "").toString());
            passwordField.requestFocus();
        }
    }

    private void attemptLogin() {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastUtils.showShortToast(this, R.string.no_network);
            return;
        }

        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();
        // Both values are trimmed first, so input of only spaces counts as empty and shows the
        // same toast.
        if ("".equals(email) || "".equals(password)) {
            ToastUtils.showShortToast(this, R.string.email_or_password_is_empty);
            return;
        }

        // The dialog is dismissed on the error paths below; on success it stays up while goToMain
        // finishes this activity, and onDestroy then dismisses it.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        // A UUID with its hyphens removed gives a 32-character hex tag that is unique to this
        // request and later passed to cancelByTag.
        requestTag = UUID.randomUUID().toString().replace("-", "");
        final ApiClient<String> apiClient = new ApiClient<>();
        apiClient.login(email, password, requestTag, new ApiClient.ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String accessToken = obj.optString("access_token");
                    String tokenType = obj.optString("token_type");
                    long expiresIn = obj.optLong("expires_in");

                    Map<String, Object> prefs = new HashMap<>();
                    // The header value joins the type and the token with a space; a type of Bearer
                    // and a token of abc give "Bearer abc".
                    prefs.put("user_access_token", String.format("%s %s", tokenType, accessToken));
                    prefs.put("expires_in", expiresIn);
                    // The login time in milliseconds is stored under the interval_days key, next
                    // to the expires_in value the server returned.
                    prefs.put("interval_days", System.currentTimeMillis());
                    prefs.put("user_has_logined", true);
                    prefs.put("user_email", email);
                    prefs.put("user_password", StringUtils.encodeBase64(password));
                    PrefsUtils.putPrefs(prefs);

                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Every notification posted by this app is cleared before the main screen
                    // opens.
                    nm.cancelAll();
                    goToMain();

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A response body that is not valid JSON hides the dialog and shows a service
                    // error instead of signing in.
                    ToastUtils.showShortToast(LoginActivity.this, R.string.service_wrong);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                apiClient.handleError(error, LoginActivity.this);
            }
        });
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("is_check", true);
        startActivity(intent);
        finish();
    }

    private void requestPermissions() {
        // Runtime permissions exist only from Android M onward; on older releases they are granted
        // at install, so the loader is set up at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                    permissionsList.add(permission);
                }
            }

            if (permissionsList.size() > 0) {
                // Only the permissions still denied are requested, with code 102, which
                // onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 102);
            } else {
                initImageLoader();
            }
        } else {
            initImageLoader();
        }
    }

    private void initImageLoader() {
        ImageLoaderConfiguration configuration = null;
        try {
            // The disk cache limit is 1024 * 1024 * 50 = 52,428,800 bytes and the memory cache
            // limit is 1024 * 1024 * 2 = 2,097,152 bytes. Tasks run in FIFO order, and the
            // downloader gets the values 5000 and 30000.
            configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .diskCache(new LimitedDiskCache(new File(PhotoFileUtils.getPicCacheDir()), new CacheFileNameGenerator(), 1024 * 1024 * 50))
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LimitedMemoryCache(1024 * 1024 * 2))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .imageDownloader(new ImageDownloader(this, 5 * 1000, 30 * 1000))
                    .build();

        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageLoader.getInstance().init(configuration);
    }

    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.login_layout_btn_login:
                attemptLogin();
                break;

            case R.id.login_layout_btn_config:
                new AlertDialog.Builder(this).setTitle("").
                        setSingleChoiceItems(ConfigValues.CONFIG_ITEMS, ((int) PrefsUtils.getPref("config", 2)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Picking the entry that is already selected changes nothing. Any
                                // other choice drops the property, make-ready, folder and image
                                // tables, so no rows loaded from the previous server remain.
                                if (which != ((int) PrefsUtils.getPref("config", 2))) {
                                    DbUtils db = DbHelper.getDbUtils(LoginActivity.this);
                                    try {
                                        db.dropTable(PropertyModel.class);
                                        db.dropTable(MakeReadyModel.class);
                                        db.dropTable(FolderModel.class);
                                        db.dropTable(ImageModel.class);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }

                                    // Each index stores its own config number together with
                                    // matching sso_host and host values, which later requests
                                    // read.
                                    switch (which) {
                                        case 0:
                                            PrefsUtils.putPref("config", 0);
                                            PrefsUtils.putPref("sso_host", "https://dev-sso.example");
                                            PrefsUtils.putPref("host", "http://dev-api.example/ContractorPortalApi");
                                            break;

                                        case 1:
                                            PrefsUtils.putPref("config", 1);
                                            PrefsUtils.putPref("sso_host", "https://staging.example");
                                            PrefsUtils.putPref("host", "https://staging.example/ContractorPortalApi");
                                            break;

                                        case 2:
                                            PrefsUtils.putPref("config", 2);
                                            PrefsUtils.putPref("sso_host", "https://services.example");
                                            PrefsUtils.putPref("host", "https://services.example/ContractorPortalApi");
                                            break;
                                    }
                                }
                            }
                        }).create().show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        RequestManager.getInstance().cancelByTag(requestTag);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The first Back press shows a toast and records the time; a second press within 2000
            // ms closes the screen. For example, presses at 0 ms and 1500 ms exit, while a press
            // at 2500 ms only shows the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showShortToast(this, R.string.exit);
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102:
                boolean allGranted = true;
                // The scan stops at the first denied permission, so the toast appears at most once
                // per result.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        ToastUtils.showLongToast(this, R.string.permission_msg);
                        // A permission denied for good is not requested again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            requestPermissions();
                        }
                        break;
                    }
                }

                // The image loader is set up only when every requested permission was granted.
                if (allGranted) {
                    initImageLoader();
                }

                break;
        }
    }

}
