/*
 * Wires ChargeSettingActivity's annotated fields and its clickEvent handler to the views under a
 * given root. The constructor looks up each id and stores the view in the activity's field. For
 * the three clickable views it installs a listener that forwards to clickEvent and keeps the view,
 * so that unbind can detach those listeners and clear every reference.
 */
package com.qualezo.treatmentsystem.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qualezo.treatmentsystem.R;

public class ChargeSettingActivity_ViewBinding implements Unbinder {
  private ChargeSettingActivity target;

  private View finishBackView;

  private View signChargeView;

  private View returnvisitChargeView;

  public ChargeSettingActivity_ViewBinding(final ChargeSettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the description string names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.finish_back, "field 'finishBack' and method 'clickEvent'");
    target.finishBack = Utils.castView(view, R.id.finish_back, "field 'finishBack'", ImageView.class);
    finishBackView = view;
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled, so a fast double tap triggers clickEvent once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickEvent(v);
      }
    });
    // These two views only fill fields; they get no click handling.
    target.pageTitle = Utils.findRequiredViewAsType(source, R.id.page_title, "field 'pageTitle'", TextView.class);
    target.textSubmit = Utils.findRequiredViewAsType(source, R.id.text_submit, "field 'textSubmit'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sign_charge, "field 'signCharge' and method 'clickEvent'");
    target.signCharge = Utils.castView(view, R.id.sign_charge, "field 'signCharge'", LinearLayout.class);
    signChargeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickEvent(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.returnvisit_charge, "field 'returnvisitCharge' and method 'clickEvent'");
    target.returnvisitCharge = Utils.castView(view, R.id.returnvisit_charge, "field 'returnvisitCharge'", LinearLayout.class);
    returnvisitChargeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickEvent(v);
      }
    });
  }

  @Override
  public void unbind() {
    ChargeSettingActivity target = this.target;
    // Clearing target first marks the binding as spent, so a second unbind throws instead of
    // passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.finishBack = null;
    target.pageTitle = null;
    target.textSubmit = null;
    target.signCharge = null;
    target.returnvisitCharge = null;

    // Removing the listeners stops the stored views from still calling into the activity.
    finishBackView.setOnClickListener(null);
    finishBackView = null;
    signChargeView.setOnClickListener(null);
    signChargeView = null;
    returnvisitChargeView.setOnClickListener(null);
    returnvisitChargeView = null;
  }
}
