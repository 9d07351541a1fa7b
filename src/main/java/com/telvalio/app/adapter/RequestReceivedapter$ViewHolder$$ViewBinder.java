/*
 * Copies the four views of a request row into a holder's fields and clears them again. bind looks
 * up each id in source through the Finder, which reports the quoted field name when a view is
 * absent, then casts the view to the field's type; unbind sets the same four fields to null.
 */
package com.telvalio.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class RequestReceivedapter$ViewHolder$$ViewBinder<T extends RequestReceivedapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The id tvNameFull fills the field tvName; the quoted string only names the field in the
    // error.
    view = finder.findRequiredView(source, R.id.tvNameFull, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvNameFull, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'");
    target.imageProfile = finder.castView(view, R.id.imageProfile, "field 'imageProfile'");
    view = finder.findRequiredView(source, R.id.lnrConfirm, "field 'lnrConfirm'");
    target.lnrConfirm = finder.castView(view, R.id.lnrConfirm, "field 'lnrConfirm'");
    view = finder.findRequiredView(source, R.id.lnrDelete, "field 'lnrDelete'");
    target.lnrDelete = finder.castView(view, R.id.lnrDelete, "field 'lnrDelete'");
  }

  @Override public void unbind(T target) {
    target.tvName = null;
    target.imageProfile = null;
    target.lnrConfirm = null;
    target.lnrDelete = null;
  }
}
