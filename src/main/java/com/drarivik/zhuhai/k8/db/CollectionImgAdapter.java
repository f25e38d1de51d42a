/*
 * Stores image collection entries as JSON text per user id in the collection_img table and reads
 * them back in pages, newest first by each entry's ctime value. fetch, insert and deleteAll each
 * take DBHelper.mSyncLock and close the database when done.
 */
package com.drarivik.zhuhai.k8.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollectionImgAdapter {
	private DBHelper mDBHelper;

	public CollectionImgAdapter(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	/**
	 * The first off rows are skipped and at most len are returned; for example off 20 and len 10
	 * yields the 21st to 30th entries by descending time. Rows whose text does not parse to a
	 * non-empty object are dropped, so fewer than len may come back.
	 */
	public List<JSONObject> fetch(final String uid, final int off, final int len) {
		final List<JSONObject> rs = new ArrayList<JSONObject>();
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getReadableDatabase();
			// SQLite "limit offset, count"
			final String sql = String.format(
					"select %s from %s where %s=? order by %s DESC limit %d, %d",
					DBHelper.colMsg, DBHelper.COLLECTION_IMG_TABLE,
					DBHelper.colUid, DBHelper.colTime, off, len);
			final Cursor c = db.rawQuery(sql, new String[] { String.valueOf(uid) });
			if (c.moveToFirst()) {
				do {
					final String msg = c.getString(0);
					final JSONObject item = JSONParser.parseFromString(msg);
					if (item != null && item.length() > 0) {
						rs.add(item);
					}
				} while (c.moveToNext());
			}
			c.close();
			db.close();
		}
		return rs;
	}

	public int insert(final List<JSONObject> items, final String uid) {
		int rst = 0; // 成功插入数据数组的值
		if (items != null && items.size() != 0) {
			synchronized (DBHelper.mSyncLock) {
				final SQLiteDatabase db = mDBHelper.getWritableDatabase();
				for (final JSONObject item : items) {
					try {
						// A failed row is logged and skipped without stopping the loop, so the
						// count can be lower than items.size(); SQLiteDatabase.insert returns -1
						// on failure, and empty items also give -1.
						if (insertItem(db, item, uid) >= 0) {
							rst++;
						}
					} catch (SQLiteException e) {
						KLog.e("", "" + e.getMessage(), e);
					}
				}
				db.close();
			}// end syn
		}
		return rst;
	}

	public int deleteAll(final String uid) {
		int count = 0;
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				count = db.delete(DBHelper.COLLECTION_IMG_TABLE, DBHelper.colUid
						+ "=? ", new String[] { uid });
			} catch (SQLiteException e) {
				KLog.e("", "" + e.getMessage(), e);
			}
			db.close();
		}
		return count;
	}
	
	private long insertItem(final SQLiteDatabase db, final JSONObject item,
			final String uid) {
		long rst = -1;
		if (item != null && item.length() != 0) {
			final ContentValues values = new ContentValues();
			values.put(DBHelper.colUid, uid);
			// The time column holds the entry's ctime, or 0 when that field is absent, and fetch
			// sorts by it.
			values.put(DBHelper.colTime, item.optLong("ctime"));
			values.put(DBHelper.colMsg, item.toString());
			rst = db.insert(DBHelper.COLLECTION_IMG_TABLE, null, values);
		}
		return rst;
	}
}
