/*
 * A check-box preference that is inflated under the app's preference style and, whichever
 * constructor is used, marks its layout as recyclable through PreferenceLayoutHelper.
 */
package com.htc.pitroad.widget.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.htc.pitroad.R;

public class PitroadCheckBoxPreference extends CheckBoxPreference {
    public PitroadCheckBoxPreference(Context context) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style));
        init();
    }

    public PitroadCheckBoxPreference(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style), attrs);
        init();
    }

    public PitroadCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style), attrs, defStyle);
        init();
    }

    private void init() {
        // The helper's return code is ignored, so if the framework field cannot be written the
        // preference still works, only without that flag.
        PreferenceLayoutHelper.setCanRecycleLayout(this, true);
    }
}
