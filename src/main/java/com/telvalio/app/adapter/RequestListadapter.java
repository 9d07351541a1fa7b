/*
 * Lists SendedItem rows, each with a user name, a round picture and a bottom bar holding confirm
 * and delete areas. getView binds each item by position through a ButterKnife holder reused via
 * the view tag. A tap on the delete area hands the tapped item to
 * RequestListFragment.onAdapterCallBack.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.R;
import com.telvalio.app.fragment.RequestListFragment;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.rest.model.SendedItem;

import java.util.ArrayList;
import java.util.List;

public class RequestListadapter extends BaseAdapter {
    private static final String TAG = "RequestListadapter";
    Context mContext;
    LayoutInflater inflater;
    private List<SendedItem> mdata;
    public List selectedPositions;
    /**
     * Receives delete taps from rows.
     */
    RequestListFragment.onAdapterCallBack onAdapterCallBack;

    public RequestListadapter(RequestListFragment.onAdapterCallBack onAdapterCallBack, Context context, List<SendedItem> mdata) {
        this.mContext = context;
        this.onAdapterCallBack = onAdapterCallBack;
        this.mdata = mdata;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPositions = new ArrayList();
    }

    @Override
    public int getCount() {
        // Reads the caller's list directly, since the adapter keeps no copy.
        return mdata.size();
    }

    @Override
    public SendedItem getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_request_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SendedItem row = this.getItem(position);


        holder.tvName.setTag(position);

        // Both tap areas carry the row position in their tag, rewritten on each bind, so listeners
        // read the current position of a reused row.
        holder.lnrConfirm.setTag(position);
        holder.lnrDelete.setTag(position);
        holder.tvName.setText(row.getUserName());
        // Every bind shows the bottom bar but keeps the confirm area INVISIBLE, holding its space,
        // so only delete can be tapped.
        holder.lnrbottom.setVisibility(View.VISIBLE);
        holder.lnrConfirm.setVisibility(View.INVISIBLE);


        // This load caches on disk with ALL and has no asBitmap step, unlike the friend adapters.
        // Failures show default_avata.
        Glide.with(mContext).load(row.getProfilePicture())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .error(R.drawable.default_avata)
                .transform(new GlideCircleTransform(mContext))
                .into(holder.imageProfile);


        holder.lnrConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                int tag = (int) v.getTag();
                getItem(tag);
            }


        });
        holder.lnrDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The position comes from the tapped view's tag, so it matches the row bound last.
                int tag = (int) v.getTag();
                SendedItem mmodel = getItem(tag);
                // Passes the tapped item and false to the fragment's callback.
                onAdapterCallBack.onCallBackS(mmodel, false);
            }
        });
        return convertView;
    }


    /**
     * Holds one row's views. tvName is bound to R.id.tvNameFull in the layout.
     */
    class ViewHolder {
        @Bind(R.id.tvNameFull)
        TextView tvName;

        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.lnrConfirm)
        LinearLayout lnrConfirm;
        @Bind(R.id.lnrDelete)
        LinearLayout lnrDelete;
        @Bind(R.id.lnrbottom)
        LinearLayout lnrbottom;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


}
