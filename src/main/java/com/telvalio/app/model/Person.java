/*
 * Map marker item for the clustering library, with a position fixed at construction plus an id, a
 * name and an int picture value passed in as pictureResource.
 */
package com.telvalio.app.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Person implements ClusterItem {
    private final LatLng mPosition;
    public final String mId;
    public final String name;
    public final int profilePhoto;

    public Person(String id,LatLng latLng, String name, int pictureResource) {
        this.mId = id;

        this.name = name;
        this.profilePhoto = pictureResource;
        mPosition = latLng;
    }

    public String getmId() {
        return mId;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Both title and snippet return null for every instance.
     */
    public String getTitle() {
        return null;
    }

    public String getSnippet() {
        return null;
    }
}
