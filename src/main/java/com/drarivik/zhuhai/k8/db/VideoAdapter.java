/*
 * Keeps the video download cache in two SQLite tables: one row per video in video_cache, and one
 * row per piece in video_cache_fragment, where a piece is keyed by video_id plus vindex. Reads run
 * a query, turn each cursor row into a JSONObject and collect the objects in a JSONArray; the
 * status and tsid listings differ only in the SQL and bind arguments they hand to the shared
 * reader fetchVideosWithSQL. Writes fill ContentValues for insert, update or delete calls and
 * return a row id or a row count. Every database access holds the DBHelper.mSyncLock monitor,
 * opens the database from the shared DBHelper and closes it again before the lock is released. New
 * videos and pieces always start in the DOWNSTATUS.WAIT state.
 */
package com.drarivik.zhuhai.k8.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.cache.video.DOWNSTATUS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the video and fragment cache tables, with JSON in place of a model class;
 * callers read fields by key, for example "size" for the total_size column and "vsl_tag" for the
 * src_tag column.
 */
public class VideoAdapter {
    private static final String TAG = "VideoAdapter";
    /**
     * Comes from DBHelper.getInstance, so every adapter built from a Context reaches the same
     * helper and the same lock.
     */
    private DBHelper mDBHelper;

    public VideoAdapter(Context context) {
        mDBHelper = DBHelper.getInstance(context);
    }

    /**
     * Passes -1 so that the negative branch of fetchVideosByTsId drops the tsid filter.
     */
    public JSONArray fetchAllVideos() {
        return fetchVideosByTsId(-1);
    }

    /**
     * Rows are sorted by the insertion time written by insertVideo, so the oldest entry comes
     * first; a tsid that matches no row yields an empty array, not null.
     */
    public JSONArray fetchVideosByTsId(int tsid) {
        String[] selectionArgs = {String.valueOf(tsid)};
        String sql = String.format("select * from %s where %s=? order by %s ASC",
                "video_cache", "tsid", "time");
        // A negative tsid selects all videos
        if (tsid < 0) {
            selectionArgs = null;
            sql = String.format("select * from %s where 1 order by %s ASC",
                    "video_cache", "time");
        }
        // selectionArgs must be null in the all-videos branch, because that SQL has no placeholder
        // to bind.
        return fetchVideosWithSQL(sql, selectionArgs);
    }

    /**
     * Only rows whose status equals DOWNSTATUS.SUCCESS are returned, oldest insertion first.
     */
    public JSONArray fetchCachedVideos() {
        String[] selectionArgs = {String.valueOf(DOWNSTATUS.SUCCESS)};
        String sql = String.format("select * from %s where %s=? order by %s ASC",
                "video_cache", "status", "time");

        return fetchVideosWithSQL(sql, selectionArgs);
    }

    /**
     * One IN query over DOWNLOADING, WAIT and PAUSE returns every unfinished but not failed video
     * as a single list ordered by insertion time, so a paused video keeps its place ahead of newer
     * waiting ones.
     */
    public JSONArray fetchWaitingVideos() {
        String[] selectionArgs = {String.valueOf(DOWNSTATUS.DOWNLOADING),String.valueOf(DOWNSTATUS.WAIT),String.valueOf(DOWNSTATUS.PAUSE)};
        String sql = String.format("select * from %s where %s in (?, ?, ?) order by %s ASC",
                "video_cache", "status", "time");

        return fetchVideosWithSQL(sql, selectionArgs);
    }
    
    /**
     * Returns only rows in the PAUSE_EXCEPTION state; fetchWaitingVideos does not include these
     * rows.
     */
    public JSONArray fetchWaitingExceptionVideos() {
        String[] selectionArgs = {String.valueOf(DOWNSTATUS.PAUSE_EXCEPTION)};
        String sql = String.format("select * from %s where %s=? order by %s ASC",
                "video_cache", "status", "time");

        return fetchVideosWithSQL(sql, selectionArgs);
    }
    
    /**
     * Returns the rows marked DOWNLOADING, which are a subset of what fetchWaitingVideos returns.
     */
    public JSONArray fetchDownloadingVideos() {
        String[] selectionArgs = {String.valueOf(DOWNSTATUS.DOWNLOADING)};
        String sql = String.format("select * from %s where %s=? order by %s ASC",
                "video_cache", "status", "time");

        return fetchVideosWithSQL(sql, selectionArgs);
    }
    
