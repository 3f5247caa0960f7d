// Stand-in for lzy okhttputils 1.x (not served): the callback with a String body, called on the main thread.
package com.lzy.okhttputils.callback;

import com.lzy.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class StringCallback {
    public void onBefore(BaseRequest request) {
    }

    public abstract void onResponse(boolean isFromCache, String s, Request request, Response response);

    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
    }
}
