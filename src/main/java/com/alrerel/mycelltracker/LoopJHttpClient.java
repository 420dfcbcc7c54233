/*
 * Holds one static AsyncHttpClient for the whole process and hands every GET, with its query
 * parameters and response handler, straight to it.
 */
package com.alrerel.mycelltracker;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the app's requests to the upload website, all on one shared AsyncHttpClient.
 */
public class LoopJHttpClient {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }
}
