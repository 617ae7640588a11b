/*
 * A SwitchPreference that removes any checked-change listener from the first Switch among its
 * row's direct children before the standard binding runs. Clearing it first stops a listener left
 * from an earlier binding of a recycled row from firing when this preference's checked state is
 * set.
 */
package com.qualcomm.logkit.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

public class ProfileSwitchPreference extends SwitchPreference {

    public ProfileSwitchPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileSwitchPreference(Context context) {
        this(context, null);
    }

    protected void onBindView(View view) {
        ViewGroup viewGroup = (ViewGroup) view;
        unregisterListener(viewGroup);
        super.onBindView(view);
    }

    /**
     * Only direct children are searched, and only the first Switch found is changed; a null group
     * is ignored.
     */
    private void unregisterListener(ViewGroup viewGroup) {
        if (viewGroup != null) {
            int childNum = viewGroup.getChildCount();
            for (int i = 0; i < childNum; i++) {
                View childView = viewGroup.getChildAt(i);
                if (childView instanceof Switch) {
                    ((Switch) childView).setOnCheckedChangeListener(null);
                    break;
                }
            }
        }
    }
}
