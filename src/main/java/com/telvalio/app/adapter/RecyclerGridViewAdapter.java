/*
 * Shows friends in a RecyclerView, each item with a name, a round picture and a marker for
 * requests already sent. The list given to the constructor is kept and changed in place by
 * updateFriendListItems. That method diffs the old and new contents and lets DiffUtil send
 * item-level updates instead of redrawing everything.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.R;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.network.VolleySingleton;
import com.telvalio.app.rest.model.Friend;

import java.util.List;

public class RecyclerGridViewAdapter extends RecyclerView.Adapter<RecyclerGridViewAdapter.MyViewHolder> {

    private List<Friend> mdata;
    private Context context;
    ImageLoader imageLoader;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.tvName)
        TextView tvName;

        @Bind(R.id.tvNameFull)
        TextView tvNameFull;
        @Bind(R.id.imgSent)
        ImageView imgSent;
        @Bind(R.id.imageProfile)
        ImageView imageProfile;


        public MyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View v) {

        }
    }


    public RecyclerGridViewAdapter(Context context, List<Friend> mdata) {
        this.mdata = mdata;
        this.context = context;
        imageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    public void updateFriendListItems(List<Friend> newFriendList) {
        // The diff runs before mdata is cleared and refilled, so it sees the old contents.
        // newFriendList must not be the same object as mdata, or clear() would empty both and
        // addAll would add nothing.
        final ContactsDiffCallback diffCallback = new ContactsDiffCallback(this.mdata, newFriendList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        this.mdata.clear();
        this.mdata.addAll(newFriendList);
        // Sends the computed insert, remove, move and change notifications to this adapter.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Inflating with a null parent ignores the item root's layout_ attributes.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_view_list, null);


        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.tvName.setTag(position);
        // tvName gets the name with double quotes removed, while tvNameFull shows it unchanged.
        String name = mdata.get(position).getContactName().replace("\"", "");

        holder.tvName.setText(name);
        holder.tvNameFull.setText(mdata.get(position).getContactName());


        if (mdata.get(position).isRequested()) {
            holder.imgSent.setVisibility(View.VISIBLE);

        } else {
            holder.imgSent.setVisibility(View.GONE);
        }
        // Without a picture both name views show, and with one tvName is hidden. The image view
        // stays visible either way.
        if (TextUtils.isEmpty(mdata.get(position).getProfilePicture())) {
            holder.imageProfile.setVisibility(View.VISIBLE);
            holder.tvNameFull.setVisibility(View.VISIBLE);
            holder.tvName.setVisibility(View.VISIBLE);

        } else {
            holder.tvNameFull.setVisibility(View.VISIBLE);
            holder.tvName.setVisibility(View.GONE);
            holder.imageProfile.setVisibility(View.VISIBLE);
        }
        // Glide runs for every item, empty picture included, so a reused holder's image is
        // replaced. Failed loads show default_avata, and nothing is kept in the disk cache.
        Glide.with(context).load(mdata.get(position).getProfilePicture())

                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)

                .centerCrop()
                .error(R.drawable.default_avata)
                .transform(new GlideCircleTransform(context))
                .into(holder.imageProfile);

    }

    @Override
    public int getItemCount() {
        return mdata.size();
    }


}
