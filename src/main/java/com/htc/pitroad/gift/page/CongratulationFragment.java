/*
 * Final page of the gift flow. It shows the completed-draw statement with the gift's publish time
 * and a link to its result page, plus the share buttons from the base class. Both continue and
 * back report RESULT_OK to the activity, and continue also finishes it.
 */
package com.htc.pitroad.gift.page;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.gift.util.GiftUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CongratulationFragment  extends BaseShareableFragment {
    private TextView messageView;

    @Override
    public int getTitleRes() {
        return R.string.gift_congratulation_page_title;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gift_congratuation_layout, container, false);
        
        // Marks the flow as completed for the caller and closes the whole activity instead of
        // switching pages.
        view.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = CongratulationFragment.this.getActivity();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
        TextView sharetext = (TextView)view.findViewById(R.id.share_label);
        if (sharetext != null)
            sharetext.setText(R.string.good_luck);            
        
        messageView = (TextView) view.findViewById(R.id.message);
        return view;
    }
    
    @Override
    protected void bindGift() {
        // Runs the base binding first, so the share state is merged into the gift and the share
        // grid shows it.
        super.bindGift();
        final Activity activity = getActivity();
        // Newlines become <br/> because Html.fromHtml would otherwise collapse them. The landing
        // address text is replaced by the gift's result URI.
        String messageHtml = GiftUtils.getResourceString(activity.getResources(), R.string.completed_draw_statement)
                .replaceAll("\\n", "<br/>")
                .replaceAll("www.landing.example/gift", gift.getResultUri().toString());
        
        // Publish text is parsed as yyyy-MM-dd HH:mm:ss with a numeric zone offset. It is shown in
        // the device zone and locale.
        SimpleDateFormat priFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        SimpleDateFormat subFormatter = new SimpleDateFormat("MMMM.dd hh:mm aaa", Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();
        subFormatter.setTimeZone(tz);
        try {
            Date publishDate = priFormatter.parse(gift.getPublishText());
            // The statement's format placeholder receives the zone display name followed by the
            // formatted time. If parsing or formatting throws, messageHtml keeps its unformatted
            // text and the exception is only logged.
            messageHtml = String.format(messageHtml, tz.getDisplayName() +" " + subFormatter.format(publishDate));
        } catch (Exception exception) {
            Log.d("CongratulationFragment", "format error",exception);
        }

        // Replace the URL spans with custom clickable spans that open the result page and keep the link color.
        Spanned text = Html.fromHtml(messageHtml, null, null);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Every link in the statement, whatever its href, is redirected to the gift's result URI.
        for (URLSpan uls : ssb.getSpans(0, ssb.length(), URLSpan.class)) {
            int start = ssb.getSpanStart(uls);
            int end = ssb.getSpanEnd(uls);
            ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        GiftUtils.openUri(activity, gift.getResultUri());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Draws a fixed blue (0x0066cc) with an underline instead of the theme's
                        // link color.
                        ds.setColor(Color.rgb(0x00, 0x66, 0xcc));
                        ds.setUnderlineText(true);
                    }}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Removing the original span stops its default URL click from firing alongside the
            // custom one.
            ssb.removeSpan(uls);
        }
        messageView.setText(ssb);
        // Without LinkMovementMethod the TextView would not pass clicks to the ClickableSpans.
        messageView.setMovementMethod(LinkMovementMethod.getInstance()); 
    }

    @Override
    public boolean interceptBack() {
        Activity activity = CongratulationFragment.this.getActivity();
        activity.setResult(Activity.RESULT_OK);
        // Sets the OK result and returns false, so the back press is not consumed and the default
        // handling continues.
        return false;
    }
    @Override
    public boolean isNavigable() {
        return false;
    }
}
