package com.telvalio.app.adapter;

/**
 * Holds the callback for taps on a list row, by position.
 */
public class HeaderAdapter {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }
}