    /**
     * Returns rows in the FAILED state, oldest first, in the same JSON shape as the other
     * listings.
     */
    public JSONArray fetchFailedVideos() {
        String[] selectionArgs = {String.valueOf(DOWNSTATUS.FAILED)};
        String sql = String.format("select * from %s where %s=? order by %s ASC",
                "video_cache", "status", "time");

        return fetchVideosWithSQL(sql, selectionArgs);
    }
    
    /**
     * Returns null when no row has this video_id; when several rows match, only the first is read.
     * The keys match those built by fetchVideosWithSQL.
     */
    public JSONObject queryVideoById(String video_id) {
        JSONObject obj = null;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            // String.valueOf turns a null id into the text "null", so a null argument only matches
            // a row whose video_id is that literal text.
            String[] selectionArgs = {String.valueOf(video_id)};
            String sql = String.format("select * from %s where %s=?",
                    "video_cache", "video_id");
            Cursor c = db.rawQuery(sql, selectionArgs);

            // moveToFirst is false for an empty result, so obj stays null and the caller gets null
            // back.
            if (c.moveToFirst()) {
                String _video_id = c.getString(c.getColumnIndexOrThrow("video_id"));
                int _tsid = c.getInt(c.getColumnIndexOrThrow("tsid"));
                String name = c.getString(c.getColumnIndex("name"));
                String url = c.getString(c.getColumnIndex("url"));
                String vslTag = c.getString(c.getColumnIndex("src_tag"));
                String target = c.getString(c.getColumnIndex("target"));
                long size = c.getLong(c.getColumnIndex("total_size"));
                int status = c.getInt(c.getColumnIndex("status"));
                // Any nonzero stored value reads as true; for example, 1 maps to true and 0 maps
                // to false.
                boolean is_single = 0 == c.getInt(c.getColumnIndex("is_single")) ? false : true;
                obj = new JSONObject();
                try {
                    obj.put("video_id", _video_id);
                    obj.put("tsid", _tsid);
                    obj.put("name", name);
                    obj.put("url", url);
                    obj.put("vsl_tag", vslTag);
                    obj.put("target", target);
                    obj.put("size", size);
                    obj.put("status", status);
                    obj.put("is_single", is_single);
                } catch (JSONException je) {
                    KLog.e(TAG, "queryVideoById: " + video_id + " Error", je);
                }
            }
            c.close();
            db.close();
        }
        return obj;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; it returns
     * 0 if an SQLiteException is caught first. total_size is not written here and is set later
     * through updateVideoInfo or updateVideoSize.
     */
    public long insertVideo(String video_id, String url, String vslTag, String name, String target, int tsid) {
        long row_id = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("video_id", video_id);
                values.put("url", url);
                values.put("name", name);
                values.put("tsid", tsid);
                values.put("src_tag", vslTag);
                values.put("target", target);
                // A null tag or the tag "link" marks the video as a single file (1); any other
                // non-null tag stores 0, and updateVideoPartState can change this later.
                values.put("is_single", vslTag == null || "link".equals(vslTag) ? 1 : 0);
                // This wall-clock timestamp is the sort key for every video listing, so rows come
                // back in the order they were queued.
                values.put("time", System.currentTimeMillis());
                values.put("status", DOWNSTATUS.WAIT);
                row_id = db.insert("video_cache", null, values);
            } catch (SQLiteException e) {
                KLog.e(TAG, "Insert to Table: " + "video_cache" + " Error", e);
            } finally {
                // Closing in finally releases the database even when the insert throws, before the
                // monitor is given up.
                db.close();
            }
        }
        return row_id;
    }

    /**
     * Writes size, part state and status in one UPDATE, so a reader never sees one of them changed
     * without the other two. Returns the number of rows changed: 0 when the id matches nothing or
     * an SQLiteException is caught.
     */
    public int updateVideoInfo(String video_id, long totalSize,  boolean isSingle, int status) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("total_size", totalSize);
                values.put("is_single", isSingle ? 1 : 0);
                values.put("status", status);
                String whereClause = "video_id=?";
                String[] whereArgs = {String.valueOf(video_id)};
                // Every row whose video_id matches is updated; the count shows how many that was.
                row_count = db.update("video_cache", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " + "video_cache" + " for video_id: " + video_id + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" + "video_cache" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Changes only total_size and leaves status and is_single as they are; returns the affected
     * row count, or 0 on no match or error.
     */
    public int updateVideoSize(String video_id, long total_size) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("total_size", total_size);
                String whereClause = "video_id=?";
                String[] whereArgs = {String.valueOf(video_id)};
                row_count = db.update("video_cache", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " + "video_cache" + " for video_id: " + video_id + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" + "video_cache" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Rewrites only is_single, as 1 for true and 0 for false, replacing the value insertVideo
     * derived from the source tag.
     */
    public int updateVideoPartState(String video_id, boolean is_single) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("is_single", is_single ? 1 : 0);
                String whereClause = "video_id=?";
                String[] whereArgs = {String.valueOf(video_id)};
                row_count = db.update("video_cache", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " + "video_cache" + " for video_id: " + video_id + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" + "video_cache" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Moves a video to a new DOWNSTATUS value without touching size; this status is what the
     * listing methods filter on, so it decides which list the video appears in next.
     */
    public int updateVideoStatus(String video_id, int status) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("status", status);
                String whereClause = "video_id=?";
                String[] whereArgs = {String.valueOf(video_id)};
                row_count = db.update("video_cache", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " + "video_cache" + " for video_id: " + video_id + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" + "video_cache" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Returns the pieces of one video in ascending vindex order, with total_size exposed as
     * "size"; a video with no pieces gives an empty array.
     */
    public JSONArray fetchFragmentsByVideoId(String video_id) {
        JSONArray rs = new JSONArray();
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            String sql = String.format("select * from %s where %s=? order by %s ASC",
                    "video_cache_fragment", "video_id", "vindex");
            Cursor c = db.rawQuery(sql, new String[]{String.valueOf(video_id)});

            // The do-while runs once per row after moveToFirst succeeds, so the first row is not
            // skipped.
            if (c.moveToFirst()) {
                do {
                    String _video_id = c.getString(c.getColumnIndexOrThrow("video_id"));
                    int vindex = c.getInt(c.getColumnIndexOrThrow("vindex"));
                    String url = c.getString(c.getColumnIndex("url"));
                    String target = c.getString(c.getColumnIndex("target"));
                    long duration = c.getLong(c.getColumnIndex("duration"));
                    long total_size = c.getLong(c.getColumnIndex("total_size"));
                    int status = c.getInt(c.getColumnIndex("status"));


                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("video_id", _video_id);
                        obj.put("vindex", vindex);
                        obj.put("url", url);
                        obj.put("target", target);
                        obj.put("duration", duration);
                        obj.put("size", total_size);
                        obj.put("status", status);

                        rs.put(obj);
                    } catch (JSONException je) {
                        KLog.e(TAG, "fetchFragmentsByVideoId: " + video_id + " Error", je);
                    }
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        }
        return rs;
    }

    /**
     * Sorting only by vindex mixes the pieces of different videos; for videos A and B the order
     * could be A0, B0, A1, B1, so callers must group them by video_id themselves.
     */
    public JSONArray fetchAllFragments() {
        JSONArray rs = new JSONArray();
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            String sql = String.format("select * from %s order by %s ASC",
                    "video_cache_fragment", "vindex");
            // The empty argument array matches the query, which has no placeholders.
            Cursor c = db.rawQuery(sql, new String[]{});

            if (c.moveToFirst()) {
                do {
                    String _video_id = c.getString(c.getColumnIndexOrThrow("video_id"));
                    int vindex = c.getInt(c.getColumnIndexOrThrow("vindex"));
                    String url = c.getString(c.getColumnIndex("url"));
                    String target = c.getString(c.getColumnIndex("target"));
                    long duration = c.getLong(c.getColumnIndex("duration"));
                    long total_size = c.getLong(c.getColumnIndex("total_size"));
                    int status = c.getInt(c.getColumnIndex("status"));


                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("video_id", _video_id);
                        obj.put("vindex", vindex);
                        obj.put("url", url);
                        obj.put("target", target);
                        obj.put("duration", duration);
                        obj.put("size", total_size);
                        obj.put("status", status);

                        rs.put(obj);
                    } catch (JSONException je) {
                        KLog.e(TAG, "fetchAllFragments: " + " Error", je);
                    }
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        }

        return rs;
    }

    /**
     * Inserts one piece in WAIT state and returns its row id: -1 if SQLite rejects the row, 0 if
     * an SQLiteException is caught. total_size stays unset until updateFragmentInfo or
     * updateFragmentSize writes it.
     */
    public long insertFragment(String video_id, int vindex, String url, String target, long duration) {
        long row_id = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("video_id", video_id);
                values.put("vindex", vindex);
                values.put("url", url);
                values.put("target", target);
                values.put("duration", duration);
                values.put("status", DOWNSTATUS.WAIT);

                row_id = db.insert("video_cache_fragment", null, values);
            } catch (SQLiteException e) {
                KLog.e(TAG, "Insert Fragment to Table: " + "video_cache_fragment" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_id;
    }

    /**
     * Each element of fragments must be an object with vindex, url, target and duration; missing
     * keys fall back to the opt defaults, 0 or an empty string. The video_id argument overrides
     * any id inside the objects.
     */
    public int insertFragments(String video_id, JSONArray fragments) {
        int count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // All inserts run in one transaction, so the batch is committed once at the end rather
            // than one commit per row.
            db.beginTransaction();
            try {
                for (int index = 0; index < fragments.length(); ++index) {
                    JSONObject fragment = fragments.optJSONObject(index);
                    ContentValues values = new ContentValues();
                    values.put("video_id", video_id);
                    values.put("vindex", fragment.optInt("vindex"));
                    values.put("url", fragment.optString("url"));
                    values.put("target", fragment.optString("target"));
                    values.put("duration", fragment.optLong("duration"));
                    values.put("status", DOWNSTATUS.WAIT);
                    // SQLiteDatabase.insert reports a rejected row as -1 without throwing, so the
                    // loop keeps going and count only includes rows that got an id.
                    long rowID = db.insert("video_cache_fragment", null, values);
                    if (rowID >= 0) {
                        ++count;
                    }
                }
                // This line is reached only if the loop finished without an SQLiteException;
                // otherwise endTransaction rolls back the whole batch.
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                KLog.e(TAG, "Insert Fragments to Table: " + "video_cache_fragment" + " Error", e);
            } finally {
                // endTransaction must come before close, because it commits or rolls back the open
                // transaction on this connection.
                db.endTransaction();
                db.close();
            }
        }
        return count;
    }

    /**
     * A piece is found by the pair video_id and vindex; size and status are written together.
     * Returns the number of matching rows, or 0 on no match or SQLiteException.
     */
    public int updateFragmentInfo(String video_id, int vindex, long totalSize, int status) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("total_size", totalSize);
                values.put("status", status);
                // The format call only fills in column names; the values are still bound through
                // the two placeholders.
                String whereClause = String.format("%s=? and %s=?", "video_id", "vindex");
                String[] whereArgs = {video_id, String.valueOf(vindex)};
                row_count = db.update("video_cache_fragment", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " +  "video_cache_fragment" + " for video_id: " + video_id + " vindex: " + vindex + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" +  "video_cache_fragment" + " for video_id: "+ video_id + " vindex: " + vindex + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Changes only total_size of the piece identified by video_id and vindex, and leaves its
     * status as it is.
     */
    public int updateFragmentSize(String video_id, int vindex, long totalSize) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("total_size", totalSize);
                String whereClause = String.format("%s=? and %s=?", "video_id", "vindex");
                String[] whereArgs = {video_id, String.valueOf(vindex)};
                row_count = db.update("video_cache_fragment", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " +  "video_cache_fragment" + " for video_id: " + video_id + " vindex: " + vindex + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" +  "video_cache_fragment" + " for video_id: "+ video_id + " vindex: " + vindex + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Changes only the status of one piece; the video's own status in video_cache is updated
     * separately through updateVideoStatus.
     */
    public int updateFragmentStatus(String video_id, int vindex, int status) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("status", status);

                String whereClause = String.format("%s=? and %s=?", "video_id", "vindex");
                String[] whereArgs = {video_id, String.valueOf(vindex)};
                row_count = db.update("video_cache_fragment", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " +  "video_cache_fragment" + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" +  "video_cache_fragment" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Replaces the source URL and the status of one piece in a single UPDATE, so the new URL and
     * its state are stored together.
     */
    public int updateFragmentUrlAStatus(String video_id, int vindex, String url, int status) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("status", status);
                values.put("url", url);

                String whereClause = String.format("%s=? and %s=?", "video_id", "vindex");
                String[] whereArgs = {video_id, String.valueOf(vindex)};
                row_count = db.update("video_cache_fragment", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " +  "video_cache_fragment" + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" +  "video_cache_fragment" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Replaces only the URL of one piece and keeps its status, so a piece that is waiting or
     * paused stays in that state.
     */
    public int updateFragmentUrl(String video_id, int vindex, String url) {
        int row_count = 0;
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("url", url);

                String whereClause = String.format("%s=? and %s=?", "video_id", "vindex");
                String[] whereArgs = {video_id, String.valueOf(vindex)};
                row_count = db.update("video_cache_fragment", values, whereClause, whereArgs);
                KLog.i(TAG, "Update " +  "video_cache_fragment" + " with values: " + values.toString());
            } catch (SQLiteException e) {
                KLog.e(TAG, "Update Table" +  "video_cache_fragment" + " Error", e);
            } finally {
                db.close();
            }
        }
        return row_count;
    }

    /**
     * Deletes the video row and all of its pieces in one transaction, so either both deletions are
     * committed or neither is.
     */
    public int deleteVideo(String video_id) {
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                String whereClause = String.format("%s=?", "video_id");
                String[] whereArgs = {video_id};
                db.delete("video_cache", whereClause, whereArgs);
                // The same where clause and arguments work for both tables because each has a
                // video_id column.
                db.delete("video_cache_fragment", whereClause, whereArgs);
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                KLog.e(TAG, String.format("Delete Video %s from table Error", video_id), e);
                // A return inside catch still runs the finally block, so the transaction is ended
                // and the database closed on this path too.
                return 0;
            } finally {
                db.endTransaction();
                db.close();
            }
        }
        // The deleted row counts are not captured, so the method returns 0 whether or not anything
        // was deleted.
        return 0;
    }
    
    /**
     * Shared reader for all video listings: runs the given SQL with its bind arguments under the
     * lock and maps every row to the same keys as queryVideoById. It returns an empty array when
     * nothing matches.
     */
    private JSONArray fetchVideosWithSQL(String sql, String[] selectionArgs) {
        JSONArray rs = new JSONArray();
        synchronized (DBHelper.mSyncLock) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            // rawQuery accepts null selectionArgs, which the all-videos query in fetchVideosByTsId
            // relies on.
            Cursor c = db.rawQuery(sql, selectionArgs);

            if (c.moveToFirst()) {
                do {
                    // video_id and tsid are looked up with getColumnIndexOrThrow, so a result set
                    // without these columns throws here; the other columns use getColumnIndex.
                    String video_id = c.getString(c.getColumnIndexOrThrow("video_id"));
                    int _tsid = c.getInt(c.getColumnIndexOrThrow("tsid"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String url = c.getString(c.getColumnIndex("url"));
                    String vslTag = c.getString(c.getColumnIndex("src_tag"));
                    String target = c.getString(c.getColumnIndex("target"));
                    long size = c.getLong(c.getColumnIndex("total_size"));
                    int status = c.getInt(c.getColumnIndex("status"));
                    boolean is_single = 0 == c.getInt(c.getColumnIndex("is_single")) ? false : true;

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("video_id", video_id);
                        obj.put("tsid", _tsid);
                        obj.put("name", name);
                        obj.put("url", url);
                        obj.put("vsl_tag", vslTag);
                        obj.put("target", target);
                        obj.put("size", size);
                        obj.put("status", status);
                        obj.put("is_single", is_single);

                        rs.put(obj);
                    } catch (JSONException je) {
                        // The log text names fetchCachedVideos, but the same message is written
                        // for a failed row in every listing that uses this reader.
                        KLog.e(TAG, "fetchCachedVideos Error", je);
                    }
                } while (c.moveToNext());
            }
            // The cursor is closed before the database, and both are closed while the lock is
            // still held.
            c.close();
            db.close();
        }

        return rs;
    }
}
