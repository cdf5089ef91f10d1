/*
 * Page base with share buttons. It tracks which share targets the user pressed in a bitmask and
 * merges that mask into the gift. onSharePressed adds a target's flag before launching the share.
 * onResume folds the mask into the gift and flushes it when the gift lacks any of those bits.
 * bindGift merges the mask in memory when the gift arrives. The mask survives recreation through
 * the saved instance state.
 */
package com.htc.pitroad.gift.page;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.share.TwitterShareBuilder;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.gift.widget.ShareButtonGridView;

import java.net.URL;

public abstract class BaseShareableFragment extends BasePageFragment implements ShareButtonGridView.OnSharePressedListener {
    private ShareButtonGridView shareGrid = null;
    private ShareDialog shareDialog;
    /**
     * OR of the flags of the targets pressed on this page. It is kept apart from the gift so it
     * can be saved, restored and merged into a gift bound later.
     */
    private int sharedMask = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (null != savedInstanceState) {
            sharedMask = savedInstanceState.getInt("EXTRA_SHARED_APP");
        }
        
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        CallbackManager callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(getActivity());

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            outState.putInt("EXTRA_SHARED_APP", sharedMask);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // super inflates the content through createContentView, so the grid is looked up in the
        // subclass layout. Layouts without the grid leave shareGrid null, which later uses check
        // for.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (null != view) {
            shareGrid = (ShareButtonGridView) view.findViewById(R.id.share_btn_grid_view);
            if (null != shareGrid) {
                shareGrid.setOnSharePressedListener(this);
            }
        }
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Acts only when sharedMask holds a bit the gift lacks. For example, with a mask of 3 and
        // gift apps of 1, 3 & 1 = 1, which is not 3, so the gift becomes 3 | 1 = 3, is flushed and
        // the buttons redraw.
        if (null != gift && sharedMask != (sharedMask & gift.getSharedApps())) {
            gift.setSharedApps(sharedMask | gift.getSharedApps()).flushAsync();
            if (null != shareGrid) {
                shareGrid.refreshButtons();
            }
        }
    }
    
    @Override
    public void onSharePressed(final Gift.ShareTarget shareTarget, final Intent shareData) {
        Gift gift = this.gift;
        if (null != gift) {
            Context context = getActivity().getApplicationContext();
            // The flag is recorded as soon as the button is pressed, whether or not the share
            // later completes. It reaches the stored gift on the next onResume.
            sharedMask |= shareTarget.getFlag();
            switch(shareTarget) {
                case FACEBOOK:
                    // When the dialog cannot show link content, nothing is shared and only a log
                    // line is written, although the flag is already set.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        Resources rs = getActivity().getApplicationContext().getResources();
                        ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentTitle(GiftUtils.getResourceString(rs, R.string.share_with_fb_title))
                            .setContentUrl(gift.getOfficialUri())
                            .setContentDescription(rs.getString(R.string.share_with_fb_description))
                            .setImageUrl(gift.getSharedImageUri())
                            .build();
                        Log.d("BaseShareableFragment", "invoke shareDialog.show for facebook sharing");
                        shareDialog.show(content);
                    } else {
                        Log.d("BaseShareableFragment", "ShareDialog.canShow return false");
                    }
                    break;
                case TWITTER:
                    TwitterShareBuilder twitterBuilder = new TwitterShareBuilder(context);
                    try {
                        // The official link is converted to java.net.URL for the builder. A
                        // malformed link, or a failure to start the activity, lands in the catch
                        // below and nothing is shared.
                        URL uri = new URL(gift.getOfficialUri().toString());
                        twitterBuilder
                        .setText(GiftUtils.getResourceString(context.getResources(), R.string.share_with_twitter_description))
                        .setStream(Gift.getStreamProviderUri())
                        .setUrl(uri);
                        Intent intent = twitterBuilder.createIntent();
                        // Lets the receiving app read the stream provider URI set above.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    break;
                case GOOGLE_PLUS:
                    // Uses the intent handed in by the share grid, adding the description and then
                    // the official link on a new line.
                    String desc = GiftUtils.getResourceString(getResources(), R.string.share_with_gp_description) + "\n" + gift.getOfficialUri();
                    shareData.putExtra(Intent.EXTRA_TEXT, desc);
                    shareData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareData);
                    break;
            }
        }
        
    }
    
    @Override
    protected void bindGift() {
        // Merges in memory without flushing, so persisting is left to onResume.
        gift.setSharedApps(gift.getSharedApps() | sharedMask);
        if (null != shareGrid) {
            shareGrid.setGift(gift);
        }
    }
}
