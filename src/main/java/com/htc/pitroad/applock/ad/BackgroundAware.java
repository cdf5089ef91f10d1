/*
 * Defines the single hook an ad display uses to receive a drawable to place behind its text.
 */
package com.htc.pitroad.applock.ad;

import android.graphics.drawable.Drawable;

interface BackgroundAware {
    void setBackground2(Drawable background);
}
