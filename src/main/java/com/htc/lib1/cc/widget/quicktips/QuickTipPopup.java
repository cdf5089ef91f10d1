/*
 * Builds and sizes a quick-tip bubble popup that shows either wrapped text or an image section,
 * with close buttons that dismiss it and notify onUserDismissListener. The constructor inflates
 * the layout, reads styled attributes and ends with setup, which measures the content before
 * installing it as the content view. Each content change (setText, setCloseVisible, setImage,
 * setImageWithHeight) calls measureContent, which derives the text width from the text's pixel
 * width, the close icon width and maxWidth, then sets the popup size plus background padding.
 * setPosition re-measures with width and height swapped when the position moves between the 0/2
 * and 1/3 groups, re-showing the popup if it had to dismiss it. A non-null imageDrawable switches
 * every sizing path into image mode.
 */
package com.htc.lib1.cc.widget.quicktips;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.ThemeUtil;

/**
 * A popup bubble that shows a short tip as text or as an image, with an optional close button.
 */
public class QuickTipPopup extends com.htc.lib1.cc.widget.PopupBubbleWindow {

    /**
     * Shared by all instances and rewritten by each constructor as 109dp in pixels, for example
     * 218 px at display density 2; setImage passes it on as the image height.
     */
    static private int defaultImageHeight = 0;
    // The image drawable
    private Drawable imageDrawable;
    /**
     * Used for resources, styled attributes and the window service when measuring against the
     * display.
     */
    Context context;

    /**
     * Carries the tinted bubble background and, through updateTouchDelegate, the enlarged touch
     * area of the close button.
     */
    private LinearLayout visiblePanel;
    /**
     * Root of the inflated layout: it becomes the popup's content view and is what every sizing
     * path measures.
     */
    private RotateRelativeLayout contentLayout;
    /**
     * Receives the bubble direction on every setPosition call.
     */
    private RotateRelativeLayout frameLayout;
    private TextView quicktipText;
    private ImageView quicktipImage;
    private FrameLayout imageSection;
    private ImageView closeText;
    private ImageView closeImage;

    /**
     * Width cap: the shorter display side minus six edge margins, so it does not change with
     * rotation. For example, 1080x1920 with edgeMargin 20 gives 960.
     */
    private int maxWidth;
    /**
     * Intrinsic width of the close icon, reserved beside the text only while closeText is visible.
     */
    private int closeWidth;

    private int backgroundResId;
    /**
     * -1 means no position has been set, so isPositionChanged treats the first call as a change.
     */
    private byte lastPosition = -1;
    /**
     * Set by setCloseVisible; updateTouchDelegate installs a delegate only while it is true.
     */
    private boolean closeVisible = true;
    /**
     * Anchor used by setPosition when anchorRef is null.
     */
    private View defaultAnchor = null;

    /**
     * QuickTipPopup constructor.
     *
     * @param ctxt   Context instance
     */
    public QuickTipPopup(Context ctxt) {
        super(ctxt);
        this.context = ctxt;

        init(ctxt);
    }

    private void init(Context ctxt) {

    	// Attributes resolve through popupBubbleWindowStyle, and each one falls back to a built-in
    	// resource when the theme supplies none.
    	TypedArray ta = context.obtainStyledAttributes(null, R.styleable.PopupBubbleWindow, R.attr.popupBubbleWindowStyle, 0);

    	backgroundResId = ta.getResourceId(R.styleable.PopupBubbleWindow_popupBubbleBackground, R.drawable.common_popupmenu);
    	int closeIcon=ta.getResourceId(R.styleable.PopupBubbleWindow_android_panelFullBackground, R.drawable.icon_btn_cancel_dark_s);
    	int textAppearance=ta.getResourceId(R.styleable.PopupBubbleWindow_android_panelTextAppearance, R.style.fixed_darklist_primary_m);

    	ta.recycle();

    	Resources res=ctxt.getResources();
    	defaultImageHeight=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 109, res.getDisplayMetrics());
    	DisplayMetrics dm=res.getDisplayMetrics();
    	maxWidth=Math.min(dm.widthPixels, dm.heightPixels)-edgeMargin*6;

