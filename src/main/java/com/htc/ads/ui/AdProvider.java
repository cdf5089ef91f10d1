package com.htc.ads.ui;

import android.view.View;
import android.view.ViewGroup;

import com.htc.ads.AdListener;

import java.util.Map;

/**
 * Contract for one ad source. Callers load first, wait for the listener's loaded event, and only
 * then ask for a view; createAdView returns null until an ad is at hand.
 */
public interface AdProvider {

	/**
	 * Request an ad from the ad network.
	 */
	public void loadAd();

	/**
	 * Destroy the provider and release the loaded ad.
	 */
	public void destroy();

	/**
	 * Retrieves the ad view to be shown. If there is no ad at
	 * hand, null is returned.
	 *
	 *
	 * @param convertView
	 *            The old view to reuse, if any.
	 *            For more information see ListView#getView required interface.
	 *
     * @param parent
     *            The parent container passed in when this method is called.
     *            For more information see ListView#getView required interface.
	 *
	 * @return the ui view which displays the ad
	 */
	public View createAdView(View convertView, ViewGroup parent);

	/**
	 * Set keyword for AD request
	 * @param adKeyword for AD request
     */
	public void setKeyword(String adKeyword);

	/**
	 * Sets additional parameters used in ad request.
	 * @param newExtras a map of extra parameters
     */
	public void setExtras(Map<String, String> newExtras);

	/**
	 * Set listener to get back AD event callbacks.
	 * @param listener {@link com.htc.ads.AdListener}
     */
	public void setListener(AdListener listener);

    /**
     * Enable/disable testing mode.
     *
     * @param toTest
     *                  Whether to enable or disable testing mode.
     * @param testDeviceId
     *                  Test devices id.
     */
    public void setTesting(boolean toTest, String testDeviceId);
}
