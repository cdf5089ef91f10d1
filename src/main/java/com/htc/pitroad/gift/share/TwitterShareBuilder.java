package com.htc.pitroad.gift.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.pitroad.gift.model.Gift;

import java.net.URL;

/**
 * Keeps the text, image and link of a tweet and builds the ACTION_SEND intent that opens the
 * Twitter composer with them. The text and the link go into EXTRA_TEXT, separated by a space; the
 * image goes into EXTRA_STREAM.
 */
public class TwitterShareBuilder {
    private static final String COMPOSER_ACTIVITY = "com.twitter.android.composer.ComposerActivity";

    private final Context context;
    private String text = null;
    private Uri stream = null;
    private URL url = null;

    public TwitterShareBuilder(Context context) {
        this.context = context;
    }

    public TwitterShareBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public TwitterShareBuilder setStream(Uri stream) {
        this.stream = stream;
        return this;
    }

    public TwitterShareBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }

    /**
     * The intent names the composer of the Twitter app, the same activity the share grid checks
     * before it offers the Twitter button. Without an image the type is plain text.
     */
    public Intent createIntent() {
        StringBuilder tweet = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            tweet.append(text);
        }
        if (url != null) {
            if (tweet.length() > 0) {
                tweet.append(' ');
            }
            tweet.append(url.toString());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(Gift.ShareTarget.TWITTER.getPackageName(), COMPOSER_ACTIVITY);
        intent.putExtra(Intent.EXTRA_TEXT, tweet.toString());
        if (stream != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, stream);
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }
}
