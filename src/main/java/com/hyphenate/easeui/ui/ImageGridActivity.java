/*
 * Hosts one ImageGridFragment that fills the whole activity content area.
 */
package com.hyphenate.easeui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * 显示所有图片的页面
 *
 */
public class ImageGridActivity extends FragmentActivity {

    private static final String TAG = "ImageGridActivity";

    /**
     * Only forwards to the superclass, which passes results on to the hosted fragment when that
     * fragment started the request.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment under this tag, so
        // adding again would stack a second grid.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, new ImageGridFragment(), TAG);
            ft.commit();
        }
    }
}
