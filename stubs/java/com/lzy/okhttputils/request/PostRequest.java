// Stand-in for lzy okhttputils 1.x (not served): a POST sent as a form, or as multipart when a file is given.
package com.lzy.okhttputils.request;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest extends BaseRequest<PostRequest> {
    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected Request generateRequest() {
        boolean multipart = false;
        for (Object[] p : params) multipart |= p[1] instanceof File;
        RequestBody body;
        if (multipart) {
            MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Object[] p : params) {
                if (p[1] instanceof File) {
                    File f = (File) p[1];
                    // Every file part is sent as application/octet-stream, while okhttputils
                    // guesses each part's type from the file name.
                    b.addFormDataPart((String) p[0], f.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), f));
                } else {
                    b.addFormDataPart((String) p[0], (String) p[1]);
                }
            }
            body = b.build();
        } else {
            FormBody.Builder b = new FormBody.Builder();
            for (Object[] p : params) b.add((String) p[0], (String) p[1]);
            body = b.build();
        }
        return new Request.Builder().url(url).headers(headers.build()).tag(tag).post(body).build();
    }
}
