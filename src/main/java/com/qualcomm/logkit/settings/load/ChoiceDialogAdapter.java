/*
 * Backs a dialog list in which row i shows entries[i] next to icons[i]. The entry count sets the
 * row count, so the icons array needs at least as many elements as the entries array.
 */
package com.qualcomm.logkit.settings.load;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualcomm.logkit.R;

/**
 * Rows of a choice dialog: each entry's text with the icon of the same index beside it.
 */
public class ChoiceDialogAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mEntries;
    private int[] mIcons;

    public ChoiceDialogAdapter(Context context, String[] entries, int... icons) {
        mContext = context;
        mEntries = entries;
        mIcons = icons;
    }

    @Override
    public int getCount() {
        return mEntries.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the entry text, and the item id is simply the position.
        return mEntries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list offers no recycled one. A recycled row gets its
            // text and icon overwritten below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.choice_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(mEntries[position]);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(mIcons[position]);
        return convertView;
    }
}
