/*
 * Keeps a downloadable parser jar for each video source type up to date and loads a parser class
 * from it at runtime. getSpecialParser first calls downloadJarIfNeed, which compares the CRC that
 * the server preferences announce against the CRC recorded in the config preferences and against
 * the jar file on disk. The jar is downloaded again only when these disagree. The config
 * preferences are updated only after a download passes the CRC check. The verified jar is then
 * opened with a DexClassLoader, and a parser is instantiated by a class name built from the type.
 */
package com.drarivik.zhuhai.k8.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.android.common.hash.CRC32;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.media.videosrc.IParser;

import dalvik.system.DexClassLoader;

import java.io.File;

public class VideoJarsManager {

  private static final String TAG = "VideoJarsManager";
  
  /**
   * Lazily created on the first getInstance call.
   */
  private static VideoJarsManager mInstance = null;

  public static final VideoJarsManager getInstance() {
    if(mInstance == null) {
      mInstance = new VideoJarsManager();
    }
    return mInstance;
  }
  
  private VideoJarsManager() {
    
  }
  
  /**
   * Returns 0 when the jar is current or was freshly verified, -2 when the last download failed
   * the CRC check, and -3 when the last HTTP download failed.
   */
  public int downloadJarIfNeed(Context context, String type) {
    int error_code = 0;
    // check, and update from server.
    String new_targetCrc = null;
    String new_url = null;
    int new_version = 0;
    SharedPreferences server_pref = _getServerPref(context);
    new_targetCrc = server_pref.getString(String.format("video_%s_jar_target_crc", type), null);
    new_url = server_pref.getString(String.format("video_%s_jar_url", type), null);
    new_version = server_pref.getInt(String.format("video_%s_jar_ver", type), 0);
    // local info.
    SharedPreferences config_pref = _getConfigPref(context);
    String old_targetCrc = config_pref.getString(String.format("video_%s_jar_target_crc", type), null);
    String jar_path = String.format("wk_media_%s_parser.jar", type);
    File jarFile = new File(context.getDir("libs", 0), jar_path);
    // Fast path: the stored and announced CRCs agree case-insensitively, and the file's actual CRC
    // matches the stored one exactly, so nothing is downloaded.
    if (old_targetCrc != null
        && new_targetCrc != null
        && old_targetCrc.equalsIgnoreCase(new_targetCrc) 
        && jarFile.exists()) {
      String file_crc = CRC32.genCrcFromFile(jarFile);
      if (old_targetCrc.equals(file_crc)) {
        return error_code;
      }
    }

    // When the server has no CRC or URL, a local jar whose CRC still matches the stored value is
    // kept instead of being deleted.
    if ((new_targetCrc == null || new_url == null) && jarFile.exists()
        && old_targetCrc != null
        && old_targetCrc.equalsIgnoreCase(CRC32.genCrcFromFile(jarFile))) {
      return error_code;
    }

    // Any remaining local jar is stale or corrupt and is removed before downloading.
    if (jarFile.exists()) {
      jarFile.delete();
    }

    int retryCount = 0;
    boolean downloadSuccess = false;
    // Up to five attempts are made, because retryCount runs 0 through 4 and the loop stops once it
    // reaches 5.
    while (!downloadSuccess) {
      if (retryCount > 4) {
        break;
      }
      int errorCode = DownloadManager.httpGetMethodDownload(new_url, jarFile, null, null);
      if (0 == errorCode) {
        String crc = CRC32.genCrcFromFile(jarFile);
        boolean bCrcCheckOk = false;
        if (null != crc) {
          // A CRC is accepted only if it is 8 characters long and matches the announced CRC,
          // ignoring case.
          if (crc.length() == 8) {
            if (null != new_targetCrc) {
              if (crc.equalsIgnoreCase(new_targetCrc)) {
                bCrcCheckOk = true;
              }
            }
          }
        }
        if (bCrcCheckOk) {
          downloadSuccess = true;
          error_code = 0;
          // update the config shared pref.
          {
            // The config is written only after a verified download, so the fast path on the next
            // call trusts only checked files.
            SharedPreferences.Editor editor = config_pref.edit();
            editor.putString(String.format("video_%s_jar_target_crc", type), new_targetCrc);
            editor.putInt(String.format("video_%s_jar_ver", type), new_version);
            editor.putLong(String.format("video_%s_jar_latest_time", type), System.currentTimeMillis());
            editor.commit();
          }
        } else {
          retryCount++;
          sleep(500);
          error_code = -2;
        }
      } else {
        retryCount++;
        sleep(500);
        error_code = -3;
      }
    }
    return error_code;
  }

  public IParser getSpecialParser(Context context, String type) {
    IParser parser = null;

    File jar_target = context.getDir("libs", 0);
    String jar_path = String.format("wk_media_%s_parser.jar", type);
    File jar = new File(jar_target, jar_path);
    // Any nonzero result from downloadJarIfNeed means no usable jar, so no class loading is
    // attempted.
    int error_code = downloadJarIfNeed(context, type);

    if (0 != error_code)
      return null;

    // load the jar, create the object.
    if (jar.exists()) {

      File dexPath = context.getDir("dex", 0);

      // Clears the previous optimized dex output so the loader works from the jar that is
      // currently on disk.
      for (File f : dexPath.listFiles()) {
        f.delete();
      }

      DexClassLoader dcl = new DexClassLoader(jar.toString(), dexPath.getAbsolutePath(), jar.getParent(), context.getClassLoader());
      try {
        // error_code stays -1 unless instantiation completes, so any caught exception makes the
        // method return null.
        error_code = -1;
        // For type "abc" this gives "Abc", so the loaded class is videosrc.abc.AbcParser. An empty
        // type throws here and is caught below, which leads to a null result.
        String className = type.substring(0, 1).toUpperCase() + type.substring(1);
        String classPackageName = String.format("com.drarivik.zhuhai.k8.media.videosrc.%s.%sParser", type, className);
        Class<?> myCls = dcl.loadClass(classPackageName);
        parser = (IParser)myCls.newInstance();
        error_code = 0;
      } catch (ClassNotFoundException e) {
        KLog.w(TAG, "ClassNotFoundException : ", e);
      } catch (InstantiationException e) {
        KLog.w(TAG, "InstantiationException : ", e);
      } catch (IllegalAccessException e) {
        KLog.w(TAG, "IllegalAccessException", e);
      } catch (Exception e) {
        KLog.w(TAG, "Exception : " + e);
      }
      
      if (error_code == 0) {
        return parser;
      }
    }
    return null;
  }

  /**
   * Both preference helpers require the application context to be a MyApplication.
   */
  private SharedPreferences _getServerPref(Context context) {
    MyApplication app = (MyApplication) context.getApplicationContext();
    SharedPreferences pref = app.getServerStatePref();
    return pref;
  }

  private SharedPreferences _getConfigPref(Context context) {
    MyApplication app = (MyApplication) context.getApplicationContext();
    SharedPreferences pref = app.getConfigPref();
    return pref;
  }


  private void sleep(long time) {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
