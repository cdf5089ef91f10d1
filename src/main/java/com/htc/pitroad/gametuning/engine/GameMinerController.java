/*
 * Singleton controller that collects app lists from loaders and an app-info service, sorts them
 * into white and black rating lists, and passes label-sorted results to one LoaderCallback.
 * allAppInfoMap holds four shared lists keyed 1 to 4. The user-app load fills list 1, the
 * game-server load fills list 2, the installed load fills list 3, and list 4 is rebuilt as the
 * main list from lists 2 and 1. A caller sets the activity, callback and search type, then calls
 * requestAppInfoList; results come back through onLoaded. A game-server result then starts the
 * user-app loader, so list 2 is filled before list 1 is derived from it. Selected AppItems are
 * moved between lists 1 and 2 by applyAppSelectedResult, and release tears everything down and
 * drops the singleton.
 */
package com.htc.pitroad.gametuning.engine;

import android.app.Activity;
import android.util.Log;

import com.htc.pitroad.appminer.services.AppInfoIntegrateCallback;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.gametuning.applist.AppListLoaderBase;
import com.htc.pitroad.gametuning.applist.GameAppListLoader;
import com.htc.pitroad.gametuning.applist.InstalledAppListLoader;
import com.htc.pitroad.gametuning.applist.UserAppListLoader;
import com.htc.pitroad.gametuning.predefined.LocalPredefineList;
import com.htc.pitroad.gametuning.predefined.RatingList;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Receives loader results through onLoaded as the AppListCallback; every loader this class starts
 * is given this same instance as its callback.
 */
public class GameMinerController implements AppListLoaderBase.AppListCallback {

    /**
     * Shared instance; release sets it back to null, so the next getInstance builds a fresh
     * controller with new lists.
     */
    private static GameMinerController instance = null;
	private String logTag = "GT GameMinerController";
    private LoaderCallback callback = null;
    private Activity activity = null;
    /**
     * Loader whose results are expected next; the prepare methods call its filterItems and
     * convertToAppInfo, so a loader must exist when they run.
     */
    private AppListLoaderBase activeLoader = null;
    /**
     * Last loader built by createLoader, released before the next one is built; right after
     * creation it is the same object as activeLoader.
     */
    private AppListLoaderBase currentLoader = null;
    /**
     * List n sits under key n; keys 1 to 4 are filled in the constructor, and release sets the
     * whole map to null.
     */
    private Hashtable<Integer, LinkedList<AppItem>> allAppInfoMap = new Hashtable<Integer, LinkedList<AppItem>>();
    /**
     * Created on the first selectAppItem and set back to null only by release; getSelectedItems
     * returns null until it exists.
     */
    private LinkedList<AppItem> selectedItems = null;
    private int searchType;
	private final int mainListLimit = 10;
	private final double matchRatio = 0.1;
	/**
	 * Rating results reused across loads: the installed and game-server loads replace their
	 * contents, while the user-app load only appends names not already present.
	 */
	private LinkedList<String> whiteList = new LinkedList<String>();
	private LinkedList<String> blackList = new LinkedList<String>();

    public interface LoaderCallback {
        void onSearchStatus(int status);
        void onItemsLoaded(int type, AppItem[] items);
        void onAppsRemoved(AppItem[] removedItems);
    }
    /**
     * The list fields are already initialised where they are declared, so the null checks do not
     * fire here. What matters is that keys 1 to 4 each receive an empty list, because
     * applyAppSelectedResult and the prepare methods iterate get(1) and get(2) directly.
     */
    private GameMinerController() {
		Log.d(logTag, "[GameMinerController]");
        if (this.whiteList == null) {
            this.whiteList = new LinkedList<String>();
        }

        if (this.blackList == null) {
            this.blackList = new LinkedList<String>();
        }

        if (this.allAppInfoMap == null) {
            this.allAppInfoMap = new Hashtable<Integer, LinkedList<AppItem>>();
        }

        if (this.allAppInfoMap != null){
			Log.d(logTag, "[GameMinerController] Generate info lists");
            this.allAppInfoMap.put(1, new LinkedList<AppItem>());
            this.allAppInfoMap.put(2, new LinkedList<AppItem>());
            this.allAppInfoMap.put(3, new LinkedList<AppItem>());
            this.allAppInfoMap.put(4, new LinkedList<AppItem>());
        } else {
			Log.w(logTag, "[GameMinerController] map is null. No data");
        }
    }

