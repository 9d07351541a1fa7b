/*
 * Lists ghost friends in a ListView, showing either a contact's picture or, when there is none,
 * the name, plus a sent mark for selected positions. getView reuses row holders through the view
 * tag and loads pictures through the shared Volley image loader. It uses the same row layout as
 * the countdown adapter but binds no timer.
 */
package com.telvalio.app.adapter;

import android.content.Context;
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
import com.telvalio.app.R;
import com.telvalio.app.model.GhostFriend;
import com.telvalio.app.network.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

public class GhostCityAdapter extends BaseAdapter {

    private static final String TAG = GhostCityAdapter.class.getSimpleName();
    Context mContext;
    LayoutInflater inflater;
    private List<GhostFriend> mdata;
    ImageLoader imageLoader;
    public List<Integer> selectedPositions;

    public GhostCityAdapter(Context context, List<GhostFriend> mList){

        this.mContext = context;
        this.mdata = mList;

        // inflater stays null when context is null, and getView then cannot create rows, so a
        // non-null context is needed.
        if (this.mContext != null) {
            inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        imageLoader = VolleySingleton.getInstance().getImageLoader();

        selectedPositions = new ArrayList<>();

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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        final GhostCityAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_view_ghost_list,parent,false);
            holder = new GhostCityAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (GhostCityAdapter.ViewHolder) convertView.getTag();
        }

        holder.tvName.setTag(position);
        GhostFriend model = mdata.get(position);

        String name = model.getmContactName();
        holder.tvName.setText(name);

        String profileThumb = model.getmProfilePicture();

        // Picture and name are exclusive: one is GONE whenever the other shows. Both visibilities
        // are set on every bind, so a recycled row keeps neither from its last use.
        if(TextUtils.isEmpty(profileThumb)) {
            holder.imageProfile.setVisibility(View.GONE);
            holder.tvName.setVisibility(View.VISIBLE);
        }else{
            holder.imageProfile.setVisibility(View.VISIBLE);
            holder.tvName.setVisibility(View.GONE);
            // Passing 0 for both the default and error images means the view gets no placeholder
            // while loading and no image on failure.
            imageLoader.get(profileThumb, ImageLoader.getImageListener(holder.imageProfile,0,0));
        }

        // Boxes position to an Integer and matches it by value against selectedPositions.
        if(selectedPositions.contains(position)){
            holder.imgSent.setVisibility(View.VISIBLE);

        }else{
            holder.imgSent.setVisibility(View.GONE);

        }

        return convertView;
    }

    class ViewHolder{

        @Bind(R.id.tvName)
        TextView tvName;
        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.imgSent)
        ImageView imgSent;

        ViewHolder(View convertView){

            ButterKnife.bind(this, convertView);
        }

    }


}
