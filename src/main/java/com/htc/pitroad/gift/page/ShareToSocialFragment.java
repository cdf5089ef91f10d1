/*
 * Share page of the gift flow. It shows the share grid from the base class, and continue is
 * enabled once the gift has any shared app or a share button is pressed. Continue adds the DONE
 * flag to the gift, persists it and moves on to email registration.
 */
package com.htc.pitroad.gift.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.htc.pitroad.R;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.util.GiftUtils;

public class ShareToSocialFragment extends BaseShareableFragment {
    private Button continueButton = null;
    
    @Override
    public int getTitleRes() {
        return R.string.gift_share_page_title;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gift_share_to_social_page, container, false);
        
        continueButton = (Button) view.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DONE's flag is OR-ed in with the other targets' bits, so the stored mask records
                // that this page was passed.
                gift.setSharedApps(gift.getSharedApps() | Gift.ShareTarget.DONE.getFlag()).flushAsync();
                navigateTo(RegisterEmailFragment.class);
            }});
        
        // squash the content when it is taller than the scroll view
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once, after the first layout, when real heights are known.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final View scrollView = view.findViewById(R.id.scrollView);
                final View content = view.findViewById(R.id.scrollview_content);
                // For example, content 1200 px tall in a 1000 px scroll view gives 200, and
                // squashView receives that amount. A difference of 0 or less leaves the content as
                // it is.
                int diff = content.getHeight() - scrollView.getHeight();
                if (0 < diff) {
                    GiftUtils.squashView("ShareToSocialFragment", (RelativeLayout) content, diff);
                }
            }});
        
        return view;
    }

    @Override
    protected void bindGift() {
        super.bindGift();
        // super.bindGift has already merged this page's pressed targets into the gift, so
        // hasSharedApps includes them.
        continueButton.setEnabled(gift.hasSharedApps());
    }
    
    @Override
    public void onSharePressed(final Gift.ShareTarget shareTarget, final Intent shareData) {
        super.onSharePressed(shareTarget, shareData);
        // Enabled after any press, even when the share itself did not start.
        continueButton.setEnabled(true);
    }
}
