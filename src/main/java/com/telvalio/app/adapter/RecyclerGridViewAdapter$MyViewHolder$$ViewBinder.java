/*
 * Connects the four views of a RecyclerGridViewAdapter holder to its fields and releases them
 * again. The holder's constructor reaches this class through ButterKnife.bind.
 */
package com.telvalio.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class RecyclerGridViewAdapter$MyViewHolder$$ViewBinder<T extends RecyclerGridViewAdapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
    /**
     * findRequiredView fails with the quoted field name if the item layout lacks an id, and
     * castView converts each view to its field type.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
        target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
        view = finder.findRequiredView(source, R.id.tvNameFull, "field 'tvNameFull'");
        target.tvNameFull = finder.castView(view, R.id.tvNameFull, "field 'tvNameFull'");
        view = finder.findRequiredView(source, R.id.imgSent, "field 'imgSent'");
        target.imgSent = finder.castView(view, R.id.imgSent, "field 'imgSent'");
        view = finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'");
        target.imageProfile = finder.castView(view, R.id.imageProfile, "field 'imageProfile'");
    }

    /**
     * Clearing the fields drops the holder's references to the item views.
     */
    @Override public void unbind(T target) {
        target.tvName = null;
        target.tvNameFull = null;
        target.imgSent = null;
        target.imageProfile = null;
    }
}
