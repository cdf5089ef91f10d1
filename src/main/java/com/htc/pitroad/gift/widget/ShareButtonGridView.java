/*
 * Lays out one share button per available social share target in a single centred row and reports
 * taps to a listener together with a prepared send intent. Targets are resolved once, during
 * construction, by the inner adapter: Facebook is added without checking that its app is
 * installed, and the other two only when their explicit compose activity resolves. The adapter
 * only creates and binds button holders by hand; the row is a plain LinearLayout whose spacer
 * views put neighbouring buttons a fixed distance apart centre to centre. setGift and
 * refreshButtons rebind every holder so each check mark follows what the current gift has been
 * shared to.
 */
package com.htc.pitroad.gift.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.htc.pitroad.R;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.util.GiftUtils;
import com.pixplicity.sharp.Sharp;
import com.pixplicity.sharp.SharpDrawable;

import java.util.ArrayList;
import java.util.List;

public class ShareButtonGridView extends RelativeLayout {

    private Gift gift = null;
    /**
     * Assigned once in initViews; the holders below are kept so they can be rebound later.
     */
    private RecyclerView.Adapter<ShareAdapter.ShareViewHolder> adapter = null;
    private OnSharePressedListener onSharePressedListener = null;
    /**
     * Holders in adapter position order: index i is always rebound to target i.
     */
    private List<ShareAdapter.ShareViewHolder> viewHolders = new ArrayList<>();

    public ShareButtonGridView(Context context) {
        super(context);
        initViews(context);
    }

    public ShareButtonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ShareButtonGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams containerLP = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(layout, containerLP);

        adapter = new ShareAdapter(context);
        final int count = adapter.getItemCount();
        int btnWidth = 0;

        // Each holder is created and bound at once, then measured unconstrained (a zero spec means
        // UNSPECIFIED) so the widest button sets one common width for all.
        for (int i = 0; i < count; i++) {
            final ShareAdapter.ShareViewHolder holder = adapter.onCreateViewHolder(layout, 0);
            viewHolders.add(holder);
            adapter.onBindViewHolder(holder, i);
            holder.button.measure(0, 0);
            btnWidth = Math.max(holder.button.getMeasuredWidth(), btnWidth);
        }

