/*
 * Process-wide access to one SQLite database with three tables. firework_show_info holds
 * shown-item records, global_control holds a single 'global_tag' row of frequency limits, and
 * firework_info holds per-plan, per-firework show state. A lazily created singleton opens one
 * writable connection in its constructor, and the methods then run SQL against that shared handle.
 * The show-info methods are synchronized on the instance, but the control-table methods are not.
 * Every method except getCurId catches all exceptions and returns -1, false, null or nothing, the
 * same value an empty result gives.
 */
package com.ximalaya.ting.android.firework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.Nullable;

import com.ximalaya.ting.android.firework.model.AdShowInfo;
import com.ximalaya.ting.android.firework.model.FireworkFqControl;

import java.net.URLEncoder;

public class DBConnector {
	private static final String DB_NAME = "firework.db";
	private static volatile DBConnector instance;
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	/**
	 * Schema version handed to DBHelper together with the database name.
	 */
	private final int version = 2;

	private DBConnector(Context context) {
		dbHelper = new DBHelper(context, DB_NAME, null, version);
		// If opening fails, db stays null; each later use of db sits inside a try, so the
		// resulting exception yields that method's fallback value.
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteFullException sqe) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Double-checked locking on a volatile field. Only the Context from the first call is used,
	 * and later arguments are ignored.
	 */
	public static DBConnector getInstance(Context context) {
		if (instance == null) {
			synchronized (DBConnector.class) {
				if (instance == null)
					instance = new DBConnector(context);
			}
		}
		return instance;

	}

	/**
	 * Reads max(_id) through a separate readable handle. An aggregate query returns one row, so
	 * the cursor value replaces the default 1. Paired with DeleteValues(cid) to purge everything
	 * up to the id read.
	 */
	public synchronized long getCurId() {
		int cid = 1;
		Cursor cu = dbHelper.getReadableDatabase().rawQuery("select max(_id) from firework_show_info",
				null);
		if (cu.moveToFirst()) {
			cid = cu.getInt(0);
		}
		cu.close();
		return cid;

	}

	/**
	 * Appends one show record and returns its rowid, or -1 on failure. Prefixing with "" binds a
	 * null md5 or url as the text "null". destUrl is stored URL-encoded in UTF-8, and the other
	 * column is always NULL.
	 */
	public synchronized long insertValues(AdShowInfo adShowInfo) {
		long effectnum = -1;
		String s = "insert into firework_show_info(firework_id,show_time,res_md5,dest_url,res_type,other) values(?,?,?,?,?,?)";
		try {
			SQLiteStatement st = db.compileStatement(s);
			st.bindLong(1, adShowInfo.adId);
			st.bindLong(2, adShowInfo.showTime);
			st.bindString(3, "" + adShowInfo.resMd5);
			st.bindString(4, URLEncoder.encode("" + adShowInfo.destUrl, "UTF-8"));
			st.bindLong(5, adShowInfo.resType);
			st.bindNull(6);
			effectnum = st.executeInsert();
			st.close();
			return effectnum;
		} catch (Exception e) {
			e.printStackTrace();
			return effectnum;
		}
	}

