/*
 * Lets the user edit a logging profile as a preference screen backed by the default
 * SharedPreferences. On create, a background task takes the Profile passed in the intent, or a
 * fresh one, and writes each of its items into the preferences. It then posts to mHandler so that
 * initView inflates the screen on the main thread, binds listeners and shows the mask-file names.
 * Switch toggles enable or disable dependent switches, and the three mask entries open a file
 * picker whose result is copied into app storage and saved as the mask path. Save rebuilds a
 * Profile from the preferences and returns it, while cancel returns RESULT_CANCELED.
 */
package com.qualcomm.logkit.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.utils.UtilsProfile;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;

public class ProfileEdit extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		View.OnClickListener {
	private static final String LOGTAG = "ProfileEdit";
	/**
	 * Application context set by initData. It is static, so every instance shares it, and the
	 * helpers that read or save preferences use it.
	 */
	private static Context mContext = null;
	/**
	 * Profile taken from the launching intent, or null when a new profile is being made. A
	 * non-null value sets the summaries in initView and the id kept on save.
	 */
	private Profile receivedProfile;
	private EditTextPreference profilenameEditText;
	private ProfileSwitchPreference adbCheckBox;
	private ProfileSwitchPreference dmesgCheckBox;
	private ProfileSwitchPreference autotriggerCheckBox;
	private ProfileSwitchPreference qxdmCheckBox;
	private ProfileSwitchPreference qdssCheckBox;
	private ProfileSwitchPreference ssrCheckBox;
	private ProfileSwitchPreference gpuCheckBox;
	private ProfileSwitchPreference rpmCheckBox;
	private ProfileSwitchPreference dynamicdebugCheckBox;
	private ProfileSwitchPreference crashCheckBox;
	private ProfileSwitchPreference dumpparserCheckBox;
	private ProfileSwitchPreference dumpzipCheckBox;

	private ProfileSwitchPreference bluetoothCheckBox;
	private ProfileSwitchPreference datatcpCheckBox;
	private ProfileSwitchPreference wlantcpCheckBox;