    /**
     * Synchronized so that two concurrent first calls cannot create two controllers; no other
     * method here is synchronized.
     */
    public static synchronized GameMinerController getInstance() {
        if (instance == null) {
            instance = new GameMinerController();
        }
        return instance;
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null argument is ignored, so only release can clear the callback.
     */
    public void setCallback(LoaderCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    public void setSearchType(int searchAppType) {
        this.searchType = searchAppType;
    }

    private int getSearchType() {
        return this.searchType;
    }

    /**
     * Needs setActivity first; without an activity it only logs. If the app-info service is not
     * yet bound, it registers appInfoListener and binds, and loading then starts from the service
     * callbacks. If the service is already bound, it starts the loader for the current search type
     * directly. A search type with no loader loads nothing.
     */
    public void requestAppInfoList() {

		Log.d(logTag, "[requestAppInfoList]");

        if (this.activity == null) {
			Log.w(logTag, "[requestAppInfoList] Activity is null, do nothing.");
        } else {
            int searchType = getSearchType();
            // createLoader releases the previous loader before this assignment replaces
            // activeLoader.
            this.activeLoader = createLoader(searchType);
			Log.d(logTag, "[requestAppInfoList] mItemsLoader = " + this.activeLoader);

            if (!AppInfoServiceHelper.getInstance().isServiceBound()) {
				Log.d(logTag, "[requestAppInfoList] isAppInfoServiceSupport true");

                AppInfoServiceHelper.getInstance().setCallback(appInfoListener);
				try {
					AppInfoServiceHelper.getInstance().bindService(this.activity.getBaseContext());
				} catch (Exception e) {
					Log.d(logTag, "[requestAppInfoList] catch exception when binding app info service");
					e.printStackTrace();
					return;
				}

                Log.d(logTag, "[requestAppInfoList] AppInfoServiceHelper -- bindAppInfoService ");
            } else {
				Log.d(logTag, "[requestAppInfoList] isAppInfoServiceSupport false");

                if (this.activeLoader != null) {

                    this.activeLoader.setCallback(this);
                    this.activeLoader.initialize();
					Log.d(logTag, "[requestAppInfoList] initData ");
                }
            }
        }
    }

    /**
     * Search type 1 gives the user-app loader, 2 the game loader and 3 the installed loader; any
     * other value leaves currentLoader null and returns null. The previous loader is released
     * first, even when the new type builds nothing.
     */
    private AppListLoaderBase createLoader(int searchType) {
        AppListLoaderBase loader = null;

        if (this.currentLoader != null) {
            this.currentLoader.release();
            this.currentLoader = null;
        }

        if (searchType == 1) {
            this.currentLoader = new UserAppListLoader(activity);
        } else if (searchType == 3) {
            this.currentLoader = new InstalledAppListLoader(activity);
        } else if (searchType == 2) {
            this.currentLoader = new GameAppListLoader(activity);
        }

        if (this.currentLoader != null ) {
            loader = this.currentLoader;
        }

        return loader;
    }

    /**
     * Toggles membership: an item not yet held is added and one already held is removed. Both
     * tests use AppItem equality through contains and remove.
     */
    public void selectAppItem(AppItem item, boolean isSelected) {

		// A null item throws here, before the list is changed.
		Log.d(logTag, "[selectAppItem] pkgName: " + item.getPackageName() + " enable = " + isSelected);

        if (selectedItems == null) {
            selectedItems = new LinkedList<AppItem>();
        }

        if (selectedItems != null) {
            if (!selectedItems.contains(item)) {
				Log.d(logTag, "[selectAppItem] Selected to add: " + item.getPackageName() + " enabled " + item.isVisible());
                this.selectedItems.add(item);
            } else {
				Log.d(logTag, "[selectAppItem] Selected to remove: " + item.getPackageName());
                this.selectedItems.remove(item);
            }
			Log.d(logTag, "[selectAppItem] list size: " + this.selectedItems.size());
        }
        for (AppItem appItem : this.selectedItems) {
			Log.d(logTag, "[selectAppItem] add name: " + appItem.getPackageName());
        }
    }

    /**
     * Empties the list but keeps the object, so getSelectedItems then returns an empty array
     * rather than null.
     */
    public void clearSelectedItems() {
		Log.d(logTag, "[cleanSelectAppItem]");

        if (this.selectedItems != null) {
            this.selectedItems.clear();
        }
    }

    public AppItem[] getSelectedItems() {
        return this.selectedItems != null ? this.selectedItems
                .toArray(new AppItem[this.selectedItems.size()]) : null;
    }

    public int getSelectedCount() {
        return this.selectedItems != null ? this.selectedItems.size() : 0;
    }

    /**
     * dialogId picks the action; ids other than 1000 and 1001 change nothing. A missing or empty
     * selection returns before any list is touched.
     */
    public void applyAppSelectedResult(int listType, int dialogId) {

		if (this.selectedItems == null || this.selectedItems.size() == 0) {
			return;
		}

		Log.d(logTag, "[applyAppSelectedResult] type = " + listType + " SelectedList size = " + selectedItems.size());

        // Dialog 1000 clears the selected flag on matching list 2 entries. Selected items are then
        // added to list 1 with priority 1 and hidden, unless their exact package name is already
        // in list 1 or list 2.
        if (dialogId == 1000) {
			// Snapshots of the package names in lists 2 and 1, taken before any change; the checks
			// below compare exact names against them.
			LinkedList<String> tmpUserList = new LinkedList<String>();
			LinkedList<String> tmpKeyList = new LinkedList<String>();

            for (AppItem info : this.allAppInfoMap.get(2)) {
				tmpUserList.add(info.getPackageName());
            }
            for (AppItem info : this.allAppInfoMap.get(1)) {
				tmpKeyList.add(info.getPackageName());
            }

            // Matching is by whole package name, so a selected "com.a" leaves "com.a.game".
            for (AppItem userInfo : this.allAppInfoMap.get(2)) {
                for (AppItem keyInfo : this.selectedItems) {
                    if (userInfo.getPackageName().equals(keyInfo.getPackageName())) {
						userInfo.setSelected(false);
                    }
                }
            }

            // When list 1 is empty, each selected item is added unless its name is in list 2.
            if (this.allAppInfoMap.get(1).size() == 0) {
                for (AppItem keyInfo : this.selectedItems) {
					if (tmpUserList.contains(keyInfo.getPackageName())) {
						continue;
					}
					keyInfo.setPriority(1);
					keyInfo.setVisible(false);
					this.allAppInfoMap.get(1).add(keyInfo);
                }
            } else {
                // The inner loop never reads user; it only makes the test run when list 1 has
                // entries, and break stops after the first add. Example: a selected com.b, with
                // list 1 holding com.a and list 2 lacking com.b, is added once with priority 1.
                for (AppItem keyInfo : this.selectedItems) {
					for (String user : tmpKeyList) {
						if (!tmpKeyList.contains(keyInfo.getPackageName()) && !tmpUserList.contains(keyInfo.getPackageName())) {
							keyInfo.setPriority(1);
							keyInfo.setVisible(false);
							this.allAppInfoMap.get(1).add(keyInfo);
							break;
						}
					}
                }
            }
        } else if(dialogId == 1001) {

            int userAppSize = this.allAppInfoMap.get(2).size();
			Log.d(logTag, "[applyAppSelectedResult] userAppSize = " + userAppSize + " SelectedList size = " + this.selectedItems.size());
            LinkedList<AppItem> tmpList = new LinkedList<AppItem>();
            for (AppItem userInfo : this.allAppInfoMap.get(2)) {
                for (AppItem keyInfo : this.selectedItems) {
                    Log.d(logTag, "[applyAppSelectedResult] userInfo name = " + userInfo.getPackageName() + " keyInfo name = " + keyInfo.getPackageName());
                    if (userInfo.getPackageName().equals(keyInfo.getPackageName())) {
                        if (this.allAppInfoMap.get(2).contains(userInfo)) {

                            int index = this.allAppInfoMap.get(2).indexOf(userInfo);
                            this.allAppInfoMap.get(2).get(index).setSelected(true);
                            this.allAppInfoMap.get(2).get(index).setVisible(false);
                        }
                        if (tmpList != null) {
                            tmpList.add(keyInfo);
						}
                        // Stops at the first matching selected item, so each list 2 entry adds at
                        // most one item to tmpList.
                        break;
                    }
                }
            }
			fireOnAppRemoved(tmpList.toArray(new AppItem[tmpList.size()]));
			tmpList.clear();

            // An explicit iterator is needed because entries are removed while walking list 1;
            // removing inside a for-each would throw ConcurrentModificationException.
            Iterator<AppItem> iterator = this.allAppInfoMap.get(1).iterator();
			while (iterator.hasNext()) {
				AppItem userInfo = iterator.next();

				for (AppItem keyInfo : this.selectedItems) {
					Log.d(logTag, "[applyAppSelectedResult] userInfo name = " + userInfo.getPackageName() + " keyInfo name = " + keyInfo.getPackageName());
					if (userInfo.getPackageName().equals(keyInfo.getPackageName())) {
						iterator.remove();
						if (tmpList != null) {
							tmpList.add(keyInfo);
						}
						break;
					}
				}
			}
			fireOnAppRemoved(tmpList.toArray(new AppItem[tmpList.size()]));
			tmpList.clear();
        }
    }

    /**
     * Only type 4 is handled: the main list is rebuilt from lists 2 and 1 and sent sorted to the
     * callback, and after that the selection is cleared.
     */
    public void updateData(int listType) {
		Log.d(logTag, "[updateData] type = " + listType);

        if (listType == 4) {
            AppItem[] appListInfos = preapreMainListData();
            fireOnLoaderCompleted(listType, appListInfos);
            if (selectedItems != null) {
                this.selectedItems.clear();
            }
        }
    }

    /**
     * Builds list 3 from the installed items. activeLoader.filterItems runs first with list 1 and
     * the installed items, then with list 2 and that result. Each resulting item starts with
     * enabled set to false, and it is set to true when its package name contains any black entry;
     * for example, black entry game matches com.x.game. Without a callback it returns null and
     * leaves list 3 empty.
     */
    private AppItem[] prepareAddGameData(AppItem[] installItems, String[] blackList) {

        AppItem[] appListInfos = null;

        if (this.allAppInfoMap == null || this.allAppInfoMap.get(3) == null) {
			Log.w(logTag, "[prepareAddGameData] AllAppInfoMap INSTALLED : " + this.allAppInfoMap + " do nothing!");
            return null;
        }
        // Cleared before filling, so each installed load replaces list 3 rather than adding to it.
        this.allAppInfoMap.get(3).clear();
        if (this.callback != null) {
			AppItem[] userAppInfos = this.allAppInfoMap.get(1).toArray(new AppItem[this.allAppInfoMap.get(1).size()]);
			AppItem[] filter1 = this.activeLoader.filterItems(userAppInfos, installItems);

			AppItem[] gameAppInfos = this.allAppInfoMap.get(2).toArray(new AppItem[this.allAppInfoMap.get(2).size()]);
			appListInfos = this.activeLoader.filterItems(gameAppInfos, filter1);
            for (AppItem info : appListInfos) {
				info.setEnabled(false);
				if (blackList != null) {

					for (String black : blackList) {
						if (info.getPackageName().contains(black)) {
							info.setEnabled(true);
							Log.d(logTag, "[prepareAddGameData] black name : " + info.getLabel() + " pkg name : " +
									info.getPackageName() + " GrayOut = " + info.isEnabled());
							break;
						}
					}
				}
				this.allAppInfoMap.get(3).add(info);
            }
        }
        return appListInfos;
    }

    /**
     * The main list is the list 2 entries whose selected flag is false, followed by all of list 1.
     * List 4 keeps that order, while the returned array is later sorted by label in
     * fireOnLoaderCompleted. Example: list 2 holds A (selected) and B, and list 1 holds C, so the
     * result is B, C.
     */
    private AppItem[] preapreMainListData() {

		Log.d(logTag, "[preapreMainListData]");

        AppItem[] appListInfos = null;

        LinkedList<AppItem> tmpList = new LinkedList<AppItem>();
        if (this.allAppInfoMap == null || this.allAppInfoMap.get(4) == null) {
			Log.w(logTag, "[preapreMainListData] AllAppInfoMap MAIN_LIST : " + this.allAppInfoMap + " do nothing!");
            return null;
        }
        this.allAppInfoMap.get(4).clear();
		Log.d(logTag, "[preapreMainListData] before add game server TYPE_GAME_SERVER size = " +
				this.allAppInfoMap.get(2).size());
        for (AppItem info : this.allAppInfoMap.get(2)) {
            if (!info.isSelected()) {
			tmpList.add(info);
            }
        }
		for (AppItem info : this.allAppInfoMap.get(1)) {
			tmpList.add(info);
        }

        this.allAppInfoMap.get(4).addAll(tmpList);
        appListInfos = tmpList.toArray(new AppItem[tmpList.size()]);

        return appListInfos;
    }

    /**
     * Returns the list 2 entries flagged selected, the flag set by prepareAppInfoGameServer for
     * black matches and by dialog 1001; returns an empty array when no entry is flagged.
     */
    public AppItem[] getGameRemovedItems() {

        AppItem[] allItems = null;
        if (this.allAppInfoMap == null) {
			Log.w(logTag, "[getGameRemovedItems] map is null, do nothing");
            return null;
        }
		LinkedList<AppItem> infoList = new LinkedList<AppItem>();
		for (AppItem info : this.allAppInfoMap.get(2)) {
			if (info.isSelected()) {
				infoList.add(info);
			}
		}

		allItems = infoList.toArray(new AppItem[infoList.size()]);

        return allItems;
    }

    /**
     * Also called with empty arrays, so the callback must accept zero-length input.
     */
    private void fireOnAppRemoved(AppItem[] removedItems) {
        if (this.callback != null) {
            this.callback.onAppsRemoved(removedItems);
        } else {
			Log.w(logTag, "[fireOnAppRemoved] callback is null, do nothing");
        }
    }

    private void fireOnSearchStatus(int status) {
        if (this.callback != null) {
            this.callback.onSearchStatus(status);
        }

    }

    /**
     * Sorts appList in place through the Arrays.asList view, which writes through, so the caller's
     * array is reordered. Labels compare case-insensitively, giving for example apple, Banana,
     * cherry. Without a callback nothing is sorted or sent.
     */
    private void fireOnLoaderCompleted(int appsType, AppItem[] appList) {

        if (this.callback != null) {
            Collections.sort(Arrays.asList(appList), new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByLabel((AppItem) o1, (AppItem) o2);
                }

                public int compareByLabel(AppItem first, AppItem second) {
                    return first.getLabel().compareToIgnoreCase(second.getLabel());
                }
            });
            this.callback.onItemsLoaded(appsType, appList);
        } else {
			Log.w(logTag, "[fireOnLoaderCompleted] callback is null, do nothing");
        }
    }

