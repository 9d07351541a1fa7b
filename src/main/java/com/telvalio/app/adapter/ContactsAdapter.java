/*
 * Lists contacts in an AdapterView and lets the caller filter them by name. getView binds each
 * Friend to a reused custom_row holder: the name with quotes stripped, the number, the initials,
 * an invite area hidden for requested contacts, and a picture or the default avatar. A tap on the
 * invite area reports the row's position and Friend to buttonListener. filter rebuilds the
 * caller's list in place from the copy taken in the constructor, then asks the view to redraw.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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

public class ContactsAdapter extends BaseAdapter {

    private static final String TAG = "ContactsListAdapter";
    LayoutInflater inflater;
    /**
     * Holds every contact as given to the constructor. filter rebuilds only from this copy, so
     * contacts added to the list later do not come back after a filter.
     */
    ArrayList<Friend> mAllData;
    public ImageLoader imageLoader;
    MainInterface.AdapterCallback buttonListener;
    private List<Friend> mdata;
    Context mContext;

    public ContactsAdapter(MainInterface.AdapterCallback buttonListener, Context mContext, List<Friend> mdata) {

        this.mContext = mContext;
        this.mdata = mdata;
        this.buttonListener = buttonListener;

        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The copy is needed because mdata is the caller's own list, which filter clears; without
        // it the first filter would lose every contact.
        mAllData = new ArrayList<>();
        mAllData.addAll(this.mdata);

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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.custom_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        //get data
        final Friend friend = mdata.get(position);

        //set tag
        holder.tvName.setTag(position);
        // The click listener below reads this tag, so a tap reports the position this row was last
        // bound to.
        holder.lnrInvite.setTag(position);

        // Only the shown name drops double quotes; the initials below are built from the raw name,
        // quotes included.
        String sName = friend.getContactName().replace("\"", "");
        holder.tvName.setText(sName);
        holder.tvNumber.setText(friend.getMobileNumber());

        String shortName = "";

        // Builds initials from the first two space-separated words, e.g. "John Smith" -> "JS" and
        // "John" -> "J". Spaces around the name are left out, and a blank name gives none.
        String name = friend.getContactName().trim();
        if (name.contains(" ")) {
            String[] s = name.split(" ");

            if (s.length > 1) {
                Log.e("Error String", s[1]);
                String firstInitial = String.valueOf(s[0].charAt(0));
                String secondInitial = "";
                // With a double space, e.g. "Ann  Lee", split gives ["Ann", "", "Lee"]. s[1] is
                // then empty and charAt throws, so secondInitial stays "" and the result is "A".
                try {
                    secondInitial = String.valueOf(s[1].charAt(0));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                shortName = firstInitial + secondInitial;
            } else {
                shortName = String.valueOf(s[0].charAt(0));
            }
        } else if (!TextUtils.isEmpty(name)) {
            shortName = String.valueOf(name.charAt(0));
        }

        // The initials are upper-cased here, so "ann lee" shows "AL".
        holder.tvShortName.setText(shortName.toUpperCase());


        // Both branches set the visibility because a recycled row keeps the state of the contact
        // it showed before. INVISIBLE keeps the invite area's space in the layout.
        if (friend.isRequested()) {

            holder.lnrInvite.setVisibility(View.INVISIBLE);

        } else {

            holder.lnrInvite.setVisibility(View.VISIBLE);

        }

        holder.tvShortName.setVisibility(View.VISIBLE);

        // A new listener replaces the old one on each bind. It looks the Friend up in mdata at tap
        // time, so after a filter it reports the contact now at that position.
        holder.lnrInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final int clickPosition = (int) holder.lnrInvite.getTag();

                final Friend mFriend = mdata.get(clickPosition);

                buttonListener.onMethodCallback(clickPosition, mFriend);
            }
        });

        // A null or empty picture URL shows the default avatar. In both branches the image is
        // shown and the initials view is hidden.
        if (TextUtils.isEmpty(friend.getProfilePicture())) {

            holder.imageProfile.setVisibility(View.VISIBLE);
            holder.imageProfile.setImageResource(R.drawable.default_avata);
            holder.tvShortName.setVisibility(View.GONE);

        } else {

            holder.imageProfile.setVisibility(View.VISIBLE);
            holder.tvShortName.setVisibility(View.GONE);

            // The picture is fetched as a bitmap with no disk caching, center-cropped and cut to a
            // circle, and default_avata is shown if loading fails.
            Glide.with(mContext)
                    .load(mdata.get(position).getProfilePicture())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .error(R.drawable.default_avata)
                    .transform(new GlideCircleTransform(mContext))
                    .into(holder.imageProfile);
        }

        return convertView;
    }

    /**
     * Matches contact names case-insensitively as substrings in the default locale: "jo" keeps
     * "John" and "Bjorn", and an empty string brings back every contact. charText must not be
     * null. The caller's list is changed in place, and notifyDataSetChanged redraws the rows.
     */
    public void filter(String charText) {

        charText = charText.toLowerCase(Locale.getDefault());
        mdata.clear();
        if (charText.length() == 0) {
            mdata.addAll(mAllData);
        } else {

            for (Friend friend : mAllData) {

                if (charText.length() != 0 && (friend.getContactName().toLowerCase(Locale.getDefault()).contains(charText))) {

                    mdata.add(friend);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    class ViewHolder {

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

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


}
