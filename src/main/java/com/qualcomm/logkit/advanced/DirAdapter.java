/*
 * Builds the rows of DirManager's list from two parallel lists. items holds each row's label or
 * marker, and dirs holds the path at the same index. getView recycles row views through a holder
 * kept as the view tag, then picks text and icon per row.
 */
package com.qualcomm.logkit.advanced;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualcomm.logkit.R;

import java.io.File;
import java.util.List;

public class DirAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * items and dirs must stay the same length: getCount uses items, but getView also reads dirs
     * at that index.
     */
    private List<String> items;
    private List<String> dirs;

    private Bitmap up_icon;
    private Bitmap dir_icon;
    private Bitmap file_icon;


    /**
     * The three icons are decoded once per adapter, and DirManager builds a new adapter for every
     * listing.
     */
    public DirAdapter(Context context, List<String> it,
                      List<String> dir) {
        layoutInflater = LayoutInflater.from(context);
        items = it;
        dirs = dir;
        dir_icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.folder);
        file_icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_file);
        up_icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_up);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DirContainer dirContainer;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.select_item, null);
            dirContainer = new DirContainer();
            dirContainer.text = (TextView) convertView.findViewById(R.id.text);
            dirContainer.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(dirContainer);
        } else {
            dirContainer = (DirContainer) convertView.getTag();
        }

        File f = new File(dirs.get(position).toString());
        // Only the markers rt and bk change the text, showing /storage and ..; for any other row
        // the label is not displayed, so an entry such as "Phone Storage" shows the last segment
        // of its path instead.
        if (items.get(position).toString().equals("rt")) {
            dirContainer.text.setText("/storage");
            dirContainer.icon.setImageBitmap(dir_icon);
        } else if (items.get(position).toString().equals("bk")) {
            dirContainer.text.setText("..");
            dirContainer.icon.setImageBitmap(up_icon);
        } else {
            dirContainer.text.setText(f.getName());
            // A path that does not exist is not a directory and gets the file icon.
            if (f.isDirectory()) {
                dirContainer.icon.setImageBitmap(dir_icon);
            } else {
                dirContainer.icon.setImageBitmap(file_icon);
            }
        }
        return convertView;
    }

    private class DirContainer {
        TextView text;
        ImageView icon;
    }

}
