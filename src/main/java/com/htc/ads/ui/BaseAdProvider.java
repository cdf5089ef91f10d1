/*
 * Base for ad providers that holds the context, inflater, listener, ad unit id and AdConfig that
 * subclasses use. It supplies only setListener, leaving loading, views and cleanup to subclasses.
 */
package com.htc.ads.ui;

import android.content.Context;
import android.view.LayoutInflater;

import com.htc.ads.AdListener;
import com.htc.nativead.AdConfig;

public abstract class BaseAdProvider implements AdProvider {

    protected Context context = null;
    protected LayoutInflater inflater = null;
    protected AdListener listener = null;
    protected String adUnitId = null;
    protected AdConfig adUnitConfig = null;

    public BaseAdProvider(Context context, String adUnitId, AdConfig adUnitConfig) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adUnitConfig = adUnitConfig;

        // A null context leaves inflater null as well.
        if (context != null) {
            this.inflater = LayoutInflater.from(context);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

}
