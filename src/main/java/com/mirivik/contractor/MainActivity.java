/*
 * Hosts three fragment pages in a paging container switched by a bottom radio group, and delays
 * building those pages until runtime permissions are held. onCreate binds the views, may show a
 * Wi-Fi dialog, then calls checkPermissions. The image loader and fragments are built there
 * directly when nothing is missing, or later from onRequestPermissionsResult with request code
 * 101. Tab changes set the page and the title bar and refresh the Wi-Fi tip, which a connectivity
 * receiver also refreshes between onResume and onPause. A second back press within two seconds
 * finishes the activity.
 */
package com.mirivik.contractor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.config.ConfigValues;
import com.mirivik.contractor.fragment.ProfileFragment;
import com.mirivik.contractor.fragment.PropertyFragment;
import com.mirivik.contractor.fragment.UploadedFragment;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.alderen.mobile.android.lib.adapter.FragmentAdapter;
import com.alderen.mobile.android.lib.imageloader.CacheFileNameGenerator;
import com.alderen.mobile.android.lib.imageloader.ImageDownloader;
import com.alderen.mobile.android.lib.imageloader.LimitedDiskCache;
import com.alderen.mobile.android.lib.imageloader.LimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.alderen.mobile.android.lib.view.CustomDialog;
import com.alderen.mobile.android.lib.view.CusViewPager;
import com.alderen.mobile.android.lib.view.RadioButtonPlus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

    private PropertyFragment propertyFragment;
    private UploadedFragment uploadedFragment;
    private ProfileFragment profileFragment;
    /**
     * Pages in tab order: index 0, 1 and 2 match the property, sync and profile radio buttons and
     * the selectedIndex values set in tabChangeListener.
     */
    private List<Fragment> fragments = new ArrayList<>(3);
    private TextView titleText;
    private RadioGroup tabGroup;
    private CusViewPager viewPager;
    private LinearLayout wifiTipLayout;
    private LinearLayout titleLayout;
    private RadioButtonPlus propertyRadio;
    private RadioButtonPlus syncRadio;
    private RadioButtonPlus profileRadio;
    private int selectedIndex = 0;
    /**
     * Time in ms of the back press that last showed the exit toast; it starts at 0, so the first
     * press is always outside the 2000 ms window.
     */
    private long lastBackPressTime;
    /**
     * Created in onResume on first use and reused after that, registered there and unregistered in
     * onPause.
     */
    private NetworkReceiver networkReceiver;
    /**
     * Only the first two entries of ConfigValues.permissions are requested here.
     */
    private static final String[] PERMISSIONS = {ConfigValues.permissions[0],ConfigValues.permissions[1]};

    //选中Tab
    private RadioGroup.OnCheckedChangeListener tabChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int id) {

            // The two list tabs show the title bar with their own title and refresh the Wi-Fi tip,
            // while the profile tab hides the whole title bar.
            switch (id) {
                case R.id.rbp_main_item_property:
                    selectedIndex = 0;
                    setCurrentPage(selectedIndex);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.title_property_list);
                    titleText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.color_text));
                    titleText.setBackgroundResource(R.color.color_activity_background);
                    // Reloads the second page's data each time the first tab is chosen, as the
                    // profile case also does.
                    uploadedFragment.reloadProperties();
                    updateWifiTip();
                    titleLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.rbp_main_item_sync:
                    selectedIndex = 1;
                    setCurrentPage(selectedIndex);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.title_sync_list);
                    titleText.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.color_text));
                    titleText.setBackgroundResource(R.color.color_activity_background);
                    updateWifiTip();
                    titleLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.rbp_main_item_profile:
                    selectedIndex = 2;
                    setCurrentPage(selectedIndex);
                    // uploadedFragment stays null until initFragments runs after permissions are
                    // granted, hence the check here.
                    if (uploadedFragment != null) {
                        uploadedFragment.reloadProperties();
                    }
                    titleLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    private synchronized void setCurrentPage(int index){
        viewPager.setCurrentPage(index,false);
    }
    //弹出WifiDialog
    private void showWifiDialog() {
        // The pref defaults to true when unset, so the dialog shows unless "only_wifi" was stored
        // as false; the cast expects PrefsUtils to return a Boolean for this key.
        boolean only_wifi = (Boolean) PrefsUtils.getPref("only_wifi", true);
        if (only_wifi) {
            CustomDialog dialog = new CustomDialog(this);
            dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                @Override
                public void onClick(View view) {

                    switch (view.getId()) {
                        // Cancel dismisses and selects the profile tab through tabGroup.check,
                        // which fires tabChangeListener; the yes button only dismisses.
                        case R.id.cus_dialog_layout_btn_cancel:
                            dialog.dismiss();
                            tabGroup.check(R.id.rbp_main_item_profile);
                            break;
                        case R.id.cus_dialog_layout_btn_yes:
                            dialog.dismiss();

                            break;
                    }
                }
            });
            // With both outside-touch and back cancelling off, the dialog closes only through one
            // of its two buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            dialog.setContent(R.mipmap.radar, getString(R.string.profile_item_name_wifi), "I Know", "Setting");
        }
    }

    //初始化控件
    private void initViews() {
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        titleText = (TextView) findViewById(R.id.tv_title);
        wifiTipLayout = (LinearLayout) findViewById(R.id.ll_wifi_connect);
        propertyRadio = (RadioButtonPlus) findViewById(R.id.rbp_main_item_property);
        syncRadio = (RadioButtonPlus) findViewById(R.id.rbp_main_item_sync);
        profileRadio = (RadioButtonPlus) findViewById(R.id.rbp_main_item_profile);
        tabGroup = (RadioGroup) findViewById(R.id.main_layout_radiogroup_foot);
        // The listener is attached here, before any check call, so onActivityResult, the dialog
        // and selectProfileTab all go through tabChangeListener.
        tabGroup.setOnCheckedChangeListener(tabChangeListener);
        viewPager = (CusViewPager) findViewById(R.id.main_layout_viewpager);

    }
    private void initFragments(){
        propertyFragment = new PropertyFragment();
        uploadedFragment = new UploadedFragment();
        profileFragment = new ProfileFragment();
        //将fragment加入集合队列
        fragments.add(propertyFragment);
        fragments.add(uploadedFragment);
        fragments.add(profileFragment);

        // The adapter gets this same three-entry list; an offscreen limit of 2 lets every page
        // stay loaded from any of the three positions.
        viewPager.setAdapter(new FragmentAdapter(this,getSupportFragmentManager(),fragments));
        viewPager.setOffscreenPageLimit(2);
    }

    private void checkPermissions(){
        // Below API 23 permissions are granted at install, so setup runs at once. From API 23 only
        // denied entries are collected, and if any remain they are requested with code 101 and
        // setup waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            for(String permission : PERMISSIONS){
                int hasPermission = ContextCompat.checkSelfPermission(this, permission);
                if(hasPermission == PackageManager.PERMISSION_DENIED){
                    permissions.add(permission);
                }
            }
            if(permissions.size()>0){
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),101);
                return;
            }
        }
        initImageLoader();
        initFragments();
    }
    //初始化缓存图片加载器
    private void initImageLoader() {
        ImageLoaderConfiguration config = null;
        try {
            // Disk cache limit is 50 * 1024 * 1024 = 52,428,800 bytes and memory cache limit 2 *
            // 1024 * 1024 = 2,097,152 bytes; queued load tasks run in FIFO order.
            config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .diskCache(new LimitedDiskCache(new File(PhotoFileUtils.getPicCacheDir()), new CacheFileNameGenerator(),
                            50 * 1024 * 1024))
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LimitedMemoryCache(2*1024*1024))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .imageDownloader(new ImageDownloader(MainActivity.this, 5000, 30000))
                    .build();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageLoader.getInstance().init(config);
    }
    /**
     * Shows the tip layout while Wi-Fi is connected and hides it otherwise; called on the two list
     * tabs and on each connectivity broadcast.
     */
    public void updateWifiTip() {
        if (NetworkUtils.isWifiConnected()) {
            wifiTipLayout.setVisibility(View.VISIBLE);
        } else {
            wifiTipLayout.setVisibility(View.GONE);
        }
    }
    /**
     * check fires tabChangeListener, so this behaves exactly like tapping the profile tab.
     */
    public void selectProfileTab(){
        tabGroup.check(R.id.rbp_main_item_profile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return for request 101 acts, switching to the sync tab through
        // tabChangeListener.
        if(requestCode == 101 && resultCode == RESULT_OK){
            tabGroup.check(R.id.rbp_main_item_sync);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initViews();
        // Registered with the application object here and removed again in onDestroy.
        ContractorApplication.getInstance().addActivity(this);

        // The Wi-Fi dialog appears only when the launching intent sets "is_check" to true; the
        // permission check runs either way.
        if (getIntent().getBooleanExtra("is_check", false)) {
            showWifiDialog();
        }
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        ContractorApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    //双击返回键退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // A press more than 2000 ms after the last toast records the time and warns; a press
            // within 2000 ms finishes. Example: toast at t=10,000 ms, next press at t=11,500 ms
            // gives 1,500, which is not over 2000, so the activity finishes.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showShortToast(this, R.string.exit);
            }else {
                finish();
            }
            // The back key-down is consumed in both branches, so the default back handling never
            // runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // Matches the registerReceiver in onResume, so broadcasts update the tip only while the
        // activity is in the foreground.
        unregisterReceiver(networkReceiver);
        super.onPause();
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWifiTip();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 102 is not issued in this class; whatever the grant results, its result
        // clears propertyFragment's flag and starts its refresh 800 ms later on a Handler bound to
        // the calling thread's looper.
        if(requestCode == 102){
            propertyFragment.checkPermissions = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    propertyFragment.startRefreshing();
                }
            },800);

        } else if(requestCode ==101){
            // Any denial shows a toast and calls checkPermissions again, which re-requests
            // whatever is still missing, so setup only runs once everything is granted. A
            // permission denied for good is not requested again. An empty grantResults skips this
            // loop and setup proceeds.
            for(int i = 0; i < grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    ToastUtils.showLongToast(this,R.string.permission_msg);
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])){
                        checkPermissions();
                    }
                    return;
                }
            }

            initImageLoader();
            initFragments();
        }
    }

    @Override
    protected void onResume() {
        // The receiver object is reused on later resumes, but a new filter is built and registered
        // each time, matched by the unregister in onPause.
        if(networkReceiver == null){
            networkReceiver = new NetworkReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        // Listens only for network connectivity changes, each of which calls updateWifiTip.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        super.onResume();
    }
}
