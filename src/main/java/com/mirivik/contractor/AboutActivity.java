/*
 * A screen that sets its layout and fills the version text from AppUtil.getVersion. btnClick
 * serves as a view click handler, and only the back icon's id closes the screen.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirivik.contractor.sync.AppUtil;

/**
 * Shows the app name and the installed version.
 */
public class AboutActivity extends Activity {

    private void initViews() {
        TextView versionText = (TextView) findViewById(R.id.tv_version);
        versionText.setText(String.format("Version %s", AppUtil.getVersion(this)));
    }

    /**
     * Other view ids fall into the empty default case, so any other view wired to this handler
     * does nothing.
     */
    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }
}
