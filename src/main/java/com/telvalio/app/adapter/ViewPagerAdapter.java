/*
 * Shows one page per friend in a view pager, with name, battery level, address, last-seen text and
 * a round profile picture. instantiateItem inflates a fresh page, adds it to the pager and stores
 * the position in the tags of three controls. Their listeners read the tag back to fetch the
 * friend and then open map directions from the current location, pass the friend to the settings
 * callback, or pass the friend's user id to the call listener. destroyItem removes the page, and
 * getCount follows the shared friend list.
 */
package com.telvalio.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.R;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.receiver.CallListnear;
import com.telvalio.app.rest.model.FriendLocationData;
import com.telvalio.app.utils.GetLocation;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    
    Context context;
    CallListnear mCallListnear;
    MainInterface.onViewPagerCallback callback;
    MainInterface.onViewPagerMeetCall callMeetback;
     List<FriendLocationData> mFriendsArray;
    Activity mActivity;

   
    GetLocation getLocation;

    LayoutInflater inflater;
    /**
     * The friend list is held by reference and shared with the caller; the GetLocation instance is
     * built once here and queried on each later directions click.
     */
    public ViewPagerAdapter(MainInterface.onViewPagerCallback mCallback, MainInterface.onViewPagerMeetCall mMeetcallback, Context mContext, List<FriendLocationData> mFriends, CallListnear call) {
        this.mActivity = mActivity;
        this.context = mContext;
        mFriendsArray = mFriends;
        callback = mCallback;
        callMeetback = mMeetcallback;
        this.mCallListnear=call;
        getLocation = new GetLocation(context);
    }

    @Override
    public int getCount() {
        return mFriendsArray.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the inflated view itself, so identity
        // comparison suffices; the cast requires the page's root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are not recycled, so a position whose page was destroyed is inflated and filled
        // again from scratch.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.viewpager_item, container, false);
        FriendLocationData mFriendLocationData=mFriendsArray.get(position);
        String mName = mFriendLocationData.getUserName();
        String mbatery = mFriendLocationData.getBateryPercentage();
        String mAddress = mFriendLocationData.getAddress();
        TextView txtName = (TextView) itemView.findViewById(R.id.tvName);
        TextView txtBatery = (TextView) itemView.findViewById(R.id.tvPercent);
        TextView txtAddress = (TextView) itemView.findViewById(R.id.tvAddress);
        TextView tvLastSeen = (TextView) itemView.findViewById(R.id.tvLastSeen);
        LinearLayout lnrMeetView = (LinearLayout) itemView.findViewById(R.id.lnrMeetView);
        LinearLayout lnrUserSetting = (LinearLayout) itemView.findViewById(R.id.lnrUserSetting);
        ImageView imageProfile = (ImageView) itemView.findViewById(R.id.imageProfile);
        ImageView imgBattery = (ImageView) itemView.findViewById(R.id.imgBattery);
        ImageView imgCallButton = (ImageView) itemView.findViewById(R.id.imgCallButton);
        txtName.setText(mName);
        txtName.setSelected(true);
        txtName.requestFocus();
        // The raw string gets a percent sign appended, e.g. "75" becomes "75%", and a null value
        // shows as "null%".
        txtBatery.setText(mbatery + "%");
        txtAddress.setText(mAddress);
        tvLastSeen.setText("Last seen " + mFriendLocationData.getmLastSeen());
        // A picture value containing "default" means no picture. The bundled avatar is shown. Any
        // other value is loaded with the avatar as the error image. Neither branch caches to disk.
        if(mFriendsArray.get(position).getProfilePicture().contains("default")){

            Glide.with(context).load(R.mipmap.default_avata)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .transform(new GlideCircleTransform(context))
                    .into(imageProfile);
        }else {

            txtName.setVisibility(View.VISIBLE);
            Glide.with(context).load(mFriendsArray.get(position).getProfilePicture())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .error(R.drawable.default_avata)
                    .transform(new GlideCircleTransform(context))
                    .into(imageProfile);
        }
        // The string must be a plain integer or parseInt throws. Bands pick the tint: 0 to 30 uses
        // the icon color, 31 to 50 yellow, 51 to 100 green; e.g. 45 falls in the second band.
        // Values below 0 or above 100 set no color filter.
        if (!TextUtils.isEmpty(mbatery)) {
            int batteryLevel = Integer.parseInt(mbatery);
            if (batteryLevel >= 0 && batteryLevel <= 30) {
                imgBattery.setColorFilter(ContextCompat.getColor(context, R.color.icon));
            } else if (batteryLevel >= 31 && batteryLevel <= 50) {
                imgBattery.setColorFilter(ContextCompat.getColor(context, R.color.yellow));
            } else if (batteryLevel >= 51 && batteryLevel <= 100) {
                imgBattery.setColorFilter(ContextCompat.getColor(context, R.color.green));
            }
        }
        // Each listener reads the position back from its view's tag and indexes the friend list at
        // click time, so it sees the list's contents then, not when the page was built.
        lnrMeetView.setTag(position);

        lnrMeetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickPostion = (int) view.getTag();

                FriendLocationData mDestLocationData = mFriendsArray.get(clickPostion);
                showDirections(getLocation.getLatitude(), getLocation.getLongitude(), mDestLocationData.getLatitude(), mDestLocationData.getLongitude(), mDestLocationData.getUserName(), mDestLocationData.getProfilePicture());
            }
        });

        lnrUserSetting.setTag(position);
        lnrUserSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickPostion = (int) view.getTag();
                FriendLocationData mDestLocationData = mFriendsArray.get(clickPostion);
                callback.onSettingCallback(clickPostion, mDestLocationData);


            }
        });

        // The page is added to the container before it is returned, since the pager only shows its
        // own children and later passes this same object to destroyItem and isViewFromObject.
        ViewPager pager  = (ViewPager) container;
        pager.addView(itemView);
        imgCallButton.setTag(position);

        imgCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickPostion = (int) view.getTag();
                FriendLocationData mDestLocationData = mFriendsArray.get(clickPostion);
              mCallListnear.onCallClick(mDestLocationData.getUserId());
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager pager  = (ViewPager) container;
        // Removes exactly the page returned for this position; the cast again requires a
        // LinearLayout root.
        pager.removeView((LinearLayout) object);
    }

    // Opens Google Maps with directions from the current position to the destination
    public void showDirections(double mCurrentLat, double mCurrentLong, double mDestinationLat, double mDestLong, String name, String imageUrl) {
        // Coordinates are joined in their default double text form, e.g. current 12.5,77.6 and
        // destination 13.0,77.7 give saddr=12.5,77.6&daddr=13.0,77.7; very small values such as
        // 0.0001 render as 1.0E-4.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + mCurrentLat + "," + mCurrentLong + "&daddr=" + mDestinationLat + "," +
                        mDestLong));
        // Pinning the component to this one maps activity means startActivity throws
        // ActivityNotFoundException when that app or activity is absent, rather than offering
        // another handler.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        context.startActivity(intent);

    }
}
