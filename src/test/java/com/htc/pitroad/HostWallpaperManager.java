package com.htc.pitroad;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper, a still picture: Robolectric's own WallpaperManager shadow can't load on
 * the SDK 35 jar (it refers to android.app.wallpaper.WallpaperDescription), so
 * robolectric.properties names this one in its place.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {

    /** No live wallpaper is set. */
    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }
}
