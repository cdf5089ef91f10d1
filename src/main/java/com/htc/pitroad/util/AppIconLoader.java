/*
 * Loads an installed app's icon through Glide, using the package name as the model.
 * IdentityModelLoader passes the name through unchanged. AppIconDecoder asks PackageManager for
 * the icon, shrinks it with scaleIcon and wraps it as a Glide resource. Every load asks for a
 * square of iconSize pixels, skips the disk cache and shows a category placeholder while it runs.
 * iconSize and iconMaxSize are worked out once from density-independent sizes by initSizes, which
 * each entry point calls before using them.
 */
package com.htc.pitroad.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.ModelLoader;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.power.widget.HtcListItemColorIconIndicator;

/**
 * Loads application icons by package name and scales them to the list icon size.
 */
public class AppIconLoader {

    /**
     * Target edge for scaled icons, taken from 48 dp; 0 until initSizes has run.
     */
    private static volatile int iconSize = 0; // unit: px

    /**
     * Threshold taken from 60 dp: only icons with a side larger than this are scaled down to
     * iconSize.
     */
    private static volatile int iconMaxSize = 0; // unit: px
    private static Boolean initialized = null;

    /**
     * Double-checked: after the first call, later callers return at the outer null test without
     * locking. The sizes are written before initialized is set to TRUE.
     */
    private static void initSizes(final Context context) {
        if (initialized == null) {
            // The lock is the AppIconDecoder class object, which also serves as this class's
            // initialization lock.
            synchronized (AppIconDecoder.class) {
                if (initialized == null) {
                    Resources resources = context.getResources();
                    iconSize = CleanUtils.dpToPx(resources, 48.0f);
                    iconMaxSize = CleanUtils.dpToPx(resources, 60.0f);
                    initialized = Boolean.TRUE;
                }
            }
        }
    }

    public static void loadIntoColorIcon(Context context, String pkgName, final HtcListItemColorIcon icon) {
        // This overload does no custom target work: it loads into the widget's badge ImageView.
        loadIntoImageView(context, pkgName, icon.getBadge());
    }

