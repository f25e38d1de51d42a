/*
 * Defines the shared SQLite schema: table and column name constants used by the adapters, a
 * process-wide singleton helper, and the create statement for each table. onCreate builds every
 * table on a fresh install, while onUpgrade brings older databases up to DB_VERSION one version
 * step at a time. mSyncLock is the monitor the adapters hold around each open, query and close, so
 * database work from different adapters runs one call at a time.
 */
package com.drarivik.zhuhai.k8.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	// 表名称
	public static final String THREAD_TABLE = "thread";
	public static final String MAXMID_TABLE = "maxmid";
	public static final String PROGRAM_TABLE = "program";
	public static final String ATME_TABLE = "atme";
	public static final String RECENT_TABLE = "recent";
	public static final String FAVORITE_TABLE ="favorite";
	public static final String COLLECTION_IMG_TABLE = "collection_img";
	public static final String VIDEO_CACHE_TABLE = "video_cache";
	public static final String VIDEO_CACHE_FRAGEMNT_TABLE = "video_cache_fragment";
    public static final String CATEGORY_TABLE = "category";
    
	// 列名称
	public static final String colId = "id";
	
	/**
	 * Several tables declare this column as DATE defaulting to CURRENT_DATE, but the category and
	 * collection adapters write epoch milliseconds or an entry's ctime into it, and queries sort
	 * on it.
	 */
	public static final String colTime = "time";
	public static final String colMsg = "msg";
	public static final String colMId = "mid";
	public static final String colTsid = "tsid";
	public static final String colMaxMid = "max_mid";
	public static final String colUid = "uid";
	
	public static final String colProgram = "program";
	public static final String colProgramCategory = "program_category";
	public static final String colSvrTime = "svrtime";
	
	public static final String colCid = "cid";
		
	public static final String colCacheFlag = "iscache";
	
	public static final String colChapter ="latest_chapter";
	
	public static final String colVideoId = "video_id";
	public static final String colName = "name";
	public static final String colURL = "url";
	public static final String colSrcTag = "src_tag";
	public static final String colIsSingle = "is_single";
	public static final String colTarget = "target";
	public static final String colStatus = "status";
	public static final String colIndex = "vindex";
	public static final String colDuration = "duration";
	public static final String colTotalSize = "total_size";
	
	/**
	 * category_type selects which cached document a category row holds; CategoryCacheAdapter uses
	 * 1 and 2, and the column default is 0.
	 */
	public static final String colCategory = "category";
	public static final String colType = "category_type";

	private static DBHelper mInstance;
	private static final String DB_NAME = "weikan_db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers, so each
	 * increase needs a matching step there.
	 */
	private static final int DB_VERSION = 6;
	
	/**
	 * Every adapter method shown synchronizes on this object before getting a database.
	 */
	public static final Object mSyncLock = new Object();

	/**
	 * Creates the helper on first use and returns the same instance afterwards; synchronized so
	 * two threads cannot construct two instances.
	 */
	public static synchronized DBHelper getInstance(final Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context);
		}
		return mInstance;
	}
	
	private DBHelper(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		createThreadTable(db);
		createMaxMIdTable(db);
		createProgramTable(db);
		createAtMeTable(db);
		createRecentTable(db);
		createCollectionImgTable(db);
		createVideoCacheTable(db);
		createVideoCacheFragmentTable(db);
        createCategoryTable(db);
        createFavoriteTable(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Databases older than version 4 drop the six original tables and are rebuilt through
		// onCreate; newer ones get only the steps they lack. For example, an upgrade from 4 to 6
		// runs the version 5 block and then the version 6 block, while 5 to 6 runs only the
		// second.
		if (oldVersion < 4) {
			db.execSQL("DROP TABLE IF EXISTS " + THREAD_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MAXMID_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PROGRAM_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ATME_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RECENT_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_TABLE);
			onCreate(db);
		} else {
			if (oldVersion < 5 && newVersion >= 5) {
				createVideoCacheTable(db);
				createVideoCacheFragmentTable(db);
				createCategoryTable(db);
			}
            if (oldVersion < 6 && newVersion >= 6) {
            	// The recent table is dropped and recreated with its current columns, discarding
            	// stored rows; the favorite table is first created at this step.
            	db.execSQL("DROP TABLE IF EXISTS " + RECENT_TABLE);
            	createRecentTable(db);
            	createFavoriteTable(db);
            }
		}
	}

	private void createThreadTable(final SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s DATE default CURRENT_DATE, %s TEXT, %s INTEGER, %s INTEGER DEFAULT 0)", 
				THREAD_TABLE, colId, colMsg, colTime, colMId, colTsid, colCacheFlag));
	}

	private void createMaxMIdTable(final SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL)",
				MAXMID_TABLE, colTsid, colMaxMid));
	}

	private void createProgramTable(final SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s DATE default CURRENT_DATE, %s INTEGER DEFAULT 1)",
				PROGRAM_TABLE, colId, colProgram, colSvrTime, colProgramCategory));
	}

	private void createAtMeTable(final SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s DATE default CURRENT_DATE, %s TEXT, %s INTEGER, %s INTEGER DEFAULT 0)", 
				ATME_TABLE, colId, colUid, colMsg, colTime, colMId, colTsid, colCacheFlag));
	}
	
	private void createRecentTable(final SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT NOT NULL, %s TEXT NOT NULL)", 
				RECENT_TABLE, colId, colCid, colTsid, colVideoId, colTime, colChapter));
	}
	
	private void createFavoriteTable(final SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT NOT NULL, %s TEXT NOT NULL)", 
				FAVORITE_TABLE, colId, colCid, colTsid, colTime, colChapter));
	}
	
	private void createCollectionImgTable(final SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s DATE default CURRENT_DATE )", 
				COLLECTION_IMG_TABLE, colId, colUid, colMsg, colTime));
	}
	
	private void createVideoCacheTable(final SQLiteDatabase db) {
	    // video_id is UNIQUE, so a second cache row for the same video fails to insert.
	    db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE NOT NULL, %s TEXT NOT NULL, " +
	    		"%s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s INTEGER default 0, %s INTEGER default 0, %s TEXT, %s DATE default CURRENT_DATE, %s INTEGER default 0 )", 
	            VIDEO_CACHE_TABLE, colId, colVideoId, colName, colURL, colTsid, colSrcTag, colIsSingle, colTotalSize, colTarget, colTime, colStatus));
	}

	private void createVideoCacheFragmentTable(final SQLiteDatabase db) {
	    // Each fragment row points to its video through video_id and carries a vindex position;
	    // url is UNIQUE, so each fragment URL can appear only once.
	    db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s INTEGER, " +
	                    "%s TEXT UNIQUE NOT NULL, %s TEXT NOT NULL, %s INTEGER default 0, %s INTEGER default 0, %s INTEGER default 0 )", 
	            VIDEO_CACHE_FRAGEMNT_TABLE, colId, colVideoId, colIndex, colURL, colTarget, 
	            colDuration, colTotalSize, colStatus));
	}
	
    private void createCategoryTable(final SQLiteDatabase db) {
        // category_type has no uniqueness constraint; CategoryCacheAdapter keeps one row per type
        // by updating before it inserts.
        db.execSQL(String.format("create table %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s INTEGER default 0, %s DATE default CURRENT_DATE)", CATEGORY_TABLE, colId, colCategory, colType, colTime));
    }
}
