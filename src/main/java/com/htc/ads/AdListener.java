package com.htc.ads;

/**
 * Receives the result of loading an ad and the event of an ad being opened.
 */
public interface AdListener {
    /**
     * Called when an ad has been loaded.
     */
  public abstract void onAdLoaded();

  /**
   * Called when an ad fails to load.
   *
   * @param error the reason of the failure
   */
  public abstract void onAdLoadFailed(AdErrorCode error);

  /**
   * Called when an ad has been opened.
   */
  public abstract void onAdOpened();
}
