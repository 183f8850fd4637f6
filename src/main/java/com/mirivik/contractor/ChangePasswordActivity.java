/*
 * Lets the signed-in user change their password and then sends them back to login. The old, new
 * and confirm fields are checked in a fixed order. Only when all pass does a PUT go to the SSO
 * host with both passwords as JSON. On success the activity fires an end-session POST and
 * redirects to login with a success message; on failure ApiClient handles the error. The request
 * tag saved for the PUT lets onDestroy cancel a request still in flight, and the activity
 * registers with the application on create and unregisters on destroy.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.VolleyError;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.StringUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.mirivik.contractor.view.ClearEditText;
import com.alderen.mobile.android.lib.view.LoadingDialog;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {

    /**
     * Shown while the PUT is pending; each dismiss checks isShowing first, so a dialog that is
     * already closed is left alone.
     */
    private LoadingDialog progressDialog;
    private ClearEditText oldPasswordInput;
    private ClearEditText newPasswordInput;
    private ClearEditText confirmPasswordInput;

    /**
     * Null until the first submit, and replaced on every submit, so onDestroy cancels by the most
     * recent tag only.
     */
    private String requestTag;

    private void initViews() {
        progressDialog = new LoadingDialog(this);
        oldPasswordInput = (ClearEditText) findViewById(R.id.ce_old_password);
        newPasswordInput = (ClearEditText) findViewById(R.id.ce_new_password);
        confirmPasswordInput = (ClearEditText) findViewById(R.id.ce_confirm_password);
    }

    private void changePassword(final String newPassword, final String oldPassword) {

        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();

        // A random UUID with its hyphens removed, giving 32 hex characters that identify this PUT
        // to RequestManager.
        requestTag = UUID.randomUUID().toString()
                .replace("-", "");

        final ApiClient apiClient = new ApiClient();
        String url = String.format("%s/NewSecurityServiceApi/api/IdentityServer/ChangePassword",
                PrefsUtils.getPref("sso_host", "https://api.example"));

        JSONObject json = new JSONObject();
        try {
            json.put("NewPassword", newPassword);
            json.put("OldPassword", oldPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON body carries NewPassword and OldPassword, and the PUT is tagged with requestTag
        // so it can be cancelled.
        apiClient.put(url, json, requestTag, 2, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // End the SSO session once the password has been changed
                String url = String.format("%s/NewSecurityService/connect/endsession",
                        PrefsUtils.getPref("sso_host", "https://api.example"));

                // This end-session POST has a null tag and is not awaited, and its outcome is only
                // logged. The redirect below runs straight away whether or not the POST succeeds.
                apiClient.post(url, new HashMap<String, String>(), null, 2, new ApiClient.ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        Log.d("TAG", "response:" + data);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.d("TAG", "error:" + error.getMessage());
                    }
                });

                apiClient.redirectToLogin(ChangePasswordActivity.this, R.string.password_update_success);
            }

            @Override
            public void onError(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The dialog is closed before ApiClient reports the failure, so the user can edit
                // the fields and submit again.
                apiClient.handleError(error, ChangePasswordActivity.this);
            }
        });
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows a toast and stops. For
     * example, old "abc" with an empty new password stops at new_password_is_empty. Values are
     * trimmed, so input of only spaces counts as empty, and the trimmed values are what gets sent.
     * A confirmation mismatch moves focus nowhere. Connectivity is checked last, so the user is
     * told they are offline only after the form is valid.
     */
    private void validateForm() {
        String oldPassword = oldPasswordInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        if ("".equals(oldPassword)) {
            ToastUtils.showShortToast(this, R.string.password_is_empty);
            oldPasswordInput.requestFocus();
        } else if ("".equals(newPassword)) {
            ToastUtils.showShortToast(this, R.string.new_password_is_empty);
            newPasswordInput.requestFocus();
        } else if (!StringUtils.isValidPassword(newPassword)) {
            ToastUtils.showLongToast(this, getString(R.string.password_is_invalid));
            newPasswordInput.requestFocus();
        } else if ("".equals(confirmPassword)) {
            ToastUtils.showShortToast(this, R.string.confirm_password_is_empty);
            confirmPasswordInput.requestFocus();
        } else if (!newPassword.equals(confirmPassword)) {
            ToastUtils.showShortToast(this, R.string.password_confirmation_not_match);
        } else if (!NetworkUtils.isNetworkConnected()) {
            ToastUtils.showShortToast(this, R.string.no_network);
        } else {
            changePassword(newPassword, oldPassword);
        }
    }

    /**
     * Dispatches on the clicked view's id: back closes the screen, submit runs validation, and
     * other ids do nothing.
     */
    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.my_profile_submit:
                validateForm();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initViews();
        // Registers with the application's activity list; onDestroy removes it again.
        ContractorApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // requestTag is still null if the user never submitted.
        RequestManager.getInstance().cancelByTag(requestTag);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        ContractorApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

}
