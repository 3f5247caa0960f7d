/*
 * Fills the three views of one sign-condition row holder from its row view, and clears them again
 * on unbind. All view lookups happen in the constructor, and unbind works once, since it nulls the
 * stored target and refuses a second call.
 */
package com.qualezo.treatmentsystem.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kyleduo.switchbutton.SwitchButton;
import com.qualezo.treatmentsystem.R;

public class SignSettingActivity$SigndetaiAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SignSettingActivity.SigndetaiAdapter.ViewHolder target;

  public SignSettingActivity$SigndetaiAdapter$ViewHolder_ViewBinding(SignSettingActivity.SigndetaiAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the row layout lacks the id or the view has another type, so the
    // holder never gets a null or wrongly typed field.
    target.signContent = Utils.findRequiredViewAsType(source, R.id.sign_content, "field 'signContent'", TextView.class);
    target.statusTip = Utils.findRequiredViewAsType(source, R.id.status_tip, "field 'statusTip'", TextView.class);
    target.swithBtn = Utils.findRequiredViewAsType(source, R.id.swith_btn, "field 'swithBtn'", SwitchButton.class);
  }

  @Override
  public void unbind() {
    SignSettingActivity.SigndetaiAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signContent = null;
    target.statusTip = null;
    target.swithBtn = null;
  }
}
