// Stand-in for lzy okhttputils 1.x (not served): a request's tag, headers, params and execute on okhttp3.
package com.lzy.okhttputils.request;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest> {
    protected final String url;
    protected Object tag;
    protected final Headers.Builder headers = new Headers.Builder();
    protected final List<Object[]> params = new ArrayList<Object[]>();

    protected BaseRequest(String url) {
        this.url = url;
    }

    protected abstract Request generateRequest();

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        if (key != null && value != null) headers.set(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        if (key != null && value != null) params.add(new Object[]{key, value});
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, File file) {
        if (key != null && file != null) params.add(new Object[]{key, file});
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R addFileParams(String key, List<File> files) {
        if (files != null) for (File f : files) params(key, f);
        return (R) this;
    }

    public void execute(final StringCallback callback) {
        callback.onBefore(this);
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        utils.getOkHttpClient().newCall(generateRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                utils.getDelivery().post(new Runnable() {
                    public void run() {
                        // isFromCache is always false in this stub, which keeps no cache;
                        // okhttputils can answer from its cache under a CacheMode and then passes
                        // true.
                        callback.onError(false, call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    final String body = response.body().string();
                    utils.getDelivery().post(new Runnable() {
                        public void run() {
                            callback.onResponse(false, body, call.request(), response);
                        }
                    });
                } catch (final IOException e) {
                    response.close();
                    utils.getDelivery().post(new Runnable() {
                        public void run() {
                            callback.onError(false, call, response, e);
                        }
                    });
                }
            }
        });
    }
}
