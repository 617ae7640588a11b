/*
 * Renders the shared Item list as rows with a name, size, folder or file icon, fold arrow and
 * checkbox. Each row is indented by its nesting depth, worked out from the rows above it. fileList
 * holds the selected paths that SelectFiles also edits and returns on OK. Only folder checkboxes
 * respond here: they check or uncheck the folder together with the rows that follow it under its
 * path, then redraw.
 */
package com.qualcomm.logkit.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualcomm.logkit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFilesAdapter extends BaseAdapter 
{
    private Context mContext           = null;
    private LayoutInflater mLayoutInflater = null;
    private Bitmap mIconFolder         = null;
    private Bitmap mIconFile           = null;
    /**
     * The same list object as SelectFiles.items, so rows inserted there show here after
     * notifyDataSetChanged.
     */
    public  List<Item> items             = null;
    /**
     * Selected paths. Callers check contains before adding, and the list may hold paths of rows
     * that are folded away.
     */
    public  List<String> fileList         = new ArrayList<String>();

    public SelectFilesAdapter(Context context, List<Item> items)
    {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.items = items;
        // Both icons are decoded once per adapter and reused for every row.
        this.mIconFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_folder);
        this.mIconFile = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file);
    }

    @Override
    public int getCount() 
    {
        return items.size();
    }

    @Override
    public Object getItem(int pos)
    {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        // The id is just the position, so it shifts whenever rows are inserted or removed above.
        return pos;
    }
    
    /**
     * Caches a row's child views in its tag so a recycled row skips the findViewById calls.
     */
    private class ViewHolder
    {
        TextView name;
        TextView size;
        TextView ext_info;
        ImageView icon;
        ImageView unfold;
        CheckBox checked;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) 
    {  
        final Item item = items.get(pos);
        ViewHolder viewHolder;
         
        // Rows are recycled, so every view field below is set on each bind to clear the previous
        // row's state.
        if(convertView == null)
        { 
            convertView = mLayoutInflater.inflate(R.layout.file_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView)convertView.findViewById(R.id.file_name);
            viewHolder.size = (TextView)convertView.findViewById(R.id.file_size);
            viewHolder.ext_info = (TextView)convertView.findViewById(R.id.file_ext_info);
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.file_icon);
            viewHolder.unfold = (ImageView)convertView.findViewById(R.id.folder_unfold);
            viewHolder.checked = (CheckBox)convertView.findViewById(R.id.checked);
            viewHolder.checked.setVisibility(View.VISIBLE);
            convertView.setTag(viewHolder);
        }
        else 
        {
            viewHolder = (ViewHolder)convertView.getTag();   
        }
           
        viewHolder.checked.setChecked(item.isChecked);
        File f = new File(item.path.toString());
        viewHolder.name.setText(f.getName());
        viewHolder.ext_info.setText("");
        
        // A path containing "/." is a hidden file or lies inside a hidden folder, and is drawn
        // gray.
        if(f.getPath().contains("/."))
        {
            viewHolder.name.setTextColor(Color.GRAY);
        }
        else
        {
            viewHolder.name.setTextColor(Color.WHITE);
        }

        if(f.isDirectory())
        {
            viewHolder.size.setText("");
            viewHolder.icon.setImageBitmap(mIconFolder);
            viewHolder.unfold.setVisibility(View.VISIBLE);
            
            if(item.isUnfolded) {
                viewHolder.unfold.setImageResource(android.R.drawable.arrow_up_float);
            }
            else {
                viewHolder.unfold.setImageResource(android.R.drawable.arrow_down_float);
            }
        }
        else
        {
            viewHolder.size.setText(getSizeString(f.length()));
            viewHolder.icon.setImageBitmap(mIconFile);
            viewHolder.unfold.setVisibility(View.INVISIBLE);
            viewHolder.checked.setVisibility(View.VISIBLE);
        }

        String t0 = null;
        String t1 = null;
        int left = 0;
        t0 = item.path;
        
        //analyze the folder nesting level
        for(int i = pos; i > 0; i --)
        {
            t1 = items.get(i - 1).path;
            if((t0.length()!=(t1.length()) && t0.startsWith(t1 + "/")))
            {
                t0 = t1;
                left ++;
            }
        }
        
        // The fold arrow is 30 by 30 px and shifted 13 px per level, so level 2 is indented 26 px.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(30, 30);
        margin.setMargins(left * 13, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        viewHolder.unfold.setLayoutParams(layoutParams);
        
        //directory
        File file = new File(item.path);
        final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checked);
        
        // The listener is set again on every bind so it captures this row's pos and item on a
        // recycled view.
        if(file.isDirectory())
        {        	
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {      
            		logd("clickPos="+pos);
                    // By the time onClick runs, the checkbox already shows its new state, so
                    // unchecked means the user just cleared it. Every selected path under the
                    // folder is dropped, with i-- offsetting the shift after each removal.
                    if(!checkBox.isChecked()){
                		item.isChecked = false;
                    	fileList.remove(item.path);
                    	for(int i = 0; i < fileList.size(); i ++)
                    	{
                    		String temp = fileList.get(i);
                    		if(temp.startsWith(item.path + "/"))
                    		{
		                    	fileList.remove(temp);
		                    	i --;
                    		}
                    	}
                    	// Starts at the folder row itself, since its path plus "/" matches its own
                    	// prefix. Stops at the first row outside the folder.
                    	for(int i = pos; i < items.size(); i ++)
                    	{
                    		Item it = items.get(i);
                    		if(!(it.path + "/").startsWith(item.path + "/"))
                    		{
                    			break;
                    		}
                    		
                    		fileList.remove(it.path);
                    		it.isChecked = false;
                    	}
                    }
                    else {
                   		item.isChecked = true;
                        // When unfolded, the folder and each following row under it, files and
                        // subfolders alike, are flagged and added. When folded, only the folder
                        // path is added, because its contents are not rows.
                        if(item.isUnfolded)
                        {
                            for (int i = pos; i < items.size(); i++) 
                            {
                            	final Item it = items.get(i);
                            	if((it.path + "/").startsWith(item.path + "/"))
                            	{
                            		if(!fileList.contains(it.path))
                            		{
		                                fileList.add(it.path);
                            		}
                            		
                            		it.isChecked = true;
                            	}
                                else {
                                	break;
								}
							}
                        }
                        else {
                        	if(!fileList.contains(item.path)){
                        		fileList.add(item.path);
                        	}
							
						}
					}
                    
                    for(int i=0;i<fileList.size();i++){
                    	logd(i+":"+fileList.get(i));
                    }
                    SelectFilesAdapter.this.notifyDataSetChanged();
                }
            });
        }
        else//file
        {
        	// File rows are toggled through onListItemClick. Clearing the listener also drops one
        	// left behind by a recycled folder row.
        	checkBox.setOnClickListener(null);
        	checkBox.setClickable(false);
        }
        return convertView;
    }
    
    /**
     * Under 1024 bytes shows bytes, under 1024 KB shows whole truncated KB, and above that shows
     * MB with two truncated decimals. For example, 1049600 bytes gives 1025 KB, then 102500 / 1024
     * = 100, which becomes "1.00MB" with the zero padding.
     */
    public static String getSizeString(long size)//size in bytes
    {
        String mStr = null;
        
        if(size < (1024))
        {
            mStr = String.valueOf(size) + "B";
        }
        else
        {
            long temp = size / 1024;
            
            if(temp < (1024))
            {
                mStr = String.valueOf(temp) + "KB";
            }
            else
            {
                temp = temp * 100 / 1024;
                mStr = String.valueOf(temp / 100) + "." + (temp % 100 < 10 ? "0" : "") + String.valueOf(temp % 100) + "MB";
            }
        }  
        
        return mStr;
    }
    
    /**
     * Frame 3 is taken as the caller of logd, and its method name prefixes the message under the
     * tag "test".
     */
    private static void logd(Object obj)
    {
        Thread mThread = Thread.currentThread();
        String mMethodName = mThread.getStackTrace()[3].getMethodName();//[3]==>previous caller
        String mMsg = "[" + mMethodName + "] " + obj;
        Log.d("test", "" + mMsg);
    }
}
