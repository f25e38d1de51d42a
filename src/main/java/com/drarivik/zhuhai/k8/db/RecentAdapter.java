/*
 * Keeps a per-tsid viewing history in the "recent" SQLite table and reads it back as JSON arrays.
 * Every public method holds the static DBHelper.mSyncLock while it opens a database from DBHelper,
 * does its work and closes it, so these calls run one at a time. insertItem writes by trying
 * updateItem on the (tsid, video_id) pair and inserting only when no row changed. Readers sort
 * newest first by time; fetchAll keeps one entry per tsid, while the tsid readers return every
 * matching row.
 */
package com.drarivik.zhuhai.k8.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.drarivik.android.common.log.KLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentAdapter {
	private DBHelper mDBHelper;

	public RecentAdapter(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	/**
	 * Returns -1 for a null or empty item without opening the database, and 0 if SQLite throws.
	 * Otherwise an update yields the number of rows changed (e.g. 1), and an insert yields the new
	 * row id or -1.
	 */
	public long insertItem(JSONObject item, String latest_chapter,
			Long update_time, int vid) {
		long id = 0;
		if ((item == null) || (item.length() == 0)) {
			return -1;
		}
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// Update the existing row first, insert only if none matched
				id = updateItem(db, item, latest_chapter, update_time, vid);
				if (id <= 0)
					id = insertItem(db, item, latest_chapter, update_time, vid);
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();
		}
		return id;
	}

	/**
	 * Each result object holds cid, tsid and chapter from that tsid's newest row.
	 */
	public JSONArray fetchAll() throws JSONException {
		JSONArray rs = new JSONArray();

		// Keeps only the most recent entry per tsid
		List<Integer> lastTsid = new ArrayList<Integer>();

		synchronized (DBHelper.mSyncLock) {

			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = String.format("select * from %s order by %s DESC",
					new Object[] { "recent", "time" });

			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				do {
					int cid = c.getInt(c
							.getColumnIndexOrThrow("cid"));
					int tsid = c.getInt(c
							.getColumnIndexOrThrow("tsid"));

					String chapter = c.getString(c
							.getColumnIndex("latest_chapter"));
					JSONObject obj = new JSONObject();
					obj.put("cid", cid);
					obj.put("tsid", tsid);
					obj.put("chapter", chapter);

					// Rows arrive newest first, so the first row seen for a tsid is its latest:
					// rows tsid 5 (time 300), 7 (200), 5 (100) give only 5@300 and 7@200. obj
					// always has keys here, so only the tsid test can skip a row.
					if ((obj != null) && (obj.length() > 0)
							&& (!lastTsid.contains(tsid))) {

						lastTsid.add(tsid);

						rs.put(obj);
					}

				} while (c.moveToNext());
			}
			c.close();
			db.close();
		}
		return rs;
	}

	/**
	 * Returns every row for mTsid across all video_ids, newest first, with only cid and tsid and
	 * no deduplication.
	 */
	public JSONArray fetchAll(int mTsid) throws JSONException {
		JSONArray rs = new JSONArray();

		synchronized (DBHelper.mSyncLock) {

			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = String.format(
					"select * from %s where %s=? order by %s DESC",
					new Object[] { "recent", "tsid", "time" });

			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(mTsid) });
			if (c.moveToFirst()) {
				do {
					int cid = c.getInt(c
							.getColumnIndexOrThrow("cid"));
					int tsid = c.getInt(c
							.getColumnIndexOrThrow("tsid"));
					JSONObject obj = new JSONObject();
					obj.put("cid", cid);
					obj.put("tsid", tsid);

					if ((obj != null) && (obj.length() > 0)) {
						rs.put(obj);
					}
				} while (c.moveToNext());
			}
			c.close();
			db.close();
		}
		return rs;
	}

	/**
	 * Same query as fetchAll(int), but each object also carries chapter and vid.
	 */
	public JSONArray fetchAllOne(int mTsid) throws JSONException {
		JSONArray rs = new JSONArray();

		synchronized (DBHelper.mSyncLock) {

			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = String.format(
					"select * from %s where %s=? order by %s DESC",
					new Object[] { "recent", "tsid", "time" });

			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(mTsid) });
			if (c.moveToFirst()) {
				do {
					int cid = c.getInt(c
							.getColumnIndexOrThrow("cid"));
					int tsid = c.getInt(c
							.getColumnIndexOrThrow("tsid"));
					int vid = c
							.getInt(c
									.getColumnIndexOrThrow("video_id"));
					String chapter = c.getString(c
							.getColumnIndexOrThrow("latest_chapter"));
					JSONObject obj = new JSONObject();
					obj.put("cid", cid);
					obj.put("tsid", tsid);
					obj.put("chapter", chapter);
					obj.put("vid", vid);

					if ((obj != null) && (obj.length() > 0)) {
						rs.put(obj);
					}

				} while (c.moveToNext());
			}
			c.close();
			db.close();
		}
		return rs;
	}

	/**
	 * Removes every row; a SQLite error is logged and the count stays 0.
	 */
	public int deleteAll() {
		synchronized (DBHelper.mSyncLock) {

			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int count = 0;
			try {
				count = db.delete("recent", null, null);
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage(), e);
			}
			db.close();
			return count;
		}
	}

	/**
	 * Matches on tsid alone, so the rows for every video_id of that tsid go.
	 */
	public int deleteOne(int tsid) {
		synchronized (DBHelper.mSyncLock) {

			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int count = 0;
			try {
				count = db.delete("recent",
						"tsid =? ",
						new String[] { String.valueOf(tsid) });
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage(), e);
			}
			db.close();
			return count;
		}
	}

	/**
	 * Returns the number of rows changed, and 0 when none match, which makes insertItem insert
	 * instead. A missing tsid reads as 0 through optInt. The caller opens and closes db.
	 */
	public long updateItem(SQLiteDatabase db, JSONObject item,
			String latest_chapter, Long update_time, int vid) {
		long id = -1;
		if ((item == null) || (item.length() == 0)) {
			return id;
		}
		String whereClause = "";
		int tsid = item
				.optInt("tsid");
		ContentValues values = new ContentValues();
		values.put("cid",
				item.optString("cid"));
		values.put("tsid",
				item.optString("tsid"));
		values.put("video_id", vid);
		values.put("latest_chapter", latest_chapter);
		values.put("time", update_time);

		// Keying on tsid plus video_id keeps one row per pair, so one tsid can hold rows for
		// several videos.
		whereClause = "tsid=? and video_id=?";
		String[] whereArgs = { String.valueOf(tsid), String.valueOf(vid) };

		id = db.update("recent", values, whereClause,
				whereArgs);
		return id;
	}

	/**
	 * Writes the same columns as updateItem as a new row.
	 */
	private long insertItem(SQLiteDatabase db, JSONObject item,
			String latest_chapter, Long update_time, int vid) {
		long id = -1;
		if ((item == null) || (item.length() == 0)) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("cid",
				item.optString("cid"));
		values.put("tsid",
				item.optString("tsid"));
		values.put("video_id", vid);
		values.put("time", update_time);
		values.put("latest_chapter", latest_chapter);
		id = db.insert("recent", null, values);
		return id;
	}

}
