/*
 * Decides whether the device is in a supported region through three independent checks: the SIM or
 * network country code, the country that a geocoder returns for the first location saved in a
 * content provider, and whether a native ad loads within two minutes. Both country checks compare
 * uppercase ISO codes against a static set. WeatherClient queries the provider's location table
 * per package, fills name, state and country from its locationlist table by code, and removes
 * duplicates. WeatherLocation holds each row's values, and WeatherContract supplies the URIs and
 * column names.
 */
package com.htc.pitroad.gift.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.ads.AdErrorCode;
import com.htc.ads.AdListener;
import com.htc.ads.config.AdsConfiguration;
import com.htc.nativead.AdConfig;
import com.htc.nativead.NativeAd2;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.util.RegionHelper.WeatherContract.LocationColumn;
import com.htc.pitroad.gift.util.RegionHelper.WeatherContract.LocationListColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Use for region checking such as sim code, location and ad filter etc.
 */
public class RegionHelper {
	
	private static final String TAG = "RegionHelper";

	/**
	 * Holds uppercase codes only, because contains is case-sensitive and isSupportedCountry
	 * uppercases its input before looking it up; "TW" is the only entry added.
	 */
	private static final Set<String> supportedCountries;
	
	static {
		supportedCountries = new HashSet<String>();
		supportedCountries.add("TW");
	}
	
	/**
	 * Locale.US keeps the case mapping independent of the device locale, so "tw" matches "TW". A
	 * null cc throws NullPointerException, which is why both callers test for empty first.
	 */
	public static boolean isSupportedCountry(final String cc) {
		return supportedCountries.contains(cc.toUpperCase(Locale.US));
	}