    /**
     * Rebuilds list 2 from the game-server items by substring tests on package names. A white hit
     * sets visible and state 1; a black hit then sets hidden, selected and state 2. An item
     * matching both lists therefore ends with the black settings.
     */
    private void prepareAppInfoGameServer(AppItem[] gameServerInfo, String[] whiteList, String[] blackList) {
        LinkedList<String> tmpList = new LinkedList<String>();

        if (this.allAppInfoMap == null || this.allAppInfoMap.get(2) == null) {
			Log.w(logTag, "[prepareAppInfoGameServer] AllAppInfoMap GAME_SERVER : " + this.allAppInfoMap + " do nothing!");
            return;
        }
        this.allAppInfoMap.get(2).clear();
        for (AppItem info : gameServerInfo) {
            if (whiteList != null) {
                for (String white : whiteList) {
                    if (info.getPackageName().contains(white)) {
						Log.w(logTag, "white: " + white);
						info.setVisible(true);
						info.setState(1);
                        break;
                    }
                }
            } else {
				Log.w(logTag, "[prepareAppInfoGameServer] whiteList is null");
            }


            if (blackList != null) {
                for (String black : blackList) {
                    if (info.getPackageName().contains(black)) {
						Log.w(logTag, "[prepareAppInfoGameServer] black: " + black);
						info.setVisible(false);
						info.setSelected(true);
						info.setState(2);
                        break;
                    }
                }
            } else {
				Log.w(logTag, "[prepareAppInfoGameServer] blacklist is null");
            }


            this.allAppInfoMap.get(2).add(info);
            tmpList.add(info.getPackageName());
        }
		// Each white entry that is not the exact package name of a server item is converted by
		// activeLoader as type 2 and appended as visible with state 1. For example, white com.x
		// with no server item named com.x adds one extra item.
		LinkedList<String> tmpList2 = new LinkedList<String>();
		for (String white : whiteList) {
			if (tmpList.contains(white)) {
			} else {
				tmpList2.add(white);
			}
        }
		tmpList.clear();
		AppItem[] appInfos = this.activeLoader.convertToAppInfo(tmpList2.toArray(new String[tmpList2.size()]), 2);
		for (AppItem info : appInfos) {
			Log.d(logTag, "[prepareAppInfoGameServer] add extra game : " + info.getLabel());
			info.setVisible(true);
			info.setState(1);
			this.allAppInfoMap.get(2).add(info);
		}



    }

