package com.htc.pitroad.boost.appdetail;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.AlertDialogHelper;

/**
 * Opens the app dialog when a row holding a RunningAppInfo is clicked.
 */
public class AppItemClickListener implements AdapterView.OnItemClickListener {
    private Context context = null;
    
    public AppItemClickListener(Context context) {
        this.context = context;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // Items of any other type, and null, are ignored.
        if (obj instanceof RunningAppInfo) {
            RunningAppInfo appInfo = (RunningAppInfo)obj;
            AlertDialogHelper.showDialogWithIcon(context, appInfo);
        }
    }
    
}
