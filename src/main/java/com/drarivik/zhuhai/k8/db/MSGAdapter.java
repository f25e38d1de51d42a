/*
 * Reads and writes cached messages in a SQLite database reached through DBHelper, using three
 * tables. The "thread" table holds rows keyed by tsid and the "atme" table holds rows keyed by
 * uid; each row stores the whole JSON message as text in msg, along with mid, time, tsid and an
 * iscache flag. The "maxmid" table holds max_mid values per tsid. Each public database method
 * takes DBHelper.mSyncLock, opens a database from the helper, works on it and closes it inside the
 * lock, so calls from different threads run one after another. Single and batch inserts share the
 * private insertItem overloads, which take an already-open database, and read methods parse msg
 * back with JSONParser, dropping rows that fail to parse or parse to an empty object.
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

public class MSGAdapter {

	/**
	 * Source of every readable or writable database this adapter opens; each method gets a fresh
	 * handle from it and closes that handle itself.
	 */
	private DBHelper mDBHelper;

	public MSGAdapter(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	/**
	 * (at me)
	 * 
	 * 获取本地缓存消息个数
	 * 
	 * @param nUid
	 *            uid
	 * @return 缓存消息个数
	 */
	public int fetchCacheCount(String nUid) {
		// A null uid returns 0 without querying.
		if (nUid == null) {
			return 0;
		}

		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();

			// Whole rows are selected only to be counted, so the ORDER BY has no effect on the
			// result. Only rows whose iscache equals "1" are counted.
			String sUidSql = String.format("select * from %s where %s=? and %s=? order by %s DESC", "atme", "uid",
					"iscache", "time");

			Cursor cursor = db.rawQuery(sUidSql, new String[] { nUid, "1" });
			// The count is the number of matching rows, so a user with no cached mentions gets 0.
			int nCacheCount = cursor.getCount();
			cursor.close();

			db.close();
			return nCacheCount;
		}
	}

	/**
	 * (at me)
	 * 
	 * 获取本地缓存信息列表
	 * 
	 * @param nUid
	 *            uid
	 * @param nOffset
	 *            offset
	 * @param nLimit
	 *            limit
	 * @return 缓存信息列表
	 */
	public List<JSONObject> fetch(String nUid, int nOffset, int nLimit) {

		List<JSONObject> rs = new ArrayList<JSONObject>();

		synchronized (DBHelper.mSyncLock) {

			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			// Offset and limit are ints formatted into the SQL, not bound. SQLite's "limit a, b"
			// skips a rows and returns up to b, so nOffset 20 and nLimit 10 give the 21st to 30th
			// newest rows. Unlike fetchCacheCount, iscache is not filtered here, so cached and
			// non-cached rows both appear.
			String sql = String.format("select %s from %s where %s=? order by %s DESC limit %d, %d", "msg", "atme",
					"uid", "time", nOffset, nLimit);
			// A null nUid is not rejected here; String.valueOf turns it into the text "null",
			// which is then bound as the uid.
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(nUid) });

			// Guarding the do-while with moveToFirst makes an empty result give an empty list.
			if (c.moveToFirst())
				do {
					String msg = c.getString(0);
					JSONObject item = JSONParser.parseFromString(msg);
					// Rows that do not parse, or parse to {}, are skipped, so the list can be
					// shorter than nLimit even when enough rows exist.
					if (item != null && item.length() > 0)
						rs.add(item);
				} while (c.moveToNext());
			c.close();
			db.close();

			return rs;
		}
	}

	/**
	 * 获取本地缓存消息个数
	 * 
	 * @param nPid
	 *            pid
	 * @return 缓存消息个数
	 */
	public int fetchCacheCount(int nPid) {

		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			// Same count as the uid version, but on the "thread" table with tsid equal to the pid.
			String sql = String.format("select * from %s where %s=? and %s=? order by %s DESC", "thread", "tsid",
					"iscache", "time");
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(nPid), "1" });
			int nCount = c.getCount();
			c.close();
			db.close();
			return nCount;
		}
	}

	/**
	 * 获取本地缓存信息列表
	 * 
	 * @param nPid
	 *            pid
	 * @param nOffset
	 *            offset
	 * @param nLimit
	 *            limit
	 * @return 缓存信息列表
	 */
	public List<JSONObject> fetch(int nPid, int nOffset, int nLimit) {

		List<JSONObject> rs = new ArrayList<JSONObject>();

		synchronized (DBHelper.mSyncLock) {

			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			// Same paging as the uid fetch, on "thread" by tsid, newest first, with cached and
			// non-cached rows mixed.
			String sql = String.format("select %s from %s where %s=? order by %s DESC limit %d, %d", "msg", "thread",
					"tsid", "time", nOffset, nLimit);
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(nPid) });

			if (c.moveToFirst())
				do {
					String msg = c.getString(0);
					JSONObject item = JSONParser.parseFromString(msg);
					if (item != null && item.length() > 0)
						rs.add(item);
				} while (c.moveToNext());
			c.close();
			db.close();

			return rs;
		}
	}

	/**
	 * With no reference mid this returns the newest nLimit rows. Otherwise it looks up the
	 * reference row and returns rows strictly older or newer by time, newest first in both cases.
	 */
	public List<JSONObject> fetch(int nPid, String reference_mid, boolean doOlder, int nLimit) {
		List<JSONObject> rs;
		if (reference_mid == null || reference_mid.length() == 0) {
			rs = fetch(nPid, 0, nLimit);
		} else {
			rs = new ArrayList<JSONObject>();
			// The comparison character is kept as an int and cast back to char when the selection
			// is built.
			final int operator = doOlder ? '<' : '>';
			// 1. get reference data
			synchronized (DBHelper.mSyncLock) {
				SQLiteDatabase db = mDBHelper.getReadableDatabase();
				// The reference must exist under the same tsid; if it is missing, an empty list is
				// returned rather than the newest page.
				JSONObject ref_item = fetchOne(db, reference_mid, nPid);
				if (ref_item == null) {
					db.close();
					return rs;
				}
				// The time column is compared with the reference's "ctime", which insertItem also
				// stored as time. Because the order is DESC in both directions, with times 1 to
				// 10, reference 5 and nLimit 2, doOlder true gives 4 and 3, while doOlder false
				// gives 10 and 9, not 6 and 7. The reference row itself is excluded by the strict
				// comparison.
				Cursor c = db.query(/* table: */"thread",
				/* columns */new String[] { "msg" },
				/* selection */"tsid=? and time" + (char) operator + "?",
				/* selection args */new String[] { String.valueOf(nPid), ref_item.optString("ctime") },
				/* group */null,
				/* having */null,
				/* order by */"time DESC",
				/* limit */"0, " + nLimit);
				if (c.moveToFirst())
					do {
						String msg = c.getString(0);
						JSONObject item = JSONParser.parseFromString(msg);
						if (item != null && item.length() > 0) {
							rs.add(item);
						}
					} while (c.moveToNext());
				c.close();
				db.close();
			}
		}
		return rs;
	}

	/**
	 * 根据pid获取mid裁剪点
	 * 
	 * @param nPid
	 *            pid
	 * @return mid裁剪点
	 */
	public String fetchMaxMid(int nPid) {
		// The loop keeps the value of the last row the cursor returns, and there is no ORDER BY.
		// It stays null when the tsid has no row.
		String result = null;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			Cursor c = db.query("maxmid", new String[] { "max_mid" }, "tsid=?", new String[] { String.valueOf(nPid) },
					null, null, null);
			if (c.moveToFirst())
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			c.close();
			db.close();

			return result;
		}
	}

	/**
	 * 更新mid裁剪点
	 * 
	 * @param nPid
	 *            pid
	 * @param nMid
	 *            新mid
	 * @return 是否更新成功
	 */
	public long updateMaxMid(int nPid, String nMid) {
		// An empty or null mid returns -1 without touching the database. A logged SQLiteException
		// leaves the result at 0.
		long rs = 0;
		if (nMid == null || nMid.length() == 0)
			return -1;

		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			try {
				ContentValues values = new ContentValues();
				values.put("tsid", nPid);
				values.put("max_mid", nMid);
				String whereClause = "tsid=?";
				String[] whereArgs = { String.valueOf(nPid) };
				// update returns the number of rows changed, which is 0 when this tsid has no
				// maxmid row yet; it never creates one, while insertMaxMid does.
				rs = db.update("maxmid", values, whereClause, whereArgs);
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();

			return rs;
		}
	}

	/**
	 * 插入mid裁剪点
	 * 
	 * @param nPid
	 *            pid
	 * @param nMid
	 *            mid
	 * @return 是否插入成功
	 */
	public long insertMaxMid(int nPid, String nMid) {
		// insertMaxMid returns the new row id, or -1 for an empty mid; 0 is returned when a
		// SQLiteException was logged. It does not check for an existing row for the tsid.
		long rs = 0;
		if (nMid == null || nMid.length() == 0)
			return -1;

		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			try {
				ContentValues values = new ContentValues();
				values.put("tsid", nPid);
				values.put("max_mid", nMid);
				rs = db.insert("maxmid", null, values);
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();

			return rs;
		}
	}

	/**
	 * 插入消息
	 * 
	 * @param obj
	 *            json object,需要包含mid,ctime,tsid三个键值对
	 * @param iscache
	 *            是否本地缓存消息
	 * @return 消息表中_id
	 */
	public long insertItem(JSONObject obj, boolean iscache) {
		// This returns -1 for a null or empty object, 0 after a logged SQLiteException, and
		// otherwise the value of the private insertItem.
		long result = 0;
		if (obj == null || obj.length() == 0)
			return -1;

		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				result = insertItem(db, obj, iscache);
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();
			return result;
		}
	}

	/**
	 * 插入消息
	 * 
	 * @param li
	 *            list of json object
	 * @param iscache
	 *            是否本地缓存消息
	 * @return 插入个数
	 */
	public int insert(List<JSONObject> li, boolean iscache) {
		// Each object is inserted on the same open database without a transaction, so one failing
		// item is logged and the rest still go in. Only results of 0 or more are counted.
		int iAffected = 0;
		if (li == null || li.size() == 0)
			return 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			for (JSONObject obj : li) {
				try {
					long rs = insertItem(db, obj, iscache);
					if (rs >= 0)
						iAffected++;
				} catch (SQLiteException e) {
					KLog.e("", e.getMessage() + "", e);
				}
			}
			db.close();
		}
		return iAffected;
	}

	/**
	 * 插入消息(at me)
	 * 
	 * @param li
	 *            list of json object
	 * @param uid
	 *            uid
	 * @param iscache
	 *            是否本地缓存消息
	 * @return 插入个数
	 */
	public int insert(List<JSONObject> li, String uid, boolean iscache) {
		// Same as the thread batch insert, but into "atme", with every row tagged by the given
		// uid.
		int iAffected = 0;
		if (li == null || li.size() == 0)
			return 0;

		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			for (JSONObject obj : li) {
				try {
					long rs = insertItem(db, obj, uid, iscache);
					if (rs >= 0)
						iAffected++;
				} catch (SQLiteException e) {
					KLog.e("", e.getMessage() + "", e);
				}
			}
			db.close();
		}
		return iAffected;
	}

	/**
	 * 删除消息(删除pid下该条消息)
	 * 
	 * @param nID
	 *            pid
	 * @param mid
	 * @return 是否删除了一条消息
	 */
	public boolean deleteItem(int nID, String mid) {
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int rows = 0;
			try {
				// If a null mid were passed, it would be bound as-is.
				rows = db.delete("thread", "tsid=? and mid=?", new String[] { String.valueOf(nID), mid });
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();
			// The result is true only when exactly one row went. If two rows share the same tsid
			// and mid, both are deleted but false is returned.
			return rows == 1;
		}
	}

	/**
	 * 删除消息(删除所有缓存的消息)
	 * 
	 * @return 删除个数
	 */
	public int deleteCaches() {
		int rows = 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// This clears cached rows for every tsid at once; rows with iscache false stay.
				rows = db.delete("thread", "iscache=?", new String[] { "1" });
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();
		}
		return rows;
	}

	public int deleteAtMeCaches() {
		int rows = 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// This clears cached rows in "atme" for every uid.
				rows = db.delete("atme", "iscache=?", new String[] { "1" });
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();
		}
		return rows;
	}

	/**
	 * 删除消息(删除某pid下所有记录)
	 * 
	 * @param pid
	 * @return 删除个数
	 */
	public int deleteAll(int pid) {
		int rows = 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// This removes every row of the tsid, cached or not; its "maxmid" row is left
				// alone.
				rows = db.delete("thread", "tsid=?", new String[] { String.valueOf(pid) });
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();
		}
		return rows;
	}

	/**
	 * 删除消息(at me)
	 * 
	 * @return 删除个数
	 */
	public int deleteAllAtMe() {
		int rows = 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// A where clause of "1" is true for every row, so the whole "atme" table is
				// emptied and the count of removed rows is returned.
				rows = db.delete("atme", "1", null);
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage() + "", e);
			}
			db.close();
		}
		return rows;
	}

	/**
	 * 插入消息
	 * 
	 * @param db
	 * @param obj
	 *            json object,需要包含mid,ctime,tsid三个键值对
	 * @param iscache
	 *            是否本地缓存消息
	 */
	private long insertItem(SQLiteDatabase db, JSONObject obj, boolean iscache) {
		// Missing keys fall back to optString's "" and optLong's 0, so an object without ctime is
		// stored with time 0 and sorts as oldest. SQLiteException is not caught here; the public
		// callers catch it, and the insert result is returned unchanged.
		long rs = 0;
		if (obj == null || obj.length() == 0)
			return -1;

		ContentValues values = new ContentValues();
		values.put("mid", obj.optString("mid"));
		values.put("time", obj.optLong("ctime"));
		values.put("msg", obj.toString());
		values.put("tsid", obj.optString("tsid"));
		values.put("iscache", iscache);
		rs = db.insert("thread", null, values);

		return rs;
	}

	/**
	 * 插入消息(at me)
	 * 
	 * @param db
	 * @param obj
	 *            json object,需要包含mid,ctime,tsid三个键值对
	 * @param uid
	 *            uid
	 * @param iscache
	 *            是否本地缓存消息
	 */
	private long insertItem(SQLiteDatabase db, JSONObject obj, String uid, boolean iscache) {
		long rs = 0;
		if (obj == null || obj.length() == 0)
			return -1;

		ContentValues values = new ContentValues();
		// The uid column is what the uid-based fetch and fetchCacheCount select on.
		values.put("uid", uid);
		values.put("mid", obj.optString("mid"));
		values.put("time", obj.optLong("ctime"));
		values.put("msg", obj.toString());
		values.put("tsid", obj.optString("tsid"));
		values.put("iscache", iscache);
		rs = db.insert("atme", null, values);

		return rs;
	}

	/**
	 * This runs on the caller's open database and does not close it. The lock is re-entrant, so
	 * taking it again inside a caller that already holds it does not block. It returns the first
	 * matching row parsed, or null when there is none.
	 */
	private JSONObject fetchOne(SQLiteDatabase db, String mid, int nPid) {
		synchronized (DBHelper.mSyncLock) {
			JSONObject rs = null;
			Cursor c = db.query("thread", new String[] { "msg" }, "tsid=? and mid=?",
					new String[] { String.valueOf(nPid), mid }, null, null, null);
			if (c.moveToFirst()) {
				String msg = c.getString(0);
				rs = JSONParser.parseFromString(msg);
			}
			c.close();

			return rs;
		}
	}

	@Override
	public String toString() {
		return "";
	}

}
