/*
 * Terms page of the gift flow. It shows three numbered statements, an email-consent checkbox, and
 * a terms checkbox with links to the terms and the privacy policy. The continue button's state is
 * recomputed from the gift, both checkboxes, and whether the scroll view has reached its bottom,
 * which scroll and layout listeners keep current. When both boxes are checked, continue records
 * that the terms were shown and moves on to the share page; otherwise it scrolls to the end.
 */
package com.htc.pitroad.gift.page;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcIconButton;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.widget.GiftEULACheckBox;
import com.htc.pitroad.widget.legalconsent.LegalConsentActivity;

public class EulaFragment extends BasePageFragment {
    private HtcIconButton continueButton = null;
    private CheckBox emailCheckBox = null;
    private GiftEULACheckBox eulaCheckBox = null;
    private ScrollView scrollView = null;    

    /**
     * Set by updateScrollState. It is true once the last child's bottom lies within the visible
     * area.
     */
    private boolean scrolledToBottom = false;

    /**
     * Kept so onDestroyView can remove these exact listener instances from the scroll view's
     * observer.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    @Override
    public int getTitleRes() {
        return R.string.gift_eula_page_title;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gift_eula_page, container, false);
        
        eulaCheckBox = (GiftEULACheckBox) view.findViewById(R.id.ck_agree_eula);
        
        Resources res = getResources();
        final int[] statementViewIds = { R.id.statement1, R.id.statement2, R.id.statement3 };
        final String[] statementTexts = {
                res.getString(R.string.eula_step1_content),
                res.getString(R.string.eula_step2_content),
                res.getString(R.string.eula_step3_content)
        };
        // Captions are numbered from 1, giving "1.", "2." and "3." for the three statement views.
        for (int i = 0; i < statementViewIds.length; ++i) {
            View statementView = view.findViewById(statementViewIds[i]);
            ((TextView) statementView.findViewById(R.id.caption)).setText(String.format("%1$s.", i + 1));
            ((TextView) statementView.findViewById(R.id.statement)).setText(statementTexts[i]);
        }
                
        emailCheckBox = (CheckBox) view.findViewById(R.id.email_agreement_layout).findViewById(R.id.checkbox);
        emailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateContinueButton();
            }});
        ((TextView) view.findViewById(R.id.checkbox_label)).setText(R.string.eual_agree_email_statement);
           
        eulaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton butonView, boolean isChecked) {
                updateContinueButton();
            }});
        
        final Activity activity = getActivity();
        eulaCheckBox.setOnTOSClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity captured when the view was created. Clicks made before the
                // gift is bound do nothing.
                if (null != activity && null != gift) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Opens the gift's official page in whatever app handles ACTION_VIEW for that
                    // URI.
                    intent.setData(EulaFragment.this.gift.buildOfficialUri(false));
                    activity.startActivity(intent);
                }
            }});
        
        eulaCheckBox.setOnPrivacyPolicyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != activity && null != gift) {
                    Intent intent = new Intent(EulaFragment.this.getActivity(), LegalConsentActivity.class);
                    intent.setAction("com.htc.launcher.action.PRIVACY_POLICY");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // Limiting the intent to this app's package makes the privacy action resolve
                    // only to its own legal-consent activity.
                    intent.setPackage(EulaFragment.this.getActivity().getPackageName());
                    EulaFragment.this.getActivity().startActivity(intent);
                }
            }});
        
        continueButton = (HtcIconButton) view.findViewById(R.id.btnContinue);
        continueButton.setEnabled(false); // enable it when eula taken effect.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads both boxes directly, not the scroll state. With either box unchecked, the
                // press jumps to the end of the scroll view instead of proceeding.
                if (eulaCheckBox.isChecked() && emailCheckBox.isChecked()) {
                    // The flag is persisted asynchronously before switching to the share page.
                    gift.setShowEula(false).flushAsync();
                    navigateTo(ShareToSocialFragment.class);
                } else {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }});
        
        // Assigned here, after the continue listener that uses it, but before any click can
        // arrive, because the view is not shown yet.
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        observer.addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateScrollState();
            }});
        // A layout change can alter the bottom test without any scrolling, so both scroll and
        // layout events feed updateScrollState.
        observer.addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateScrollState();
            }
        });
        
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so it runs only for the first layout, when the label line
                // counts are known.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                final int[] checkboxContainerIds = { R.id.email_agreement_layout, 
                        R.id.ck_agree_eula };
                for (int containerId : checkboxContainerIds) {
                    View containerView = view.findViewById(containerId);
                    View checkboxView = containerView.findViewById(R.id.checkbox);
                    TextView checkboxLabelView = (TextView) containerView.findViewById(R.id.checkbox_label);
                    
                    // for one line string.
                    if (1 == checkboxLabelView.getLineCount()) {
                        // For single-line labels, both the checkbox and its label drop top
                        // alignment and are centered vertically in their RelativeLayout; -1 is
                        // RelativeLayout.TRUE.
                        final View[] targetViews = { checkboxView, checkboxLabelView };
                        for (View targetView : targetViews) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
                            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                            targetView.setLayoutParams(lp);
                        }
                    }
                }
            }});
        
        return view;
    }
    
    private void updateScrollState() {
        final int votThreshold = 0;
        View bottomView = scrollView.getChildAt(scrollView.getChildCount() - 1);
        // Distance from the bottom of the viewport to the last child's bottom. For example, a
        // child bottom of 2000, a height of 800 and a scrollY of 1200 give 0, which counts as the
        // bottom at threshold 0.
        int diff = (bottomView.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
        scrolledToBottom = diff <= votThreshold;
        
        updateContinueButton();
    }

    @Override
    protected void bindGift() {
        // updateContinueButton can enable the button only now that the gift is non-null.
        updateContinueButton();
    }

    @Override
    public void onDestroyView() {
        if (null != scrollView) {
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            // The observer can be dead once the view is detached, and calls on a dead observer
            // throw IllegalStateException.
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(scrollListener);
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        super.onDestroyView();
    }
    
    private void updateContinueButton() {
        // Disabled when the gift is missing, or when the bottom has been reached with a box still
        // unchecked. Before the bottom is reached the button stays enabled, and a press with
        // unchecked boxes scrolls down instead.
        boolean needCheckEula = scrolledToBottom && (!eulaCheckBox.isChecked() || !emailCheckBox.isChecked());
        continueButton.setEnabled(null != gift && !needCheckEula);
    }
}