    /**
     * Rebuilds list 1 and needs list 2 already filled, because activeLoader.filterItems filters
     * the user items against it. White entries that are not exact list 2 names are tested by
     * substring against each filtered item, and a hit sets visible and state 1. Items whose name
     * contains a black entry are then removed from list 1 and reported in one onAppsRemoved call.
     */
    private void prepareAppInfoUserPreference(AppItem[] userAppInfo, String[] whiteList, String[] blackList) {

		Log.d(logTag, "[prepareAppInfoUserPreference]");

        if (this.allAppInfoMap == null || this.allAppInfoMap.get(1) == null) {
			Log.w(logTag, "[prepareAppInfoUserPreference] AllAppInfoMap USER_APP : " + this.allAppInfoMap + " do nothing!");
            return;
        }
        this.allAppInfoMap.get(1).clear();

        AppItem[] gameServerInfo = this.allAppInfoMap.get(2).toArray(new AppItem[this.allAppInfoMap.get(2).size()]);
		LinkedList<String> tmpList0 = new LinkedList<String>();
		for (AppItem appItem : gameServerInfo) {
			tmpList0.add(appItem.getPackageName());
        }

		LinkedList<String> tmpList1 = new LinkedList<String>();
		if (whiteList != null) {
			for (String white : whiteList) {
				if (!tmpList0.contains(white)) {
					tmpList1.add(white);

				}
			}
		} else {
			Log.w(logTag, "[prepareAppInfoUserPreference] whiteList is null");
		}

		AppItem[] userAppInfoFiltered = this.activeLoader.filterItems(gameServerInfo, userAppInfo);

		LinkedList<String> tmpList2 = new LinkedList<String>();
        for (AppItem info : userAppInfoFiltered) {
			for (String white : tmpList1) {
				if (info.getPackageName().contains(white)) {
					info.setVisible(true);
					info.setState(1);
				}
            }
			Log.d(logTag, "[prepareAppInfoUserPreference] user info name: " + info.getLabel() + " removed: " + info.isSelected() + " enable = " + info.isVisible());
            this.allAppInfoMap.get(1).add(info);
			tmpList2.add(info.getPackageName());
        }


		LinkedList<AppItem> tmpList = new LinkedList<AppItem>();
		if (blackList != null) {
			// Iterator removal keeps the walk over list 1 valid while black matches are dropped.
			Iterator<AppItem> iterator = this.allAppInfoMap.get(1).iterator();
			while (iterator.hasNext()) {
				AppItem keyInfo = iterator.next();
				for (String black : blackList) {
					if (keyInfo.getPackageName().contains(black)) {
						iterator.remove();
						Log.d(logTag, "[prepareAppInfoUserPreference] Auto remove for black userInfo name: " + keyInfo.getPackageName() + " black name = " + black);
						if (tmpList != null) {
							tmpList.add(keyInfo);
						}
						break;
					}
				}
			}

			// Fires even when nothing matched, with an empty array.
			fireOnAppRemoved(tmpList.toArray(new AppItem[tmpList.size()]));
			tmpList.clear();
		} else {
			Log.w(logTag, "[prepareAppInfoUserPreference] blacklist is null");
		}

    }

