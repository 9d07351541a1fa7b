/*
 * Shows contacts in a RecyclerView using custom_row rows and lets the caller filter them by name.
 * onCreateViewHolder inflates a row and binds its views into a MyViewHolder, which also listens
 * for taps on the invite area. onBindViewHolder fills the row for a position and stores that
 * position in the tags. A tap reads the tag back, looks the Friend up in mdata and passes both to
 * buttonListener.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvalio.app.R;
import com.telvalio.app.rest.model.Friend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for contacts. It works on the caller's list in place and keeps a
 * construction-time snapshot in mAllData for filter().
 */
public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.MyViewHolder> {

    private static final String TAG = ContactsListAdapter.class.getSimpleName();
    Context mContext;
    MainInterface.AdapterCallback buttonListener;
    private List<Friend> mdata;
    private ArrayList<Friend> mAllData;

    public ContactsListAdapter(MainInterface.AdapterCallback buttonListener, Context mContext, List<Friend> mdata) {

        this.mContext = mContext;
        this.mdata = mdata;
        this.buttonListener = buttonListener;

        mAllData = new ArrayList<>();
        mAllData.addAll(this.mdata);

    }

    @Override
    public ContactsListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is inflated with the parent's context and attachToRoot set to false, so
        // RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // onClick reads the position back from lnrInvite's tag, so the tag must be set on every
        // bind.
        holder.tvName.setTag(position);
        holder.lnrInvite.setTag(position);

        holder.tvName.setText(mdata.get(position).getContactName());
        holder.tvNumber.setText(mdata.get(position).getMobileNumber());

        String shortName = "";

        // Spaces around the name are left out, so " Ann" gives "A" and a blank name no initial.
        String nameString = mdata.get(position).getContactName().trim();

        if (nameString.contains(" ")) {

            String[] s = nameString.split(" ");

            // The length test covers a double space: "Ann  Lee" splits into ["Ann", "", "Lee"],
            // s[1] is empty, and the result is just "A".
            if (s.length > 1 && s[1].length() > 0) {
                String firstInitial = String.valueOf(s[0].charAt(0));
                String secondInitial = String.valueOf(s[1].charAt(0));
                shortName = firstInitial + secondInitial;
            } else {
                shortName = String.valueOf(s[0].charAt(0));
            }

        } else if (nameString.length() > 0) {
            shortName = String.valueOf(nameString.charAt(0));
        }

        holder.tvShortName.setText(shortName.toUpperCase());


        // Both visibility branches are set because a recycled holder keeps the previous contact's
        // state. INVISIBLE keeps the invite area's space in the layout.
        if (mdata.get(position).isRequested()) {

            holder.lnrInvite.setVisibility(View.INVISIBLE);

        } else {

            holder.lnrInvite.setVisibility(View.VISIBLE);

        }

        holder.imageProfile.setVisibility(View.VISIBLE);

        holder.tvShortName.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return mdata.size();
    }

    /**
     * Lowercases the text in the default locale and keeps the contacts whose name contains it, so
     * "an" keeps "Ann" and "Dan", and an empty string restores the snapshot. charText must not be
     * null. notifyDataSetChanged then rebinds the rows, which renews the position tags.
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

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.tvName)
        TextView tvName;
        @Bind(R.id.tvNumber)
        TextView tvNumber;
        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.lnrInvite)
        LinearLayout lnrInvite;
        @Bind(R.id.tvShortName)
        TextView tvShortName;

        public MyViewHolder(View view) {

            super(view);

            ButterKnife.bind(this, view);

            lnrInvite.setOnClickListener(this);

        }

        /**
         * Only taps on lnrInvite are handled, since it is the only view given this listener. The
         * position comes from the tag set in the last bind.
         */
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == lnrInvite.getId()) {

                int clickPosition = (int) lnrInvite.getTag();

                Friend mFriend = mdata.get(clickPosition);

                buttonListener.onMethodCallback(clickPosition, mFriend);

            }

        }
    }


}
