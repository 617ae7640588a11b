/*
 * Backs a list of profiles by inflating profile_item rows that show each profile's name and
 * description, with the icon hidden. A row's radio button is checked when the profile's id equals
 * the SelectedId saved in preferences; the default is -1 when nothing is saved. Item ids are
 * simply list positions.
 */
package com.qualcomm.logkit.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;

import java.util.List;

public class ProfileListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Profile> mItems;
	private LayoutInflater mLayoutInflater;
	/**
	 * One holder is shared by all rows. getView refills it from the current row's views on each
	 * call, so it only ever refers to the most recently bound row.
	 */
	private ProfileView profileView = new ProfileView();

	public ProfileListAdapter(Context context, List<Profile> items) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mItems = items;
	}

	private class ProfileView {
		ImageView profileIcon;
		TextView profileName;
		TextView profileDescription;
		RadioButton profileCheckButton;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.profile_item, null);
		}
		profileView.profileIcon = (ImageView) convertView
				.findViewById(R.id.profile_icon);
		profileView.profileName = (TextView) convertView
				.findViewById(R.id.profile_name);
		profileView.profileDescription = (TextView) convertView
				.findViewById(R.id.profile_description);
		profileView.profileCheckButton = (RadioButton) convertView
				.findViewById(R.id.profile_check_button);

		Profile profile = (Profile) mItems.get(pos);
		profileView.profileIcon.setVisibility(View.GONE);
		profileView.profileName
				.setText(profile
						.getItemValue("ProfileName"));
		profileView.profileDescription
				.setText(profile.getInfo().getDescription());
		// SelectedId is read from preferences for every row, so after it changes, redrawing the
		// list moves the check mark.
		profileView.profileCheckButton.setChecked(profile.getInfo().getId() == UtilsSharedPreferences
				.getIntValueSaved(mContext,
						"SelectedId", -1));
		return convertView;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return mItems.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
}
