/*
 * Binds the UserPage view fields for ButterKnife. The constructor looks up each of the eighteen
 * views by id and assigns it to the matching field; each lookup fails when the view is missing or
 * has another type, and the field name goes into the message. unbind reverses this by setting
 * every field back to null, and it may run only once per binding.
 */
package com.qualezo.treatmentsystem.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qualezo.treatmentsystem.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserPage_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; null marks that unbind has already run.
   */
  private UserPage target;

  /**
   * Called through ButterKnife.bind in onCreateView. Every lookup must succeed before UserPage
   * attaches its listeners.
   */
  public UserPage_ViewBinding(UserPage target, View source) {
    this.target = target;

    target.userEdit = Utils.findRequiredViewAsType(source, R.id.user_edit, "field 'userEdit'", ImageView.class);
    target.userAvator = Utils.findRequiredViewAsType(source, R.id.user_avator, "field 'userAvator'", CircleImageView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
    target.signNumber = Utils.findRequiredViewAsType(source, R.id.sign_number, "field 'signNumber'", TextView.class);
    target.appraiseRate = Utils.findRequiredViewAsType(source, R.id.appraise_rate, "field 'appraiseRate'", TextView.class);
    target.patientJudge = Utils.findRequiredViewAsType(source, R.id.patient_judge, "field 'patientJudge'", LinearLayout.class);
    target.transferNumber = Utils.findRequiredViewAsType(source, R.id.transfer_number, "field 'transferNumber'", TextView.class);
    target.medicineCoin = Utils.findRequiredViewAsType(source, R.id.medicine_coin, "field 'medicineCoin'", TextView.class);
    target.viewMedicineCoin = Utils.findRequiredViewAsType(source, R.id.view_medicine_coin, "field 'viewMedicineCoin'", LinearLayout.class);
    target.medicineTicket = Utils.findRequiredViewAsType(source, R.id.medicine_ticket, "field 'medicineTicket'", TextView.class);
    target.viewMedicineTicket = Utils.findRequiredViewAsType(source, R.id.view_medicine_ticket, "field 'viewMedicineTicket'", LinearLayout.class);
    target.verifyTip = Utils.findRequiredViewAsType(source, R.id.verify_tip, "field 'verifyTip'", TextView.class);
    target.doctorVerify = Utils.findRequiredViewAsType(source, R.id.doctor_verify, "field 'doctorVerify'", RelativeLayout.class);
    target.chargeSetting = Utils.findRequiredViewAsType(source, R.id.charge_setting, "field 'chargeSetting'", RelativeLayout.class);
    target.doctorInvite = Utils.findRequiredViewAsType(source, R.id.doctor_invite, "field 'doctorInvite'", RelativeLayout.class);
    target.doctorHelp = Utils.findRequiredViewAsType(source, R.id.doctor_help, "field 'doctorHelp'", RelativeLayout.class);
    target.aboutUs = Utils.findRequiredViewAsType(source, R.id.about_us, "field 'aboutUs'", RelativeLayout.class);
    target.doctorSetting = Utils.findRequiredViewAsType(source, R.id.doctor_setting, "field 'doctorSetting'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    UserPage target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared first, so the binding marks itself as used even though the fields
    // are cleared after it.
    this.target = null;

    // Nulling each field lets the destroyed view tree be released while the fragment instance
    // lives on; UserPage must not touch these fields until the next bind.
    target.userEdit = null;
    target.userAvator = null;
    target.userName = null;
    target.signNumber = null;
    target.appraiseRate = null;
    target.patientJudge = null;
    target.transferNumber = null;
    target.medicineCoin = null;
    target.viewMedicineCoin = null;
    target.medicineTicket = null;
    target.viewMedicineTicket = null;
    target.verifyTip = null;
    target.doctorVerify = null;
    target.chargeSetting = null;
    target.doctorInvite = null;
    target.doctorHelp = null;
    target.aboutUs = null;
    target.doctorSetting = null;
  }
}