	/**
	 * Rating with no local lists; the user-app load uses this overload.
	 */
	private void getRatingList(String[] sourceList, LinkedList<String> whiteList, LinkedList<String> blackList) {
		getRatingList(sourceList, whiteList, blackList, null, null);
	}

	/**
	 * Replaces the contents of the given lists with the white and black results of a RatingList
	 * built from sourceList and the optional local lists. The lists are filled in place; when a
	 * list is null, a local replacement is created that the caller never sees.
	 */
	private void getRatingList(String[] sourceList, LinkedList<String> whiteList, LinkedList<String> blackList, String[] allowList, String[] denyList) {

		if (sourceList != null) {
			Log.d(logTag, "[getRatingList] input size: " + sourceList.length);
		} else {
			Log.w(logTag, "[getRatingList] input list is null ");
		}

		if (whiteList != null) {
			whiteList.clear();
		} else {
			whiteList = new LinkedList<String>();
		}

		if (blackList != null) {
			blackList.clear();
		} else {
			blackList = new LinkedList<String>();
		}

		RatingList keyList = new RatingList.Builder(sourceList).setLocalWhiteList(allowList).setLocalBlackList(denyList).build();

		whiteList.addAll(Arrays.asList(keyList.getWhiteList()));
		blackList.addAll(Arrays.asList(keyList.getBlackList()));
	}

