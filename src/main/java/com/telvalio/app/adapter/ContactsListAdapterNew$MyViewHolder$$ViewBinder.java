/*
 * Connects a contact row's five views to its holder. bind finds each view by id under source,
 * casts it to the field's type and stores it, and stops with an error naming the field if a view
 * is missing.
 */
package com.telvalio.app.adapter;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class ContactsListAdapterNew$MyViewHolder$$ViewBinder<T extends ContactsListAdapterNew.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.tvName = finder.castView(finder.findRequiredView(source, R.id.tvName, "field 'tvName'"), R.id.tvName, "field 'tvName'");
    target.tvNumber = finder.castView(finder.findRequiredView(source, R.id.tvNumber, "field 'tvNumber'"), R.id.tvNumber, "field 'tvNumber'");
    target.tvShortName = finder.castView(finder.findRequiredView(source, R.id.tvShortName, "field 'tvShortName'"), R.id.tvShortName, "field 'tvShortName'");
    target.imageProfile = finder.castView(finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'"), R.id.imageProfile, "field 'imageProfile'");
    target.lnrInvite = finder.castView(finder.findRequiredView(source, R.id.lnrInvite, "field 'lnrInvite'"), R.id.lnrInvite, "field 'lnrInvite'");
  }

  /**
   * Clears every field that bind set, so the holder drops its references to the row's views; using
   * them afterwards fails until bind runs again.
   */
  @Override public void unbind(T target) {
    target.tvName = null;
    target.tvNumber = null;
    target.tvShortName = null;
    target.imageProfile = null;
    target.lnrInvite = null;
  }
}
