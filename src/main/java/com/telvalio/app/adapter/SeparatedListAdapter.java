/*
 * Merges several list adapters into one ListView list, each section shown as a header row taken
 * from an ArrayAdapter of titles, followed by that section's own rows. Every position lookup walks
 * the sections in order and skips one header-plus-rows block at a time. addSection adds one header
 * and one section together, which keeps the two lists in step. View types are renumbered so that 0
 * means a header and each section gets its own range above it.
 */
package com.telvalio.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.telvalio.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections, each a header row followed by the rows of its own adapter. Rows are built by
 * the section adapters with their own positions, so their click handling stays theirs. Headers
 * cannot be selected or clicked.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        // Built with only a layout resource, so ArrayAdapter expects that layout's root to be a
        // TextView and fills it with the header string.
        headers = new ArrayAdapter<>(context, R.layout.list_header);
    }

    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int count = 0;
        // Each section counts its rows plus one header, so an empty section still shows its
        // header.
        for (Adapter section : sections)
            count += section.getCount() + 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example: sections of 2 and 3 rows make blocks of 3 and 4, and position 5 skips the first
        // block to become row 1 of the second.
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getCount() + 1;
            if (position == 0)
                return headers.getItem(i);
            if (position < size)
                return sections.get(i).getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter section : sections)
            count += section.getViewTypeCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter section : sections) {
            int size = section.getCount() + 1;
            if (position == 0)
                return TYPE_HEADER;
            if (position < size) {
                int sectionType = section.getItemViewType(position - 1);
                // Section types are shifted past TYPE_HEADER and past the earlier sections' types,
                // so a first section with 2 types uses 1 and 2 and the next starts at 3. Negative
                // types such as IGNORE_ITEM_VIEW_TYPE pass through unchanged.
                return sectionType < 0 ? sectionType : type + sectionType;
            }
            position -= size;
            type += section.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only headers yield type 0, because section types start at 1.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getCount() + 1;
            if (position == 0)
                return headers.getView(i, convertView, parent);
            if (position < size)
                return sections.get(i).getView(position - 1, convertView, parent);
            position -= size;
        }
        return null;
    }
}
