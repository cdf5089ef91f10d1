/*
 * A preference category whose three constructors wrap the given context in the app's preference
 * style before handing it to the framework, so category headers are themed the same way as the
 * other preferences.
 */
package com.htc.pitroad.widget.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.htc.pitroad.R;

public class PitroadPreferenceCategory extends PreferenceCategory {
    public PitroadPreferenceCategory(Context context) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style));
    }

    public PitroadPreferenceCategory(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style), attrs);
    }

    public PitroadPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style), attrs, defStyle);
    }
}
