/*
 * Edits the user's profile. Fields are prefilled from stored preferences, checked in order on
 * submit, and sent as JSON by PUT to the host's /API/Profiles endpoint. A success stores the
 * values back in preferences and closes the screen, while an error goes to ApiClient.handleError.
 * The request's tag is kept so onDestroy can cancel it, and the activity registers with the
 * application on create and unregisters on destroy.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.os.Bundle;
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
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends Activity {

    private ClearEditText firstNameInput;
    private ClearEditText lastNameInput;
    private ClearEditText phoneInput;
    private ClearEditText companyNameInput;

    private LoadingDialog progressDialog;

    /**
     * Random tag of the latest submit, used by onDestroy to cancel; stays null until a submit
     * reaches the network step.
     */
    private String requestTag;

    private void initViews() {
        progressDialog = new LoadingDialog(this);
        firstNameInput = (ClearEditText) findViewById(R.id.ce_first_name);
        lastNameInput = (ClearEditText) findViewById(R.id.ce_last_name);
        phoneInput = (ClearEditText) findViewById(R.id.ce_phone);
        companyNameInput = (ClearEditText) findViewById(R.id.ce_company_name);

        firstNameInput.setText(PrefsUtils.getPref("first_name", "").toString());
        lastNameInput.setText(PrefsUtils.getPref("last_name", "").toString());
        phoneInput.setText(PrefsUtils.getPref("phone", "").toString());
        companyNameInput.setText(PrefsUtils.getPref("company_name", "").toString());

        // Focuses the company name with the cursor after its last character.
        companyNameInput.requestFocus();
        companyNameInput.setSelection(companyNameInput.getText().toString().length());
    }

    private void submitProfile() {
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String phone = phoneInput.getText().toString().trim();
        final String companyName = companyNameInput.getText().toString().trim();
        // Checks run in the order first name, last name, phone, company name; the first failure
        // shows its toast, focuses that field and sends nothing. The company name is only checked
        // for being empty.
        if("".equals(firstName)) {
            ToastUtils.showShortToast(MyProfileActivity.this, R.string.first_name_is_empty);
            firstNameInput.requestFocus();
        } else if(!StringUtils.isLetterString(firstName)) {
            ToastUtils.showShortToast(MyProfileActivity.this, R.string.first_name_is_invalid);
            firstNameInput.requestFocus();
        } else if("".equals(lastName)) {
            ToastUtils.showShortToast(MyProfileActivity.this, R.string.last_name_is_empty);
            lastNameInput.requestFocus();
        } else if(!StringUtils.isLetterString(lastName)) {
            ToastUtils.showShortToast(MyProfileActivity.this, R.string.last_name_is_invalid);
            lastNameInput.requestFocus();
        } else if("".equals(phone)) {
            ToastUtils.showShortToast(MyProfileActivity.this, R.string.phone_is_empty);
            phoneInput.requestFocus();
        } else if(!StringUtils.isPhoneNumber(phone)) {
            ToastUtils.showShortToast(MyProfileActivity.this, R.string.phone_is_invalid);
            phoneInput.requestFocus();
        } else if("".equals(companyName)) {
            ToastUtils.showShortToast(MyProfileActivity.this, R.string.company_name_is_empty);
            companyNameInput.requestFocus();
        } else {
            // Offline, nothing is sent and the dialog never opens.
            if(!NetworkUtils.isNetworkConnected()) {
                ToastUtils.showShortToast(MyProfileActivity.this, R.string.no_network);
            } else {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }

                // A UUID with its dashes removed, 32 hex characters.
                requestTag = UUID.randomUUID().toString().replace("-", "");
                final ApiClient apiClient = new ApiClient<>();
                String url = String.format("%s/API/Profiles",
                        PrefsUtils.getPref("host", "https://webservices.contractor-api.example/ContractorPortalApi"));
                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("FirstName", firstName);
                    requestJson.put("LastName", lastName);
                    requestJson.put("Phone", phone);
                    // Company names over 225 characters are cut: a 300-character name is sent as
                    // its first 225, and the same cut is stored on success.
                    requestJson.put("CompanyName", companyName.length() > 225 ? companyName.substring(0, 225) : companyName);
                } catch (JSONException e) {
                    // A failed put is only printed; the request is still sent.
                    e.printStackTrace();
                }
                apiClient.put(url, requestJson, requestTag, 2, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showShortToast(MyProfileActivity.this, R.string.profile_submit_success);
                        Map<String, Object> prefs = new HashMap<>(3);
                        prefs.put("first_name", firstName);
                        prefs.put("last_name", lastName);
                        prefs.put("phone", phone);
                        prefs.put("company_name", companyName.length() > 225 ? companyName.substring(0, 225) : companyName);
                        // Preferences change only after the server accepts, so a failed submit
                        // leaves the stored profile as it was.
                        PrefsUtils.putPrefs(prefs);
                        MyProfileActivity.this.finish();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The form stays open after an error, so the user can submit again.
                        apiClient.handleError(error, MyProfileActivity.this);
                    }
                });
            }
        }
    }

    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.my_profile_submit:
                submitProfile();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        initViews();

        // Paired with removeActivity in onDestroy.
        ContractorApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels the request sent under the latest tag before the activity is torn down.
        RequestManager.getInstance().cancelByTag(requestTag);
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        ContractorApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
