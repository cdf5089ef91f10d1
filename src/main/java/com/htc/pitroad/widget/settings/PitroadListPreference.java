/*
 * A list preference built under the app's preference style whose summary shows the label of the
 * selected entry and is refreshed after the user confirms a choice.
 */
package com.htc.pitroad.widget.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.R;

public class PitroadListPreference extends ListPreference {

    public PitroadListPreference(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style), attrs);
    }

    public PitroadListPreference(Context context) {
        super(new ContextThemeWrapper(context, R.style.Preference_Android_Style));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult){
            // Passing getSummary's result back to setSummary pushes the newly chosen entry's label
            // into the displayed row; a cancelled dialog leaves the summary unchanged.
            setSummary(getSummary());
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected View onCreateDialogView() {
        return super.onCreateDialogView();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = null;
        if(getValue() != null) {
            // With entry values {"a","b"} and entries {"Alpha","Beta"}, value "b" gives index 1
            // and the summary Beta. A value not in the list gives -1 and falls back to the summary
            // last set.
            int index = findIndexOfValue(getValue());
            CharSequence[] entries = getEntries();
            summary = (index >= 0 && entries != null) ? entries[index] : super.getSummary();
        }
        else {
            summary = super.getSummary();
        }
        return summary;
    }
}