        LayoutInflater inf = LayoutInflater.from(ctxt);
        contentLayout =(RotateRelativeLayout) inf.inflate(R.layout.layout_quicktips, null);

        frameLayout=(RotateRelativeLayout) contentLayout.findViewById(R.id.quicktip_frame);
        imageSection =(FrameLayout) contentLayout.findViewById(R.id.quicktip_image_section);
        visiblePanel = (LinearLayout)contentLayout.findViewById(R.id.visible_panel);

        // themeColor must be set before applyThemeColor and applyBackground run. visiblePanel is
        // looked up just above because applyBackground sets its background.
        themeColor=ThemeUtil.getThemeColor(this.context, R.styleable.ThemeColor_multiply_color);

        applyThemeColor(this.context.getResources());

        applyBackground();

        quicktipText =(TextView) contentLayout.findViewById(R.id.quicktip_text);
        quicktipText.setTextAppearance(ctxt, textAppearance);

        quicktipImage =(ImageView) contentLayout.findViewById(R.id.quicktip_image);
        closeText =(ImageView) contentLayout.findViewById(R.id.quicktip_close_text);
        closeText.setImageResource(closeIcon);

        closeImage =(ImageView) contentLayout.findViewById(R.id.quicktip_close_image);
        closeImage.setImageResource(closeIcon);

        String closeDescription=res.getString(R.string.va_close);
        closeText.setContentDescription(closeDescription);
        closeImage.setContentDescription(closeDescription);

        // Both close buttons are sized to the icon's intrinsic size, so closeWidth matches the
        // space they take in the layout.
        closeWidth=res.getDrawable(closeIcon).getIntrinsicWidth();
        int closeHeight=res.getDrawable(closeIcon).getIntrinsicHeight();
        closeText.getLayoutParams().height=closeHeight;
        closeText.getLayoutParams().width=closeWidth;

        closeImage.getLayoutParams().height=closeHeight;
        closeImage.getLayoutParams().width=closeWidth;

        // dismiss runs before the listener is notified, so the listener hears only about closes
        // made through these buttons; dismissals made by setPosition do not reach it.
        closeText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

