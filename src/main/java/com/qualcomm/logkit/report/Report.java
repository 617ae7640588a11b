/*
 * Runs the issue-report flow. The user picks a log type from a single-choice dialog and types a
 * description. OK builds a header text and starts SelectFiles for a result, passing default and
 * ignore path lists. When SelectFiles returns OK, the description is written to a text file and
 * added to the chosen paths. mZipInfo is then handed to ZipRunnable on the app's scheduled
 * executor, and dialog 1 tells the user. When started with reason "screenshot", the screenshot
 * path is recorded and dialog 2 lets the user keep it or delete it.
 */
package com.qualcomm.logkit.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.utils.UtilsProperty;
import com.qualcomm.logkit.utils.UtilsReport;
import com.qualcomm.logkit.utils.UtilsStringOperation;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.values.ValuesReport;
import com.qualcomm.logkit.values.ValuesSettings;

import java.util.ArrayList;

public class Report extends Activity implements View.OnClickListener
{
    private Context mContext         = null;
    private ImageButton issueListButton = null;
    private TextView issueAreaTextView  = null;
    private EditText descriptionEditText = null;
    private Button okButton             = null;
    private Button cancelButton         = null;
    
    /**
     * Index into logtypeList of the chosen log type. It is static, so the last choice carries over
     * to later instances in the same process and becomes the preselected row of dialog 0.
     */
    private static int position = 0;

    /**
     * Loaded from the same R.array.log_type that dialog 0 lists, so a dialog index maps straight
     * onto this array.
     */
    private static String[] logtypeList = null;
    /**
     * Collects log type, timestamp, description and input files across the flow before being
     * passed to ZipRunnable.
     */
    private ZipInfo mZipInfo = new ZipInfo();
    