	/**
	 * Deletes all rows with _id up to and including cid, so cid 5 removes ids 1 through 5. Returns
	 * true only if at least one row was deleted.
	 */
	public synchronized boolean DeleteValues(int cid) {
		String s = "delete from firework_show_info where _id <= " + cid;
		try {
			SQLiteStatement st = db.compileStatement(s);
			if (st.executeUpdateDelete() > 0)
				return true;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * Finds one show record by destUrl, by resMd5, or by either when both are given (OR). Returns
	 * null when both arguments are null or the cursor is null. Otherwise it returns a new
	 * AdShowInfo whose fields keep their defaults if no row matched, so callers must inspect
	 * fields rather than test for null.
	 */
	@Nullable
	public synchronized AdShowInfo QueryValues(String destUrl, String resMd5) {
		if (destUrl == null && resMd5 == null) {
			return null;
		}
		AdShowInfo info = null;
		String s = null;
		String[] args = null;
		try {
			if (destUrl != null) {
				// Encoded exactly as insertValues stores dest_url, so the same URL compares equal.
				destUrl = URLEncoder.encode(destUrl, "UTF-8");
			}
			if (destUrl == null) {
				s = "select * from firework_show_info where res_md5 = ? limit 1 ";
				args = new String[]{resMd5};
			} else if (resMd5 == null) {
				s = "select * from firework_show_info where dest_url = ? limit 1 ";
				args = new String[]{destUrl};
			} else {
				s = "select * from firework_show_info where dest_url = ? or res_md5 = ? limit 1 ";
				args = new String[]{destUrl, resMd5};
			}
			Cursor cu = db.rawQuery(s, args);
			StringBuilder builder = new StringBuilder();
			if (cu == null) {
				return null;
			}

			info = new AdShowInfo();
			if (cu.moveToFirst()) {
				info.adId = cu.getInt(cu.getColumnIndex("firework_id"));
				info.showTime = cu.getLong(cu.getColumnIndex("show_time"));
				// The value comes back still URL-encoded.
				info.destUrl = cu.getString(cu.getColumnIndex("dest_url"));
				info.resMd5 = cu.getString(cu.getColumnIndex("res_md5"));
				info.resType = cu.getInt(cu.getColumnIndex("res_type"));
			}
			cu.close();
			return info;
		} catch (Exception e) {
		}
		return info;
	}

	@Nullable
	public synchronized AdShowInfo QueryThousandValues() {
		String s = "select * from firework_show_info order by _id asc Limit 1000";
		AdShowInfo info = new AdShowInfo();
		try {
			Cursor cu = db.rawQuery(s, null);
			StringBuilder builder = new StringBuilder();
			if (cu.moveToFirst()) {
				do {
					String report_url = cu
							.getString(cu.getColumnIndex("other"));
					int cid = cu.getInt(cu.getColumnIndex("_id"));
					builder.append(report_url).append('\n');
				} while (cu.moveToNext());
			}
			cu.close();
			return info;
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * The cutoff is inclusive: a record whose show_time equals curTime is removed too.
	 */
	public synchronized void deleteOldData(long curTime) {
		try {
			String s = "delete from firework_show_info where show_time <= " + curTime;
			SQLiteStatement st = db.compileStatement(s);
			st.executeUpdateDelete();
		} catch (Exception e) {
		}
	}

	/**
	 * All three tables are cleared inside one try block, so a failure on one table skips the
	 * tables after it.
	 */
	public synchronized void deleteAllData() {
		try {
			String s = "delete from firework_show_info";
			SQLiteStatement st = db.compileStatement(s);
			st.executeUpdateDelete();
			s = "delete from global_control";
			st = db.compileStatement(s);
			st.executeUpdateDelete();
			s = "delete from firework_info";
			st = db.compileStatement(s);
			st.executeUpdateDelete();
		} catch (Exception e) {
		}
	}

	/**
	 * Counts by loading every row into a cursor. Returns 0 on a null cursor or an error.
	 */
	public synchronized long getCount() {
		long num = 0;
		try {
			Cursor cu = db.rawQuery("select * from firework_show_info", null);
			if (cu == null) {
				return num;
			}
			num = cu.getCount();
			cu.close();
		} catch (Exception e) {
			e.printStackTrace();
			return num;
		}
		return num;
	}

	/**
	 * REPLACE removes any row that conflicts on a unique constraint and inserts this one. Returns
	 * the new rowid, or -1 on failure.
	 */
	public long replaceGlobalControl(FireworkFqControl.GlobalControl globalControl) {
		String s = "replace into global_control(tag,intervalMilliseconds,lastPopupTime,limitCount,resourceIntervals,todayInitTime,showCount)"
				+ " values(?,?,?,?,?,?,?)";
		long res = -1;
		try {
			SQLiteStatement st = db.compileStatement(s);
			st.bindString(1, globalControl.getTag());
			st.bindLong(2, globalControl.getIntervalMilliseconds());
			st.bindLong(3, globalControl.getLastPopupTime());
			st.bindLong(4, globalControl.getLimitCount());
			st.bindLong(5, globalControl.getResourceIntervals());
			st.bindLong(6, globalControl.getTodayInitTime());
			st.bindLong(7, globalControl.getShowCount());
			res = st.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public FireworkFqControl.GlobalControl queryGlobalControl() {
		FireworkFqControl.GlobalControl globalControl = null;
		// Only the 'global_tag' row is read, and the tag itself is not copied onto the result.
		// Returns null when that row is absent or the query fails.
		String sql = "select * from global_control where tag = 'global_tag'";
		try {
			Cursor cu = db.rawQuery(sql, null);
			if (cu != null && cu.moveToNext()) {
				globalControl = new FireworkFqControl.GlobalControl();
				globalControl.setIntervalMilliseconds(cu.getLong(cu.getColumnIndex("intervalMilliseconds")));
				globalControl.setLastPopupTime(cu.getLong(cu.getColumnIndex("lastPopupTime")));
				globalControl.setLimitCount(cu.getInt(cu.getColumnIndex("limitCount")));
				globalControl.setResourceIntervals(cu.getLong(cu.getColumnIndex("resourceIntervals")));
				globalControl.setTodayInitTime(cu.getLong(cu.getColumnIndex("todayInitTime")));
				globalControl.setShowCount(cu.getInt(cu.getColumnIndex("showCount")));
				cu.close();
			} else if (cu != null) {
				cu.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return globalControl;
	}

	/**
	 * Overwrites only showCount and lastPopupTime on the global row. It does nothing if that row
	 * does not exist.
	 */
	public void updateGlobalControl(long showCount, long lastPopupTime) {
		String sql = "update global_control set showCount=" + showCount +
				",lastPopupTime=" + lastPopupTime + " where tag='global_tag'";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Suppose the stored row is (todayInitTime T, showCount 3). A call with (T, 5) writes 5, a
	 * call with (T, 2) writes nothing, and a call with (T2, 5) writes showCount 0 with
	 * todayInitTime T2, ignoring plusCount. The count never drops within the same day. Nothing
	 * happens if there is no global row.
	 */
	public void initTodayCount(long todayInitTime, int plusCount) {
		String sql = "select todayInitTime,showCount from global_control where tag='global_tag'";
		long lastInitTime;
		int lastShowCount, newShowCount;
		boolean delCache = false;
		try {
			Cursor cu = db.rawQuery(sql, null);
			if (cu != null && cu.moveToFirst()) {
				lastInitTime = cu.getLong(0);
				lastShowCount = cu.getInt(1);
				// a new day resets the show count
				if (lastInitTime != todayInitTime) {
					delCache = true;
					newShowCount = 0;
				} else {
					newShowCount = Math.max(plusCount, lastShowCount);
				}
				cu.close();
				// A write happens only when the count changes or the day changed, and
				// todayInitTime is written alongside it.
				if (newShowCount != lastShowCount || delCache) {
					ContentValues values = new ContentValues();
					values.put("showCount", newShowCount);
					values.put("todayInitTime", todayInitTime);
					db.update("global_control", values, "tag = ?",
							new String[]{"global_tag"});
				}
			} else if (cu != null) {
				cu.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * hasShow is stored as 1 or 0. Null destUrl or resMd5 is stored as the text "null", and
	 * queryFireworkControl returns that text as it is.
	 */
	public long replaceFireworkControl(FireworkFqControl.FireworkControl control) {
		String s = "replace into firework_info(planId,fireworkId,hasShow,lastShowTime,destUrl,resMd5)"
				+ " values(?,?,?,?,?,?)";
		long res = -1;
		try {
			SQLiteStatement st = db.compileStatement(s);

			st.bindLong(1, control.getPlanId());
			st.bindLong(2, control.getFireworkId());
			st.bindLong(3, control.isHasShow() ? 1 : 0);
			st.bindLong(4, control.getLastShowTime());
			st.bindString(5, "" + control.getDestUrl());
			st.bindString(6, "" + control.getResMd5());
			res = st.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns the first row for this planId and fireworkId pair, or null. hasShow is true only
	 * when the stored value is 1, and the cursor is closed in finally on every path.
	 */
	public FireworkFqControl.FireworkControl queryFireworkControl(int planId, int fireworkId) {
		Cursor cu = null;
		FireworkFqControl.FireworkControl control = null;
		try {
			String sql = "select * from firework_info where planId = " + planId + " and fireworkId = " + fireworkId + " limit 1";
			cu = db.rawQuery(sql, null);
			if (cu != null && cu.moveToNext()) {
				control = new FireworkFqControl.FireworkControl(planId, fireworkId);
				control.setHasShow(cu.getInt(cu.getColumnIndex("hasShow")) == 1 ? true : false);
				control.setLastShowTime(cu.getLong(cu.getColumnIndex("lastShowTime")));
				control.setDestUrl(cu.getString(cu.getColumnIndex("destUrl")));
				control.setResMd5(cu.getString(cu.getColumnIndex("resMd5")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cu != null) {
				cu.close();
			}
		}
		return control;
	}

	public void deleteFireworkOldData() {
		String sql = "select planId from firework_info";
		try {
			Cursor cu = db.rawQuery(sql, null);
			if (cu == null) {
				return;
			}
			long num = cu.getCount();
			cu.close();
			// keep at most 150 records, dropping the oldest ones
			if (num <= 150L) {
				return;
			}
			// For example, 160 rows gives limit 10, which selects the 10 smallest lastShowTime
			// values. Rows sharing one of those times are deleted too, so more than 10 rows can be
			// removed.
			sql = "delete from firework_info where lastShowTime in (select lastShowTime from firework_info order by" +
					" lastShowTime asc limit " + (num - 150L) + ")";
			SQLiteStatement st = db.compileStatement(sql);
			st.executeUpdateDelete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
