/*
 * Records favorites as rows of cid, tsid, chapter and a caller-supplied time in the favorite
 * table, and reads them back as JSON arrays sorted newest first. Saving goes through insertItem,
 * which updates the row matching both tsid and chapter and inserts only when none matched. Each
 * method that opens the database holds DBHelper.mSyncLock for the whole session and closes the
 * database in a finally block.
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

public class FavoriteAdapter {
	private DBHelper mDBHelper;

	public FavoriteAdapter(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	/**
	 * optLong becomes the time column that every fetch sorts by. Returns -1 for null or empty
	 * input or a failed insert, 0 if an SQLiteException is caught, the number of rows updated when
	 * the tsid and chapter pair already existed, and otherwise the new row id.
	 */
	public long insertItem(final JSONObject item, String chapter, Long optLong) {
		long row_id = -1;
		if (item != null && item.length() != 0) {
			row_id = 0;
			synchronized (DBHelper.mSyncLock) {
				final SQLiteDatabase db = mDBHelper.getWritableDatabase();
				try {
					if ((row_id = updateItem(db, item, chapter,optLong)) <= 0) {
						row_id = insertItem(db, item, chapter, optLong);
					}
				} catch (SQLiteException e) {
					KLog.w("", "" + e.getMessage(), e);
				} finally {
					db.close();
				}
			}
		}
		return row_id;
	}
	/*
	 * 取出全部Favorite
	 */
	public JSONArray fetchAll() throws JSONException {
		final JSONArray rs = new JSONArray();
		final List<Integer> lastTsid = new ArrayList<Integer>();
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getReadableDatabase();
			try {
				final String sql = String.format(
						"select * from %s order by %s DESC", DBHelper.FAVORITE_TABLE,
						DBHelper.colTime);
				final Cursor c = db.rawQuery(sql, null);
				if (c.moveToFirst()) {
					do {
						final int cid = c.getInt(c
								.getColumnIndexOrThrow(DBHelper.colCid));
						final int tsid = c.getInt(c
								.getColumnIndexOrThrow(DBHelper.colTsid));
						final String chapter = c.getString(c
								.getColumnIndex(DBHelper.colChapter));
						final JSONObject obj = new JSONObject();
						obj.put("cid", cid);
						obj.put("tsid", tsid);
						obj.put("chapter", chapter);
						// Rows arrive newest first, so keeping only the first row seen for each
						// tsid returns the latest chapter per tsid; given rows with tsid 7 at
						// times 300 and 100, only the row at 300 is kept.
						if (obj != null && obj.length() > 0 && !lastTsid.contains(tsid)) {
							lastTsid.add(tsid);
							rs.put(obj);
						}
					} while (c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				KLog.w("", "" + e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return rs;
	}
	
	
	/**
	 * 根据tsid返回所有Favorite
	 * @param mTsid
	 * @throws JSONException 
	 */
	public JSONArray fetchAll(int mTsid) throws JSONException {
		// Unlike the no-argument version, every row for this tsid is returned, one per stored
		// chapter, and the objects carry only cid and tsid.
		final JSONArray rs = new JSONArray();
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getReadableDatabase();
			try {
				final String sql = String.format(
						"select * from %s where %s=? order by %s DESC", DBHelper.FAVORITE_TABLE,
						DBHelper.colTsid, DBHelper.colTime);
				final Cursor c = db.rawQuery(sql,
						new String[] {String.valueOf(mTsid) });
				if (c.moveToFirst()) {
					do {
						final int cid = c.getInt(c
								.getColumnIndexOrThrow(DBHelper.colCid));
						final int tsid = c.getInt(c
								.getColumnIndexOrThrow(DBHelper.colTsid));
						final JSONObject obj = new JSONObject();
						obj.put("cid", cid);
						obj.put("tsid", tsid);
						if (obj != null && obj.length() > 0) {
							rs.put(obj);
						}
					} while (c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				KLog.w("", "" + e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return rs;
	}

	/**
	 * 根据tsid返回所有Favorite（含章节）
	 * @param mTsid
	 * @throws JSONException
	 */
	private JSONArray fetchAllOne(int mTsid) throws JSONException {
		// Runs the same query as fetchAll(int), but each object also carries its chapter.
		final JSONArray rs = new JSONArray();
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getReadableDatabase();
			try {
				final String sql = String.format(
						"select * from %s where %s=? order by %s DESC", DBHelper.FAVORITE_TABLE,
						DBHelper.colTsid, DBHelper.colTime);
				final Cursor c = db.rawQuery(sql,
						new String[] {String.valueOf(mTsid) });
				if (c.moveToFirst()) {
					do {
						final int cid = c.getInt(c
								.getColumnIndexOrThrow(DBHelper.colCid));
						final int tsid = c.getInt(c
								.getColumnIndexOrThrow(DBHelper.colTsid));
						final String chapter = c.getString(c.getColumnIndexOrThrow(DBHelper.colChapter));

						final JSONObject obj = new JSONObject();
						obj.put("cid", cid);
						obj.put("tsid", tsid);
						obj.put("chapter", chapter);
						if (obj != null && obj.length() > 0) {
							rs.put(obj);
						}
					} while (c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				KLog.w("", "" + e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return rs;
	}

	public int deleteAll() {
		int count = 0;
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// A null where clause deletes every row, and the number of deleted rows is
				// returned.
				count = db.delete(DBHelper.FAVORITE_TABLE, null, null);
			} catch (SQLiteException e) {
				KLog.w("", e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return count;
	}

	//根据tsid删除指定的记录
	public int deleteOne(int tsid) {
		int count = 0;
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// Removes every chapter stored for this tsid at once.
				count = db.delete(DBHelper.FAVORITE_TABLE, DBHelper.colTsid
						+ " =? ", new String[] { String.valueOf(tsid) });
			} catch (SQLiteException e) {
				KLog.w("", e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return count;
	}
	
	
	
	private long updateItem(final SQLiteDatabase db, final JSONObject obj, final String chapter,final Long optLong) throws android.database.sqlite.SQLiteException {
		long m = -1;
		if (obj != null && obj.length() != 0) {
			// tsid is read as an int to build the match, while cid and tsid are stored from their
			// string forms; SQLite's INTEGER column affinity converts numeric text to integers on
			// write.
			final int tsid = obj.optInt("tsid");
			final ContentValues values = new ContentValues();
			values.put(DBHelper.colCid, obj.optString("cid"));
			values.put(DBHelper.colTsid, obj.optString("tsid"));
			values.put(DBHelper.colChapter, chapter);
			values.put(DBHelper.colTime, optLong);
			
			
			// A row matches only when both tsid and chapter are equal, so the same tsid with a new
			// chapter adds a second row instead of replacing the first.
			final String where = DBHelper.colTsid + "=? and " + DBHelper.colChapter + "=?" ;
			final String[] whereargs = new String[] { String.valueOf(tsid), chapter };

			// Returns the number of rows changed; insertItem treats a value above 0 as done and
			// otherwise inserts.
			m = db.update(DBHelper.FAVORITE_TABLE, values, where, whereargs);
		}
		return m;
	}

	private long insertItem(final SQLiteDatabase db, final JSONObject item, final String chapter,final Long optLong) throws android.database.sqlite.SQLiteException {
		long rst = -1;
		if (item != null && item.length() != 0) {
			final ContentValues values = new ContentValues();
			values.put(DBHelper.colCid, item.optString("cid"));
			values.put(DBHelper.colTsid, item.optString("tsid"));
			values.put(DBHelper.colTime, optLong);
			values.put(DBHelper.colChapter, chapter);

			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
			rst = db.insert(DBHelper.FAVORITE_TABLE, null, values);
		}
		return rst;
	}
}
