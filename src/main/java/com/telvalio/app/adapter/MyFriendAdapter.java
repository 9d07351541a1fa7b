/*
 * Shows a searchable list of contacts, each with a name, a number, and either initials or a round
 * photo, plus an invite area that reports taps through MainInterface.AdapterCallback. getView
 * reads each row from mdata by position. filter rebuilds mdata from the snapshot and calls
 * notifyDataSetChanged so the ListView redraws. Row views sit in a ButterKnife-bound holder that
 * is reused across rows through the view tag.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * Friend list adapter with name search. mdata is the list on screen. mAllData is a copy taken when
 * the adapter is built, and every filter() call rebuilds the shown list from it.
 */
public class MyFriendAdapter extends BaseAdapter {
    private static final String TAG = "MyFriendAdapter";

    ArrayList<Friend> mAllData;
    Context mContext;
    LayoutInflater inflater;
    MainInterface.AdapterCallback buttonListener;
    private ImageLoader imageLoader;
    private List<Friend> mdata;

    /**
     * The caller's list is kept by reference, so filter() clears and refills that same list. Later
     * additions to it are not in mAllData, so the next filter() drops them.
     */
    public MyFriendAdapter(MainInterface.AdapterCallback buttonListener, Context context, List<Friend> mdata) {
        this.mContext = context;
        this.mdata = mdata;
        this.buttonListener = buttonListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAllData = new ArrayList<>();
        this.mAllData.addAll(mdata);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public Object getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow the filtered order and change after each filter
        // call.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Only a fresh row is inflated and bound. A recycled row brings its holder back from its
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setTag(position);

        // The invite area's tag is rewritten on every bind, and the click listener reads it at
        // click time, so a reused row reports its current position rather than the one it first
        // showed.
        holder.lnrInvite.setTag(position);
        // Double quotes are removed only from the displayed name.
        String name = mdata.get(position).getContactName().replace("\"", "");
        holder.tvName.setText(name);
        holder.tvNumber.setText(mdata.get(position).getMobileNumber());
        // Initials come from the first letter of the first two space-separated words, taken from
        // the unquoted name. For example, "Ann Lee Ray" gives "AL" and "Ann" gives "A". Spaces
        // around the name are left out, and a blank name gives none.
        String shortName = "";
        // The initials read the contact name again without that quote removal, so a quote
        // character can become an initial.
        String trimmed = mdata.get(position).getContactName().trim();
        if (trimmed.contains(" ")) {
            String[] separated = trimmed.split(" ");
            // split(" ") keeps empty pieces between repeated spaces. "Ann  Lee" gives ["Ann", "",
            // "Lee"], so this check sends it to the else branch and the result is "A".
            if (separated.length > 1 && separated[1].length() > 0) {
                shortName = String.valueOf(separated[0].charAt(0)) + String.valueOf(separated[1].charAt(0));
            } else {
                shortName = String.valueOf(separated[0].charAt(0));
            }
        } else if (trimmed.length() > 0) {

            shortName = String.valueOf(trimmed.charAt(0));
        }
        holder.tvShortName.setText(shortName.toUpperCase());
        // INVISIBLE hides the invite area for already requested friends while keeping its space in
        // the row.
        if (mdata.get(position).isRequested()) {
            holder.lnrInvite.setVisibility(View.INVISIBLE);
        } else {
            holder.lnrInvite.setVisibility(View.VISIBLE);
        }

        holder.tvShortName.setVisibility(View.VISIBLE);
        holder.lnrInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) holder.lnrInvite.getTag();
                Friend mmodel = mdata.get(tag);
                buttonListener.onFriendsCallback(tag, mmodel);
            }
        });


        // Both branches set the photo and initials views, so a reused row never keeps the previous
        // row's choice. A photo is loaded without disk caching, center-cropped and made round,
        // with default_avata shown if loading fails.
        if (TextUtils.isEmpty(mdata.get(position).getProfilePicture())) {
            holder.imageProfile.setVisibility(View.GONE);
            holder.tvShortName.setVisibility(View.VISIBLE);
        } else {
            holder.imageProfile.setVisibility(View.VISIBLE);
            holder.tvShortName.setVisibility(View.GONE);
            Glide.with(mContext).load(mdata.get(position).getProfilePicture())

                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()

                    .transform(new GlideCircleTransform(mContext))
                    .error(R.drawable.default_avata)
                    .into(holder.imageProfile);
        }

        return convertView;
    }


    /**
     * Holds one row's views. ButterKnife fills the fields from the row in the constructor.
     */
    class ViewHolder {
        @Bind(R.id.tvName)
        TextView tvName;

        @Bind(R.id.tvShortName)
        TextView tvShortName;

        @Bind(R.id.tvNumber)
        TextView tvNumber;

        @Bind(R.id.imageProfile)
        ImageView imageProfile;


        @Bind(R.id.lnrInvite)
        LinearLayout lnrInvite;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    // Filter Class
    public void filter(String charText) {
        // The query and each name are lowercased with the default locale, so the match ignores
        // case. charText must not be null.
        charText = charText.toLowerCase(Locale.getDefault());
        mdata.clear();
        if (charText.length() == 0) {

            mdata.addAll(mAllData);
        } else {
            for (Friend friend : mAllData) {
                // Keeps friends whose name contains the query, in snapshot order. For example,
                // "an" keeps "Ann" and "Dan" but not "Lee".
                if (charText.length() == 0 || friend.getContactName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    mdata.add(friend);
                }
            }

        }
        // Tells the ListView to request its rows again from the refilled mdata.
        notifyDataSetChanged();
    }
}
