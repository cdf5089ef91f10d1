package com.htc.pitroad.result.widget.cardimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.htc.pitroad.AppResources;

/**
 * 圆角 ImageView
 *
 */
public class CardImageView extends ImageView{

    private float    radius = 0f;

    public CardImageView(Context context) {
        this(context, null);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance.
     * 
     * @param context
     *            the context.
     * @param attrs
     *            the xml attributes.
     * @param defStyle
     *            the default style.
     */
    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.CardImageView, defStyle, 0);

        readAttributes(a);
        a.recycle();


    }

    @Override
    public void onDraw(Canvas canvas) {

            final Drawable d = this.getDrawable();
            // Only a BitmapDrawable exposes the paint that super.onDraw uses. Other drawables, or
            // a radius of 0, are drawn unclipped.
            if (d != null && d instanceof BitmapDrawable && radius > 0.0f) {

                    final Paint paint = ((BitmapDrawable)d).getPaint();
                    final Rect b = d.getBounds();
                    RectF rect = new RectF(b);
                    // Maps the drawable bounds into view coordinates with the image matrix, so the
                    // layer and the corners follow the scaled and translated image.
                    getImageMatrix().mapRect(rect);
                    // The layer gives SRC_IN something to composite against that holds only the
                    // rounded rect. Without it, the image would be masked by whatever is already
                    // on the view's canvas.
                    final int sc = canvas.saveLayer(rect, null, Canvas.MATRIX_SAVE_FLAG
                        | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                    paint.setAntiAlias(true);
                    canvas.drawARGB(0, 0, 0, 0);
                    paint.setColor(0xff000000);
                    canvas.drawRoundRect(rect, radius, radius, paint);

                    // This paint belongs to the drawable and is reused on every draw. The previous
                    // xfermode is kept so it can be put back; otherwise later plain draws would
                    // also be masked.
                    Xfermode xfermodeTmp = paint.getXfermode();

                    // keep only the image pixels that fall inside the rounded rect
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                    // The drawable is drawn with its own paint, now in SRC_IN mode. Only pixels
                    // over the opaque rounded rect survive.
                    super.onDraw(canvas);
                    paint.setXfermode(xfermodeTmp);

                    canvas.restoreToCount(sc);
            } else {
                super.onDraw(canvas);
            }
        }

    public void setRadius(int radius){
        this.radius = radius;
    }
    /**
     * Reads the attributes from the xml declaration.
     * 
     * @param a
     *            the TypedArray to read the attributes from.
     */
    protected void readAttributes(TypedArray a) {

        // The value is in pixels. The default of 0 turns rounding off entirely.
        radius = a.getDimension(0, 0f);

    }

}
