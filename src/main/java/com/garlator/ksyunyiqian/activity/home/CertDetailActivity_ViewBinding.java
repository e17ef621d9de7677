/*
 * Fills the nine view fields CertDetailActivity uses to show certificate details, a loading image
 * and an expired state, looking each one up by resource id in the source view. This binding sets
 * no click listeners, so unbind() only has to null those fields. Like the other bindings, it
 * refuses to unbind twice.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertDetailActivity_ViewBinding implements Unbinder {
  private CertDetailActivity target;

  public CertDetailActivity_ViewBinding(CertDetailActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException, with the quoted field name in its message, when
    // the id is absent from source or the view has another class. A layout change that drops or
    // retypes one of these views therefore fails at bind time rather than later as a null or a bad
    // cast.
    target.mSnTv = Utils.findRequiredViewAsType(source, R.id.cert_detail_sn_tv, "field 'mSnTv'", TextView.class);
    target.mSubjectTv = Utils.findRequiredViewAsType(source, R.id.cert_detail_subject_tv, "field 'mSubjectTv'", TextView.class);
    target.mIssuerTv = Utils.findRequiredViewAsType(source, R.id.cert_detail_issuer_tv, "field 'mIssuerTv'", TextView.class);
    target.mStartTv = Utils.findRequiredViewAsType(source, R.id.cert_detail_start_tv, "field 'mStartTv'", TextView.class);
    target.mEndTv = Utils.findRequiredViewAsType(source, R.id.cert_detail_end_tv, "field 'mEndTv'", TextView.class);
    target.mDetailLl = Utils.findRequiredViewAsType(source, R.id.cert_detail_ll, "field 'mDetailLl'", LinearLayout.class);
    target.mLoadingIv = Utils.findRequiredViewAsType(source, R.id.cert_detail_loading_iv, "field 'mLoadingIv'", ImageView.class);
    target.mExpiredTv = Utils.findRequiredViewAsType(source, R.id.cert_detail_expired_tv, "field 'mExpiredTv'", TextView.class);
    target.mExpiredLl = Utils.findRequiredViewAsType(source, R.id.cert_detail_expired_ll, "field 'mExpiredLl'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CertDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later unbind() hits the check above and throws.
    this.target = null;

    target.mSnTv = null;
    target.mSubjectTv = null;
    target.mIssuerTv = null;
    target.mStartTv = null;
    target.mEndTv = null;
    target.mDetailLl = null;
    target.mLoadingIv = null;
    target.mExpiredTv = null;
    target.mExpiredLl = null;
  }
}
