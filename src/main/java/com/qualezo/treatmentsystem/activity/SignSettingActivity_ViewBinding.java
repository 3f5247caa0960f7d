/*
 * Looks up the four views of the sign settings screen by id in the given root view and stores them
 * in the activity's fields; unbind clears them. Each lookup throws if the id is missing or the
 * view has another type, and a second unbind throws.
 */
package com.qualezo.treatmentsystem.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qualezo.treatmentsystem.R;

public class SignSettingActivity_ViewBinding implements Unbinder {
  private SignSettingActivity target;

  public SignSettingActivity_ViewBinding(SignSettingActivity target, View source) {
    this.target = target;

    target.finishBack = Utils.findRequiredViewAsType(source, R.id.finish_back, "field 'finishBack'", ImageView.class);
    target.pageTitle = Utils.findRequiredViewAsType(source, R.id.page_title, "field 'pageTitle'", TextView.class);
    target.textSubmit = Utils.findRequiredViewAsType(source, R.id.text_submit, "field 'textSubmit'", TextView.class);
    target.mListview = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListview'", ListView.class);
  }

  @Override
  public void unbind() {
    SignSettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.finishBack = null;
    target.pageTitle = null;
    target.textSubmit = null;
    target.mListview = null;
  }
}
