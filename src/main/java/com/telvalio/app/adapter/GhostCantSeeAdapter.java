/*
 * Lists ghost friends in a ListView with name, round picture, a sent mark and an hours:minutes
 * countdown that refreshes once a minute. The constructor records mOpenTime and starts a Timer
 * whose thread posts updateRemainingTimeRunnable to mHandler. That runnable walks lstHolders and
 * recomputes each holder's countdown. getView binds a row and adds its holder to lstHolders, so
 * only rows that have been shown are refreshed. Every row counts down from the same mOpenTime, and
 * stopUpdateTimer must be called to end the refresh.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telvalio.app.R;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.model.GhostFriend;
import com.telvalio.app.network.VolleySingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class GhostCantSeeAdapter extends BaseAdapter {

    private List<GhostFriend> mdata;
    Context mContext;
    ImageLoader imageLoader;
    private final static String TAG = GhostCantSeeAdapter.class.getSimpleName();
    /**
     * Rows whose position is in this list show imgSent. getView reads it only when binding, so a
     * change shows after the list redraws.
     */
    public List<Integer> selectedPositions;
    LayoutInflater inflater;
    /**
     * Taken once in the constructor. Each countdown measures elapsed time from here, not from when
     * its row is shown.
     */
    long mOpenTime;
    /**
     * new Handler() attaches to the looper of the thread that builds the adapter, so the adapter
     * must be built on the main thread for the timer's posts to run where views may be changed.
     */
    private Handler mHandler = new Handler();
    /**
     * Every read and write is synchronized on this list itself, since both getView and the timer
     * runnable use it.
     */
    private final List<GhostCantSeeAdapter.ViewHolder> lstHolders;
    /**
     * Runs the minute refresh until stopUpdateTimer cancels it; its thread keeps this adapter and
     * its context alive until then.
     */
    private Timer tmr;


    public GhostCantSeeAdapter(Context context, List<GhostFriend> mList){

        this.mContext = context;
        this.mdata = mList;

        if (this.mContext != null) {
            inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        imageLoader = VolleySingleton.getInstance().getImageLoader();

        selectedPositions = new ArrayList<>();

        lstHolders = new ArrayList<>();

        mOpenTime = System.currentTimeMillis();

        startUpdateTimer();
    }

    // Refreshes the remaining time of all bound rows once a minute on the UI thread
    private void startUpdateTimer() {
        tmr = new Timer();
        // The first run comes one minute after construction and then every minute; until then rows
        // show the value computed in getView. The task only posts the runnable, so all view work
        // happens on mHandler's thread.
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(updateRemainingTimeRunnable);
            }
        }, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS);
    }

    // Ends the minute refresh, once the list stops showing this adapter
    public void stopUpdateTimer() {
        // A cancelled Timer cannot take new tasks, and only the constructor calls
        // startUpdateTimer, so the countdown stays frozen for the rest of this adapter's life.
        tmr.cancel();
    }

    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lstHolders) {
                // One timestamp serves the whole pass, so all rows show the same moment.
                long currentTime = System.currentTimeMillis();
                for (GhostCantSeeAdapter.ViewHolder holder : lstHolders) {
                    holder.updateTimeRemaining(currentTime);
                }
            }
        }
    };

    @Override
    public int getCount(){

        return mdata.size();
    }

    @Override
    public Object getItem(int position) {

        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {

        return  position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        final GhostCantSeeAdapter.ViewHolder holder;
        // A null convertView gets a new row with its holder kept in the view tag; a recycled row
        // reuses the holder stored there.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_view_ghost_list,parent,false);
            holder = new GhostCantSeeAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (GhostCantSeeAdapter.ViewHolder) convertView.getTag();
        }

        holder.tvName.setTag(position);
        GhostFriend model = mdata.get(position);
        // setData must come before the holder joins lstHolders, because updateTimeRemaining needs
        // mModel to be set.
        holder.setData(model);
        synchronized (lstHolders){
            lstHolders.add(holder);
        }
        holder.updateTimeRemaining(System.currentTimeMillis());
        String name = model.getmContactName();
        holder.tvName.setText(name);
        holder.imageProfile.setVisibility(View.VISIBLE);

        String profileThumb = model.getmProfilePicture();

        // Without a picture, the default avatar is shown with no circle transform. With one, the
        // loaded or error drawable is set by hand on the holder captured here.
        if(TextUtils.isEmpty(profileThumb)) {
            Glide.with(mContext)
                    .load(R.drawable.default_avata)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(holder.imageProfile);
        }else{
            Glide.with(mContext)
                    .load(profileThumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .error(R.drawable.default_avata)
                    .transform(new GlideCircleTransform(mContext))
                    .dontAnimate()
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            holder.imageProfile.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            holder.imageProfile.setImageDrawable(errorDrawable);
                        }
                    });
        }

        // contains boxes position to an Integer and compares by value, so entries added as Integer
        // objects match.
        if(selectedPositions.contains(position)){
            holder.imgSent.setVisibility(View.VISIBLE);

        }else{
            holder.imgSent.setVisibility(View.GONE);

        }

        return convertView;
    }

    class ViewHolder{

        @Bind(R.id.tvName)
        TextView tvName;
        @Bind(R.id.tvTimer)
        TextView tvTimer;
        @Bind(R.id.imageProfile)
        ImageView imageProfile;
        @Bind(R.id.imgSent)
        ImageView imgSent;

        /**
         * Null until setData runs; updateTimeRemaining reads its expiration time as minutes.
         */
        GhostFriend mModel;

        public void setData(GhostFriend model) {
            mModel = model;
            updateTimeRemaining(System.currentTimeMillis());
        }

        public void updateTimeRemaining(long currentTime) {
            // With an expiration of 30 minutes, opened 10 minutes ago: expiryMillis is 1,800,000,
            // timeDiff is 600,000 and diffRemaing is 1,200,000 ms.
            long timeDiff = currentTime - mOpenTime;

            long expiryMillis  = TimeUnit.MINUTES.toMillis(mModel.getexpirationTime());
            long diffRemaing = expiryMillis - timeDiff;

            if(diffRemaing > 0){
                // Continuing the example above, 1,200,000 ms gives 0 hours and 20 minutes, shown
                // as "0:20". 3,900,000 ms gives "1:5", because minutes are not padded. Hours wrap
                // at 24.
                int minutes = (int) (diffRemaing / DateUtils.MINUTE_IN_MILLIS % 60);
                int hours = (int) ((diffRemaing / DateUtils.HOUR_IN_MILLIS) % 24);
                tvTimer.setText(hours + ":" + minutes);
                tvTimer.setVisibility(View.VISIBLE);
            }else{
                tvTimer.setText("Expired!!");
                tvTimer.setVisibility(View.GONE);
            }
        }


        ViewHolder(View convertView){

            ButterKnife.bind(this, convertView);
        }

    }


}