	/**
	 * Gets the ISO Country Code equivalent from SIM card.
	 * This is the country where the user purchased the SIM card.
	 * <p/>
	 * Non-CDMA devices fall back to the code from the network.
	 *
	 * @return country
	 */
	public static String getSimCountry(final Context context) {
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = null;
		final String cc = telephonyManager.getSimCountryIso();
		// An empty SIM code falls through to the network code, which is used only on non-CDMA
		// phones.
		if (!TextUtils.isEmpty(cc)) {
			country = cc.toUpperCase(Locale.US);
		} else {
			// CDMA devices do not use the network country
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				final String regionFromNetwork = telephonyManager.getNetworkCountryIso();
				if (!TextUtils.isEmpty(regionFromNetwork)) {
					country = regionFromNetwork.toUpperCase(Locale.US);
				}
			}

		}
		// Either an uppercase code or null: null comes back when both sources are empty, or on a
		// CDMA phone without a SIM code.
		return country;
	}

	public static boolean isRegionSupportedBySim(final Context context) {
		final String simCc = RegionHelper.getSimCountry(context);
		Log.d(TAG, "cc from sim = " + simCc);
		// The emptiness test comes first so that a null code short-circuits to false instead of
		// throwing in isSupportedCountry.
		return !TextUtils.isEmpty(simCc) && RegionHelper.isSupportedCountry(simCc);
	}

	/**
	 * Calling WeatherProvider to get the country code of the first location saved by the location service.
	 * This will NOT query the weather of this location.
	 */
	public static boolean isRegionSupportedByLocation(final Context context) {
		try {
			// When the network location provider is off, the method returns false without touching
			// the content provider.
			if (Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.NETWORK_PROVIDER)) {
				final String[] weatherWidgetPackages = {"com.htc.htclocationservice"}; 
				// Yields an empty array, never null, when the provider is missing or has no rows
				// for the package, so the length test below is enough.
				final WeatherLocation[] locations = WeatherClient.getLocationsForApps(context.getContentResolver(), weatherWidgetPackages);
				if (locations.length == 0) {
					return false;
				}
				
				final Geocoder geocoder = new Geocoder(context, Locale.US);
				// obtain address
				final List<Address> list = geocoder.getFromLocation(Double.parseDouble(locations[0].getLatitude()), Double.parseDouble(locations[0].getLongitude()), 1);
				if (list != null && list.size() != 0) {
					final String cc = list.get(0).getCountryCode();
					Log.d(TAG, "cc from provider:" + cc);
					return !TextUtils.isEmpty(cc) && RegionHelper.isSupportedCountry(cc); 
				}
			}
		} catch (final Exception e) {
			// Any failure, whether a geocoder I/O error, a bad coordinate or a provider error,
			// ends in the false returned below.
			Log.d(TAG, "cannot query Geo from HSP." + e.getMessage());
		}
		return false;
	}

	/**
	 * Loading advertisements from native ad server.
	 * It blocks for up to two minutes while waiting for advertisements from server.
	 *
	 * @return true if the advertisement can be loaded.
	 */
	public static boolean isAvailableRegion(final Context context) {
		// A local holder class is needed because the anonymous listener can capture only final
		// variables, yet it must record the outcome for the waiting thread.
		final class AdState {
			boolean loaded = false;
		}
		
		final AdState state = new AdState();
		final AdsConfiguration adsConfig = AdsConfiguration.fromResourceId(context, R.raw.pitroad_ad);
		final AdConfig adconfig = new AdConfig.Builder(R.layout.result_ad_layout).setBodyId(R.id.result_ad_main_container)
                .setCallToActionId(R.id.result_ad_main_image)
                .setMediaId(R.id.result_ad_info_icon)
                .setLayoutId(R.id.result_ad_info_title)
                .setTitleId(R.id.result_ad_info_body)
                .setIconId(R.id.result_ad_btn_action)
                .build();
		final NativeAd2 nativeAd = new NativeAd2(context, "gift_available_region", adconfig, adsConfig);
		// Both the success and failure callbacks notify on adsConfig, the same monitor the caller
		// waits on; only onAdLoaded sets loaded.
		nativeAd.setListener(new AdListener() {
			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdLoaded() {
				Log.d(TAG, "onAdLoaded()");
				// Writing loaded while holding the monitor makes the value visible to the waiting
				// thread once wait returns and it reacquires the lock.
				synchronized (adsConfig) {
					state.loaded = true;
					adsConfig.notifyAll();
				}
			}

			@Override
			public void onAdLoadFailed(final AdErrorCode errorCode) {
				Log.d(TAG, "onAdLoadFailed:" + errorCode);
				synchronized (adsConfig) {
					adsConfig.notifyAll();
				}
			}
		});
		
		// loadAd runs while the monitor is held, so a callback on another thread blocks at its
		// synchronized block until wait releases the lock; its notify therefore cannot fire before
		// the wait starts.
		synchronized (adsConfig) {
			try {
				Log.d(TAG, "try to load advertisement" );
				nativeAd.loadAd();
				// A single wait of 120000 ms, which returns on the first notify, on timeout or on
				// interruption.
				adsConfig.wait(TimeUnit.MINUTES.toMillis(2));
			} catch (final Exception e) {
				// Interruption ends the wait early, and the result is whatever loaded holds at
				// that moment.
				Log.d(TAG, "Interrupted during isAvailableRegion");
				// Do nothing
			} finally {
				Log.d(TAG, "destroy ad object");
				// Runs on every path, including timeout and interruption, so the ad object is
				// destroyed before the result is read.
				nativeAd.destroy();
			}
		}
		// True only if onAdLoaded ran before the wait ended.
		return state.loaded;
	}

	/**
	 * Client for calling the weather provider and reading the locations saved for apps.
	 */
	public static class WeatherClient {
		public final static Uri weatherUri = Uri.parse("content://com.htc.provider.weather");

		private static final String TAG = WeatherClient.class.getSimpleName();

		/**
		 * The order must stay name, state, country, because queryLocations reads these as columns
		 * 0, 1 and 2.
		 */
		private static final String[] locationListProjection = {LocationListColumn.name.name(),
			LocationListColumn.state.name(), LocationListColumn.country.name()};

		
		/**
		 * Each mapped package is queried on its own, so duplicates are removed only within a
		 * package; the same location saved under two packages appears twice in the merged array.
		 */
		public static WeatherLocation[] getLocationsForApps(final ContentResolver res, final String[] apps) {
			final ArrayList<WeatherLocation> locations = new ArrayList<WeatherLocation>();
			final String[] translateApps = mapLegacyPackages(apps);
			if (translateApps != null && translateApps.length > 0) {
				for (final String app : translateApps) {
					locations.addAll(Arrays.asList(getDistinctLocationsForApps(res, new String[] {app})));
				}
			}
	        return locations.toArray(new WeatherLocation[0]);
	    }
		
		/**
		 * Replaces the world clock package with the weather package, unless the weather package is already listed.
		 */
		private static String[] mapLegacyPackages(final String[] packages) {
			final List<String> result = new LinkedList<String>();
			final List<String> pkgList = Arrays.asList(packages);
			for (final String pkg : pkgList) {
				if ("com.htc.android.worldclock".equals(pkg)) {
					if (!pkgList.contains("com.htc.elroy.Weather")) {
						result.add("com.htc.elroy.Weather");
					}
				} else {
					result.add(pkg);
				}
			}
			return result.toArray(new String[0]);
		}
		
		/**
		 * The key is built after the name, state and country have been filled in from
		 * locationlist. The first row with a given key wins and input order is kept; for instance,
		 * two rows that both give "Taipei;;TW" yield one location.
		 */
		public static WeatherLocation[] getDistinctLocationsForApps(final ContentResolver res, final String[] apps) {
			final ArrayList<WeatherLocation> locations = new ArrayList<WeatherLocation>();
	        final HashSet<String> set = new HashSet<String>();
			final String[] translateApps = mapLegacyPackages(apps);
			if (translateApps != null && translateApps.length > 0) {
				for (final String app : translateApps) {
		            final WeatherLocation[] results = getLocations(res, app);
					for (final WeatherLocation r : results) {
						final String key = r.getName() + ";" + r.getState() + ";" + r.getCountry();
						if (!set.contains(key)) {
			                set.add(key);
			                locations.add(r);
						}
	        		}
	        	}
	        }
	        return locations.toArray(new WeatherLocation[0]);
		}

		public static WeatherLocation[] getLocations(final ContentResolver res, final String app)
	    {
	        // Passing false selects readLocation; that reader and readFullLocation read the same
	        // columns, so the flag does not change the result.
	        return queryLocations(res, app, false);
	    }
		
	    private static WeatherLocation[] queryLocations(final ContentResolver res, final String app, final boolean detailRequest)
	    {
	        Cursor cursor = null;
	        Cursor listCursor = null;
			final ArrayList<WeatherLocation> locations = new ArrayList<WeatherLocation>();

			// Returns an empty array rather than null, so callers can iterate over it without a
			// null check.
			if (!isWeatherProviderInstalled(res)) {
				return locations.toArray(new WeatherLocation[0]);
			}
			
			final Uri uri = Uri.withAppendedPath(WeatherContract.WEATHER_URI, "location");
			// An unstable client returns null when nothing serves the URI, and a crash of the
			// provider process does not take this process down with it.
			final ContentProviderClient client = res.acquireUnstableContentProviderClient(uri);
	        try {
	            if (client != null) {
	            	// Filters rows by the escaped app value and orders them by _id, which fixes
	            	// which location comes first for isRegionSupportedByLocation.
	            	cursor = client.query(uri, null, LocationColumn.app.name() + "='" + escapeSql(app) + "'", null, LocationColumn._id.name());
            
	            	if (cursor != null) {
	            		if (cursor.getCount() > 0) {
	            			if (cursor.moveToFirst()) {
	            				do {
	            					final WeatherLocation loc = detailRequest ? readFullLocation(cursor) : readLocation(cursor);
	            					final String code = loc.getCode();
	            					// Only rows with a non-empty code get their name, state and
	            					// country overwritten from the first matching locationlist
	            					// row; getString may return null, which replaces the
	            					// empty-string defaults.
	            					if (code != null && !code.equals("")) {
	            						listCursor = queryLocationList(client, code);// fill in name, state and country
	            						if (listCursor != null && listCursor.getCount() > 0) {
	            							if (listCursor.moveToFirst()) {
	            								loc.setName(listCursor.getString(0));
	            								loc.setState(listCursor.getString(1));
	            								loc.setCountry(listCursor.getString(2));
	            							}
	            						}
	            						// The per-row cursor is closed on each pass, so the
	            						// finally block only has to handle one left open by an
	            						// exception.
	            						if (listCursor != null)
	            							listCursor.close();
	            					}
	            					locations.add(loc);
	            				} while (cursor.moveToNext());
	            			}
	            		}
	            	}
	            }
	        }
	        catch (final Exception e) {
	        	// keep the locations read so far
	        }
	        finally {
	            // The isClosed test keeps the last per-row cursor, already closed in the loop,
	            // from being closed twice.
	            if (listCursor != null && !listCursor.isClosed()) {
	                listCursor.close();
	            }
	            
	            if (cursor != null) {
	                cursor.close();
	            }
	            
	            if (client != null) {
	                client.release();
            	}
	        }

	        return locations.toArray(new WeatherLocation[0]);
	    }
	    
	    /**
	     * Each column is optional: getColumnIndex returns -1 for an absent column, and the field
	     * then keeps its WeatherLocation default.
	     */
	    private static WeatherLocation readFullLocation(final Cursor c)
	    {
	    	final WeatherLocation loc = new WeatherLocation();
	    	
	    	int i = c.getColumnIndex(LocationColumn._id.name());
	        if (i > -1) {
	        	loc.setId(c.getInt(i)) ;
	        }
	        
	        i = c.getColumnIndex(LocationColumn.type.name());
	        if (i > -1) {
	        	// Only a type value of exactly 2 sets the current flag; any other value clears it.
	        	loc.setCurrent(c.getInt(i) == 2);
	        }
	        
	        i = c.getColumnIndex(LocationColumn.code.name());
	        if (i > -1) {
	        	loc.setCode(c.getString(i)) ;
	        }
	        
	        i = c.getColumnIndex(LocationColumn.name.name());
	        if (i > -1) {
	        	loc.setName(c.getString(i));
	        }
	        
	        i = c.getColumnIndex(LocationColumn.state.name());
	        if (i > -1) {
	        	loc.setState(c.getString(i)) ;
	        }
	        
	        i = c.getColumnIndex(LocationColumn.country.name());
	        if (i > -1) {
	        	loc.setCountry(c.getString(i)) ;
	        }
	        
	        i = c.getColumnIndex(LocationColumn.latitude.name());
	        if (i > -1) {
	        	loc.setLatitude(c.getString(i)) ;
	        }
	        
	        i = c.getColumnIndex(LocationColumn.longitude.name());
	        if (i > -1) {
	        	loc.setLongitude(c.getString(i)) ;
	        }
	    	
	        i = c.getColumnIndex(LocationColumn.timezone.name());
	        if (i > -1) {
	        	loc.setTimezone(c.getString(i));
	        }
	        
	        i = c.getColumnIndex(LocationColumn.timezoneId.name());
	        if (i > -1) {
	        	loc.setTimezoneId(c.getString(i));
	        }
	        
	        i = c.getColumnIndex(LocationColumn.app.name());
	        if (i > -1) {
	        	loc.setApp(c.getString(i));
	        }
	        
	        return loc;
	    }
	     
	    /**
	     * Both the sync URI and WEATHER_URI must resolve to a provider; each client is released at
	     * once because only its existence is checked.
	     */
	    private static boolean isWeatherProviderInstalled(final ContentResolver res)
	    {
	    	if (!isSyncProviderInstalled(res)) {
				Log.e(TAG, "check WeatherProvider, but WeatherSyncProvider is not installed!");
				return false;				
			}
			
	    	final ContentProviderClient client = res.acquireUnstableContentProviderClient(WeatherContract.WEATHER_URI);
	    	if (client != null) {
	    		client.release();
	    		return true;
	    	} 
	    	
	    	Log.e(TAG, "WeatherProvider is not installed!");
	    	return false;
	    }

		protected static boolean isSyncProviderInstalled(final ContentResolver res) {
			final ContentProviderClient client = res.acquireUnstableContentProviderClient(WeatherContract.SYNC_URI);
			if (client != null) {
	    		client.release();
	    		return true;
	    	} 
			
			Log.e(TAG, "WeatherSyncProvider is not installed!");
	    	return false;
		}
	     
	    private static Cursor queryLocationList(final ContentProviderClient client, final String code) throws RemoteException
	    {
	        // The code is escaped and quoted here in the same way the app value is quoted in
	        // queryLocations.
	        final String where = LocationListColumn.code.name() + "='" + escapeSql(code) + "'";
	        return client.query(Uri.withAppendedPath(WeatherContract.WEATHER_URI, "locationlist"),
	                locationListProjection, where, null, null);
	    }

		private static String escapeSql(final String str) {
	        // Doubles single quotes, so O'Hare becomes O''Hare, and then trims, so " X" matches
	        // "X". A null str throws, which is why queryLocations checks the code for null first.
	        return str.replaceAll("'", "''").trim();
	    }
	    
		/**
		 * Performs the same column-by-column read as readFullLocation, with absent columns left at
		 * their defaults.
		 */
		public static WeatherLocation
		readLocation(final Cursor c) {
			final WeatherLocation loc = new WeatherLocation();

			int i = c.getColumnIndex(LocationColumn._id.name());
			if (i > -1) {
				loc.setId(c.getInt(i));
			}

			i = c.getColumnIndex(LocationColumn.type.name());
			if (i > -1) {
				loc.setCurrent(c.getInt(i) == 2);
			}

			i = c.getColumnIndex(LocationColumn.code.name());
			if (i > -1) {
				loc.setCode(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.name.name());
			if (i > -1) {
				loc.setName(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.state.name());
			if (i > -1) {
				loc.setState(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.country.name());
			if (i > -1) {
				loc.setCountry(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.latitude.name());
			if (i > -1) {
				loc.setLatitude(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.longitude.name());
			if (i > -1) {
				loc.setLongitude(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.timezone.name());
			if (i > -1) {
				loc.setTimezone(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.timezoneId.name());
			if (i > -1) {
				loc.setTimezoneId(c.getString(i));
			}

			i = c.getColumnIndex(LocationColumn.app.name());
			if (i > -1) {
				loc.setApp(c.getString(i));
			}
	        
	        return loc;
	    }
	}

	/**
	 * Defaults of -1, false and "" remain whenever the cursor lacks a column. An empty latitude or
	 * longitude later fails parseDouble in isRegionSupportedByLocation.
	 */
	public static class WeatherLocation {
		
		private int     _id         = -1;
		private boolean current     = false;
		private String  code        = "";
		private String  name        = "";
		private String  state       = "";
		private String  country     = "";
		private String  latitude    = "";
		private String  longitude   = "";
		private String  timezone    = "";
		private String  timezoneId  = "";
		private String  app         = "";

		public void setCurrent(final boolean current) {
			this.current = current;
		}

		public String getCode() {
			return this.code;
		}

		public void setCode(final String code) {
			this.code = code;
		}

		public String getName() {
			return this.name;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public String getState() {
			return this.state;
		}

		public void setState(final String state) {
			this.state = state;
		}

		public String getCountry() {
			return this.country;
		}

		public void setCountry(final String country) {
			this.country = country;
		}

		public String getLatitude() {
			return this.latitude;
		}

		public void setLatitude(final String latitude) {
			this.latitude = latitude;
		}

		public String getLongitude() {
			return this.longitude;
		}

		public void setLongitude(final String longitude) {
			this.longitude = longitude;
		}

		protected void setId(final int _id) {
			this._id = _id;
		}

		public void setTimezone(final String timezone) {
			this.timezone = timezone;
		}

		public void setTimezoneId(final String timezoneId) {
			this.timezoneId = timezoneId;
		}

		public void setApp(final String app) {
			this.app = app;
		}
	}
	
	public static class WeatherContract {
		/**
		 * Because this is null, authorityPrefix becomes "" and the sync authority is used
		 * unprefixed. The declaration must stay above authorityPrefix, since static fields are
		 * initialised in textual order.
		 */
		public static final String providerPrefix = null;

		private static final String authorityPrefix = providerPrefix != null ? providerPrefix + "." : "";
		
		/**
		 * Unlike the sync authority, this URI ignores authorityPrefix.
		 */
		public static final Uri WEATHER_URI = Uri.parse("content://" + "com.htc.provider.weather");		
		
		public static final String WEATHER_SYNC_AUTHORITY = authorityPrefix + "com.htc.sync.provider.weather";
		public static final Uri SYNC_URI = Uri.parse("content://" + WEATHER_SYNC_AUTHORITY + "/data"); 

		/**
		 * Constant names double as SQL column names through name(), so renaming a constant changes
		 * the column that is queried.
		 */
		public enum LocationListColumn {
			_id, code, name, state, country, latitude, longitude, timezone, timezoneId
		}
		
		public enum LocationColumn {
			_id, app, type, code, name, state, country, latitude, longitude, timezone, timezoneId
		}
	}
}
