/*
 * Shows a gift promotion card inside the landing page ad pager: it inflates a card layout, fills
 * its title, body and button text from a Gift's status, and makes the pager area open either the
 * gift screen or the gift's result link. Callers set content through setGift and load the bundled
 * banner image through loadMainImage, and both rely on the child views found by initViews in every
 * constructor. The banner is read from app assets in two decode passes, first for its size and
 * then subsampled by a power of two. If memory runs out it retries at half size, and hides the
 * image if that also fails.
 */
package com.htc.pitroad.gift.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.gift.activity.GiftMainActivity;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.landingpage.ad.LandingPageAds;
import com.htc.pitroad.landingpage.widget.awesomeslider.AwesomePagerLayout;
import com.htc.pitroad.result.widget.cardimage.CardImageView;
import com.htc.pitroad.result.widget.cardimage.CardShadowLayout;

import java.io.IOException;
import java.io.InputStream;

public class EmbeddedView extends RelativeLayout {

    private TextView titleView = null;
    private TextView bodyView = null;
    private Button actionButton = null;
    private AwesomePagerLayout pagerLayout = null;
    private CardShadowLayout shadowLayout = null;
    private CardImageView mainImage = null;

    /**
     * Public, and replaced on every setGift call, including with null; the result-link click
     * handler reads the gift passed to that call, not this field.
     */
    public Gift gift = null;

    public EmbeddedView(Context context) {
        super(context);
        initViews(context);
    }

    public EmbeddedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EmbeddedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // The tag is the name string of the event ad type constant, not the enum value itself.
        setTag(LandingPageAds.AdType.HTC_EVENT_AD.name());
        // Attaches the inflated layout as children of this view, so the findViewById calls below
        // search inside it.
        LayoutInflater.from(context).inflate(R.layout.gift_embedded_view_container, this, true);
        titleView = (TextView) findViewById(R.id.result_ad_info_title);
        bodyView = (TextView) findViewById(R.id.result_ad_info_body);
        actionButton = (Button) findViewById(R.id.result_ad_btn_action);
        pagerLayout = (AwesomePagerLayout) findViewById(R.id.result_layout_ad_pager_layout);
        shadowLayout = (CardShadowLayout) findViewById(R.id.result_layout_ad_shadow);

        mainImage = (CardImageView) findViewById(R.id.result_ad_main_image);
    }

    /**
     * Decodes the banner asset sized to the main image dimensions; nothing happens when the image
     * view was not found in the layout.
     */
    public void loadMainImage() {
        if (mainImage != null) {
            try {
                mainImage.setImageBitmap(loadSampledBitmap("gift/boost_ad.png",
                        getResources().getDimensionPixelSize(R.dimen.ad_main_image_width),
                        getResources().getDimensionPixelSize(R.dimen.ad_main_image_height)));
                mainImage.setAdjustViewBounds(true);
                mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (OutOfMemoryError e) {
                LogUtil.logException("GiftEmbeddedView", "[init] load image error", e);
                try {
                    mainImage.setImageBitmap(loadSampledBitmap("gift/boost_ad.png",
                            (int) Math.ceil(getResources().getDimensionPixelSize(R.dimen.ad_main_image_width) / 2D),
                            (int) Math.ceil(getResources().getDimensionPixelSize(R.dimen.ad_main_image_height) / 2D)));
                    mainImage.setAdjustViewBounds(true);
                    mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
                } catch (OutOfMemoryError e2) {
                    LogUtil.logException("GiftEmbeddedView", "[init] try load image error", e2);
                    mainImage.setVisibility(GONE);
                }
            }
        }

    }

    /**
     * Statuses 102 and 103 share one branch and 104 has another; any other status leaves the texts
     * and click handler as they were. A null gift only clears the field.
     */
    public void setGift(final Gift gift) {
        this.gift = gift;
        if (this.gift != null) {
            switch (this.gift.getStatus()) {
            case 102:
            case 103:
                titleView.setText(getContext().getString(R.string.htc10_lucky_draw));
                bodyView.setText(getContext().getString(R.string.share_boost_to_win));
                actionButton.setText(getContext().getString(R.string.see_more));

                // The listener goes on the pager layout rather than on the action button.
                pagerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GiftMainActivity.start(getActivity());
                    }
                });
                break;
            case 104:
                titleView.setText(getContext().getString(R.string.htc10_lucky_draw));
                bodyView.setText(getContext().getString(R.string.checkout_the_winners_on_the_website));
                actionButton.setText("See the result");

                pagerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the gift passed to this call, captured as a final parameter.
                        GiftUtils.openUri(getActivity(),gift.getResultUri());
                    }
                });
                break;
            default:
                break;
            }
            // Runs for any non-null gift whatever its status, dropping the shadow layout's cached
            // drawing so it is redrawn with the new texts.
            if (shadowLayout != null) {
                shadowLayout.destroyDrawingCache();
            }
        }
    }

    /**
     * Unwraps the chain of context wrappers until it reaches an Activity, since the view's context
     * may be a wrapper around one; returns null when the chain ends without an Activity.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Reads the asset twice from one stream, first only its bounds and then the pixels with the
     * computed sample size; returns null if opening or reading throws an IOException, and the
     * stream is closed in every case.
     */
    private Bitmap loadSampledBitmap(String fileName, int reqWidth, int reqHeight) {
        Bitmap ret = null;
        InputStream is = null;
        try {
            is = getActivity().getAssets().open(fileName);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // load again
            is.reset();
            ret = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            LogUtil.logException("GiftEmbeddedView", "[loadSampledBitmap] load error", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
        return ret;
    }

    /**
     * Example: a 2000 by 1000 px image for a 500 by 250 target gives halves 1000 and 500; both
     * exceed the target, so the size doubles to 2, then 500 / 2 = 250 is not above 250 and 2 is
     * returned, decoding a 1000 by 500 bitmap. An image no larger than the target in both
     * dimensions gets 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps
            // both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        LogUtil.logDebug("GiftEmbeddedView", "[calculateInSampleSize] sample size: " + inSampleSize);
        return inSampleSize;
    }
}