    @Override
    public void onLoaded(int itemType, AppItem[] itemList) {

        if (itemList == null) {
			Log.w(logTag, "[onAppItemsLoaded] Type = " + itemType + " list is null, use empty list to avoid crash.");
            itemList = new AppItem[0];
        } else {
			Log.d(logTag, "[onAppItemsLoaded] Type = " + itemType + " list size: " + itemList.length);
        }
        if (itemType == 3) {

			Log.d(logTag, "[onAppItemsLoaded] TYPE_INSTALLED");
			AppItem[] appListInfos = null;

			String[] pkgList = new String[itemList.length];
			int count = 0;
			for (AppItem appItem : itemList) {
				pkgList[count++] = appItem.getPackageName();
			}

			// Rating: Get game black list for installed items
			if (this.whiteList != null && this.blackList != null) {
				// Only the version blacklist is passed, as the local black list; getRatingList
				// refills both fields before they are read below.
				getRatingList(pkgList, this.whiteList, this.blackList, null, LocalPredefineList.getVersionBlacklist());
			}

			String[] blackList = null;

			blackList = this.blackList.toArray(new String[this.blackList.size()]);
			// If preparation throws, the exception is logged and the callback still fires, with
			// null in place of the array.
			try {
				appListInfos = prepareAddGameData(itemList, blackList);
			} catch (Exception e) {
				Log.w(logTag, "[onAppItemsLoaded] catch exception when prepareAddGameData");
				e.printStackTrace();
			}
			fireOnLoaderCompleted(itemType, appListInfos);
		} else if (itemType == 2) {

			Log.d(logTag, "[onAppItemsLoaded] TYPE_GAME_SERVER");

			String[] whiteList = null;
			String[] blackList = null;
			if (this.whiteList != null && this.blackList != null) {

				String[] pkgList = new String[itemList.length];
				int count = 0;
				for (AppItem appItem : itemList) {
					pkgList[count++] = appItem.getPackageName();
				}

				// Rating: Get game white black list for game server items
				getRatingList(pkgList, this.whiteList, this.blackList, LocalPredefineList.getGameBlacklist(), LocalPredefineList.getVersionBlacklist());
				// getRatingList above has just replaced both fields; getGameBlacklist went in as
				// the local white list argument and getVersionBlacklist as the local black list
				// argument.
				whiteList = this.whiteList.toArray(new String[this.whiteList.size()]);
				Log.d(logTag, "[onAppItemsLoaded] white size: " + whiteList.length);

				blackList = this.blackList.toArray(new String[this.blackList.size()]);
				Log.d(logTag, "[onAppItemsLoaded] black size: " + blackList.length);
			}

			try {
				prepareAppInfoGameServer(itemList, whiteList, blackList);
			} catch (Exception e) {
				Log.w(logTag, "[onAppItemsLoaded] catch exception when prepareAppInfoGameServer");
				e.printStackTrace();
			}
		}
		if (itemType == 1) {

			Log.d(logTag, "[onAppItemsLoaded] TYPE_USER_APP");
			//update rating list
			String[] pkgList = new String[itemList.length];
			int count = 0;
			for (AppItem appItem: itemList) {
				pkgList[count++] = appItem.getPackageName();
			}

			// User-app ratings go into temporary lists and are merged into the fields without
			// duplicates, so entries from the earlier game-server rating are kept.
			LinkedList<String> appListInfos = new LinkedList<String>();
			LinkedList<String> appListInfos2 = new LinkedList<String>();

			if (this.whiteList != null && this.blackList != null) {
				getRatingList(pkgList, appListInfos, appListInfos2);
				if (appListInfos != null) {
					for (String info : appListInfos) {
						if (!this.whiteList.contains(info)) {
							this.whiteList.add(info);
						}
					}
				}
				if (appListInfos2 != null) {
					for (String info : appListInfos2) {
						if (!this.blackList.contains(info)) {
							this.blackList.add(info);
						}
					}
				}
			}

			String[] whiteList = this.whiteList.toArray(new String[this.whiteList.size()]);
			String[] blackList = this.blackList.toArray(new String[this.blackList.size()]);
			try {
				prepareAppInfoUserPreference(itemList, whiteList, blackList);
			} catch (Exception e) {
				Log.w(logTag, "[onAppItemsLoaded] catch exception when prepareAppInfoUserPreference");
				e.printStackTrace();
			}
			AppItem[] appListInfos3 = null;
			try {
				appListInfos3 = preapreMainListData();
			} catch (Exception e) {
				Log.w(logTag, "[onAppItemsLoaded] catch exception when preapreMainListData");
				e.printStackTrace();
			}
			// Sent as type 4, the main list, rather than as type 1.
			fireOnLoaderCompleted(4, appListInfos3);
		} else if (itemType != 3) {
			// Reached for type 2 and for any type other than 1 and 3; loading continues with the
			// user-app loader.
			this.activeLoader = createLoader(1);
			if (this.activeLoader != null) {
				this.activeLoader.setCallback(this);
				this.activeLoader.initialize();
			}
		}
	}

