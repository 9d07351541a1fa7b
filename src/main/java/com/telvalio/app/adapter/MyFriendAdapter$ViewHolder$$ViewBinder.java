/*
 * Connects the five row views of a MyFriendAdapter holder to its fields and later releases them.
 * ButterKnife.bind in the holder's constructor reaches this class by its name.
 */
package com.telvalio.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class MyFriendAdapter$ViewHolder$$ViewBinder<T extends MyFriendAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    /**
     * Each id is looked up with findRequiredView, so a row layout missing any of them fails here
     * with the quoted field name in the message. castView then converts the view to the field's
     * declared type.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
        target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
        view = finder.findRequiredView(source, R.id.tvShortName, "field 'tvShortName'");
        target.tvShortName = finder.castView(view, R.id.tvShortName, "field 'tvShortName'");
        view = finder.findRequiredView(source, R.id.tvNumber, "field 'tvNumber'");
        target.tvNumber = finder.castView(view, R.id.tvNumber, "field 'tvNumber'");
        view = finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'");
        target.imageProfile = finder.castView(view, R.id.imageProfile, "field 'imageProfile'");
        view = finder.findRequiredView(source, R.id.lnrInvite, "field 'lnrInvite'");
        target.lnrInvite = finder.castView(view, R.id.lnrInvite, "field 'lnrInvite'");
    }

    /**
     * Nulls every field so the holder no longer refers to the row's views.
     */
    @Override public void unbind(T target) {
        target.tvName = null;
        target.tvShortName = null;
        target.tvNumber = null;
        target.imageProfile = null;
        target.lnrInvite = null;
    }
}