	private PreferenceCategory advancedPreferenceCategory;
	private PreferenceScreen qxdmMaskPreferenceScreen;
	private PreferenceScreen qdssMaskPreferenceScreen;
	private PreferenceScreen dmesgMaskPreferenceScreen;
	Button saveButton;
	Button cancelButton;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity.
	 * Message 0, sent from the background task, therefore runs initView there rather than on the
	 * worker thread.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				initView();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The preferences are written in doInBackground before message 0 is sent, so the screen reads
	 * the profile's values when initView inflates it. The spinner cannot be cancelled, which
	 * blocks interaction until onPostExecute dismisses it.
	 */
	void initData(Context context) {
		logd("");
		mContext = context;
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			private ProgressDialog mProgressDialog = null;

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(ProfileEdit.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setTitle("Profile");
				mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// onClick returns the edited profile under the same extra key.
				receivedProfile = (Profile) getIntent().getSerializableExtra(
						"profileIntentKey");
				if (receivedProfile != null) {
					initSharedPreferences(receivedProfile);
					logd(receivedProfile);
				} else {
					// A default-constructed Profile supplies the starting values for a new
					// profile.
					initSharedPreferences(new Profile());
				}

				mHandler.sendEmptyMessage(0);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Any exception from dismiss is only logged, and the field is cleared either way.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						loge(e);
					}
					mProgressDialog = null;
				}
			}

		};
		asyncTask.execute();
	}

	/**
	 * Runs only through mHandler message 0. Each preference and button that gets a listener below
	 * must exist in profile_edit_prefs or profile_edit, because no null checks are made before the
	 * listeners are set.
	 */
	void initView() {
		addPreferencesFromResource(R.xml.profile_edit_prefs);
		setContentView(R.layout.profile_edit);

		// Obtain handles to UI objects
		profilenameEditText = (EditTextPreference) findPreference("ProfileName");
		adbCheckBox = (ProfileSwitchPreference) findPreference("ADB");
		dmesgCheckBox = (ProfileSwitchPreference) findPreference("Dmesg");
		autotriggerCheckBox = (ProfileSwitchPreference) findPreference("Autotrigger");
		qxdmCheckBox = (ProfileSwitchPreference) findPreference("QXDM");
		qdssCheckBox = (ProfileSwitchPreference) findPreference("QDSS");
		ssrCheckBox = (ProfileSwitchPreference) findPreference("SSR");
		gpuCheckBox = (ProfileSwitchPreference) findPreference("GPU");
		rpmCheckBox = (ProfileSwitchPreference) findPreference("RPM");
		dynamicdebugCheckBox = (ProfileSwitchPreference) findPreference("DynamicDebug");
		crashCheckBox = (ProfileSwitchPreference) findPreference("Crash");
		dumpparserCheckBox = (ProfileSwitchPreference) findPreference("DumpParser");
		dumpzipCheckBox = (ProfileSwitchPreference) findPreference("DumpZip");
		bluetoothCheckBox = (ProfileSwitchPreference) findPreference("Bluetooth");
		datatcpCheckBox = (ProfileSwitchPreference) findPreference("DataTcp");
		wlantcpCheckBox = (ProfileSwitchPreference) findPreference("WlanTcp");
		qxdmMaskPreferenceScreen = (PreferenceScreen) findPreference("QxdmMask");
		qdssMaskPreferenceScreen = (PreferenceScreen) findPreference("QDSSMask");
		dmesgMaskPreferenceScreen = (PreferenceScreen) findPreference("DynamicDebugMask");
		saveButton = (Button) findViewById(R.id.save);
		cancelButton = (Button) findViewById(R.id.cancel);
		advancedPreferenceCategory = (PreferenceCategory) findPreference("category_advanced");

		// set Listeners
		profilenameEditText.setOnPreferenceChangeListener(this);
		adbCheckBox.setOnPreferenceChangeListener(this);
		dmesgCheckBox.setOnPreferenceChangeListener(this);
		autotriggerCheckBox.setOnPreferenceChangeListener(this);
		qxdmCheckBox.setOnPreferenceChangeListener(this);
		qdssCheckBox.setOnPreferenceChangeListener(this);
		ssrCheckBox.setOnPreferenceChangeListener(this);
		gpuCheckBox.setOnPreferenceChangeListener(this);
		rpmCheckBox.setOnPreferenceChangeListener(this);
		dynamicdebugCheckBox.setOnPreferenceChangeListener(this);
		crashCheckBox.setOnPreferenceChangeListener(this);
		dumpparserCheckBox.setOnPreferenceChangeListener(this);
		dumpzipCheckBox.setOnPreferenceChangeListener(this);
		bluetoothCheckBox.setOnPreferenceChangeListener(this);
		datatcpCheckBox.setOnPreferenceChangeListener(this);
		wlantcpCheckBox.setOnPreferenceChangeListener(this);
		qxdmMaskPreferenceScreen.setOnPreferenceClickListener(this);
		qdssMaskPreferenceScreen.setOnPreferenceClickListener(this);
		dmesgMaskPreferenceScreen.setOnPreferenceClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The enabled states come from the preferences written by initSharedPreferences, not from
		// the switches themselves.
		configDynamicDebug();
		configDumpParser();

		if (receivedProfile != null) {
			profilenameEditText
					.setSummary(receivedProfile
							.getItemValue("ProfileName"));
			// for qxdm
			String qxdmMaskSummary = receivedProfile
					.getItemValue("QxdmMask");
			// Each mask summary shows only a file name. The bundled default path is shown by its
			// plain name. Any other path is taken as a copy made by onActivityResult, so its
			// timestamp prefix is cut off; the prefix length is the length of the pattern
			// ddHHmmssSSS, which is 11. For example, a stored path ending in 14153045123my.cfg
			// shows my.cfg.
			String qxdmSrcPath = "/etc/logmask/default_diag_mask.cfg";
			if (qxdmSrcPath.equals(qxdmMaskSummary)) {
				qxdmMaskSummary = UtilsFileOperation
						.getFileNameFromPath(qxdmMaskSummary);
			} else {
				qxdmMaskSummary = UtilsFileOperation
						.getFileNameFromPath(qxdmMaskSummary).substring(
								"ddHHmmssSSS".length());
			}
			qxdmMaskPreferenceScreen.setSummary(qxdmMaskSummary);
			// for qdss
			String qdssMaskSummary = receivedProfile
					.getItemValue("QDSSMask");
			// Same rule as the QXDM summary, compared against the bundled QDSS mask path.
			String qdssSrcPath = "/etc/logmask/qdss.cfg";
			if (qdssSrcPath.equals(qdssMaskSummary)) {
				qdssMaskSummary = UtilsFileOperation
						.getFileNameFromPath(qdssMaskSummary);
			} else {
				qdssMaskSummary = UtilsFileOperation
						.getFileNameFromPath(qdssMaskSummary).substring(
								"ddHHmmssSSS".length());
			}
			qdssMaskPreferenceScreen.setSummary(qdssMaskSummary);
			// for dmesg
			String dmesgMaskSummary = receivedProfile
					.getItemValue("DynamicDebugMask");
			// Same rule again, compared against the bundled dynamic debug mask path.
			String dmesgSrcPath = "/etc/logmask/dynamic_debug_mask.cfg";
			if (dmesgSrcPath.equals(dmesgMaskSummary)) {
				dmesgMaskSummary = UtilsFileOperation
						.getFileNameFromPath(dmesgMaskSummary);
			} else {
				dmesgMaskSummary = UtilsFileOperation
						.getFileNameFromPath(dmesgMaskSummary).substring(
								"ddHHmmssSSS".length());
			}
			dmesgMaskPreferenceScreen.setSummary(dmesgMaskSummary);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initData(getApplicationContext());
	}

	@Override
	protected void onResume() {
		logd("");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The dynamic debug switch stays enabled only while the saved Dmesg value is true; a missing
	 * key counts as false.
	 */
	private void configDynamicDebug() {
		boolean isDmesgOn = UtilsSharedPreferences.getBooleanValueSaved(
				mContext, "Dmesg", false);
		if (isDmesgOn) {
			if (dynamicdebugCheckBox != null) {
				dynamicdebugCheckBox.setEnabled(true);
			} else {
				logd("dynamic is null");
			}
		} else {
			dynamicdebugCheckBox.setEnabled(false);
		}
	}

	/**
	 * Same gating for the dump parser and dump zip switches, based on the saved Crash value.
	 */
	private void configDumpParser() {
		boolean isCrashOn = UtilsSharedPreferences.getBooleanValueSaved(
				mContext, "Crash", false);
		if (isCrashOn) {
			if (dumpparserCheckBox != null) {
				dumpparserCheckBox.setEnabled(true);
			} else {
				logd("parser is null");
			}
			if (dumpzipCheckBox != null) {
				dumpzipCheckBox.setEnabled(true);
			} else {
				logd("zip is null");
			}
		} else {
			if (dumpparserCheckBox != null) {
				dumpparserCheckBox.setEnabled(false);
			} else {
				logd("parser is null");
			}
			if (dumpzipCheckBox != null) {
				dumpzipCheckBox.setEnabled(false);
			} else {
				logd("zip is null");
			}
		}
	}

	private void toast(Object message) {
		if (message != null) {
			Toast.makeText(this, "" + message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Prefixes the message with the method name found at frame 3 of the current thread's stack
	 * trace, then logs it at debug level under LOGTAG.
	 */
	private static void logd(Object message) {
		Thread mThread = Thread.currentThread();
		String mMethodName = mThread.getStackTrace()[3].getMethodName();
		message = "[" + mMethodName + "] " + message;
		Log.d(LOGTAG, "" + message);
	}

	/**
	 * Same as logd, but logs at error level.
	 */
	private static void loge(Object message) {
		Thread mThread = Thread.currentThread();
		String mMethodName = mThread.getStackTrace()[3].getMethodName();
		message = "[" + mMethodName + "] " + message;
		Log.e(LOGTAG, "" + message);
	}

	// Store the profile's items in the default SharedPreferences
	void initSharedPreferences(Profile mProfile) {
		// Obtain the default SharedPreferences
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// PROFILE_ITEMS and PROFILE_ITEM_TYPES are parallel arrays. The type code at the same
		// index decides how the string value is stored: i as int, b as boolean, s as string. Any
		// other code stores nothing.
		for (int index = 0; index < Profile.PROFILE_ITEMS.length; index++) {
			String item = Profile.PROFILE_ITEMS[index];
			// _id is not written as a preference; onClick restores the id from receivedProfile
			// instead.
			if ("_id".equals(item)) {
				continue;
			}
			String value = mProfile.getItemValue(item);
			switch (Profile.PROFILE_ITEM_TYPES[index]) {
			case 'i':
				// Integer.valueOf throws NumberFormatException for a null or non-numeric value,
				// and that would end the background task.
				UtilsSharedPreferences.saveIntValue(mContext, item,
						Integer.valueOf(value));
				break;
			case 'b':
				// Boolean.valueOf gives true only for "true", ignoring case; any other value,
				// including null, gives false.
				UtilsSharedPreferences.saveBooleanValue(mContext, item,
						Boolean.valueOf(value));
				break;
			case 's':
				UtilsSharedPreferences.saveStringValue(mContext, item, value);
				break;
			}
		}
		editor.commit();
	}

	/**
	 * Tries the app's own file-selection action first, then any handler for ACTION_GET_CONTENT
	 * with any MIME type. It returns false and shows a toast only when neither can be resolved.
	 * The requestId comes back as requestCode in onActivityResult.
	 */
	private boolean startFileExplorer(int requestId) {
		boolean ret = true;
		try {
			Intent intent = new Intent("action.logkit.FILE_SEL");
			startActivityForResult(intent, requestId);
		} catch (ActivityNotFoundException e1) {
			try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				startActivityForResult(intent, requestId);
			} catch (ActivityNotFoundException e2) {
				toast(getString(R.string.miss_fileexplorer));
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Request codes 0, 1 and 2 pair each mask entry with its branch in onActivityResult. Returning
	 * true marks the click as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		logd(key);
		if ("QxdmMask".equals(key)) {
			startFileExplorer(0);
		} else if ("QDSSMask".equals(key)) {
			startFileExplorer(1);
		} else if ("DynamicDebugMask".equals(key)) {
			startFileExplorer(2);
		}
		return true;
	}

	/**
	 * Returning true lets the preference store newValue. Switch values arrive as Boolean, so
	 * toString gives true or false. The dependent switches follow Dmesg and Crash as they change,
	 * matching the states set at startup by configDynamicDebug and configDumpParser.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String key = preference.getKey();
		logd(key + "->" + newValue);
		if ("ProfileName".equals(key)) {
			profilenameEditText.setSummary((String) newValue);
		}

		// deal with dynamic debug
		if (key.equals("Dmesg")) {
			if (newValue.toString().equals("true")) {
				dynamicdebugCheckBox.setEnabled(true);
			} else {
				dynamicdebugCheckBox.setEnabled(false);
			}
		}
		// deal with dump parser and dump zip
		if (key.equals("Crash")) {
			if (newValue.toString().equals("true")) {
				dumpparserCheckBox.setEnabled(true);
				dumpzipCheckBox.setEnabled(true);
			} else {
				dumpparserCheckBox.setEnabled(false);
				dumpzipCheckBox.setEnabled(false);
			}
		}
		return true;
	}

	/**
	 * The picked file is copied under the app's files directory with a ddHHmmssSSS timestamp in
	 * front of its name. For example, picking /sdcard/my.cfg gives files/14153045123my.cfg. Each
	 * branch accepts the file only if its type matches that of the bundled default mask. It then
	 * saves the copy's path under the mask key and shows the name without the prefix. resultCode
	 * is not checked, and a null intent or URI leaves srcPath null, so nothing happens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String srcPath = null;
		String destPath = null;
		if (data != null && data.getData() != null) {
			srcPath = data.getData().getPath();
			if (srcPath != null) {
				destPath = mContext.getFilesDir()
						+ "/"
						+ UtilsTimes
								.getCurrentTime("ddHHmmssSSS")
						+ UtilsFileOperation.getFileNameFromPath(srcPath);
				logd(srcPath + " => " + destPath);
			}
		}
		switch (requestCode) {
		case 0:
			if (srcPath != null) {
				String srcType = UtilsFileOperation
						.getFileType("/etc/logmask/default_diag_mask.cfg");
				String destType = UtilsFileOperation.getFileType(srcPath);
				if (srcType.equals(destType)) {
					if (UtilsFileOperation.copyFile(srcPath, destPath)) {
						qxdmMaskPreferenceScreen.setSummary(UtilsFileOperation
								.getFileNameFromPath(destPath).substring(
										"ddHHmmssSSS"
												.length()));
						UtilsSharedPreferences.saveStringValue(mContext,
								"QxdmMask", destPath);

						// Copy file to internal storage
						if (new File(ValuesSettings.INTERNAL_STORAGE)
								.canWrite()) {
							// Only the QXDM mask gets a second copy, in INTERNAL_STORAGE, and only
							// when that directory is writable. That copy keeps the timestamped
							// name.
							String xmlDestPath = ValuesSettings.INTERNAL_STORAGE
									+ "/"
									+ UtilsFileOperation
											.getFileNameFromPath(destPath);
							UtilsFileOperation.copyFile(destPath, xmlDestPath);
						}
					} else {
						toast(getString(R.string.failed));
					}
				} else {
					toast(getString(R.string.qxdm_mask_worng_filetype_toast));
				}
			}
			break;
		case 1:
			if (srcPath != null) {
				String srcType = UtilsFileOperation
						.getFileType("/etc/logmask/qdss.cfg");
				String destType = UtilsFileOperation.getFileType(srcPath);
				if (srcType.equals(destType)) {
					if (UtilsFileOperation.copyFile(srcPath, destPath)) {
						qdssMaskPreferenceScreen.setSummary(UtilsFileOperation
								.getFileNameFromPath(destPath).substring(
										"ddHHmmssSSS"
												.length()));
						UtilsSharedPreferences.saveStringValue(mContext,
								"QDSSMask", destPath);
					} else {
						toast(getString(R.string.failed));
					}
				} else {
					// The QDSS and dynamic debug branches reuse the QXDM wrong-file-type message.
					toast(getString(R.string.qxdm_mask_worng_filetype_toast));
				}
			}
			break;
		case 2:
			if (srcPath != null) {
				String srcType = UtilsFileOperation
						.getFileType("/etc/logmask/dynamic_debug_mask.cfg");
				String destType = UtilsFileOperation.getFileType(srcPath);
				if (srcType.equals(destType)) {
					if (UtilsFileOperation.copyFile(srcPath, destPath)) {
						dmesgMaskPreferenceScreen.setSummary(UtilsFileOperation
								.getFileNameFromPath(destPath).substring(
										"ddHHmmssSSS"
												.length()));
						UtilsSharedPreferences.saveStringValue(mContext,
								"DynamicDebugMask", destPath);
					} else {
						toast(getString(R.string.failed));
					}
				} else {
					toast(getString(R.string.qxdm_mask_worng_filetype_toast));
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Save builds the result from the preferences. These hold the values loaded by
	 * initSharedPreferences plus every change the screen stored, so untouched items keep the
	 * original values. The received profile's id is copied so that the returned profile carries
	 * the id of the one passed in.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.save) {
			Intent intent = new Intent();
			Profile profile = UtilsProfile
					.makeProfileFromSharedPreferences(mContext);
			if (receivedProfile != null) {
				profile.getInfo().setId(receivedProfile.getInfo().getId());
			}
			intent.putExtra("profileIntentKey", profile);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (view.getId() == R.id.cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
