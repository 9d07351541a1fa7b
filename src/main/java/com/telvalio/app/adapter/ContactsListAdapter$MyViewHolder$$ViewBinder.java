/*
 * Fills a ContactsListAdapter.MyViewHolder's name, number and initials text, its profile image and
 * its invite layout from one contact row. Each view is found by its id in source and cast to its
 * field's type, so the row must contain all five ids. The holder's constructor binds before it
 * sets the invite click listener, which needs lnrInvite to be set.
 */
package com.telvalio.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class ContactsListAdapter$MyViewHolder$$ViewBinder<T extends ContactsListAdapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvNumber, "field 'tvNumber'");
    target.tvNumber = finder.castView(view, R.id.tvNumber, "field 'tvNumber'");
    view = finder.findRequiredView(source, R.id.tvShortName, "field 'tvShortName'");
    target.tvShortName = finder.castView(view, R.id.tvShortName, "field 'tvShortName'");
    view = finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'");
    target.imageProfile = finder.castView(view, R.id.imageProfile, "field 'imageProfile'");
    view = finder.findRequiredView(source, R.id.lnrInvite, "field 'lnrInvite'");
    target.lnrInvite = finder.castView(view, R.id.lnrInvite, "field 'lnrInvite'");
  }

  /**
   * Drops all five view references, so the holder no longer points at the row.
   */
  @Override public void unbind(T target) {
    target.tvName = null;
    target.tvNumber = null;
    target.tvShortName = null;
    target.imageProfile = null;
    target.lnrInvite = null;
  }
}
