/*
 * A LinearLayout with no added behavior, built through the constructor used by layout inflation.
 */
package com.qualcomm.logkit.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ItemView extends LinearLayout {

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
