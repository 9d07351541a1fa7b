/*
 * Feeds a list view with received requests, showing each sender's name and round profile picture
 * with confirm and delete buttons. getView reuses a row's holder through the row's tag and writes
 * the row position into the tags of the name and both buttons. The button listeners read that tag
 * back at click time, look up the item and hand it to the fragment callback, with true for confirm
 * and false for delete.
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
import com.telvalio.app.rest.model.RecivedItem;

import java.util.ArrayList;
import java.util.List;

public class RequestReceivedapter extends BaseAdapter {
    private static final String TAG=RequestReceivedapter.class.getSimpleName();
    public List selectedPositions;
    private List<RecivedItem> mdata;
    LayoutInflater inflater;
    Context mContext;
    RequestListFragment.onAdapterCallBack onAdapterCallBack;
    /**
     * The list is held by reference, so changes the caller makes to it show up in getCount and
     * getItem.
     */
    public RequestReceivedapter(RequestListFragment.onAdapterCallBack callback,Context context, List<RecivedItem> data) {
        mContext = context;
        onAdapterCallBack=callback;
        mdata = data;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPositions=new ArrayList();
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public RecivedItem getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts when items before it are inserted
        // or removed.
        return position;
    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its holder stored as the tag only when no recycled view is
        // offered; otherwise the holder made for that view earlier is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.row_request_list, parent, false);
            holder= new ViewHolder(view);
            view.setTag(holder);

        } else {
           holder = (ViewHolder) view.getTag();
        }

       RecivedItem item=getItem(position);

        // Tags are refreshed on every call because a recycled row may have shown another position,
        // e.g. a row built for position 0 and reused for position 7 now reports 7 when clicked.
        holder.tvName.setTag(position);
       holder.lnrConfirm.setTag(position);
        holder.lnrDelete.setTag(position);

        holder.tvName.setText(item.getUserName());

        Glide.with(mContext)
                .load(item.getProfilePicture())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .error(R.drawable.default_avata)
                .transform(new GlideCircleTransform(mContext))
                .into(holder.imageProfile);



        holder.lnrConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickPosition=(int)view.getTag();
                RecivedItem item=getItem(clickPosition);
                onAdapterCallBack.onCallBackR(item,true);

            }
        });

        holder.lnrDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickPosition=(int)view.getTag();
                RecivedItem item=getItem(clickPosition);
                onAdapterCallBack.onCallBackR(item,false);

            }
        });

        return view;
    }

    class ViewHolder {

        @Bind(R.id.tvNameFull)
        TextView tvName;
        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.lnrConfirm)
        LinearLayout lnrConfirm;
        @Bind(R.id.lnrDelete)
        LinearLayout lnrDelete;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


}