    /**
     * Service listener registered by requestAppInfoList before binding; only onProgress and
     * onAppInfoUpdate act on events.
     */
    private AppInfoIntegrateCallback.CallbackStub appInfoListener = new AppInfoIntegrateCallback.CallbackStub() {
        @Override
        public void onScanStart() {
            // Not used.
        }

        @Override
        public void onScanEnd() {
            // Not used.
        }

        // While the service is bound, each progress report is forwarded as a search status and
        // starts a new game loader; createLoader releases the previous one.
        @Override
        public void onProgress(int progress) {
			Log.d(logTag, "[onSearchAppStatus] status = " + progress);

            if (AppInfoServiceHelper.getInstance().isServiceBound()) {
                fireOnSearchStatus(progress);
                activeLoader = createLoader(2);
                if (activeLoader != null) {
                    activeLoader.setCallback(GameMinerController.this);
                    activeLoader.initialize();
                }
            }
        }

        @Override
        public void onAppInfoUpdate(AppInformation info) {
            // Only events whose package name contains the bound marker pass; a null event and any
            // other event are ignored.
            if (info == null || !info.getPackageName().contains("APPINFO_SERVICE_BINDED")) {
				Log.w(logTag, "[onAppInfoEvent] not service binded event, do nothing.");
                return;
            }
			Log.d(logTag, "[onAppInfoEvent] pkgName: " + info.getPackageName() + " TimeStamp: " + info.getTimestamp());

            // Acts only while the game loader is active. A count of 3 or 4 starts that loader; any
            // other count is forwarded to the callback as the search status.
            if (activeLoader != null && activeLoader instanceof GameAppListLoader) {
                int status = AppInfoServiceHelper.getInstance().getCount();
				Log.d(logTag, "[onAppInfoEvent] game search status = " + status);

                if (status == 3 || status == 4) {
                    activeLoader.setCallback(GameMinerController.this);
                    activeLoader.initialize();
                } else {
                    fireOnSearchStatus(status);
                }
            }
        }

        @Override
        public void onError(int error) {

        }
    };
    /**
     * These pass-throughs call the AppInfoServiceHelper singleton directly and leave the lists
     * held here unchanged.
     */
    public void setAppEnabled(String userAppsPackage, boolean isEnabled) {
        AppInfoServiceHelper.getInstance().setItemEnabled(userAppsPackage, isEnabled);
    }

