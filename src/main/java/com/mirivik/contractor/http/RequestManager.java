/*
 * Owns the app's single Volley queue: a lazily created singleton builds one RequestQueue from the
 * application context, tags each added request, and cancels pending requests by tag.
 */
package com.mirivik.contractor.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mirivik.contractor.application.ContractorApplication;

public class RequestManager {

    private Context context;
    private RequestQueue requestQueue;
    private static RequestManager instance;

    private RequestManager(){
        context = ContractorApplication.getInstance().getApplicationContext();
        requestQueue = getRequestQueue();
    }

    /**
     * synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized RequestManager getInstance(){
        if(instance == null){
            instance = new RequestManager();
        }
        return instance;
    }

    public <T> void addRequest(Request<T> request,String tag){
        // A null tag is accepted here, but cancelByTag ignores null, so such requests can't be
        // cancelled by tag.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelByTag(String tag){
        if(tag!=null) {
            requestQueue.cancelAll(tag);
        }
    }

    public RequestQueue getRequestQueue(){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

}
