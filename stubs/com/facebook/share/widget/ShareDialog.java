// Stand-in for the Facebook share SDK's share dialog (com.facebook.share.widget.ShareDialog); the
// share SDK is an AAR outside the build. There is no share service behind it: the dialog keeps
// the content it is asked to show and posts nothing, so its callback is never told of a result.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    private final Activity activity;
    private final List<ShareLinkContent> shownContent = new ArrayList<ShareLinkContent>();
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Link content needs no app of the service to be shown.
     */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        shownContent.add(content);
    }
}
