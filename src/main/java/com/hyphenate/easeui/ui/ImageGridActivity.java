package com.hyphenate.easeui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.b.o;
import android.support.v4.b.x;

/**
 * 显示所有图片的页面
 *
 */
public class ImageGridActivity extends o {

    private static final String TAG = "ImageGridActivity";

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new ImageGridFragment is added only when the call with TAG returns null, and it is
        // added under that same TAG, so a recreated activity does not get a second copy.
        if (getSupportFragmentManager().a(TAG) == null) {
            x ft = getSupportFragmentManager().a();
            ft.a(android.R.id.content, new ImageGridFragment(), TAG);
            ft.a();
        }
    }
}
