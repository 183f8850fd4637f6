/*
 * Wraps Volley to send GET, POST and PUT requests, and turns failures into user-facing toasts, a
 * login redirect or an update dialog. Each request method picks a Volley request class from the
 * response class or body type. It overrides getHeaders so headers come from a header-type code at
 * send time, sets a 15-second timeout with no retries, and queues the request on the shared
 * RequestManager under a tag. Results reach the caller through ResponseCallback. handleError is
 * not wired to the listeners; it takes a VolleyError and an Activity to show feedback on.
 */
package com.mirivik.contractor.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.mirivik.contractor.LoginActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.sync.AppUtil;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the type the callbacks receive; it must match the request class that get, post or put
 * chooses (String, JSONObject or JSONArray), since nothing here checks it.
 */
public class ApiClient<T> {


    /**
     * Application context from the application singleton, so this client is not tied to any
     * Activity's lifetime; used to read the app version for headers.
     */
    private Context context;
    /**
     * Returned in place of the built map for header type 3; while it is null, type 3 yields an
     * empty map.
     */
    private Map<String,String> customHeaders;

    public ApiClient(){
        this.context = ContractorApplication.getInstance().getApplicationContext();
    }

    /**
     * Adapts a ResponseCallback to Volley's success listener; with a null callback the response is
     * dropped, so requests whose result is not needed may pass null.
     */
    private Response.Listener createSuccessListener(final ResponseCallback<T> callback){
        return  new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if(callback!=null) {
                    callback.onSuccess(response);
                }
            }
        };
    }

    /**
     * The VolleyError goes straight to onError with no handling here, so a caller that wants
     * toasts or redirects must call handleError itself.
     */
    private Response.ErrorListener createErrorListener(final ResponseCallback<T> callback){
        return  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null) {
                    callback.onError(error);
                }
            }
        };
    }

    /**
     * Called each time Volley asks for headers, so type 2 reads the access token stored at send
     * time, not at request creation. Type 0 sends app name and version, 1 an empty Authorization,
     * 2 token plus app name and version, 3 customHeaders; any other value gives an empty map.
     */
    public Map<String, String> getHeaders(int type) {
        Map<String, String> headers = new HashMap<String, String>(1);

        switch (type){
            case 0:
                headers.put("app", "ContractorPortal_Android");
                headers.put("version", AppUtil.getVersion(context));
                break;
            case 1:
                headers.put("Authorization", "");
                break;
            case 2:
                // If no token is stored the default empty string is sent as the Authorization
                // value; the stored value is sent verbatim, so any scheme prefix must already be
                // part of it.
                String token = (String)PrefsUtils.getPref("user_access_token","");
                headers.put("Authorization", token);
                headers.put("app","ContractorPortal_Android");
                headers.put("version",AppUtil.getVersion(context));
                break;
            case 3:
                if(customHeaders != null){
                    // Hands back the field's own map, so later changes to customHeaders affect
                    // requests not yet sent.
                    headers = customHeaders;
                }
                break;
            default:
                break;
        }
        return headers;
    }

    /**
     * 登出，跳转到登录页面
     */
    public void redirectToLogin(final Activity activity, int msgId) {
        // Shows the message, then clears the two login flags; after one second it opens
        // LoginActivity and finishes the tracked activities, leaving the toast visible while the
        // stack is torn down.
        ToastUtils.showLongToast(activity, msgId);
        PrefsUtils.removePref("user_has_logined");
        PrefsUtils.removePref("bind_mobile_device_on_server");
        // Already on the login screen, a 401 only shows the toast and clears the flags.
        if (!(activity instanceof LoginActivity)) {
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    ContractorApplication.getInstance().finishAll();
                }
            }, 1000);//延迟1秒
        }
    }
    /**
     * 错误处理
     */
    public void handleError(VolleyError error, final Activity activity) {
        // Reduces a VolleyError to one piece of feedback. With an HTTP response it branches on
        // status code; without one it tells unknown host, timeout and other failures apart by
        // message or class-name text. Branches that redirect, show a dialog or toast themselves
        // return early; the rest reach the single toast at the end.
        String msg = null;
        // Fallback text for any path that sets neither msg nor a different msgId.
        int msgId = R.string.common_request_failed;
        final JSONObject json;
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            String data = "";
            try {
                // Body decoded once, reused by the 405 dialog below; a decoding failure leaves it
                // empty.
                data = new String(
                        error.networkResponse.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (!"https://api.example".equals("https://api.example"))
                Log.d("TAG","statusCode:"+error.networkResponse.statusCode+" data:"+data);

            switch (error.networkResponse.statusCode) {
                case 400:
                    if(error.networkResponse.data!=null) {
                        try {
                            data = new String(
                                    error.networkResponse.data, "UTF-8");
                            json = new JSONObject(data);

                            // Prefers error_description, then Message; e.g. {"Message":"Bad id"}
                            // toasts "Bad id". optString gives "" for a missing key, so both tests
                            // are emptiness checks.
                            if(!"".equals(json.optString("error_description"))){
                                msg = json.optString("error_description");
                            }else if(!TextUtils.isEmpty(json.optString("Message"))){
                                msg = json.optString("Message");

                            }else{
                                msgId = R.string.common_request_failed;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            msgId = R.string.common_request_failed;
                        }
                    } else {
                        msgId = R.string.common_request_failed;
                    }


                    break;
                case 401:
                    // Returns so no second toast follows the redirect.
                    redirectToLogin(activity, R.string.user_not_authorized);
                    return;
                case 404:
                    msg = "This URL not found";
                    break;
                case 405://升级提示
                    // The updateDialogShowing flag keeps a second 405 from stacking another dialog
                    // while one is open. It is set after show and cleared by either button.
                    if (!ContractorApplication.getInstance().updateDialogShowing) {
                        final com.alderen.mobile.android.lib.view.CustomDialog dialog = new com.alderen.mobile.android.lib.view.CustomDialog(activity);
                        try {
                            // The body must be JSON whose Message holds the store link used by the
                            // Yes button; a non-JSON body throws, and the catch below skips the
                            // dialog with no toast.
                            json = new JSONObject(data);
                            dialog.setOnDialogClickListener(new com.alderen.mobile.android.lib.view.CustomDialog.OnDialogClickListener() {

                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.cus_dialog_layout_btn_cancel:
                                            dialog.dismiss();
                                            ContractorApplication.getInstance().updateDialogShowing = false;
                                            break;
                                        case R.id.cus_dialog_layout_btn_yes:
                                            dialog.dismiss();
                                            ContractorApplication.getInstance().updateDialogShowing = false;
                                            String url = json.optString("Message");
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(String.format("market://details?%s", url.substring(url.indexOf("id=")))));
                                                activity.startActivity(intent);
                                            } catch (Exception e) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(url));
                                                activity.startActivity(intent);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.show();
                            dialog.setupWindow();
                            dialog.setupViews();
                            dialog.setContent(activity.getString(R.string.version_update), activity.getString(R.string.update_now), "");
                            ContractorApplication.getInstance().updateDialogShowing = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns so no toast appears alongside the dialog, including when a dialog is
                    // already showing.
                    return;
                case 408:
                    msgId = R.string.request_timeout_with_try;
                    break;
                case 500:
                    msgId = R.string.service_not_available;
                    break;
                default:
                    msgId = R.string.service_wrong;
                    break;
            }
        } else {
            if (error != null && error.getMessage() != null) {
                // With no network response, failure kinds are known only by text: a message prefix
                // for unknown host, toString for timeout, and a message prefix for SSL handshake.
                if (error.getMessage().startsWith("java.net.UnknownHostException")) {
                    ToastUtils.showLongToast(activity, R.string.no_network);
                    return;
                }
            }
            // Matches only when toString is exactly the class name, which is the case when the
            // timeout error carries no message.
            if (error != null && error.toString().equals(
                    "com.android.volley.TimeoutError")) {
                ToastUtils.showLongToast(activity, R.string.request_timeout_with_try);
                return;
            } else {
                if (error != null && error.getMessage() != null) {
                    if (error.getMessage().startsWith("javax.net.ssl.SSLHandshakeException")) {
                        msgId = R.string.common_request_failed;
                    } else {
                        msgId = R.string.service_wrong;
                    }
                } else {
                    msgId = R.string.service_wrong;
                }
            }
        }

        // A server-supplied message wins over the resource ID; msgId is a resource ID set on every
        // path, so msg alone decides which toast is shown.
        if (!TextUtils.isEmpty(msg) && msgId != 0) {
            ToastUtils.showShortToast(activity, msg);
        } else {
            ToastUtils.showShortToast(activity, msgId);
        }
    }

    /**
     * Sends a GET typed by responseClass: String, JSONObject or JSONArray. Any other class, or
     * null, sends nothing and never calls the callback.
     */
    public void get(final Class responseClass,String url,String tag, final int headerType, final ResponseCallback<T> callback) {

        if (!"https://api.example".equals("https://api.example"))
            Log.d("TAG","url: "+url);

        try {
            if(responseClass!=null && responseClass.equals(String.class)) {
                StringRequest stringRequest = new StringRequest(url, createSuccessListener(callback), createErrorListener(callback)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }
                };

                // 15 s socket timeout, zero retries, backoff multiplier 1; with no retries the
                // multiplier has no effect, so a slow request fails once after 15 s.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(stringRequest, tag);

            }else if(responseClass!=null && responseClass.equals(JSONObject.class)) {
                // A null JSON body makes this constructor issue a GET.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, createSuccessListener(callback), createErrorListener(callback)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }
                };

                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(jsonObjectRequest, tag);

            }else if(responseClass!=null && responseClass.equals(JSONArray.class)) {
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, createSuccessListener(callback), createErrorListener(callback)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }
                };

                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(jsonArrayRequest, tag);

            }
        }catch (Exception e){
            // Exceptions while building or queueing are only printed; the callback is never told,
            // so the caller gets no result at all.
            e.printStackTrace();
        }

    }


    /**
     * http post
     * @param params JSONObject||JSONArray||Map<String,String>
     */
    public void post(String url, final Object params, String tag, final int headerType, final ResponseCallback<T> callback) {

        if (!"https://api.example".equals("https://api.example")) {
            Log.d("TAG", "url: " + url);
            Log.d("TAG", "params: " + (params == null ? "" : params.toString()));
        }
        try {
            if(params instanceof JSONObject) {

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, (JSONObject)params, createSuccessListener(callback), createErrorListener(callback)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }
                };
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(jsonObjectRequest, tag);
            }else if(params instanceof JSONArray){

                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, (JSONArray)params, createSuccessListener(callback), createErrorListener(callback)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }
                };
                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(jsonArrayRequest, tag);
            }else if(params instanceof Map){

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, createSuccessListener(callback), createErrorListener(callback)) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Unchecked cast: every key and value must be a String, or building the
                        // form body fails when Volley encodes it.
                        return (Map)params;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }

                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(stringRequest, tag);

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts a password-grant form to the token endpoint on the stored SSO host, falling back to
     * the default host when none is stored. Header type 1 is used because no access token exists
     * yet; the response arrives as a String only when T matches what StringRequest delivers.
     */
    public void login(String userName, String password,String tag, ResponseCallback<T> callback){

        Map<String,String> params = new HashMap<>(4);
        params.put("username",userName);
        params.put("password",password);
        params.put("grant_type","password");
        params.put("scope","ContractorPortalApi openid profile SsoApi");
        params.put("client_id","YOUR_CLIENT_ID");
        params.put("client_secret","YOUR_CLIENT_SECRET");

        // The path is appended to the host with no check for a trailing slash, so a host stored
        // with one yields a double slash.
        String loginUrl = String.format("%s/NewSecurityService/connect/token", PrefsUtils.getPref("sso_host","https://api.example"));
        post(loginUrl,params,tag,1,callback);
    }

    /**
     * @param params JSONObject||JSONArray||Map<String,String>
     */
    public void put(String url, final Object params, String tag, final int headerType, final ResponseCallback<T> callback) {

        if (!"https://api.example".equals("https://api.example")) {
            Log.d("TAG", "url: " + url);
            Log.d("TAG", "params: " + (params == null ? "" : params.toString()));
        }

        try {
            if(params instanceof JSONObject) {

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, (JSONObject)params, createSuccessListener(callback), createErrorListener(callback)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }
                };
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(jsonObjectRequest, tag);
            }else if(params instanceof JSONArray){

                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.PUT, url, (JSONArray)params, createSuccessListener(callback), createErrorListener(callback)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }
                };
                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(jsonArrayRequest, tag);
            }else if(params instanceof Map){

                StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, createSuccessListener(callback), createErrorListener(callback)) {

                    @Override
                    protected Map<String, String> getParams() {
                        return (Map)params;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiClient.this.getHeaders(headerType);
                    }

                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
                RequestManager.getInstance().addRequest(stringRequest, tag);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Volley calls one of these methods per queued request, on its delivery thread, which is the
     * main thread with the default queue.
     */
    public interface ResponseCallback<T>{
        void onSuccess(T t);
        void onError(VolleyError error);
    }
}
