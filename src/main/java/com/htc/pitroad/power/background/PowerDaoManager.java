/*
 * Keeps one shared greenDAO session over the SQLite database "power-history-db" and wraps the
 * reads and writes on its foreground history, background history, per-uid stat and power profile
 * tables. Most methods handle errors the same way: disk, open and full errors are logged and
 * swallowed; a corrupt-database error reopens the database through recreateDB; an OutOfMemoryError
 * clears the session's identity scopes. Most readers then return null. Time is bucketed into hour
 * slots by getMinuteSlot. The updateNotEnd methods roll open records (last time above zero)
 * forward, closing a record and starting a new one when its end moves into another slot.
 * clearAppUsageHistory prunes rows older than three days before local midnight.
 */
package com.htc.pitroad.power.background;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.text.format.DateUtils;

import com.htc.pitroad.application.PitroadApplication;
import com.htc.pitroad.power.dao.BackgroundHistory;
import com.htc.pitroad.power.dao.BackgroundHistory2;
import com.htc.pitroad.power.dao.BackgroundHistoryDao;
import com.htc.pitroad.power.dao.ForegroundHistoryDao;
import com.htc.pitroad.power.dao.PowerDaoMaster;
import com.htc.pitroad.power.dao.PowerDaoOpenHelper;
import com.htc.pitroad.power.dao.PowerDaoSession;
import com.htc.pitroad.power.dao.PowerProfileDao;
import com.htc.pitroad.power.dao.StatRecord;
import com.htc.pitroad.power.dao.UsageRecord;
import com.htc.pitroad.util.LogUtil;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lazily created singleton; each instance method reaches the tables through the daoSession field,
 * which openDatabase replaces whenever the database is reopened.
 */
public class PowerDaoManager {

	private static final String TAG = "PowerDaoManager";
	
	/**
	 * Created on the first getInstance call and guarded by the class lock that the synchronized
	 * static method takes.
	 */
	private static PowerDaoManager instance;
	/**
	 * daoMaster and daoSession are always replaced together by openDatabase; the DAO accessors in
	 * this class read daoSession directly each time.
	 */
	private PowerDaoMaster daoMaster;
	private PowerDaoSession daoSession;

