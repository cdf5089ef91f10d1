/*
 * Describes one group of junk files. GroupType fixes each group's title and icon resources and the
 * file extensions that belong to it, while the instance fields hold mutable totals for one group.
 */
package com.htc.pitroad.clean;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.htc.pitroad.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JunkCategory {

    public enum GroupType {
        APK(R.string.junkfiles_group_title_apk, R.drawable.icon_category_apk, "apk"),
        TEMP(R.string.junkfiles_group_title_misc, R.drawable.icon_category_group_files, "tmp", "temp", "bak"),
        /**
         * AD lists no extensions, so its set is empty.
         */
        AD(R.string.junkfiles_group_title_ad_image, R.drawable.icon_category_group_files),
        LOG(R.string.junkfiles_group_title_log, R.drawable.icon_category_group_files, "log");

        private final int titleRes;
        private final int iconRes;
        private final Set<String> extensions;
        /**
         * A weak reference lets the icon be reclaimed; loadIcon reloads it once the reference is
         * cleared.
         */
        private WeakReference<Drawable> iconCache = null;

        private GroupType(int titleRes, int iconRes, String... extensions) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            Set<String> extSet = new HashSet<String>();
            for (String e : extensions) {
                extSet.add(e);
            }
            // Read-only after construction; a repeated extension collapses into one entry.
            this.extensions = Collections.unmodifiableSet(extSet);
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public Set<String> getExtensions() {
            return extensions;
        }

        /**
         * Synchronized on the enum constant because each constant is shared by all callers; while
         * the icon is cached, every caller receives the same Drawable object.
         */
        public synchronized Drawable loadIcon(Context context) {
            Drawable drawable = null;
            if (iconCache != null) {
                drawable = iconCache.get();
            }

            if (drawable != null) {
                return drawable;
            }

            Resources res = context.getResources();
            drawable = res.getDrawable(iconRes);
            iconCache = new WeakReference<Drawable>(drawable);
            return drawable;
        }
    }

    public GroupType type = null;
    public long size = 0;
    /**
     * Counters start at zero and type stays null until the caller fills them in.
     */
    public int fileCount = 0;
    public int selectedCount = 0;
}
