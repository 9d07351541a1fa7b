/*
 * Connects a row's name, picture and sent-mark views to its holder. bind finds each view by id
 * under source, casts and stores it, and fails with an error naming the field if one is missing;
 * unbind nulls all three.
 */
package com.telvalio.app.adapter;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class GhostCityAdapter$ViewHolder$$ViewBinder<T extends GhostCityAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.tvName = finder.castView(finder.findRequiredView(source, R.id.tvName, "field 'tvName'"), R.id.tvName, "field 'tvName'");
    target.imageProfile = finder.castView(finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'"), R.id.imageProfile, "field 'imageProfile'");
    target.imgSent = finder.castView(finder.findRequiredView(source, R.id.imgSent, "field 'imgSent'"), R.id.imgSent, "field 'imgSent'");
  }

  @Override public void unbind(T target) {
    target.tvName = null;
    target.imageProfile = null;
    target.imgSent = null;
  }
}