    /**
     * setContentView must come before the findViewById calls or they return null. The saved
     * position is applied to mZipInfo and the label at once, so a type is set even if the chooser
     * is never opened.
     */
    private void init(Context context)
    {
        mContext = context;
        
        logtypeList = this.getResources().getStringArray(R.array.log_type);
        setContentView(R.layout.report);
        
        issueListButton        = (ImageButton)findViewById(R.id.report_issue_button);
        issueAreaTextView      = (TextView)findViewById(R.id.report_issue_text);
        descriptionEditText    = (EditText)findViewById(R.id.description_text);

        okButton               = (Button)findViewById(R.id.report_ok_button);
        cancelButton           = (Button)findViewById(R.id.report_cancel_button);
        
        mZipInfo.setLogType(logtypeList[position]);
        issueAreaTextView.setText(logtypeList[position]);
        
        issueListButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init(getApplicationContext());
        
        Intent intent = this.getIntent();
        logd("Intent=" + intent.getAction());
        if(intent != null)
        {
            String reason = intent.getStringExtra("reason");
            // Comparing from the literal side means a missing "reason" extra is treated as not a
            // screenshot.
            if("screenshot".equals(reason))
            {
                String path = intent.getStringExtra("path");
                // Kept in a static setting so SelectFiles can find and pre-check the screenshot
                // later, and so dialog 2's cancel can delete it.
                ValuesSettings.SCREENSHOT_PATH = path;
                showDialog(2, null);
            }
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        logd("");
        super.onDestroy();
    }
    
    /**
     * Id 0 is the log-type chooser, 1 is the zipping notice that closes the activity, and 2 is the
     * screenshot prompt. Android keeps each dialog created through showDialog and reuses it on
     * later calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        logd(id);
        Dialog dialog = null;
        
        switch(id)
        {
        case 0:
            dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.report_dialog_choose_issuearea_title))
            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                
                // The button closes the dialog by itself, leaving the selection unchanged.
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }).setSingleChoiceItems(R.array.log_type, position, new DialogInterface.OnClickListener()
            {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Updates the static index, the zip info and the label together, so all three
                    // stay in step. dismissDialog keeps the dialog cached for reuse.
                    logd("LogType=" + logtypeList[which]);
                    position = which;
                    mZipInfo.setLogType(logtypeList[which]);
                    issueAreaTextView.setText(logtypeList[position]);
                    dismissDialog(0);
                }
            })
            .create();
            break;
        case 1:
            dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.report_dialog_alert_zipping_title))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(getString(R.string.report_dialog_alert_zipping_message))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Only closes the screen; the task already handed to the executor is not
                    // cancelled by finishing.
                    finish();
                }
            })
            .create();
            break;
            
        case 2:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.report_dialog_to_pack_log_title)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.report_dialog_to_pack_log_message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                // Keeping the screenshot just closes the prompt and leaves the report form open.
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Declining the report deletes the captured screenshot so it does not stay on
                    // storage.
                    UtilsFileOperation.removeFile(ValuesSettings.SCREENSHOT_PATH);
                    finish();
                }
            })
            .create();

            // The prompt is drawn at 80% opacity with no dimming, so the screen behind it stays
            // visible.
            WindowManager.LayoutParams params1 = dialog.getWindow().getAttributes();
            params1.alpha = 0.8f;
            params1.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(params1);
            break;
            
        default:
            break;
        }
        
        return dialog;
    }
    
    /**
     * Shows a short toast from the self_toast layout with an alert icon and an "Alert" title. It
     * is centred and shifted 50 px down, and does nothing for null.
     */
    private void toast(Object obj) 
    {
        if(null == obj) return;
        
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.self_toast, (ViewGroup)findViewById(R.id.toast_layout));

        ImageView image = (ImageView)layout.findViewById(R.id.toast_image);
        image.setImageResource(android.R.drawable.ic_dialog_alert);
        TextView title = (TextView)layout.findViewById(R.id.toast_title);
        title.setText("Alert");
        TextView text = (TextView)layout.findViewById(R.id.toast_content);
        text.setText("" + obj);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 50);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show(); 
    }
    
    /**
     * Frame 3 of the current thread's stack is taken as the method that called logd. Its name
     * prefixes the message logged under the tag "Report".
     */
    private static void logd(Object obj)
    {
        Thread mThread = Thread.currentThread();
        
        String mMethodName = mThread.getStackTrace()[3].getMethodName();
        String mMsg = "[" + mMethodName + "] " + obj;
        Log.d("Report", "" + mMsg);
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.report_issue_button)
		{
			showDialog(0, null);
		}
		else if(v.getId() == R.id.report_ok_button)
		{
			String str = descriptionEditText.getText().toString();
			// Only an empty description is rejected; text of spaces alone passes.
			if(str == null || "".equals(str))
			{
				toast("Please add issue description");
				return;
			}
			
			logd("user input description: " + str);
			// The timestamp uses the yyyy-MM-dd_HH-mm-ss pattern and also names the description
			// file in onActivityResult, so it must be set before SelectFiles returns.
			mZipInfo.setLogTime(UtilsTimes.getCurrentTime("yyyy-MM-dd_HH-mm-ss"));
			// The header holds a version tag line, the time, the AP build id and the MP property
			// (falling back to "QcnUnknown"). It ends with the type in brackets before the text,
			// for example "User description: [X]text".
			String description = "<LogKit v2.3.3>\n";
			description += mZipInfo.getLogTime() + "\n";
			description += "AP: " + ValuesReport.AP_BUILD_ID + "\n";
			description += "MP: " + UtilsProperty.getSystemProperties(mContext, "debug.agent.metainfo", "QcnUnknown") + "\n";
			description += "User description: " + "[" + mZipInfo.getLogType() + "]" + str + "\n";
			mZipInfo.setDescription(description);
		
			Intent intent = new Intent();
			intent.setClass(mContext, SelectFiles.class);
			logd(description);
			// "default" holds the paths to pre-check for the chosen log type and "ignore" the
			// paths to hide. Request code 0 is the one onActivityResult handles.
			intent.putStringArrayListExtra("default", UtilsReport.getDefaultLogFiles(mZipInfo.getLogType()));
			intent.putStringArrayListExtra("ignore", UtilsReport.getIgnoreLogFiles());
			this.startActivityForResult(intent, 0);
		}
		else if(v.getId() == R.id.report_cancel_button)
		{
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logd("request=" + requestCode);
		logd("result=" + resultCode);
		
		switch(requestCode)
		{
		case 0:
			// Any result other than OK, such as cancel, leaves the report form open with its text
			// intact.
			if(resultCode == RESULT_OK)
			{
				ArrayList<String> mList = data.getStringArrayListExtra("list");
				
				//start to zip files
				String path = ValuesSettings.TEMP_DESCRIPTION_FILE_PATH + "/description_" + mZipInfo.getLogTime() + ".txt";
				// The description file shares the report timestamp and is added to the selected
				// paths, so it is zipped together with the logs.
				UtilsFileOperation.writeFile(path, mZipInfo.getDescription(), false);
				mList.add(path);
				String[] inFiles = UtilsStringOperation.getStringArrayFromList(mList);
				mZipInfo.setInFiles(inFiles);
				// Zipping runs on the app's executor, off the UI thread. Dialog 1 is shown right
				// away, and its OK closes this screen.
				MainApp.getInstance().getScheduledExecutorService().execute(new ZipRunnable(mContext, mZipInfo));
				showDialog(1, null);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
