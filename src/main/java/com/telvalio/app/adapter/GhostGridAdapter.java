/*
 * Lists ghost friends with name, a round picture and a sent mark for selected positions, reusing
 * the countdown row layout with its timer hidden. getView keeps one holder per row in the view tag
 * and loads every picture through Glide, using the default avatar when the friend has none or the
 * load fails. Unlike the countdown adapter, it keeps no timer and no list of holders, so nothing
 * needs stopping.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telvalio.app.R;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.model.GhostFriend;
import com.telvalio.app.network.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

public class GhostGridAdapter extends BaseAdapter {

    private List<GhostFriend> mdata;
    Context mContext;
    ImageLoader imageLoader;
    private final static String TAG = GhostGridAdapter.class.getSimpleName();
    public List<Integer> selectedPositions;
    LayoutInflater inflater;

    public GhostGridAdapter(Context context, List<GhostFriend> mList){

        this.mContext = context;
        this.mdata = mList;
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        selectedPositions = new ArrayList<>();

        // inflater stays null without a context, and getView then cannot create new rows.
        if (this.mContext != null) {
            inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount(){

        return mdata.size();
    }

    @Override
    public Object getItem(int position) {

        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {

        return  position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        final GhostGridAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_view_ghost_list,parent,false);
            holder = new GhostGridAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (GhostGridAdapter.ViewHolder) convertView.getTag();
        }

        holder.tvName.setTag(position);
        GhostFriend model = mdata.get(position);

        String name = model.getmContactName();
        holder.tvName.setText(name);
        String profileThumb = model.getmProfilePicture();

        // Set visible on every bind, since the image always shows either the friend's picture or
        // the default avatar.
        holder.imageProfile.setVisibility(View.VISIBLE);
        // The placeholder branch loads straight into the view with the circle transform but no
        // center crop.
        if(TextUtils.isEmpty(profileThumb)) {
            Glide.with(mContext)
                    .load(R.drawable.default_avata)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new GlideCircleTransform(mContext))
                    .into(holder.imageProfile);
        }else{
            // The drawable is set by hand on the holder captured for this call. On failure, Glide
            // passes the default avatar given to error().
            Glide.with(mContext)
                    .load(profileThumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .dontAnimate()
                    .error(R.drawable.default_avata)
                    .transform(new GlideCircleTransform(mContext))
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            holder.imageProfile.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            holder.imageProfile.setImageDrawable(errorDrawable);
                        }
                    });
        }

        // position is boxed and compared by value, so the mark follows whatever positions the
        // caller stores.
        if(selectedPositions.contains(position)){
            holder.imgSent.setVisibility(View.VISIBLE);

        }else{
            holder.imgSent.setVisibility(View.GONE);

        }

        // The shared layout has a countdown field that this adapter never fills, so it is removed
        // on every bind.
        holder.tvTimer.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Binds the four views through ButterKnife; tvTimer is held only so it can be hidden.
     */
    class ViewHolder{

        @Bind(R.id.tvName)
        TextView tvName;
        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.imgSent)
        ImageView imgSent;
        @Bind(R.id.tvTimer)
        TextView tvTimer;

        ViewHolder(View convertView){

            ButterKnife.bind(this, convertView);
        }

    }
}
