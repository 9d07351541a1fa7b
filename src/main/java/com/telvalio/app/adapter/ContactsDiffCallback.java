/*
 * Tells DiffUtil how an old and a new contact list differ. Two entries are the same contact when
 * their ids match, and that contact is unchanged when its mobile number is equal. Both lists are
 * held as given, so they must not change while the diff runs.
 */
package com.telvalio.app.adapter;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.telvalio.app.rest.model.Friend;

import java.util.List;

public class ContactsDiffCallback extends DiffUtil.Callback {

    private final List<Friend> mOldFriendList;
    private final List<Friend> mNewFriendList;

    public ContactsDiffCallback(List<Friend> mOldFriendList, List<Friend> mNewFriendList) {
        this.mOldFriendList = mOldFriendList;
        this.mNewFriendList = mNewFriendList;
    }

    @Override
    public int getOldListSize() {
        return mOldFriendList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewFriendList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return mOldFriendList.get(oldItemPosition).getId() == mNewFriendList.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {

        final Friend oldFriend = mOldFriendList.get(oldPosition);
        final Friend newFriend = mNewFriendList.get(newPosition);

        // Only the mobile number counts, so a changed name or request state is not reported as a
        // change.
        return oldFriend.getMobileNumber().equals(newFriend.getMobileNumber());
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // DiffUtil's default payload is null, so changed items are rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