        Resources resources = context.getResources();
        // Spacer width is the centre span minus the button width, so button centres sit exactly
        // the span apart: with a 200 px span and 80 px buttons the spacers are 120 px, and each
        // centre is 80 + 120 = 200 px from the next.
        final int span = resources.getDimensionPixelSize(R.dimen.gift_share_btn_center_span)
                - btnWidth;

        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(btnWidth,
                    LayoutParams.WRAP_CONTENT);
            layout.addView(viewHolders.get(i).button, btnLP);
            // No spacer follows the last button, so the row is count buttons plus count minus one
            // spacers wide and stays centred.
            if (i != count - 1) {
                layout.addView(new View(context),
                        new LinearLayout.LayoutParams(span, 0));
            }
        }
    }

    public void setOnSharePressedListener(final OnSharePressedListener listener) {
        this.onSharePressedListener = listener;
    }

    /**
     * All targets derive from one image send intent carrying the gift stream URI and a fixed
     * message; each target gets its own copy, so setting a package or class on one does not touch
     * the others.
     */
    private List<ShareItem> buildShareTargets(Context context) {
        List<ShareItem> targets = new ArrayList<>();
        final PackageManager packageManager = context.getPackageManager();

        // Prepare share data
        Uri streamUri = Gift.getStreamProviderUri();
        String message = "Share Boost+ to win HTC M10 for free , please visit the page";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        Intent fbIntent = new Intent(shareIntent);
        fbIntent.setPackage(Gift.ShareTarget.FACEBOOK.getPackageName());
        // The first target goes in unconditionally, restricted by package only, with a fixed label
        // rather than one read from the package manager.
        targets.add(0, new ShareItem(fbIntent,
                Gift.ShareTarget.FACEBOOK.getPackageName(),
                getAppIcon(context, Gift.ShareTarget.FACEBOOK.getPackageName()),
                "Facebook"));

        String[] packageNames = {
                Gift.ShareTarget.GOOGLE_PLUS.getPackageName(),
                Gift.ShareTarget.TWITTER.getPackageName(),
        };
        // Parallel to packageNames: entry i is the compose activity tried in package i.
        String[] activityNames = {
                "com.google.android.libraries.social.gateway.GatewayActivity",
                "com.twitter.android.composer.ComposerActivity",
        };

        for (int i = 0; i < packageNames.length; i++) {
            String packageName = packageNames[i];
            Intent intent = new Intent(shareIntent);
            String activityName = activityNames[i];
            intent.setClassName(packageName, activityName);
            List<ResolveInfo> list = packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Added only when the explicit activity resolves, so an app that is not installed gets
            // no button; the label comes from the resolved activity.
            if (GiftUtils.safeSize(list) != 0) {
                ResolveInfo info = list.get(0);
                // The type is widened only after the query, so resolution was checked against the
                // image type.
                intent.setType("*/*");
                targets.add(new ShareItem(intent,
                        packageName,
                        getAppIcon(context, packageName),
                        info.loadLabel(packageManager)));
            }
        }

        return targets;
    }

    /**
     * Maps one of the three share package names, compared ignoring case, to a bundled vector icon;
     * any other package gets null.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        SharpDrawable appIcon = null;
        if (Gift.ShareTarget.FACEBOOK.getPackageName().equalsIgnoreCase(packageName)) {
            appIcon = Sharp.loadResource(context.getResources(), R.raw.icon_app_facebook).getDrawable((View) null);
        } else if (Gift.ShareTarget.TWITTER.getPackageName().equalsIgnoreCase(
                packageName)) {
            appIcon = Sharp.loadResource(context.getResources(), R.raw.icon_app_twitter).getDrawable((View) null);
        } else if (Gift.ShareTarget.GOOGLE_PLUS.getPackageName().equalsIgnoreCase(
                packageName)) {
            appIcon = Sharp.loadResource(context.getResources(), R.raw.icon_app_googleplus).getDrawable((View) null);

        }
        return appIcon;
    }

    /**
     * Immutable bundle of what one button needs: the intent to send, the package that identifies
     * the target, the icon and the label.
     */
    private static class ShareItem {

        public final Intent intent;
        public final String packageName;
        public final Drawable icon;
        public final CharSequence label;

        public ShareItem(Intent intent, String packageName, Drawable icon,
                CharSequence label) {
            this.intent = intent;
            this.icon = icon;
            this.label = label;
            this.packageName = packageName;
        }
    }

    /**
     * Builds its target list once, in the constructor, so the number of buttons is fixed for the
     * life of the view.
     */
    private class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {

        private final Context context;
        private List<ShareItem> targets = null;

        ShareAdapter(Context context) {
            this.context = context;
            targets = buildShareTargets(context);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createButtonHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(ShareViewHolder viewHolder, int position) {
            bindButton(viewHolder, position);
        }

        /**
         * Each holder wraps a fresh share button; the view type is ignored.
         */
        public ShareViewHolder createButtonHolder(ViewGroup viewGroup, int viewType) {
            ShareGiftButton button = new ShareGiftButton(context);

            return new ShareViewHolder(button);
        }

        /**
         * Safe to run many times on one holder: label, icon and check mark are reset and the click
         * listener is replaced each time. A null gift shows every button unchecked.
         */
        public void bindButton(ShareViewHolder holder, int position) {
            final ShareItem target = targets.get(position);
            final Gift.ShareTarget shareTarget = Gift.ShareTarget.fromPackageName(target.packageName);

            final ShareGiftButton button = holder.button;
            button.setLabel(target.label.toString());
            button.setAppIcon(target.icon);
            button.setChecked(gift != null && gift.hasSharedTo(
                    Gift.ShareTarget.fromPackageName(target.packageName)));

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps before a gift is set are logged and dropped.
                    if (gift == null) {
                        Log.d("ShareButtonGridView", "mGift == null");
                        return;
                    }
                    Log.d("ShareButtonGridView", "onClick shareItem:" + shareTarget);
                    switch (shareTarget) {
                    case GOOGLE_PLUS:
                    case TWITTER:
                    case FACEBOOK:
                        // Forwards the target and its prepared intent; this view never sends the
                        // intent itself.
                        if (onSharePressedListener != null) {
                            onSharePressedListener.onSharePressed(shareTarget,
                                    target.intent);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                    }
                }
            });
        }

        /**
         * Exposes the item view as a share button; createButtonHolder always passes one.
         */
        public class ShareViewHolder extends RecyclerView.ViewHolder {
            public final ShareGiftButton button;

            public ShareViewHolder(View itemView) {
                super(itemView);
                button = (ShareGiftButton) itemView;
            }
        }

        @Override
        public int getItemCount() {
            return targets.size();
        }
    }


    /**
     * Rebinds every holder even for a null gift, which clears all check marks.
     */
    public void setGift(Gift gift) {
        this.gift = gift;
        if (adapter != null) {
            for (int i = 0; i < viewHolders.size(); i++) {
                adapter.onBindViewHolder(viewHolders.get(i), i);
            }
        }
    }

    /**
     * Unlike setGift, does nothing while no gift is set, leaving the buttons as they were.
     */
    public void refreshButtons() {
        if (this.gift != null && adapter != null) {
            for (int i = 0; i < viewHolders.size(); i++) {
                adapter.onBindViewHolder(viewHolders.get(i), i);
            }
        }
    }

    /**
     * Implemented by the host to carry out a share; called from a button's click listener.
     */
    public interface OnSharePressedListener {

        void onSharePressed(Gift.ShareTarget shareTarget, Intent intent);
    }
}
