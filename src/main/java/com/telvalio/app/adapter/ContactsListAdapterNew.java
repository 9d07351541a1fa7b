/*
 * Shows contacts in a RecyclerView with name, number, initials, a round profile picture and an
 * invite button, and narrows the list by name. onBindViewHolder fills each row from mdata and tags
 * the invite view with the row position. MyViewHolder's click handler reads that tag back and
 * hands the position and Friend to the callback. filter rebuilds mdata from mAllData and redraws,
 * so the positions passed to the callback refer to the list as currently filtered.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for contact rows. mdata is the displayed list. mAllData is a copy of all
 * contacts taken at construction, used to restore or re-filter them.
 */
public class ContactsListAdapterNew extends RecyclerView.Adapter<ContactsListAdapterNew.MyViewHolder> {

    private List<Friend> mdata;
    ArrayList<Friend> mAllData;
    Context mContext;
    ImageLoader imageLoader;
    private final static String TAG = ContactsListAdapterNew.class.getSimpleName();

    MainInterface.AdapterCallback buttonListener;

    /**
     * data is kept by reference, so filter later clears and refills the caller's own list.
     * mAllData is a snapshot taken here, so contacts added to data afterwards are lost on the next
     * filter.
     */
    public ContactsListAdapterNew(MainInterface.AdapterCallback listener,Context context, List<Friend> data) {
        this.mContext = context;
        this.mdata = data;
        this.buttonListener = listener;
        mAllData = new ArrayList<>();
        mAllData.addAll(mdata);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.custom_row, parent, false);
        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // onClick reads the tag on lnrInvite to learn which row was tapped; rebinding a recycled
        // holder overwrites both tags.
        holder.tvName.setTag(position);
        holder.lnrInvite.setTag(position);

        holder.tvName.setText(mdata.get(position).getContactName());
        holder.tvNumber.setText(mdata.get(position).getMobileNumber());

        // Initials: first letters of the first two words of the name
        String shortName = "";
        // Spaces around the name are left out, so " Ann" gives "A" and a blank name none.
        String name = mdata.get(position).getContactName().trim();
        if (name.contains(" ")){
            // "john smith" gives "JS". A double space leaves str[1] empty, so only the first
            // letter is used.
            String[] str = name.split(" ");
            if(str.length>1){
                if(str[1].length()>0){
                    shortName = String.valueOf(str[0].charAt(0))+String.valueOf(str[1].charAt(0));
                }else{
                    shortName = String.valueOf(str[0].charAt(0));
                }
            }else
                shortName = String.valueOf(str[0].charAt(0));
        }
        else if(name.length()>0){
            shortName = String.valueOf(name.charAt(0));
        }
        // Uses the default locale, so the initials follow the device language's case rules.
        shortName = shortName.toUpperCase();
        holder.tvShortName.setText(shortName);

        // INVISIBLE rather than GONE keeps the invite area's space, so the row layout does not
        // shift.
        if(mdata.get(position).isRequested()){
            holder.lnrInvite.setVisibility(View.INVISIBLE);
        }else{
            holder.lnrInvite.setVisibility(View.VISIBLE);
        }

        String profileThumb = mdata.get(position).getProfilePicture();

        // Without a picture the image view is removed from layout. With one, Glide loads it
        // center-cropped and circular and shows the default avatar if loading fails.
        if(TextUtils.isEmpty(profileThumb)) {
           holder.imageProfile.setVisibility(View.GONE);
        }else{
            holder.imageProfile.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(mdata.get(position).getProfilePicture())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .error(R.drawable.default_avata)
                    .transform(new GlideCircleTransform(mContext))
                    .into(holder.imageProfile);
        }

    }

    @Override
    public int getItemCount() {
        return mdata.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        @Bind(R.id.tvName)
        TextView tvName;
        @Bind(R.id.tvNumber)
        TextView tvNumber;
        @Bind(R.id.tvShortName)
        TextView tvShortName;
        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.lnrInvite)
        LinearLayout lnrInvite;

        public MyViewHolder(View rowView) {
            super(rowView);
            ButterKnife.bind(this, rowView);
            // The holder is itself the click listener, so onClick can use its own lnrInvite and
            // the adapter's mdata.
            lnrInvite.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == lnrInvite.getId()){
                // Unboxes the Integer tag set in onBindViewHolder. The tap is reported for that
                // index of the current mdata, which after filtering is the index in the filtered
                // list.
                int pos = (int) lnrInvite.getTag();
                Friend model = mdata.get(pos);
                buttonListener.onMethodCallback(pos,model);
            }
        }
    }


    // Filter Class
    public void filter(String charText) {
        // charText must not be null. Matching is a case-insensitive substring test on the contact
        // name: "an" keeps "Ann" and "Dan" but drops "Bob". An empty string restores every contact
        // from mAllData.
        charText = charText.toLowerCase(Locale.getDefault());
        mdata.clear();
        if (charText.length() == 0) {
            mdata.addAll(mAllData);
        }
        else
        {
            for (Friend friend : mAllData)
            {
                if (charText.length() != 0 && friend.getContactName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    mdata.add(friend);
                }
            }
        }
        // Redraws the whole list, since any number of rows may have changed.
        notifyDataSetChanged();
    }
}
