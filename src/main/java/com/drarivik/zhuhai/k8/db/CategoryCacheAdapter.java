/*
 * Caches a JSON document per category type in the category table: type 1 for categories and type 2
 * for the top list. Saves go through insertItem, which first updates the row of that type and
 * inserts only when none matched, so repeated saves replace the stored JSON instead of adding
 * rows. Reads parse the stored text back into a JSONObject. Every database access holds
 * DBHelper.mSyncLock and closes the database afterwards, so these calls run one at a time
 * alongside the other adapters that share the helper.
 */
package com.drarivik.zhuhai.k8.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;

import org.json.JSONObject;

public class CategoryCacheAdapter {
	private DBHelper mDBHelper;
	
	public CategoryCacheAdapter(Context context) {
		this.mDBHelper = DBHelper.getInstance(context);
	}
	
	public long insertCategory(final JSONObject item) {
		return insertItem(item, 1);
	}
	
	public long insertTvsTop(final JSONObject item) {
		return insertItem(item, 2);
	}
	
	public JSONObject fetchCategory() {
		return selectItem(1);
	}
	
	public JSONObject fetchTvsTop() {
		return selectItem(2);
	}
	
	/**
	 * Returns -1 for null or empty input, 0 if an SQLiteException is caught, the number of updated
	 * rows when a row of this type already existed, and otherwise the result of the insert.
	 */
	private long insertItem(final JSONObject item, final int type) {
		long row_id = -1;
		if (item != null && item.length() != 0) {
			row_id = 0;
			synchronized(DBHelper.mSyncLock) {
				final SQLiteDatabase db = mDBHelper.getWritableDatabase();
				try {
					// update returns the number of rows changed, so 0 means no row of this type
					// exists yet and the insert runs instead.
					if((row_id = updateItem(db, item, type)) <= 0) {
						row_id = insertItem(db, item, type);
					}
				} catch (SQLiteException e) {
					KLog.e("", "" + e.getMessage(), e);
				} finally {
					db.close();
				}
			}
		}
		return row_id;
	}
	
	/**
	 * Removes every row of the given type and returns how many were deleted, or 0 if the delete
	 * throws.
	 */
	public int deleteAll(final int type) {
		int count = 0;
		synchronized (DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				count = db.delete(DBHelper.CATEGORY_TABLE,
						DBHelper.colType + "=? ",
						new String[] { String.valueOf(type) });
			} catch (SQLiteException e) {
				KLog.e("", "" + e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return count;
	}
	
	private JSONObject selectItem (final int type) {
		JSONObject object = null;
		synchronized(DBHelper.mSyncLock) {
			final SQLiteDatabase db = mDBHelper.getReadableDatabase();
			final String sql = String.format("select %s from %s where %s=? ", 
					DBHelper.colCategory, DBHelper.CATEGORY_TABLE, DBHelper.colType);
			final Cursor c = db.rawQuery(sql, new String[] {String.valueOf(type)});
			// If more than one row has this type, each is parsed in turn and the last one read is
			// returned; with no rows the result is null.
			if (c.moveToFirst()) {
				do {
					final String msg = c.getString(c.getColumnIndexOrThrow(DBHelper.colCategory));
					object = JSONParser.parseFromString(msg);
				} while(c.moveToNext());
			}
			c.close();
			db.close();
		}
		return object;
	}
	
	private long updateItem(final SQLiteDatabase db, final JSONObject item, final int type) {
		final ContentValues values = new ContentValues();
		values.put(DBHelper.colCategory, item.toString());
		values.put(DBHelper.colType, type);
		values.put(DBHelper.colTime, System.currentTimeMillis());
		
		final String where = DBHelper.colType + "=?";
		final String[] whereargs = new String[] { String.valueOf(type) };
		
		final long row_id = db.update(DBHelper.CATEGORY_TABLE, values, where, whereargs);
		return row_id;
	}
	
	private long insertItem(final SQLiteDatabase db, final JSONObject item, final int type) {
		long rst = -1;
		if (item != null && item.length() != 0) {
			final ContentValues values = new ContentValues();
			values.put(DBHelper.colCategory, item.toString());
			values.put(DBHelper.colType, type);
			values.put(DBHelper.colTime, System.currentTimeMillis());
			rst = db.insert(DBHelper.CATEGORY_TABLE, null, values);
		}
		return rst;
	}
}
