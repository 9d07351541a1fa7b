/*
 * Connects the five views of a RequestListadapter row holder to its fields and releases them.
 * ButterKnife.bind in the holder's constructor reaches this class by its name.
 */
package com.telvalio.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvalio.app.R;

public class RequestListadapter$ViewHolder$$ViewBinder<T extends RequestListadapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    /**
     * The tvName field is filled from the R.id.tvNameFull view, while the messages still name the
     * field. A row layout missing any id fails in findRequiredView.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tvNameFull, "field 'tvName'");
        target.tvName = finder.castView(view, R.id.tvNameFull, "field 'tvName'");
        view = finder.findRequiredView(source, R.id.imageProfile, "field 'imageProfile'");
        target.imageProfile = finder.castView(view, R.id.imageProfile, "field 'imageProfile'");
        view = finder.findRequiredView(source, R.id.lnrConfirm, "field 'lnrConfirm'");
        target.lnrConfirm = finder.castView(view, R.id.lnrConfirm, "field 'lnrConfirm'");
        view = finder.findRequiredView(source, R.id.lnrDelete, "field 'lnrDelete'");
        target.lnrDelete = finder.castView(view, R.id.lnrDelete, "field 'lnrDelete'");
        view = finder.findRequiredView(source, R.id.lnrbottom, "field 'lnrbottom'");
        target.lnrbottom = finder.castView(view, R.id.lnrbottom, "field 'lnrbottom'");
    }

    /**
     * Nulls each field so the holder no longer refers to the row's views.
     */
    @Override public void unbind(T target) {
        target.tvName = null;
        target.imageProfile = null;
        target.lnrConfirm = null;
        target.lnrDelete = null;
        target.lnrbottom = null;
    }
}
