/*
 * Shows a list of CCTVData entries in an AdapterView, one row per entry with its location name and
 * a round profile picture. getView inflates row_cctv_list only when no recycled row is offered,
 * keeps the ButterKnife-bound ViewHolder in the row's tag, and refills the text and image for the
 * current position on every call. The adapter reads the list it was given directly, so getCount
 * and getItem follow later changes to that list.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.R;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.rest.model.CCTVData;

import java.util.List;

public class CCTVListadapter extends BaseAdapter {

    private static final String TAG = CCTVListadapter.class.getSimpleName();
    LayoutInflater inflater;
    private List<CCTVData> mdata;
    Context mContext;

    public CCTVListadapter(Context mContext, List<CCTVData> mdata) {

        this.mContext = mContext;
        this.mdata = mdata;

        // The inflater is taken from the context once and reused for every new row.
        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public CCTVData getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.row_cctv_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        //get data
        CCTVData cctvData = getItem(position);

        holder.tvName.setText(cctvData.getLocationName());

        // Each bind starts a new Glide load into the reused ImageView. The picture is cached on
        // disk, center-cropped and cut to a circle, and default_avata is shown if loading fails.
        Glide.with(mContext)
                .load(cctvData.getProfilePicture())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .error(R.drawable.default_avata)
                .transform(new GlideCircleTransform(mContext))
                .into(holder.imageProfile);


        return convertView;
    }

    class ViewHolder {
        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.tvNameFull)
        TextView tvName;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


}
