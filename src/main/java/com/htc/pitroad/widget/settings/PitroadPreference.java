package com.htc.pitroad.widget.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.htc.pitroad.R;

/**
 * A plain Preference themed with Preference_Android_Style, whose views may be recycled by the
 * list.
 */
public class PitroadPreference extends Preference {
    public PitroadPreference(Context context) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style));
        init();
    }

    public PitroadPreference(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style), attrs);
        init();
    }

    public PitroadPreference(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style), attrs, defStyle);
        init();
    }

    private void init() {
        PreferenceLayoutHelper.setCanRecycleLayout(this, true);
    }
}
