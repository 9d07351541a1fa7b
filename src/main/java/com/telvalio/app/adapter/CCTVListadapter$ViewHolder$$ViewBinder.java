/*
 * Fills a CCTVListadapter.ViewHolder's tvName and imageProfile with the row views whose ids are
 * tvNameFull and imageProfile. Each lookup fails if the id is missing from source.
 */
package com.telvalio.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class CCTVListadapter$ViewHolder$$ViewBinder<T extends CCTVListadapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvNameFull, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvNameFull, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'");
    target.imageProfile = finder.castView(view, R.id.imageProfile, "field 'imageProfile'");
  }

  /**
   * Clears both references, so the holder no longer points at the row's views.
   */
  @Override public void unbind(T target) {
    target.tvName = null;
    target.imageProfile = null;
  }
}
