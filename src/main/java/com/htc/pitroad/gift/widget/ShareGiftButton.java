/*
 * Shows a share target as an icon with a label and a check mark, and covers it with a mask view
 * while it is being pressed. The touch listener only toggles the mask and returns false, so normal
 * click handling still runs for the same events. Label, icon and check state are set from outside
 * by whoever binds the button.
 */
package com.htc.pitroad.gift.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.pitroad.R;

public class ShareGiftButton extends RelativeLayout {

    private ImageView shareIcon = null;
    private ImageView checkedIcon = null;
    private TextView labelView = null;

    public ShareGiftButton(Context context) {
        super(context);
        initView(context);
    }

    public ShareGiftButton(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ShareGiftButton(Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.gift_share_btn, this, true);
        shareIcon = (ImageView) findViewById(R.id.btn_share);
        labelView = (TextView) findViewById(R.id.btn_label);
        checkedIcon = (ImageView) findViewById(R.id.btn_checked);
        final View mask = findViewById(R.id.btn_mask);
        setOnTouchListener(new View.OnTouchListener() {
            // Bounds of the button in its parent's coordinates, captured on each down event.
            private Rect rect;
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {

                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mask.setVisibility(View.VISIBLE);
                    rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                }
                // Lifting or cancelling the touch always hides the mask.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mask.setVisibility(View.GONE);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // Event coordinates are relative to the button, so adding its left and top
                    // puts them in the rect's parent coordinates; leaving the rect hides the mask,
                    // and moving back inside does not show it again.
                    if(!rect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                        mask.setVisibility(View.GONE);
                    }
                }
                 // Not consuming the event lets the view's own click handling see it too.
                 return false;
            }
        });
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setAppIcon(Drawable drawable) {
        shareIcon.setImageDrawable(drawable);
    }

    /**
     * INVISIBLE rather than GONE keeps the check mark's space, so the layout does not shift when
     * the state changes.
     */
    public void setChecked(boolean checked) {
        checkedIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
}