    public static void loadIntoColorIcon(Context context, String pkgName, final com.htc.lib1.cc.widget.HtcListItemColorIcon icon) {

        // The target puts the placeholder on the widget when loading starts and replaces it with
        // the decoded icon once it is ready.
        com.bumptech.glide.request.target.SimpleTarget<Drawable> target = new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {

            @Override
            public void onResourceReady(Drawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super Drawable> transition) {
                icon.setColorIconImageDrawable(resource);
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
                icon.setColorIconImageDrawable(placeholder);
            }
        };

        initSizes(context);
        // The string loader hands the package name through unchanged, and AppIconDecoder turns it
        // into a Drawable. With DiskCacheStrategy.NONE, each icon is decoded from PackageManager
        // rather than read from Glide's disk cache.
        Glide.with(context).using(new IdentityModelLoader<String>(), String.class).from(String.class).as(Drawable.class).decoder(new AppIconDecoder(context, pkgName)).override(iconSize, iconSize)
            .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.icon_category_other).load(pkgName).into(target);
    }

    public static void loadIntoColorIconIndicator(Context context, String pkgName, final HtcListItemColorIconIndicator colorIcon) {
            com.bumptech.glide.request.target.SimpleTarget<Drawable> target = new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super Drawable> transition) {
                    colorIcon.setColorIconImageDrawable(resource);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    colorIcon.setColorIconImageDrawable(placeholder);
                }
        };

        initSizes(context);
        // Same request chain as the HtcListItemColorIcon overload, only aimed at the indicator
        // widget.
        Glide.with(context).using(new IdentityModelLoader<String>(), String.class).from(String.class).as(Drawable.class).decoder(new AppIconDecoder(context, pkgName)).override(iconSize, iconSize)
            .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.icon_category_other).load(pkgName).into(target);
    }

    public static void loadIntoImageView(Context context, String pkgName, ImageView imageView) {
        initSizes(context);
        Glide.with(context).using(new IdentityModelLoader<String>(), String.class).from(String.class).as(Drawable.class).decoder(new AppIconDecoder(context, pkgName)).override(iconSize, iconSize)
            .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.icon_category_other).load(pkgName).into(imageView);
    }

    /**
     * A model loader whose data is the model itself, so the decoder receives the package name
     * string as its source.
     */
    private static class IdentityModelLoader<T> implements ModelLoader<T, T> {

        @Override
        public com.bumptech.glide.load.data.DataFetcher<T> getResourceFetcher(final T model, int width, int height) {
            return new com.bumptech.glide.load.data.DataFetcher<T>() {
                @Override
                public T loadData(Priority priority) {
                    return model;
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public String getId() {
                    // The fetcher id is the same for every model; the decoder's getId, which
                    // returns the package name, is what makes each icon distinct.
                    return "AppIconModelLoader";
                }
            };
        }
    }

    private static class AppIconDecoder implements com.bumptech.glide.load.ResourceDecoder<String, Drawable> {

        private final Context context;
        private final String modelKey;

        public AppIconDecoder(Context context, String modelKey) {
            this.context = context;
            this.modelKey = modelKey;
        }

        @Override
        public Resource<Drawable> decode(String pkgName, int width, int height) {
            LogUtil.logDebug("AppIconLoader", "decode package:" + pkgName);

            Drawable icon;
            try {
                icon = scaleIcon(this.context, this.context.getPackageManager().getApplicationIcon(pkgName));
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logDebug("AppIconLoader", "load icon failed!!");
                icon = null;
            }

            // Covers both an unknown package and a scale step that produced nothing; returning
            // null means no icon resource was produced.
            if (icon == null) {
                LogUtil.logDebug("AppIconLoader", "return empty icon");
                return null;
            }

            final Drawable loadedIcon = icon;
            return new com.bumptech.glide.load.resource.drawable.DrawableResource<Drawable>(loadedIcon) {

                // Byte size reported to Glide for cache accounting, worked out once when the
                // resource is created.
                int size;

                {
                    if (loadedIcon instanceof BitmapDrawable) {
                        size = com.bumptech.glide.util.Util.getBitmapByteSize(((BitmapDrawable) loadedIcon).getBitmap());
                    } else {
                        // Non-bitmap drawables are estimated at 4 bytes per pixel; for example, a
                        // 144×144 icon counts as 82,944 bytes.
                        size = loadedIcon.getIntrinsicWidth() * loadedIcon.getIntrinsicHeight() * 4;
                    }
                    LogUtil.logDebug("AppIconLoader", "the size of icon:" + size / 1024 + " KB");
                }

                @Override
                public int getSize() {
                    return size;
                }

                // Empty, so nothing is released when Glide drops the resource.
                @Override
                public void recycle() {
                }
            };
        }

        @Override
        public String getId() {
            // Returns the package name given at construction, which ties decoded results to the
            // package.
            return this.modelKey;
        }
    }

    /**
     * Scales down only when either side exceeds iconMaxSize, and then fits the larger side to
     * iconSize. For example, if iconSize is 144 px and iconMaxSize is 180 px, a 192×192 icon
     * becomes 144×144 and a 160×160 icon is kept as is. A 200×100 icon gets min(0.72, 1.44) = 0.72
     * and becomes 144×72.
     */
    public static Drawable scaleIcon(Context context, Drawable icon) {
        initSizes(context);

        int originalWidth = icon.getIntrinsicWidth();
        int originalHeight = icon.getIntrinsicHeight();
        if (originalWidth > iconMaxSize || originalHeight > iconMaxSize) {
            float scaleX = iconSize / (float)icon.getIntrinsicWidth();
            float scaleY = iconSize / (float)icon.getIntrinsicHeight();
            // Using the smaller factor keeps the aspect ratio and makes sure neither side ends up
            // larger than iconSize.
            float scale = Math.min(scaleX, scaleY);
            icon = scaleDrawable(context, icon, scale);
            LogUtil.logDebug("AppIconLoader", "scale icon before(" + originalWidth + "," + originalHeight + ") ,after(" + icon.getIntrinsicWidth() + "," + icon.getIntrinsicHeight() + ")");
        }

        return icon;
    }

    /**
     * Returns null when the drawable has no bitmap or the bitmap has been recycled, and scaleIcon
     * then passes that null on.
     */
    private static Drawable scaleBitmapDrawable(Context context, BitmapDrawable existing, float scale) {
        BitmapDrawable result = null;
        if (existing != null) {
            Bitmap bitmap = existing.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                // Output size is the intrinsic size times scale, rounded, with filtering turned
                // off.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(existing.getIntrinsicWidth() * scale), Math.round(existing.getIntrinsicHeight() * scale), false);
                result = new BitmapDrawable(context.getResources(), scaledBitmap);
            }
        }
        return result;
    }

    /**
     * Bitmap drawables are resized directly. Any other drawable is drawn into a new ARGB_8888
     * bitmap through a scaled canvas.
     */
    private static Drawable scaleDrawable(Context context, Drawable existing, float scale) {
        Drawable result = null;
        if (existing == null) {
            result = null;
        } else if (existing instanceof BitmapDrawable) {
            result = scaleBitmapDrawable(context, (BitmapDrawable)existing, scale);
        } else {
            // The bitmap has the scaled size, for example round(192 × 0.75) = 144 per side.
            Bitmap bitmap = Bitmap.createBitmap(Math.round(existing.getIntrinsicWidth() * scale), Math.round(existing.getIntrinsicHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            canvas.scale(scale, scale);
            // Bounds are set to the full intrinsic size, so canvas.scale shrinks the drawing to
            // fit the smaller bitmap; this changes the bounds of the drawable passed in.
            existing.setBounds(0, 0, existing.getIntrinsicWidth(), existing.getIntrinsicHeight());
            existing.draw(canvas);
            canvas.restore();
            result = new BitmapDrawable(context.getResources(), bitmap);
        }
        return result;
    }

}