	/**
	 * The database is opened at construction. If that throws, the exception leaves getInstance and
	 * instance stays null, so the next call tries again.
	 */
	private PowerDaoManager() {

		openDatabase();
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance.
	 */
	public synchronized static PowerDaoManager getInstance() {
		
		if(instance == null) {
			
			instance = new PowerDaoManager();
		}
		
		return instance;
	}
	
	/**
	 * Builds a new helper, master and session, then closes the previous session's database only
	 * after the new session is in place. On the first call oldSession is null and nothing is
	 * closed. It is synchronized on the instance, so two reopens cannot interleave their swaps.
	 */
	private synchronized void openDatabase() {
		
		// The file name is fixed, so every reopen targets the same database file.
		PowerDaoOpenHelper helper = new PowerDaoOpenHelper(PitroadApplication.getAppContext(), "power-history-db", null);
		// Captured before the fields are reassigned so the old database can still be closed
		// afterwards.
		PowerDaoSession oldSession = daoSession;
		// If getWritableDatabase throws here, neither field has changed yet and the old session
		// stays usable.
		daoMaster = new PowerDaoMaster(helper.getWritableDatabase());
		daoSession = daoMaster.newSession();
		
		// Closing comes last so that a failed open above never leaves daoSession pointing at a
		// database this method already closed.
		if(oldSession != null) oldSession.getDatabase().close();
	}
	
	/**
	 * Returns whole hours from start to end, rounded down; a zero or negative span gives 0.
	 * Example: start 0 and end 9,000,000 ms is 2.5 hours and returns 2.
	 */
	public static int hoursBetween(long startTimeMillis, long endTimeMillis) {
		
		long diffMS = endTimeMillis - startTimeMillis;
		
		if(diffMS <= 0l) return 0;

		// The divisor is a double, so the quotient keeps its fraction until floor drops it; the
		// int cast limits the result to Integer.MAX_VALUE hours.
		int hours = (int) Math.floor(diffMS / (1000d * 60 * 60));

		return hours;
	}
	
	/**
	 * Returns local midnight of today minus three days in milliseconds, the cut-off before which
	 * clearAppUsageHistory deletes history rows.
	 */
	public static long getRetentionStartTime() {
		
		long current = System.currentTimeMillis();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(current);
		// Zeroing every field below the day turns the current time into today's 00:00:00.000 in
		// the default time zone.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		
		// 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, made long by the final literal. Because a
		// fixed length is subtracted, across a daylight-saving change the result is an hour off
		// local midnight.
		return calendar.getTimeInMillis() - (3 * 24 * 60 * 60 * 1000l);
	}
	
	/**
	 * Truncates a time to the start of its hour in the default time zone, because minute, second
	 * and millisecond are zeroed and the hour is kept. Example: 10:47:31.250 becomes 10:00:00.000
	 * of the same day. The result is the slot value compared against stored time slots.
	 */
	public static long getMinuteSlot(long time) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Runs the deletion on a new thread so the caller returns at once. Both history tables lose
	 * every row whose time slot lies in [0, retention start).
	 */
	public void clearAppUsageHistory() {
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The cut-off is computed when the thread runs, not when the method is called.
				long clearTime = getRetentionStartTime();

				LogUtil.logDebug(TAG, "[clearAppUsageHistory] clear time: " + clearTime);

				// The foreground delete runs before the background one, and each catches its own
				// errors, so a failure in the first does not stop the second.
				PowerDaoManager.getInstance().clearForegroundHistoryBetween(0, clearTime);
				PowerDaoManager.getInstance().clearBackgroundHistoryBetween(0, clearTime);
			}
		});
		thread.start();
	}
	
	/**
	 * Reopens the database through openDatabase; the corruption handlers elsewhere in this class
	 * call it. An SQLiteException during the reopen is only logged, and the previous session stays
	 * in place.
	 */
	public void recreateDB() {
		
		try{
			LogUtil.logDebug(TAG, "[recreateDB] Start +++");
			
			openDatabase();
			
        }catch (SQLiteException e) {
        	
        	LogUtil.logException(TAG, "[recreateDB] Error!", e);
        }
	}
	
	/**
	 * Inserts or replaces one foreground record; a null record is ignored. With async true the
	 * write is queued on a new async session, so errors raised later on that worker do not reach
	 * these catch blocks.
	 */
	public void putForegroundHistory(BackgroundHistory2 history, boolean async) {
		
		try {
			if(history == null) return;
			
			if(async) {
				
				daoSession.startAsyncSession().insertOrReplace(history);
				
			} else {
				
				// insertOrReplace writes with SQLite's INSERT OR REPLACE, so a record carrying an
				// existing id overwrites that row.
				daoSession.getForegroundHistoryDao().insertOrReplace(history);
			}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[putForegroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[putForegroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[putForegroundHistory] error: " + e.getMessage(), e);
			
			// Dropping the cached entities frees the memory the identity scope holds; the failed
			// write is not retried.
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Returns the rows for one package with slots in [start, end), ascending by slot. It returns
	 * null for a null or empty package or on a caught error.
	 */
	public List<BackgroundHistory2> getForegroundHistoryList(String pkgName, long start, long end) {
		
		try {
			if(pkgName == null || pkgName.isEmpty()) return null;
	    	
	    	// The package test is a raw string condition so that GROUP BY can be appended after
	    	// it. SQLite then returns one row for each time slot of that package.
	    	return daoSession.getForegroundHistoryDao().queryBuilder()
	    		.where(ForegroundHistoryDao.Properties.TimeSlot.ge(start), 
	    			   ForegroundHistoryDao.Properties.TimeSlot.lt(end),
	    			   new WhereCondition.StringCondition(ForegroundHistoryDao.Properties.PackageName.columnName + " = ?" + " GROUP BY " + ForegroundHistoryDao.Properties.TimeSlot.columnName, pkgName))
	    		.orderAsc(ForegroundHistoryDao.Properties.TimeSlot)
	    		.list();
	    	
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getForegroundHistoryList] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getForegroundHistoryList] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getForegroundHistoryList] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
	
	/**
	 * Finds the newest record, by highest id, for one package and an exact slot. It returns null
	 * for a null or empty package, a zero slot, no match or a caught error.
	 * updateNotEndForegroundHistoryList uses it to find the row a new record should merge into.
	 */
	public BackgroundHistory2 getForegroundHistory(String pkgName, long timeSlot) {
		
		try {
			if(pkgName == null || pkgName.isEmpty() || timeSlot == 0l) return null;
	    	
	    	// With a limit of 1, sorting by id descending makes duplicates of the same package and
	    	// slot resolve to the most recently inserted row.
	    	List<BackgroundHistory2> list = daoSession.getForegroundHistoryDao().queryBuilder()
	    		.where(ForegroundHistoryDao.Properties.PackageName.eq(pkgName),
	    			   ForegroundHistoryDao.Properties.TimeSlot.eq(timeSlot))
	    		.limit(1)
	    		.orderDesc(ForegroundHistoryDao.Properties.TimeSlot, ForegroundHistoryDao.Properties.Id)
	    		.list();
	    		
	    	if(list != null && list.size() > 0) {
	    			
	    		return list.get(0);
	    	}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getForegroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getForegroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getForegroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
	
	/**
	 * Sums usage per package over slots from start to end inclusive and returns one record per
	 * package in package-name order, or null on a caught error. The upper bound is inclusive here,
	 * unlike the half-open ranges elsewhere in this class.
	 */
	public List<BackgroundHistory2> getAllForegroundHistoryUsage(long start, long end) {
		
		try {
			// end is concatenated into the SQL text. The GROUP BY on slot and package reduces
			// duplicate rows of one package in one slot to a single row before the summing below.
			List<BackgroundHistory2> totalTimes = daoSession.getForegroundHistoryDao().queryBuilder()
					.where(ForegroundHistoryDao.Properties.TimeSlot.ge(start),
    			           new WhereCondition.StringCondition(ForegroundHistoryDao.Properties.TimeSlot.columnName + "<=" + end + " GROUP BY " + ForegroundHistoryDao.Properties.TimeSlot.columnName + ", " + ForegroundHistoryDao.Properties.PackageName.columnName))
					.orderAsc(ForegroundHistoryDao.Properties.PackageName)
					.list();
			
			if(totalTimes != null) {
				
				LogUtil.logDebug(TAG, "[getAllForegroundHistoryUsage] load db size: " + totalTimes.size());
				
				List<BackgroundHistory2> results = new ArrayList<BackgroundHistory2>();
				
				BackgroundHistory2 last = null;
				
				// rows are ordered by package, so usage is summed per package
				for(BackgroundHistory2 history : totalTimes) {
					
					try {
						// Example: rows (a, 5), (a, 3), (b, 2) build a with usage 8; when b
						// arrives, a is added to results, and b with 2 is added after the loop.
						if(last != null && last.getPackageName().equals(history.getPackageName())) {
							
							last.setUsage(last.getUsage() + history.getUsage());
							
							continue;
						}
						
						if(last != null) {
						
							results.add(last);
						}
						
						// A copy is made instead of reusing the queried entity, so adding usage
						// into it does not change the identity-scoped object the session may hand
						// to other callers.
						last = new BackgroundHistory2(history.getId(), history.getPackageName(), history.getTimeSlot(), history.getUsage(), history.getLastTime());
						
					} catch (Exception e) {
						
						// A row whose getters throw is logged and skipped, and the loop carries on
						// with the next row.
						LogUtil.logException(TAG, "[getAllForegroundHistoryUsage] start: " + start + ", end: " + end + ", failed", e);
					}
				}
				
				// The last group is flushed here, because the loop adds a group only when the next
				// package starts.
				if(last != null) {
					
					results.add(last);
				}
				
				return results;
			}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getAllForegroundHistoryUsage] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getAllForegroundHistoryUsage] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getAllForegroundHistoryUsage] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
	
	/**
	 * Advances every open foreground record (last time above zero) using now: the new end is the
	 * stored last time plus now. If the end truncates to the record's own slot, the end is stored.
	 * If it falls in another hour slot, the record is closed with last time 0 and a new open
	 * record with zero usage is queued for that slot. A non-positive end only closes the record.
	 */
	public void updateNotEndForegroundHistoryList(long now) {
		
		try {
			List<BackgroundHistory2> list = daoSession.getForegroundHistoryDao().queryBuilder()
				.where(ForegroundHistoryDao.Properties.LastTime.gt(0))
				.list();
			
			List<BackgroundHistory2> histories = new ArrayList<BackgroundHistory2>();
			
			if(list != null) {
				
				LogUtil.logDebug(TAG, "[updateNotEndForegroundHistoryList] count: " + list.size());
				
				for(BackgroundHistory2 history : list) {
					
					long end = history.getLastTime() + now;
					
					if(end > 0) {
						
						// Example: a record in the 10:00 slot keeps running if its new end
						// truncates to 10:00; if the end truncates to 11:00, it is closed and an
						// 11:00 record is queued.
						long slot = getMinuteSlot(end);
						
						if(slot == history.getTimeSlot()) {
							
							history.setLastTime(end);
							
						} else {
							
							history.setLastTime(0L);
							
							BackgroundHistory2 newHistory = new BackgroundHistory2();
							newHistory.setPackageName(history.getPackageName());
							newHistory.setUsage(0);
							newHistory.setTimeSlot(slot);
							newHistory.setLastTime(end);
							
							LogUtil.logDebug(TAG, "[updateNotEndForegroundHistoryList] add new history, pkg: " + newHistory.getPackageName() + ", slot: " + newHistory.getTimeSlot() + ", last: " + newHistory.getLastTime());
							
							histories.add(newHistory);
						}
						
					} else {
						
						history.setLastTime(0L);
					}
				}
				
				LogUtil.logDebug(TAG, "[updateNotEndForegroundHistoryList] update count: " + list.size());
				
				// The updated originals are written in one transaction before any new record is
				// looked up, so the closes are stored first.
				daoSession.getForegroundHistoryDao().updateInTx(list);
				
				// Clearing the identity scope makes the lookups below read rows from the database
				// instead of cached entities.
				daoSession.clearIdentityScopes();
				
				LogUtil.logDebug(TAG, "[updateNotEndForegroundHistoryList] add count: " + histories.size());
				
				for(BackgroundHistory2 history : histories) {
					
					// getForegroundHistory catches its own errors and returns null, so a failed
					// lookup leaves the new record without an id and it is inserted as a fresh
					// row.
					BackgroundHistory2 exist = getForegroundHistory(history.getPackageName(), history.getTimeSlot());
					
					if(exist != null) {
						
						// keep the existing record's id and usage
						history.setId(exist.getId());
						history.setUsage(exist.getUsage());
					}
				}
				
				// All new records go in one transaction; one that took an existing id replaces
				// that row.
				daoSession.getForegroundHistoryDao().insertOrReplaceInTx(histories);
				
				daoSession.clearIdentityScopes();
			}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[updateNotEndBackgroundHistoryList] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[updateNotEndBackgroundHistoryList] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[updateNotEndBackgroundHistoryList] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Returns every open foreground record ordered by last time, read in pages of 250. It returns
	 * null when there are none or on a caught error.
	 */
	public List<BackgroundHistory2> getNotEndForegroundHistoryList() {
		
		try {
	    	QueryBuilder<BackgroundHistory2> builder = daoSession.getForegroundHistoryDao().queryBuilder()
	    		.where(ForegroundHistoryDao.Properties.LastTime.gt(0))
	    		.orderAsc(ForegroundHistoryDao.Properties.LastTime);
	    	
	    	// The count is taken once and fixes how many pages are read.
	    	long count = builder.count();
	    		
	    	LogUtil.logDebug(TAG, "[getNotEndForegroundHistoryList] count: " + count);
	    	
	    	if(count > 0) {
	    		
	    		List<BackgroundHistory2> result = new ArrayList<BackgroundHistory2>();
	    		
	    		long size = 250;
	    		// Example: a count of 600 gives 600 / 250 + 1 = 3 pages at offsets 0, 250 and 500;
	    		// a count of exactly 500 also gives 3 pages, the last one empty.
	    		long times = (count / size) + 1;
	    		
	    		for(int i = 0; i < times; i++) {
	    			
	    			// The same builder is reused, with offset and limit set again for each page.
	    			List<BackgroundHistory2> list = builder.offset((int)(i * size)).limit((int)size).list();
	    			
	    			if(list != null) {
	    				
	    				result.addAll(list);
	    			}
	    		}
	    		
	    		LogUtil.logDebug(TAG, "[getNotEndForegroundHistoryList] result count: " + result.size());
	    		
	    		return result;
	    	}
	    	
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getNotEndForegroundHistoryList] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getNotEndForegroundHistoryList] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getNotEndForegroundHistoryList] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
	
	/**
	 * Returns the distinct package names that have foreground rows with slots in [start, end),
	 * using raw SQL on FOREGROUND_HISTORY. It returns an empty list when nothing matches, null if
	 * the query fails before the list exists, and the names read so far if reading fails partway.
	 */
	public List<String> getForegroundHistoryPackages(long start, long end) {
		
		List<String> packages = null;
		
		try {
			// start and end are longs concatenated into the SQL. The table name is written
			// literally and has to match the table the DAO maps to.
			Cursor cursor = daoSession.getDatabase().rawQuery("SELECT " + ForegroundHistoryDao.Properties.PackageName.columnName + 
					" FROM FOREGROUND_HISTORY" + 
					" WHERE " + ForegroundHistoryDao.Properties.TimeSlot.columnName + " >= " + start + 
					" AND " + ForegroundHistoryDao.Properties.TimeSlot.columnName + " < " + end + 
					" GROUP BY " + ForegroundHistoryDao.Properties.PackageName.columnName , null);
			
			// The inner try makes sure the cursor is closed even when reading a row throws.
			try {
			packages = new ArrayList<String>();
			
			// moveToFirst returns false on an empty result, so the do-while loop is skipped.
			if(cursor.moveToFirst()) {
				
				do {
					packages.add(cursor.getString(0));
					
				} while(cursor.moveToNext());
			}
		    
		    } finally {
		    	
		    	cursor.close();
		    }
		    
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException e) {
			
			LogUtil.logException(TAG, "[getForegroundHistoryPackage] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getForegroundHistoryPackage] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getForegroundHistoryPackage] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return packages;
	}
	
	/**
	 * Deletes every foreground row whose slot is at or after start.
	 */
	public void clearForegroundHistoryFrom(long start) {
		
		try {
			// executeDeleteWithoutDetachingEntities deletes in SQL only, so entities of deleted
			// rows can remain in the session's identity scope.
			daoSession.getForegroundHistoryDao().queryBuilder()
    			.where( ForegroundHistoryDao.Properties.TimeSlot.ge(start) )
    			.buildDelete()
    			.executeDeleteWithoutDetachingEntities();
    		
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[clearForegroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[clearForegroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[clearForegroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Deletes foreground rows with slots in [start, end); clearAppUsageHistory passes 0 as start.
	 */
	public void clearForegroundHistoryBetween(long start, long end) {
		
		try {
			daoSession.getForegroundHistoryDao().queryBuilder()
    			.where( ForegroundHistoryDao.Properties.TimeSlot.ge(start),
    				    ForegroundHistoryDao.Properties.TimeSlot.lt(end))
    			.buildDelete()
    			.executeDeleteWithoutDetachingEntities();
    		
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[clearForegroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[clearForegroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[clearForegroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Deletes every background row whose slot is at or after start.
	 */
	public void clearBackgroundHistoryFrom(long start) {
		
		try {
			daoSession.getBackgroundHistoryDao().queryBuilder()
    			.where( BackgroundHistoryDao.Properties.TimeSlot.ge(start) )
    			.buildDelete()
    			.executeDeleteWithoutDetachingEntities();
		
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[clearBackgroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[clearBackgroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[clearBackgroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Deletes background rows with slots in [start, end); clearAppUsageHistory passes 0 as start.
	 */
	public void clearBackgroundHistoryBetween(long start, long end) {
		
		try {
			daoSession.getBackgroundHistoryDao().queryBuilder()
    			.where( BackgroundHistoryDao.Properties.TimeSlot.ge(start),
    				    BackgroundHistoryDao.Properties.TimeSlot.lt(end))
    			.buildDelete()
    			.executeDeleteWithoutDetachingEntities();
		
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[clearBackgroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[clearBackgroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[clearBackgroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Closes every open background record in batches of 250. Unless force is true, the time since
	 * the last start (now minus last start) is first added to the duration; with force the elapsed
	 * time is dropped.
	 */
	public void endAllBackgroundHistory(boolean force) {
		
		try {
			QueryBuilder<BackgroundHistory> builder = daoSession.getBackgroundHistoryDao().queryBuilder()
	    		.where(BackgroundHistoryDao.Properties.LastTime.gt(0));
	    	
	    	long count = builder.count();
	    		
	    	LogUtil.logDebug(TAG, "[endAllBackgroundHistory] count: " + count);
	    	
	    	if(count > 0) {
	    		
	    		long size = 250;
	    		// Allows one pass per 250 counted rows plus a spare pass; a pass that finds no row
	    		// does nothing.
	    		long times = (count / size) + 1;
	    		
	    		for(int i = 0; i < times; i++) {
	    			
	    			// ended rows drop out of the query, so each pass reads the next batch
	    			List<BackgroundHistory> list = builder.limit((int)size).list();
	    			
	    			if(list != null && list.size() > 0) {
	    				
	    				// One now is used per batch, so every record in a batch is ended at the
	    				// same instant.
	    				long now = System.currentTimeMillis();
	    				
	    				for(int j = 0; j < list.size(); j++) {
	    					
	    					BackgroundHistory history = list.get(j);
	    					
	    					long lastLaunch = history.getLastStartTime();
	    					
	    					if(force == false) {
	    						
	    						int duration = history.getDuration();
	    			    		
	    			    		// Example: now 10,000 and last start 4,000 add 6,000 to the
	    			    		// duration. The int cast wraps gaps over about 24.8 days, and a
	    			    		// non-positive difference, such as a last start in the future,
	    			    		// adds nothing.
	    			    		int diff = (int)(now - lastLaunch);
	    			    		
	    			    		if(diff > 0) {
	    			    			
	    			    			history.setDuration(duration + diff);
	    			    		}
	    					}
		    		    	
		    		    	// Zero marks the record as ended.
		    		    	history.setLastStartTime(0L);		
		    		    	
		    		    	list.set(j, history);
	    				}
	    				
	    				// Each batch is saved in its own transaction, so a failure partway through
	    				// keeps the batches already written.
	    				daoSession.getBackgroundHistoryDao().updateInTx(list);
	    			}
	    		}
	    	}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[endAllBackgroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[endAllBackgroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[endAllBackgroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Inserts or replaces one background record; a null record is ignored. With async true the
	 * write is queued on a new async session, and its later errors do not reach these catch
	 * blocks.
	 */
	public void putBackgroundHistory(BackgroundHistory history, boolean async) {
		
		try {
			if(history == null) return;
			
			if(async) {
				
				daoSession.startAsyncSession().insertOrReplace(history);
				
			} else {
				
				daoSession.getBackgroundHistoryDao().insertOrReplace(history);
			}
		
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[putBackgroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[putBackgroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[putBackgroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
	/**
	 * Applies the same roll-forward as updateNotEndForegroundHistoryList to background records.
	 * Each open record's end becomes last start time plus now. The record keeps running while the
	 * hour slot is unchanged; otherwise it is closed and a zero-duration record is opened in the
	 * new slot, merged into any existing row for the same process, package and slot.
	 */
	public void updateNotEndBackgroundHistoryList(long now) {
		
		try {
	    	QueryBuilder<BackgroundHistory> builder = daoSession.getBackgroundHistoryDao().queryBuilder()
	    		.where(BackgroundHistoryDao.Properties.LastTime.gt(0));
	    	
	    	long count = builder.count();
	    		
	    	LogUtil.logDebug(TAG, "[updateNotEndBackgroundHistoryList] count: " + count);
	    	
	    	// Pages are read in id order, after the last id of the previous page and up to the
	    	// highest open id found now, so rows closed or added by earlier pages do not shift them.
	    	List<BackgroundHistory> top = daoSession.getBackgroundHistoryDao().queryBuilder()
	    		.where(BackgroundHistoryDao.Properties.LastTime.gt(0))
	    		.orderDesc(BackgroundHistoryDao.Properties.Id)
	    		.limit(1)
	    		.list();
	    	
	    	// With no open record, maxId stays Long.MIN_VALUE and the Id <= maxId filter matches
	    	// nothing.
	    	long maxId = (top != null && top.size() > 0) ? top.get(0).getId() : Long.MIN_VALUE;
	    	// Starts below every possible id, so the first page begins at the lowest open id.
	    	long lastId = Long.MIN_VALUE;
	    	
	    	if(count > 0) {
	    		
	    		long size = 250;
	    		long times = (count / size) + 1;
	    		
	    		for(int i = 0; i < times; i++) {
	    			
	    			List<BackgroundHistory> list = daoSession.getBackgroundHistoryDao().queryBuilder()
	    				.where(BackgroundHistoryDao.Properties.LastTime.gt(0),
	    					   BackgroundHistoryDao.Properties.Id.gt(lastId),
	    					   BackgroundHistoryDao.Properties.Id.le(maxId))
	    				.orderAsc(BackgroundHistoryDao.Properties.Id)
	    				.limit((int)size)
	    				.list();
	    			
	    			// lastId moves forward before the page is processed, so the next page starts
	    			// after this one whatever happens to these rows.
	    			if(list != null && list.size() > 0) lastId = list.get(list.size() - 1).getId();
	    			
	    			List<BackgroundHistory> histories = new ArrayList<BackgroundHistory>();
	    			
	    			if(list != null) {
	    				
	    				for(BackgroundHistory history : list) {
	    					
	    					// Example: with last start L and slot S, the record stays open with L
	    					// + now if that truncates to S; otherwise it is closed and a record
	    					// for the truncated hour starts with L + now.
	    					long end = history.getLastStartTime() + now;
	    				
	    					if(end > 0) {
	    						
	    						long slot = getMinuteSlot(end);
	    						
	    						if(slot == history.getStartTimeSlot()) {
	    							
	    							history.setLastStartTime(end);
	    							
	    						} else {
	    							
	    							history.setLastStartTime(0L);
	    							
	    							BackgroundHistory newHistory = new BackgroundHistory();
	    							newHistory.setProcessName(history.getProcessName());
	    							newHistory.setPackageName(history.getPackageName());
	    							newHistory.setDuration(0);
	    							newHistory.setStartTimeSlot(slot);
	    							newHistory.setLastStartTime(end);
	    							
	    							LogUtil.logDebug(TAG, "[updateNotEndBackgroundHistoryList] add new history, process: " + newHistory.getProcessName() + 
	    									", pkg: " + newHistory.getPackageName() + ", slot: " + newHistory.getStartTimeSlot() + ", last: " + newHistory.getLastStartTime());
	    							
	    							histories.add(newHistory);
	    						}
	    						
	    					} else {
	    						
	    						history.setLastStartTime(0L);
	    					}
	    				}
	    				
	    				LogUtil.logDebug(TAG, "[updateNotEndBackgroundHistoryList] update count: " + list.size());
	    				
	    				// The closes are saved before the lookups below, and the identity scope is
	    				// cleared so those lookups read stored rows.
	    				daoSession.getBackgroundHistoryDao().updateInTx(list);
	    				
	    				daoSession.clearIdentityScopes();
	    				
	    				LogUtil.logDebug(TAG, "[updateNotEndBackgroundHistoryList] add count: " + histories.size());
	    				
	    				for(BackgroundHistory history : histories) {
	    					
	    					// getBackgroundHistory swallows its own errors and returns null; in
	    					// that case the new record is inserted without an id.
	    					BackgroundHistory exist = getBackgroundHistory(history.getProcessName(), history.getPackageName(), history.getStartTimeSlot());
	    					
	    					if(exist != null) {
	    						
	    						// keep the existing record's id and duration
	    						history.setId(exist.getId());
	    						history.setDuration(exist.getDuration());
	    					}
	    				}
	    				
	    				// One transaction per page for the new records; one that took an existing
	    				// id replaces that row.
	    				daoSession.getBackgroundHistoryDao().insertOrReplaceInTx(histories);
	    				
	    				daoSession.clearIdentityScopes();
	    			}
	    		}
	    	}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[updateNotEndBackgroundHistoryList] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[updateNotEndBackgroundHistoryList] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[updateNotEndBackgroundHistoryList] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}

	/**
	 * Returns the newest background record for a process and package, ordered by time slot then
	 * id, whether or not it is still open. It returns null for a null process, a null package or
	 * an empty process; an empty package is accepted.
	 */
	public BackgroundHistory getNotEndBackgroundHistory(String processName, String pkgName) {
		
		try {
			if(processName == null || pkgName == null || processName.isEmpty()) return null;
	    	
	    	List<BackgroundHistory> list = daoSession.getBackgroundHistoryDao().queryBuilder()
	    		.where(BackgroundHistoryDao.Properties.ProcessName.eq(processName),
	    			   BackgroundHistoryDao.Properties.PackageName.eq(pkgName))
	    		.limit(1)
	    		.orderDesc(BackgroundHistoryDao.Properties.TimeSlot, BackgroundHistoryDao.Properties.Id)
	    		.list();
	    		
	    	if(list != null && list.size() > 0) {
	    			
	    		return list.get(0);
	    	}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getNotEndBackgroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getNotEndBackgroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getNotEndBackgroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
	
	/**
	 * Returns background totals for one package with slots in [start, end): one record per slot,
	 * with the durations of its processes added up. It returns null for a null or empty package or
	 * on a caught error.
	 */
	public List<BackgroundHistory> getBackgroundHistoryList(String pkgName, long start, long end) {
		
		try {
			if(pkgName == null || pkgName.isEmpty()) return null;
	    	
	    	// The GROUP BY on slot and process keeps one row per process within each slot, and
	    	// ordering by slot puts all rows of a slot next to each other for the summing below.
	    	List<BackgroundHistory> totalTimes = daoSession.getBackgroundHistoryDao().queryBuilder()
	    		.where(BackgroundHistoryDao.Properties.TimeSlot.ge(start), 
	    			   BackgroundHistoryDao.Properties.TimeSlot.lt(end),
	    			   new WhereCondition.StringCondition(BackgroundHistoryDao.Properties.PackageName.columnName + " = ?" + " GROUP BY " + BackgroundHistoryDao.Properties.TimeSlot.columnName + ", " + BackgroundHistoryDao.Properties.ProcessName.columnName, pkgName))
	    		.orderAsc(BackgroundHistoryDao.Properties.TimeSlot)
	    		.list();
	    	
	    	if(totalTimes != null) {
	    		
	    		LogUtil.logDebug(TAG, "[getBackgroundHistoryList] load db size: " + totalTimes.size());
	    		
	    		List<BackgroundHistory> results = new ArrayList<BackgroundHistory>();
	    		
	    		BackgroundHistory last = null;
	    		
	    		// rows are ordered by time slot, so durations are summed per slot
	    		for(BackgroundHistory history : totalTimes) {
	    			
	    			try {
		    			// Example: slot 10:00 with processes p (300) and q (200), then slot 11:00
		    			// with p (100), gives 10:00 with 500 and 11:00 with 100.
		    			if(last != null && last.getStartTimeSlot().equals(history.getStartTimeSlot())) {
		    				
		    				last.setDuration(last.getDuration() + history.getDuration());
		    				
		    				continue;
		    			}
		    			
		    			if(last != null) {
		    			
		    				results.add(last);
		    			}
		    			
		    			// A copy is made, so the summed duration does not change the cached
		    			// queried entity.
		    			last = new BackgroundHistory(history.getId(), history.getProcessName(), history.getPackageName(), history.getStartTimeSlot(), history.getDuration(), history.getLastStartTime());
	    			
	    			} catch (Exception e) {
	    				
	    				LogUtil.logException(TAG, "[getBackgroundHistoryList] pkg:" + pkgName + ", failed", e);
		    		}
	    		}
	    		
	    		if(last != null) {
	    			
	    			results.add(last);
	    		}
	    		
	    		return results;
	    	}
	    	
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistoryList] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistoryList] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistoryList] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
	
	/**
	 * Exact match on process, package and slot, newest id first. It returns null for null names,
	 * an empty package, a zero slot, no match or a caught error.
	 */
	public BackgroundHistory getBackgroundHistory(String processName, String pkgName, long timeSlot) {
		
		try {
			if(processName == null || pkgName == null || pkgName.isEmpty() || timeSlot == 0l) return null;
	    	
	    	List<BackgroundHistory> list = daoSession.getBackgroundHistoryDao().queryBuilder()
	    		.where(BackgroundHistoryDao.Properties.ProcessName.eq(processName),
	    			   BackgroundHistoryDao.Properties.PackageName.eq(pkgName),
	    			   BackgroundHistoryDao.Properties.TimeSlot.eq(timeSlot))
	    		.limit(1)
	    		.orderDesc(BackgroundHistoryDao.Properties.Id)
	    		.list();
	    		
	    	if(list != null && list.size() > 0) {
	    			
	    		return list.get(0);
	    	}
			
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistory] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistory] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistory] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
	
	/**
	 * Returns the distinct package names that have background rows with slots in [start, end),
	 * using raw SQL on BACKGROUND_HISTORY. It returns an empty list when nothing matches, null if
	 * the query fails before the list exists, and the names read so far if reading fails partway.
	 */
	public List<String> getBackgroundHistoryPackages(long start, long end) {
		
		List<String> packages = null;
		
		try {
			Cursor cursor = daoSession.getDatabase().rawQuery("SELECT " + BackgroundHistoryDao.Properties.PackageName.columnName + 
					" FROM BACKGROUND_HISTORY" + 
					" WHERE " + BackgroundHistoryDao.Properties.TimeSlot.columnName + " >= " + start + 
					" AND " + BackgroundHistoryDao.Properties.TimeSlot.columnName + " < " + end + 
					" GROUP BY " + BackgroundHistoryDao.Properties.PackageName.columnName , null);
			
			// The inner try makes sure the cursor is closed even when reading a row throws.
			try {
			
			packages = new ArrayList<String>();
			
			if(cursor.moveToFirst()) {
				
				do {
					packages.add(cursor.getString(0));
					
				} while(cursor.moveToNext());
			}
		    
		    } finally {
		    	
		    	cursor.close();
		    }
		    
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistoryPackage] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistoryPackage] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getBackgroundHistoryPackage] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return packages;
	}
	
	/**
	 * Inserts or replaces one StatRecord through the uid power usage DAO; a null record is
	 * ignored. With async true the write is queued instead of done on the calling thread.
	 */
	public void putUidPowerUsage(StatRecord stat, boolean async) {
		
		try {
			if(stat == null) return;
			
			if(async) {
				
				daoSession.startAsyncSession().insertOrReplace(stat);
				
			} else {
				
				daoSession.getUidPowerUsageDao().insertOrReplace(stat);
			}
		
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[putUidPowerUsage] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[putUidPowerUsage] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[putUidPowerUsage] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
	
    /**
     * Loads a StatRecord by primary key. It returns null for a null key, a missing row or a caught
     * error.
     */
    public StatRecord getUidPowerUsage(Long key) {
    	
    	try {
    		if(key == null) return null;
    		
			return daoSession.getUidPowerUsageDao().load(key);
		
    	} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getUidPowerUsage] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getUidPowerUsage] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getUidPowerUsage] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
    
    /**
     * Returns every power profile whose package name is not in pkgList, or null on a caught error.
     */
    public List<UsageRecord> getPowerProfileNotInList(List<String> pkgList) {
    	
    	try {
			return daoSession.getPowerProfileDao().queryBuilder()
				.where(PowerProfileDao.Properties.PackageName.notIn(pkgList))
				.list();
		
    	} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getPowerProfileNotInList] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getPowerProfileNotInList] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getPowerProfileNotInList] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
    
    /**
     * Picks one of four queries on the power profile table by type and returns its rows. Any other
     * type, 3 included, returns every profile; a caught error returns null.
     */
    public List<UsageRecord> getPowerProfileList(int type, List<String> pkgList, long now) {
    	
    	try {
    		QueryBuilder<UsageRecord> builder;
    		
    		// 0, 1: listed packages; 2: enabled profiles; 4: listed packages not updated for a day
    		switch (type) {
    		
    		case 0:
    		case 1:
    			
    			builder = daoSession.getPowerProfileDao().queryBuilder()
    					.where(PowerProfileDao.Properties.PackageName.in(pkgList));
    			
    			break;
    			
    		case 2:
    			
    			builder = daoSession.getPowerProfileDao().queryBuilder()
    					.where(PowerProfileDao.Properties.Enabled.eq(true));
    			
    			break;
    			
    		case 4:
    			
    			// Example: now 100,000,000 gives 100,000,000 - 86,400,000 = 13,600,000, so listed
    			// profiles updated before that time are returned.
    			long oneDayAgo = now - DateUtils.DAY_IN_MILLIS;
    			
    			// Clamped so that a now smaller than one day gives a bound of 0 instead of a
    			// negative one.
    			if(oneDayAgo < 0) oneDayAgo = 0;
    			
    			builder = daoSession.getPowerProfileDao().queryBuilder()
    					.where(PowerProfileDao.Properties.PackageName.in(pkgList), PowerProfileDao.Properties.UpdateTime.lt(oneDayAgo));
    			
    			break;
    			
    		default:
    			
    			builder = daoSession.getPowerProfileDao().queryBuilder();
    			
    			break;
    		}
    		
			return builder.list();
		
    	} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getPowerProfileList] type: " + type + ", error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getPowerProfileList] type: " + type + ", error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[getPowerProfileList] type: " + type + ", error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
    
    /**
     * Inserts or replaces one power profile; a null profile is ignored. With async true the write
     * is queued on a new async session.
     */
    public void putPowerProfile(UsageRecord data, boolean async) {
		
		try {
			if(data == null) return;
			
			if(async) {
				
				daoSession.startAsyncSession().insertOrReplace(data);
				
			} else {
				
				daoSession.getPowerProfileDao().insertOrReplace(data);
			}
		
		} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[putPowerProfile] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[putPowerProfile] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[putPowerProfile] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
	}
    
    /**
     * Loads a power profile by its String key. It returns null for a null key, a missing row or a
     * caught error.
     */
    public UsageRecord getPowerProfile(String key) {
    	
    	try {
    		if(key == null) return null;
    		
			return daoSession.getPowerProfileDao().load(key);
		
    	} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getPowerProfile] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getPowerProfile] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[putPowerProfile] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
		
		return null;
	}
    
    /**
     * Deletes the profile with that key. A null key is ignored, and a key with no row deletes
     * nothing.
     */
    public void deletePowerProfile(String key) {
    	
    	try {
    		
    		if(key == null) return;
				
    		daoSession.getPowerProfileDao().deleteByKey(key);
		
    	} catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException | SQLiteFullException e) {
			
			LogUtil.logException(TAG, "[getPowerProfile] error: " + e.getMessage(), e);
			
		} catch (SQLiteDatabaseCorruptException e) {
			
			LogUtil.logException(TAG, "[getPowerProfile] error: " + e.getMessage(), e);
			
			recreateDB();
			
		} catch (OutOfMemoryError e) {
			
			LogUtil.logException(TAG, "[putPowerProfile] error: " + e.getMessage(), e);
			
			daoSession.clearIdentityScopes();
		}
    }
}
