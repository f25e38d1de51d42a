/*
 * Caches program lists in a single "program" table, one row per program holding its JSON text, an
 * integer program_category and a svrtime value. The wrappers pass category 1 for normal commend, 2
 * for all live, 3 for top, 4 for recent watch and 5 for favorite. All category methods funnel into
 * three private helpers: fetchPrograms reads one category in id order, insertProgram writes a row
 * on an open database, and deletePrograms clears a category. Fetch results are returned either as
 * a bare JSONArray or as an object with "list" and "svrtime" keys, the latter filled through a
 * KSvrTime holder that fetchPrograms writes into. Each database method runs under
 * DBHelper.mSyncLock and closes the database in a finally block.
 */
package com.drarivik.zhuhai.k8.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramAdapter {
	/**
	 * Key under which the program array is put in the returned objects.
	 */
	private static final String PARAM_LIST = "list";
	/**
	 * Key for the svrtime value read back with the rows.
	 */
	private static final String PARAM_SVRTIME = "svrtime";

	private DBHelper mDBHelper;

	public ProgramAdapter(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	/**
	 * The returned svrtime comes from the last row read, or stays 0, KSvrTime's default, when the
	 * category is empty.
	 */
	private JSONObject fetchNormalCommendProgram() throws JSONException {
		JSONObject jsData = new JSONObject();
		KSvrTime svrtime = new KSvrTime();
		JSONArray jaData = fetchNormalCommendProgram(svrtime);
		jsData.put(PARAM_SVRTIME, svrtime.value);
		jsData.put(PARAM_LIST, jaData);
		return jsData;
	}

	/**
	 * Returns {"svrtime": value from the last live row or 0, "list": the rows of category 2}.
	 */
	public JSONObject fetchAllLiveProgram() throws JSONException {
		JSONObject jsData = new JSONObject();
		KSvrTime svrtime = new KSvrTime();
		JSONArray jaData = fetchAllLiveProgram(svrtime);
		jsData.put(PARAM_SVRTIME, svrtime.value);
		jsData.put(PARAM_LIST, jaData);
		return jsData;
	}

	private JSONObject fetchTopProgram() throws JSONException {
		JSONObject jsData = new JSONObject();
		KSvrTime svrtime = new KSvrTime();
		JSONArray jaData = fetchTopProgram(svrtime);
		jsData.put(PARAM_SVRTIME, svrtime.value);
		jsData.put(PARAM_LIST, jaData);
		return jsData;
	}

	public JSONObject fetchRecentWatchProgram() throws JSONException {
		JSONObject jsData = new JSONObject();
		KSvrTime svrtime = new KSvrTime();
		JSONArray jaData = fetchRecentWatchProgram(svrtime);
		jsData.put(PARAM_SVRTIME, svrtime.value);
		jsData.put(PARAM_LIST, jaData);
		return jsData;
	}

	/**
	 * No svrtime key is put here, because for category 5 the svrtime column holds the new flag
	 * written by the favorite inserts.
	 */
	public JSONObject fetchFavoriteProgram() throws JSONException {
		JSONObject jsData = new JSONObject();
		KSvrTime svrtime = new KSvrTime();
		JSONArray jaData = fetchFavoriteProgram(svrtime);
		jsData.put(PARAM_LIST, jaData);
		return jsData;
	}

	/**
	 * Same favorite rows as fetchFavoriteProgram, without the wrapping object.
	 */
	public JSONArray fetchFavoriteArrayProgram() throws JSONException {
		KSvrTime svrtime = new KSvrTime();
		JSONArray jaData = fetchFavoriteProgram(svrtime);
		return jaData;
	}

	/********************************************************************************************/

	private JSONArray fetchNormalCommendProgram(KSvrTime svrtime) {
		// Each of these wrappers only fixes the category number passed to fetchPrograms.
		return fetchPrograms(1, svrtime);
	}

	private JSONArray fetchAllLiveProgram(KSvrTime svrtime) {
		return fetchPrograms(2, svrtime);
	}

	private JSONArray fetchTopProgram(KSvrTime svrtime) {
		return fetchPrograms(3, svrtime);
	}

	public JSONArray fetchRecentWatchProgram(KSvrTime svrtime) {
		return fetchPrograms(4, svrtime);
	}

	private JSONArray fetchFavoriteProgram(KSvrTime svrtime) {
		return fetchPrograms(5, svrtime);
	}

	/********************************************************************************************/

	private int insertNormalCommendPrograms(JSONArray data, Long svrtime) {
		// Null or empty input returns 0 without opening the database. There is no transaction: a
		// JSONException from getJSONObject stops the loop, but rows already inserted remain. The
		// finally closes the database even when another exception escapes. Rows are added to
		// category 1 without removing earlier ones.
		int iAffected = 0;
		if (data == null || data.length() == 0)
			return iAffected;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int index = 0;
			try {
				try {
					for (index = 0; index < data.length(); index++) {
						JSONObject obj = data.getJSONObject(index);
						long rs = insertProgram(db, obj, svrtime, 1);
						if (rs >= 0)
							iAffected++;
					}
				} catch (JSONException e) {
					KLog.e("", e.getMessage(), e);
				}
			} finally {
				db.close();
			}
		}
		return iAffected;
	}

	/**
	 * Same loop as the category 1 insert, writing into category 2.
	 */
	public int insertLivePrograms(JSONArray data, Long svrtime) {
		int iAffected = 0;
		if (data == null || data.length() == 0)
			return iAffected;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int index = 0;
			try {
				try {
					for (index = 0; index < data.length(); index++) {
						JSONObject obj = data.getJSONObject(index);
						long rs = insertProgram(db, obj, svrtime, 2);
						if (rs >= 0)
							iAffected++;
					}
				} catch (JSONException e) {
					KLog.e("", e.getMessage(), e);
				}
			} finally {
				db.close();
			}
		}
		return iAffected;
	}

	/**
	 * Same loop, writing into category 3.
	 */
	public int insertTopPrograms(JSONArray data, Long svrtime) {
		int iAffected = 0;
		if (data == null || data.length() == 0)
			return iAffected;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int index = 0;
			try {
				try {
					for (index = 0; index < data.length(); index++) {
						JSONObject obj = data.getJSONObject(index);
						long rs = insertProgram(db, obj, svrtime, 3);
						if (rs >= 0)
							iAffected++;
					}
				} catch (JSONException e) {
					KLog.e("", e.getMessage(), e);
				}
			} finally {
				db.close();
			}
		}
		return iAffected;
	}

	/**
	 * Same loop, writing into category 4.
	 */
	public int insertRecentWatchPrograms(JSONArray data, Long svrtime) {
		int iAffected = 0;
		if (data == null || data.length() == 0)
			return iAffected;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int index = 0;
			try {
				try {
					for (index = 0; index < data.length(); index++) {
						JSONObject obj = data.getJSONObject(index);
						long rs = insertProgram(db, obj, svrtime, 4);
						if (rs >= 0)
							iAffected++;
					}
				} catch (JSONException e) {
					KLog.e("", e.getMessage(), e);
				}
			} finally {
				db.close();
			}
		}
		return iAffected;
	}

	private int insertFavoritePrograms(JSONArray data, int isNew) {
		int iAffected = 0;
		if (data == null || data.length() == 0)
			return iAffected;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int index = 0;
			try {
				try {
					for (index = 0; index < data.length(); index++) {
						JSONObject obj = data.getJSONObject(index);
						// The isNew flag is widened to long and stored in the svrtime column,
						// which is why favorites carry no real server time.
						long rs = insertProgram(db, obj, (long) isNew, 5);
						if (rs >= 0)
							iAffected++;
					}
				} catch (JSONException e) {
					KLog.e("", e.getMessage(), e);
				}
			} finally {
				db.close();
			}
		}
		return iAffected;
	}

	/********************************************************************************************/

	public int deleteNormalCommendProgram() {
		return deletePrograms(1);
	}

	public int deleteAllLiveProgram() {
		return deletePrograms(2);
	}

	public int deleteTopProgram() {
		return deletePrograms(3);
	}

	public int deleteRecentWatchProgram() {
		return deletePrograms(4);
	}

	public int deleteFavoriteProgram() {
		return deletePrograms(5);
	}

	/**
	 * Removes only the recent-watch row whose stored text equals this object's toString.
	 */
	public int deleteRecentWatchProgramByObj(JSONObject jsPro) {
		return deleteProgram(jsPro, 4);
	}

	public int deleteFavProgramByObj(JSONObject jsPro) {
		return deleteProgram(jsPro, 5);
	}

	/**
	 * 通过事务操作更新收藏节目列表 通过"先删除,再插入"完成该功能
	 * 
	 * @param dataNew
	 *            标记为新的收藏节目
	 * @param dataOthers
	 *            其余收藏节目
	 * @return 影响行数
	 */
	public int updateFavoriteProgramByTransaction(JSONArray dataNew,
			JSONArray dataOthers) {
		// The favorite category is cleared, then dataNew rows are inserted with flag 1 and
		// dataOthers rows with flag 0, all in one transaction. A bad JSON item is logged and
		// skipped inside the transaction. A SQLiteException skips setTransactionSuccessful, so
		// endTransaction rolls back the delete and the inserts, yet the count reached so far is
		// still returned. A null array throws out of the method after the same rollback.
		int iAffected = 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("program", "program_category=?",
						new String[] { String.valueOf(5) });
				int iInsert = 0;
				for (iInsert = 0; iInsert < dataNew.length(); iInsert++) {
					try {
						JSONObject obj = dataNew.getJSONObject(iInsert);
						long rs = insertProgram(db, obj, (long) 1,
								5);// 1:新
						if (rs >= 0)
							iAffected++;
					} catch (JSONException e) {
						KLog.e("", e.getMessage(), e);
					}
				}
				for (iInsert = 0; iInsert < dataOthers.length(); iInsert++) {
					try {
						JSONObject obj = dataOthers.getJSONObject(iInsert);
						long rs = insertProgram(db, obj, (long) 0,
								5);// 0:非新
						if (rs >= 0)
							iAffected++;
					} catch (JSONException e) {
						KLog.e("", e.getMessage(), e);
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage(), e);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return iAffected;
	}

	/********************************************************************************************/

	private int deleteProgram(JSONObject jsPro, int nCategory) {
		// The result is -1 for null or empty input and 0 after a logged error. The match is on the
		// exact text of the JSON, so an object whose keys serialize in another order or with other
		// escaping deletes nothing.
		int iAffected = -1;
		if (jsPro == null || jsPro.length() == 0)
			return iAffected;
		iAffected = 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				iAffected = db.delete("program", "program_category=? and "
						+ "program =? ", new String[] { String.valueOf(nCategory), jsPro.toString() });
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return iAffected;
	}

	/**
	 * svrtime.value is overwritten on every row, so it ends with the last row's value and is
	 * unchanged when there are no rows. Any exception is printed and swallowed, returning the
	 * programs collected up to that point.
	 */
	private JSONArray fetchPrograms(int category, KSvrTime svrtime) throws SQLiteException {
		JSONArray ja = new JSONArray();
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			try {
				String sql = String.format("select %s, %s from %s where %s = ? order by %s", "program",
						"svrtime", "program", "program_category",
						"id");
				Cursor c = db.rawQuery(sql, new String[] { String.valueOf(category) });
				if (c.moveToFirst())
					do {
						String program = c.getString(0);
						svrtime.value = c.getLong(1);
						JSONObject obj = JSONParser.parseFromString(program);
						if (obj != null && obj.length() > 0)
							ja.put(obj);
					} while (c.moveToNext());
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return ja;
	}

	/**
	 * Empty objects give -1 without inserting. Otherwise the result is db.insert's row id, or -1
	 * on failure, which the batch loops leave out of their counts.
	 */
	private long insertProgram(SQLiteDatabase db, JSONObject obj, Long svrtime, int program_category) {
		long rs = -1;
		if (obj == null || obj.length() == 0)
			return rs;
		ContentValues values = new ContentValues();
		values.put("program", obj.toString());
		values.put("program_category", program_category);
		values.put("svrtime", svrtime);
		rs = db.insert("program", null, values);
		return rs;
	}

	/**
	 * Deletes every row of the category and returns how many went, or 0 after a logged error.
	 */
	private int deletePrograms(int category) {
		int iAffected = 0;
		synchronized (DBHelper.mSyncLock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				iAffected = db.delete("program", "program_category=?", new String[] { String
						.valueOf(category) });
			} catch (SQLiteException e) {
				KLog.e("", e.getMessage(), e);
			} finally {
				db.close();
			}
		}
		return iAffected;
	}

	/**
	 * Mutable holder that lets fetchPrograms return the JSONArray and still hand back the svrtime
	 * it read.
	 */
	public static class KSvrTime {
		public long value;

		public KSvrTime() {
		}

		public KSvrTime(long value) {
			this.value = value;
		}
	}

}