				dismiss();
				if (onUserDismissListener != null) {
					 Log.i("QuickTipPopup","call onUserDismissListener");
					 onUserDismissListener.onDismiss();
				}
			}
		});
        closeImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

				dismiss();
				if (onUserDismissListener != null) {
					 Log.i("QuickTipPopup","call onUserDismissListener");
					 onUserDismissListener.onDismiss();
				}
			}
		});

        // Must come last: measureContent reads the text view, the close views and closeWidth
        // prepared above.
        setup();
    }

    /**
     * The drawable is tinted with the current themeColor each time, which is why setThemeColor
     * calls this again.
     */
    private void applyBackground(){
    	Resources res=context.getResources();

    	Drawable d=res.getDrawable(backgroundResId);
    	d=tintDrawable(d, themeColor);
    	visiblePanel.setBackground(d);
    }

    /**
     * Set the theme color of the control.
     *
     * @param color The color value
     */
    public void setThemeColor(int color){
    	themeColor=color;
    	applyThemeColor(this.context.getResources());
    	applyBackground();
    }

    /**
     * The direction goes to frameLayout on every call, but re-measuring happens only when
     * isPositionChanged reports a switch between the 0/2 and 1/3 groups. For 1 and 3 the bubble's
     * old width and height trade roles, and its length may be cut to fit the room above or below
     * the anchor.
     */
    public void setPosition(final byte pos) {

    	frameLayout.setDirection(pos,
    			arrowPosition != 5);

        if (isPositionChanged(pos)) {
	        // re-measure content.
            View anchor;
	        if (anchorRef != null) {
	            anchor = anchorRef.get();
	        } else {
	            anchor = defaultAnchor;
	        }

	        // A showing popup is dismissed before re-measuring; needToDismiss records this so it
	        // can be shown again at the end.
	        boolean needToDismiss = false;
	        if (isShowing()) {
	            this.dismiss();
	            needToDismiss = true;
	        }

	        int widthSpec;
	        int heighSpec;
	        int measureWidth=contentLayout.getMeasuredWidth();
        	int measureHeight=contentLayout.getMeasuredHeight();

	        final LinearLayout.LayoutParams textLL = (LinearLayout.LayoutParams) quicktipText.getLayoutParams();
			// Width comes from the old measured height and height from the old measured width.
			// Vertical positions that have enough room keep these swapped specs as they are.
			widthSpec = View.MeasureSpec.makeMeasureSpec(measureHeight,
					 View.MeasureSpec.EXACTLY);
			heighSpec = View.MeasureSpec.makeMeasureSpec(measureWidth,
					 View.MeasureSpec.EXACTLY);


			boolean hasImage=imageDrawable!=null;

			int cw=(closeText!=null && closeText.getVisibility()==View.VISIBLE)?closeWidth:0;

			int padding=0;
			if(cw==0){
				padding=horizontalPadding;
			}else{
		        padding=endPadding*2;
			}

			boolean vertical=pos==1||pos==3;

			// Image section height plus one horizontalPadding, or 0 without an image; it adds to
			// the new width in the vertical case.
			int imageSectionHeight=hasImage?imageSection.getMeasuredHeight()+horizontalPadding:0;

			if(vertical){

				if(anchor!=null && this.arrowPosition != 5){
					Rect displayRect=new Rect();
					if(context!=null){
						((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRectSize(displayRect);
					}

                    int[] offsetViewLocation = new int[2];
                    anchor.getLocationInWindow(offsetViewLocation);
                    int h=(int) getAnchorInset(anchor);
					// This choice is written back to arrowPosition, so later calls keep it. For
					// example, toBottom 300 and toTop 700 selects 1, the side above the anchor.
					if(arrowPosition==0){
						// Pick the side of the anchor with more room.
						int[] offsetArrowLocation = new int[2];
						anchor.getLocationOnScreen(offsetArrowLocation);
						int toBottom=displayRect.bottom-offsetArrowLocation[1]-anchor.getHeight()-anchorGap;
						int toTop=offsetArrowLocation[1]-anchorGap-displayRect.top;
						if(toBottom<toTop){
							arrowPosition=1;
						}else{
							arrowPosition=2;
						}
					}
					boolean flag=false;
					// The current width plus the top and bottom margins is the vertical room the
					// bubble needs once its sides swap.
					int minWidth=marginTop+measureWidth+marginBottom;
					// Position 1 checks the room above the anchor and 2 the room below; when it is
					// short, measureHeight becomes the available room and flag is set.
					if(arrowPosition == 1
							&& (offsetViewLocation[1]-(verticalOffset-marginTop)-(verticalGap-marginBottom)) - h < minWidth){
						measureHeight = offsetViewLocation[1]-displayRect.top-verticalOffset-verticalGap-anchorGap-h;

						flag=true;
					}else if(arrowPosition == 2
							&& minWidth + (offsetViewLocation[1]+anchor.getMeasuredHeight()+(verticalOffset-marginBottom)+(verticalGap-marginTop)) > displayRect.bottom){
						measureHeight = displayRect.bottom-verticalOffset-verticalGap-
				                	offsetViewLocation[1]-anchor.getMeasuredHeight();

						flag=true;
					}

					// When room is short, the text is re-wrapped to the reduced length. The new
					// width is then the wrapped text height plus the image section, endPadding and
					// topPadding.
					if(flag){
						int textWidthSpec=View.MeasureSpec.makeMeasureSpec(hasImage
								? measureHeight-horizontalPadding*2
								: measureHeight-horizontalPadding-padding-cw, View.MeasureSpec.EXACTLY);
						textLL.width = textWidthSpec;
						textLL.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						quicktipText.measure(textWidthSpec, ViewGroup.LayoutParams.WRAP_CONTENT);
						int textH=quicktipText.getMeasuredHeight();
						widthSpec=View.MeasureSpec.makeMeasureSpec(textH+imageSectionHeight+endPadding+topPadding, View.MeasureSpec.EXACTLY);
					}
				}
			}else{
				// Horizontal positions repeat measureContent's width rules, without its left-edge
				// check for arrowPosition 3.
				int w=maxWidth-horizontalPadding*2;

				if(!hasImage && quicktipText.getText()!=null && !"".equals(quicktipText.getText().toString())){
					w=Math.min(maxWidth-horizontalPadding - padding - cw, (int)quicktipText.getPaint().measureText(quicktipText.getText().toString()));
				}

				textLL.width = hasImage?ViewGroup.LayoutParams.MATCH_PARENT: View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
				textLL.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				int width=hasImage?maxWidth:w+horizontalPadding + padding + cw;
				ViewGroup.LayoutParams params0 = contentLayout.getLayoutParams();
				params0.width = width;
				params0.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				widthSpec = View.MeasureSpec.makeMeasureSpec(width,
						 View.MeasureSpec.AT_MOST);
				heighSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

	        // Background padding is added to the measured size. For example, 380x120 with 16 px on
	        // every side gives 412x152.
	        contentLayout.measure(widthSpec, heighSpec);
	        Rect compoundRect = new Rect();
	        measureWidth=contentLayout.getMeasuredWidth();
	        measureHeight=contentLayout.getMeasuredHeight();

	        if (popupBackground != null) {
	            popupBackground.getPadding(compoundRect);
	            measureWidth += compoundRect.left + compoundRect.right;
	            measureHeight += compoundRect.top + compoundRect.bottom;
	        }
	        setWidth(measureWidth);
	        setHeight(measureHeight);
	        // To adjust location to make Background display properly after re-measure.
	        if (anchor != null && anchor.isShown() && needToDismiss) {
	        	if (arrowPosition == 5) {
	        		showAtLocation(anchor, Gravity.CENTER, 0, 0);
	        	} else {
	        		showAsDropDown(anchor);
	        	}
	        }
        }
    }

    /**
     * Stores the new position and returns true on the first call or when moving between the {0,2}
     * and {1,3} groups. For example, 0 then 2 gives false, 0 then 1 gives true, and 1 then 3 gives
     * false.
     */
    private boolean isPositionChanged(byte position) {
        if (lastPosition == -1) {
            lastPosition = position;
            return true;
        }
        else {
            byte pos;
            pos = lastPosition;
            lastPosition = position;
            // A new 0 or 2 after any value other than 0 or 2 breaks out of the switch and returns
            // true. A new 1 or 3 is true only after 0 or 2, and any other value is false.
            switch(position) {
                case 0:
                case 2:
                    if (pos == 0 || pos == 2) {
                        return false;
                    }
                    break;
                case 1:
                case 3:
                    if (pos == 0 || pos == 2) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Worked example: maxWidth 1000, horizontalPadding 20, endPadding 10, visible close of width
     * 40. Then padding is 20, and text measuring 300 px gives w = min(1000-20-20-40, 300) = 300
     * and a width of 300+20+20+40 = 380. Without the close button, padding is 20 and cw is 0,
     * giving a width of 340.
     */
    private void measureContent() {

    	boolean hasImage=imageDrawable!=null;

    	ViewGroup.LayoutParams textLL = quicktipText.getLayoutParams();

        int cw=(closeText!=null && closeText.getVisibility()==View.VISIBLE)?closeWidth:0;

    	int padding=0;
		if(cw==0){
			padding=horizontalPadding;
		}else{
	        padding=endPadding*2;
		}

        // Text only with visible closeText uses endPadding as the end margin, because the close
        // icon sits beside the text; otherwise the end margin is horizontalPadding.
        if(!hasImage && closeText!=null && (closeText==null || closeText.getVisibility()==View.VISIBLE)){
        	((ViewGroup.MarginLayoutParams) textLL).setMargins(horizontalPadding, topPadding, endPadding, endPadding);
        }else{
	        ((ViewGroup.MarginLayoutParams) textLL).setMargins(horizontalPadding, topPadding, horizontalPadding, endPadding);
        }

    	// With an image or empty text, the text spans the cap minus padding on both sides.
    	int w=maxWidth-horizontalPadding*2;

        if(!hasImage && quicktipText.getText()!=null && !"".equals(quicktipText.getText().toString())){

        	w=Math.min(maxWidth-horizontalPadding - padding - cw, (int)quicktipText.getPaint().measureText(quicktipText.getText().toString()));

            // For arrowPosition 3 the bubble sits to the left of the anchor, so the full bubble
            // width is checked against the display's left edge.
            if (anchorRef != null && this.arrowPosition == 3) {
                View anchor = anchorRef.get();

                if(context!=null && anchor!=null){
                    Rect rectSize = new Rect();
                    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRectSize(rectSize);
                    int[] offsetViewLocation = new int[2];
                    anchor.getLocationInWindow(offsetViewLocation);

                    int extraWidth=horizontalPadding + w + padding + cw+marginLeft+marginRight;

                    // Narrow the text when the bubble would run past the left edge of the display.
                    if((offsetViewLocation[0]-extraWidth-(horizontalOffset-marginRight))+horizontalShift < rectSize.left + (horizontalGap-marginLeft)){

                        // w becomes the room left of the anchor minus the non-text width. For
                        // example, anchor x 400, horizontalGap 10, horizontalOffset 10, shift 0
                        // and 80 px of padding and close gives 300.
                        w=offsetViewLocation[0]-horizontalGap-horizontalOffset-horizontalShift-(horizontalPadding + padding + cw);
                    }
                }
            }
        }

        textLL.width = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        textLL.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // An image bubble always takes maxWidth; a text bubble wraps its text plus padding and
        // close width.
        int width=hasImage ? maxWidth: w+horizontalPadding + padding + cw;

        // The first call comes from setup before setContentView, when the root may have no layout
        // params yet.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLayout.setLayoutParams(params);
        } else {
            params.width = width;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // AT_MOST lets content narrower than width measure smaller.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.AT_MOST);
        int heighSpec = ViewGroup.LayoutParams.WRAP_CONTENT;

        contentLayout.measure(widthSpec, heighSpec);
        Rect compoundRect = new Rect();
        int measureWidth=contentLayout.getMeasuredWidth();
        int measureHeight=contentLayout.getMeasuredHeight();
        if (popupBackground != null) {
            popupBackground.getPadding(compoundRect);
            measureWidth += compoundRect.left + compoundRect.right;
            measureHeight += compoundRect.top + compoundRect.bottom;
        }
        setWidth(measureWidth);
        setHeight(measureHeight);
    }

    @Override
    protected void updateTouchDelegate() {
        if (visiblePanel != null) {
            if (closeVisible && closeText!=null && closeText.getVisibility()==View.VISIBLE) {
                // Posted so getHitRect runs after layout and reads the button's final position.
                visiblePanel.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect touchBounds = new Rect();
                        closeText.getHitRect(touchBounds);
                        touchBounds.top -= touchExtension;
                        touchBounds.bottom += touchExtension;
                        touchBounds.left -= touchExtension;
                        touchBounds.right += touchExtension;
                        visiblePanel.setTouchDelegate(new TouchDelegate(touchBounds, closeText));
                    }
                });
            }else if (closeVisible && closeImage!=null && closeImage.getVisibility()==View.VISIBLE) {
                visiblePanel.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect touchBounds = new Rect();
                        closeImage.getHitRect(touchBounds);
                        touchBounds.top -= touchExtension;
                        touchBounds.bottom += touchExtension;
                        touchBounds.left -= touchExtension;
                        touchBounds.right += touchExtension;
                        visiblePanel.setTouchDelegate(new TouchDelegate(touchBounds, closeImage));
                    }
                });
            }
            // Runs before any posted runnable, so the old delegate is cleared at once and the new
            // one is installed afterwards.
            visiblePanel.setTouchDelegate(null);
        }
    }

    @Override
    protected void clearTouchDelegate() {
        if (visiblePanel != null) {
            visiblePanel.setTouchDelegate(null);
        }
    }

    @Override
    protected boolean hasCustomLayoutParams() {
        return true;
    }

    @Override
    protected void adjustLayoutParams(WindowManager.LayoutParams outParam) {
    	boolean hasImage=imageDrawable!=null;
    	LinearLayout.LayoutParams textLL = (LinearLayout.LayoutParams) quicktipText.getLayoutParams();

        int cw=(closeText!=null && closeText.getVisibility()==View.VISIBLE)?closeWidth:0;

    	int padding=0;
		if(cw==0){
			padding=horizontalPadding;
		}else{
	        padding=endPadding*2;
		}


        int contentWidth=Math.min(maxWidth, outParam.width);
        int w=contentWidth-horizontalPadding*2;

        if(!hasImage && quicktipText.getText()!=null && !"".equals(quicktipText.getText().toString())){
        	w=Math.min(contentWidth - horizontalPadding - padding - cw, (int)quicktipText.getPaint().measureText(quicktipText.getText().toString()));
        }

        textLL.width = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth,
                View.MeasureSpec.AT_MOST);
        int heighSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentLayout.measure(widthSpec, heighSpec);

        Rect compoundRect = new Rect();
        int height=contentLayout.getMeasuredHeight();
        if (popupBackground != null) {
            popupBackground.getPadding(compoundRect);
            contentWidth += compoundRect.left + compoundRect.right;
            height += compoundRect.top + compoundRect.bottom;
        }

        // The width written back is the capped width plus padding, not the measured width, while
        // the height is the measured height plus padding.
        outParam.width=contentWidth;
        outParam.height=height;
    }

    private void setup() {
        // Measuring before setContentView means the popup already has a width and height when it
        // is installed.
        measureContent();
        setContentView(contentLayout);

        setLayoutAnimatorEnabled(false);
        setBringEdgeInView(false);
        setBroken(true);
    }

    /**
     * Set the text of this control.
     *
     * @param text The text you want to set to display in the popup window area.
     */
    public void setText(CharSequence text) {
        if (quicktipText != null) {
            quicktipText.setText(text);
            measureContent();
        }
    }

    /**
     * Set the state whether the close icon is visible.
     *
     * @param visible True if the close icon is visible.
     */
    public void setCloseVisible(boolean visible) {
        closeVisible = visible;
        if (closeImage != null) {
	        if(closeVisible){
	            closeImage.setVisibility(View.VISIBLE);
	    	}else{
	    		closeImage.setVisibility(View.GONE);
	    	}
        }

        if (closeText != null) {
	        if(closeVisible){
	        	closeText.setVisibility(View.VISIBLE);
	    	}else{
	    		closeText.setVisibility(View.GONE);
	    	}
        }

        measureContent();

    }

    /**
     * Set the image that shown on this control
     *
     * @param drawable  The drawable of the image
     */
    public void setImage(Drawable drawable) {
        setImageWithHeight(drawable, defaultImageHeight);
    }

    /**
     * Set the image that shown on this control
     *
     * @param drawable  The drawable of the image
     * @param height    The height of the drawable to set
     */
    public void setImageWithHeight(Drawable drawable, int height) {
        if (quicktipImage != null && drawable != null) {
            imageDrawable = drawable;
            quicktipImage.setImageDrawable(drawable);
            imageSection.setVisibility(View.VISIBLE);
            closeText.setVisibility(View.GONE);

            // The section height is set only when height is positive and taller than the drawable.
            // For example, 218 against an intrinsic 150 sets it to 218, while an intrinsic 300
            // keeps the current size.
            if (height > 0 && height > drawable.getIntrinsicHeight()) {
                ViewGroup.LayoutParams params = imageSection.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    imageSection.setLayoutParams(params);
                }else{
                    params.width=ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height=height;
                }
            }

            measureContent();
        }else if(drawable==null){
            imageDrawable = null;
            imageSection.setVisibility(View.GONE);
            // closeText comes back only if the close button was left visible by setCloseVisible.
            if(closeVisible){
            	closeText.setVisibility(View.VISIBLE);
            }

            measureContent();
        }
    }
}
