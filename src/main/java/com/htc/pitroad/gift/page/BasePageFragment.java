/*
 * Base for the gift flow's pages. A page binds its gift data only when the gift has been supplied
 * and the content view also exists, and either can happen first. Subclasses supply the view, the
 * title and the binding, and switch pages through the hosting activity.
 */
package com.htc.pitroad.gift.page;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.gift.activity.GiftMainActivity;
import com.htc.pitroad.gift.model.Gift;

public abstract class BasePageFragment extends Fragment{
    protected Gift gift = null;

    /**
     * Can be called before or after the view exists. If the view is not ready yet, binding waits
     * for the refresh posted in onCreateView.
     */
    public final void setGift2(Gift gift) {
        this.gift = gift;
        refreshIfReady();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, savedInstanceState);
        // getView() stays null until onCreateView returns, so the readiness check is deferred to
        // the next pass of the UI loop.
        view.post(new Runnable() {
            @Override
            public void run() {
                refreshIfReady();
            }
        });
        return view;
    }
    
    private void refreshIfReady() {
        if (getView() != null && gift != null) {
            bindGift();
        }
    }
    
    public abstract int getTitleRes();
    
    protected abstract View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState);
    
    protected abstract void bindGift();
    
    protected <T extends BasePageFragment> void navigateTo(Class<T> clazz) {
        Activity activity = getActivity();
        if (activity instanceof GiftMainActivity) {
            ((GiftMainActivity) activity).switchPage(clazz);
        }
    }
    
    public boolean interceptBack() {
        return false;
    }
    
    public boolean isNavigable() {
        return true;
    }
}
