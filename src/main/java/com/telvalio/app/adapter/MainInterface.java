/*
 * Holds the callback interfaces that adapters use to pass row taps and related data back to their
 * host. MyFriendAdapter receives an AdapterCallback and calls onFriendsCallback with the tapped
 * row's position and Friend.
 */
package com.telvalio.app.adapter;

import com.telvalio.app.rest.model.Friend;
import com.telvalio.app.rest.model.FriendLocationData;

public interface MainInterface {


    public interface onViewPagerCallback {
        public void onSettingCallback(int position, FriendLocationData friendLocationData);

    }

    public interface onViewPagerMeetCall {
        public void onMeetCallback(double fromLat, double fromLng, double toLat, double toLng, String userName, String imageUrl);

    }

    public interface OnRequestAcceptedListener {
        public void onRequestAccepted();

    }

    public interface AdapterCallback {
        void onMethodCallback(int position, Friend model);
        void onFriendsCallback(int position, Friend model);

    }
}