    public int getAppStatus(String pkgName) {
        return AppInfoServiceHelper.getInstance().getAppStatus(pkgName);
    }

    public void refreshAppInfo() {
        AppInfoServiceHelper.getInstance().refresh();
    }

    /**
     * Tears down in order: the callback, the loader, the selection, the lists and then the service
     * binding. The map is set to null, so this object should not be reused; instance is reset so
     * that getInstance creates a new controller.
     */
    public void release() {

		Log.d(logTag, "[release]");

        this.callback = null;

        if (this.activeLoader != null) {
            this.activeLoader.release();
            this.activeLoader = null;
        }

        if (this.selectedItems != null) {
            this.selectedItems.clear();
            this.selectedItems = null;
        }

        if (this.allAppInfoMap != null) {
            // Lists 1 to 3 are cleared one by one; list 4 is only dropped from the map by the
            // clear that follows.
            for (int i = 1 ; i <= 3 ; i++) {
                if (this.allAppInfoMap.get(i) != null) {
                    this.allAppInfoMap.get(i).clear();
                }
            }
            this.allAppInfoMap.clear();
            this.allAppInfoMap = null;
			Log.d(logTag, "[release] mAllAppInfoMap = " + this.allAppInfoMap);
        }
        // Unbinding and clearing the helper are wrapped, so a failure there still lets instance be
        // reset below.
        try {
            AppInfoServiceHelper.getInstance().unbindAppInfoService(this.activity.getBaseContext());
            AppInfoServiceHelper.getInstance().clear();
        } catch (Exception e) {
			Log.w(logTag, "[release] error when releasing AppInfoServiceHelper");
            e.printStackTrace();
        }

        instance = null;
    }
}
