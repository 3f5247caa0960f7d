/*
 * Connects ReturnVisitChargeActivity to its layout. The constructor finds each required view in
 * the container by id, stores it in the activity's fields and routes clicks on the back image to
 * finishPage. unbind reverses this once: it nulls every field and removes the click listener.
 */
package com.qualezo.treatmentsystem.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kyleduo.switchbutton.SwitchButton;
import com.qualezo.treatmentsystem.R;

public class ReturnVisitChargeActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound; null after unbind, which is how a second unbind is detected.
     */
    private ReturnVisitChargeActivity target;

    /**
     * Kept only so unbind can detach the click listener it set.
     */
    private View finishBackView;

    public ReturnVisitChargeActivity_ViewBinding(final ReturnVisitChargeActivity target, View container) {
        this.target = target;
        View view;
        // findRequiredView fails with the given description if the id is missing from the layout,
        // so a renamed id shows up when the screen opens.
        view = Utils.findRequiredView(container, R.id.finish_back, "field 'finishBack' and method 'finishPage'");
        target.finishBack = Utils.castView(view, R.id.finish_back, "field 'finishBack'", ImageView.class);
        finishBackView = view;
        // The debouncing listener ignores rapid repeat taps, so finishPage is not called several
        // times by one burst of clicks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.finishPage();
            }
        });
        target.pageTitle = Utils.findRequiredViewAsType(container, R.id.page_title, "field 'pageTitle'", TextView.class);
        target.textSubmit = Utils.findRequiredViewAsType(container, R.id.text_submit, "field 'textSubmit'", TextView.class);
        target.signContent = Utils.findRequiredViewAsType(container, R.id.sign_content, "field 'signContent'", TextView.class);
        target.statusTip = Utils.findRequiredViewAsType(container, R.id.status_tip, "field 'statusTip'", TextView.class);
        target.swithBtn = Utils.findRequiredViewAsType(container, R.id.swith_btn, "field 'swithBtn'", SwitchButton.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so the field can be cleared first; a second call finds null and
        // throws.
        ReturnVisitChargeActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.finishBack = null;
        target.pageTitle = null;
        target.textSubmit = null;
        target.signContent = null;
        target.statusTip = null;
        target.swithBtn = null;

        // Detaching the listener drops its reference to the activity along with the field
        // references.
        finishBackView.setOnClickListener(null);
        finishBackView = null;
    }
}
