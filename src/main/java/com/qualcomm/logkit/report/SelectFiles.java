/*
 * Shows a checkable tree of log paths so Report can learn which ones to zip. onCreate lists the
 * direct children of the entry directory, skipping "ignore" paths and pre-checking "default"
 * paths. It then adds the Bluetooth log path and the pre-checked screenshot when they exist. The
 * items list is shared with SelectFilesAdapter, whose fileList holds the chosen paths. Taps insert
 * or remove child rows right after a folder row and keep isChecked flags and fileList in step. OK
 * returns fileList as "list" with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package com.qualcomm.logkit.report;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFiles extends ListActivity 
{
    private Context mContext = null;
    private SelectFilesAdapter mFileAdapter = null;
    /**
     * A flattened tree in display order: an unfolded folder's descendants always follow it
     * directly. Indentation, folding and the ancestor scans depend on that order.
     */
    public List<Item> items = new ArrayList<Item>();
    
    /**
     * Looks up the buttons, so it must run after setContentView.
     */
    private void init(Context context)
    {
        mContext = context;

        Button okButton = (Button)findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                // When the adapter was never built, because onCreate stopped at a missing entry
                // directory, OK returns RESULT_CANCELED instead.
                if(mFileAdapter != null && mFileAdapter.fileList != null)
                {
                    // An empty selection only shows a toast and keeps the screen open.
                    if(mFileAdapter.fileList.size() < 1)
                    {
                        toast("No file selected!");   
                    }
                    else
                    {
                        Intent intent = new Intent();
                        // The cast holds because the adapter creates fileList as an ArrayList.
                        intent.putStringArrayListExtra("list", (ArrayList<String>)mFileAdapter.fileList);
                        // The list is read back from the intent only to log what is returned.
                        ArrayList<String> mList = intent.getStringArrayListExtra("list");
                        
                        logd("Select list:");
                        for(int i = 0; i < mList.size(); i ++)
                        {
                            logd(mList.get(i));
                        }
                        
                        SelectFiles.this.setResult(RESULT_OK, intent);
                        SelectFiles.this.finish();
                    }
                }
                else
                {
                    SelectFiles.this.setResult(RESULT_CANCELED);
                    SelectFiles.this.finish();
                }
            }
        });
        Button cancelButton = (Button)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                logd("User canceled");
                SelectFiles.this.setResult(RESULT_CANCELED);
                SelectFiles.this.finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_files);
        // getCallingActivity is non-null only when this screen was started for a result, as Report
        // does.
        logd(getCallingActivity());
        
        init(getApplicationContext());
        Intent intent = getIntent();
        String entryPath = ValuesSettings.ROOT_LOGPATH;

        if((intent != null) && (intent.hasExtra("entry")))
        {
            entryPath = intent.getStringExtra("entry");
            logd("EntryPath=" + entryPath);
        }

        File entry = new File(entryPath);
        // A missing entry leaves the list empty and mFileAdapter null, which makes OK return
        // RESULT_CANCELED.
        if(!entry.exists())
        {
            toast("Not directory: " + entryPath);
            return;
        }
        
        ArrayList<String> defaultFileList = null;
        ArrayList<String> defaultZipList = new ArrayList<String>();
        
        if((intent != null) && (intent.hasExtra("default")))
        {
            defaultFileList = intent.getStringArrayListExtra("default");

            for(int i = 0; i < defaultFileList.size(); i ++)
            {
            	logd(defaultFileList.get(i)); 
            }
        }
        
        ArrayList<String> ignoreFileList = new ArrayList<String>();
        
        if((intent != null) && (intent.hasExtra("ignore")))
        {
            ignoreFileList = intent.getStringArrayListExtra("ignore");
        }
        
        File path = new File(entryPath);
        Item item;
        File[] child = path.listFiles();

        for(int i = 0; i < child.length; i ++)
        {
            File f = child[i];
            String t = f.getPath();
            // Matching is an exact string compare against File.getPath, so ignore entries must be
            // spelled the same way, for example the entry path plus "/" plus the name.
            if(ignoreFileList.contains(t))
            {
            	continue;
            }
            
            item = new Item(t);
            items.add(item);
            
            // Without a default list every listed row starts unchecked.
            if(defaultFileList == null)
            {
            	continue;
            }
            
            // Defaults can match only these top-level children. Each match is both flagged checked
            // and queued for the adapter's fileList.
            for(int j = 0; j < defaultFileList.size(); j ++)
            {
            	String defaultFile = defaultFileList.get(j);
            	if(t.equals(defaultFile))
            	{
            		item.isChecked = true;
            		defaultZipList.add(defaultFile);
            	}
            }
        }
        
        //bluetooth log
        File bluetoothLogPath = new File(ValuesSettings.BLUETOOTH_LOGPATH);
        // The Bluetooth log sits outside the entry directory, is never filtered by the ignore
        // list, and starts unchecked.
        if(bluetoothLogPath.exists())
        {
        	item = new Item(ValuesSettings.BLUETOOTH_LOGPATH);
            items.add(item);
        }

        //screenshot 
        File screenshot = new File(ValuesSettings.SCREENSHOT_PATH);
        // SCREENSHOT_PATH is set by Report when it was started for a screenshot, so that file
        // starts selected.
        if(screenshot.exists())
        {
            item = new Item(ValuesSettings.SCREENSHOT_PATH);
            items.add(item);
            item.isChecked = true;
            defaultZipList.add(ValuesSettings.SCREENSHOT_PATH);
        }
        
        mFileAdapter = new SelectFilesAdapter(getApplicationContext(), items);
        setListAdapter(mFileAdapter);

        // fileList belongs to the adapter and starts empty, so the defaults are copied in only
        // after it exists. They are then both flagged and listed as selected.
        for(int i = 0; i < defaultZipList.size(); i ++)
        {
        	String str = defaultZipList.get(i);
        	mFileAdapter.fileList.add(str);
        }
    }
    
    /**
     * Removes every row whose path starts with the folder path plus "/", which covers descendants
     * at any depth, including those of unfolded subfolders. The "/" keeps "/r/log2" from matching
     * "/r/log", and j-- undoes the index shift after a removal. fileList is left untouched, so
     * hidden descendants stay selected.
     */
    private void foldDirctory(Item item)
    {
        File itemPath = new File(item.path);

        if(itemPath.isDirectory() && item.isUnfolded)
        {
            item.isUnfolded = false;
            
            for(int j = 0; j < items.size(); j ++)
            {
                Item t = items.get(j);
                if(t.path.equals(item.path))
                {
                    continue;
                }
                
                if(t.path.startsWith(item.path + "/"))
                {
                    items.remove(j --);
                }
            }
        }
    }
    
    /**
     * Inserts the folder's children right after row pos, in listFiles order. A child is checked
     * when its path is already selected, otherwise it inherits the folder's flag. When the folder
     * is checked, each child is also added to fileList. An unreadable folder inserts nothing,
     * though the caller has already marked it unfolded.
     */
    private void unfoldDirectory(Item item, int pos)
    {
        File itemPath = new File(item.path);
        Item t;
        File[] files = itemPath.listFiles();
        if(files == null)
        {
            return;
        }

        for(int i = 0; i < files.length; i ++)
        {
            File f = files[i];
            t = new Item(f.getPath());
            
            if(mFileAdapter.fileList.contains(t.path))
            {
                t.isChecked = true;
            }
            else
            {
                t.isChecked = item.isChecked;
            }
            
            // For example, pos 2 with three children places them at rows 3, 4 and 5 and shifts the
            // later rows down.
            items.add(pos + i + 1, t);
            
            if(item.isChecked && !mFileAdapter.fileList.contains(t.path))
            {
                mFileAdapter.fileList.add(t.path);
            }
        }
    }
    
    
    /**
     * Tapping a folder row toggles folding, and tapping a file row toggles its check. Folder
     * checkboxes are handled by the adapter's own listener instead.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        logd("");

        boolean f = false;
        Item item = items.get(position);
        File file = new File(item.path);
        if(file.isDirectory())
        {
            if(item.isUnfolded)
            {
                foldDirctory(item); 
            }
            else
            {            
                item.isUnfolded = true;
                unfoldDirectory(item, position);
            }

        }
        else
        {
            CheckBox checkBox = (CheckBox)v.findViewById(R.id.checked);
            // The new state is the opposite of what the row's checkbox shows now, and the flag and
            // view are set together.
            f = !checkBox.isChecked();
            item.isChecked = f;
            checkBox.setChecked(f);
            
            if(!f)
            {
            	mFileAdapter.fileList.remove(item.path);
            	//unchecking a file also unchecks the folders that contain it
            	for(int i= 0; i < position; i ++)
            	{
            		Item temp = items.get(i);
            		if(item.path.startsWith(temp.path + "/"))
            		{
            			temp.isChecked = false;
            			mFileAdapter.fileList.remove(temp.path);
            		}
            	}
            }
            else if(!mFileAdapter.fileList.contains(item.path))
            {
            	mFileAdapter.fileList.add(item.path);
            }
        }
        // Redraws all rows so inserted or removed children and the changed flags appear.
        mFileAdapter.notifyDataSetChanged();
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Frame 3 is taken as the caller of logd, and its method name prefixes the message under the
     * tag "SelectFiles".
     */
    private static void logd(Object obj)
    {
        Thread mThread = Thread.currentThread();
        String mMethodName = mThread.getStackTrace()[3].getMethodName();
        String mMsg = "[" + mMethodName + "] " + obj;
        Log.d("SelectFiles", "" + mMsg);
    }
    
	/**
	 * Shows a short toast of the object's text and does nothing for null.
	 */
	private void toast(Object obj) 
	{
		if(obj == null)
			return;
		
        Toast.makeText(this, "" + obj, Toast.LENGTH_SHORT).show();
	}
}
