/*
 * Fetches an update package over HTTP into a .tmp file beside the local path, renames it onto that
 * path once the byte count matches the server's total, and then checks its CRC against the
 * expected value. setLocalInfo must run before downloadSetupPackage, which dereferences both
 * files. Each failed attempt resumes from the temp file's current length with a Range header.
 * Progress reaches the observer through publishProgress as Download, Verify or Finish events, and
 * cancelDownload sets a flag that both the read loop and the retry loop check.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.android.common.file.FileUtil;
import com.drarivik.android.common.hash.CRC32;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HTTP;

public class Uplive {
    private IUpliveObserver mObserver = null;
    private File mTargetFile = null;
    private File mTempFile = null;
    /**
     * Set by cancelDownload, reset at the start of each downloadSetupPackage call, and read by the
     * copy loop and the retry loop.
     */
    private boolean mHasCanceled = false;

    public enum ProgressType {
        EReady,
        EDownload,
        EVerify,
        EFinish
    };
    public interface IUpliveObserver {
        void onProgress(ProgressType type, long arg0, long arg1);
    };

    public Uplive() {
    }

    public Uplive(IUpliveObserver observer) {
        mObserver = observer;
    }

    public void setUpliveObserver(IUpliveObserver observer) {
        mObserver = observer;
    }

    /**
     * The temp path is the local path plus .tmp, so /x/app.apk downloads into /x/app.apk.tmp.
     */
    public void setLocalInfo(String packageLocalPath) {
        mTargetFile = new File(packageLocalPath);
        mTempFile = new File(packageLocalPath + ".tmp");
    }

    public boolean downloadSetupPackage(final String targetCRC, final String updateURL,
            IUpliveObserver observer) {
        boolean isDownloadSuccess = false;
        boolean bCrcCheckOk = false;
        int start = 0;
        int retry_count = 0;
        mObserver = observer;
        mHasCanceled = false;
        // Deletes every other entry in the target's parent directory, keeping only the target and
        // its temp file, so partial data from an earlier run survives for resuming.
        _clearOldTempFile();
        // An existing target with a matching CRC ends the call at once with an EFinish event; a
        // mismatched one is deleted so the fresh download replaces it.
        if (mTargetFile.exists()) {
            String existingCrc = CRC32.genCrcFromFile(mTargetFile);
            bCrcCheckOk = existingCrc != null && existingCrc.equalsIgnoreCase(targetCRC);
            if (bCrcCheckOk) {
                publishProgress(ProgressType.EFinish, 0, -1);
                isDownloadSuccess = bCrcCheckOk;
                return isDownloadSuccess;
            } else {
                mTargetFile.delete();
            }
        }
        // Each pass re-reads the temp length so it resumes where the last attempt stopped; a
        // 4000-byte temp file gives start 4000. The counter grows only after an uninterrupted
        // one-second sleep, and ten such pauses end the loop.
        do {
            if (mTempFile.exists()) {
                long l = mTempFile.length();
                start = (int) l;
            }

            isDownloadSuccess = _download(updateURL, start);
            if (isDownloadSuccess || mHasCanceled) {
                break;
            }
            try {
                Thread.sleep(1000);
                retry_count++;
            } catch (InterruptedException e) {
            }
        } while (retry_count < 10);
        // The CRC is taken from the renamed target, and Verify reports 0 on a match and -1
        // otherwise.
        if (isDownloadSuccess) {
            String crc = CRC32.genCrcFromFile(mTargetFile);
            isDownloadSuccess = crc == null ? false : crc.equalsIgnoreCase(targetCRC);
            publishProgress(ProgressType.EVerify, isDownloadSuccess ? 0 : -1, -1);
        }
        return isDownloadSuccess;
    }

    public void cancelDownload() {
        mHasCanceled = true;
    }

    /**
     * Paths are compared case-insensitively as absolute paths; listFiles returns null when the
     * parent is not a readable directory, which skips the sweep.
     */
    private void _clearOldTempFile() {
        File parent = mTargetFile.getParentFile();
        File[] childs = parent.listFiles();
        if (childs != null) {
            for (File c : childs) {
                String _path = c.getAbsolutePath();
                if (!_path.equalsIgnoreCase(mTargetFile.getAbsolutePath())
                        && !_path.equalsIgnoreCase(mTempFile.getAbsolutePath())) {
                    FileUtil.delete(c);
                }
            }
        }
    }

    /**
     * 开始下载或制定开始位置的下载
     */
    private boolean _download(final String url, int start) {
        Map<String, String> heads = null;
        // A positive offset asks for the rest of the file, so start 4000 sends bytes=4000-.
        if (start > 0) {
            heads = new HashMap<String, String>();
            heads.put("Range", String.format("bytes=%d-", start));
        }
        boolean bRet = false;
        HttpResponse resp = null;
        try {
            resp = HttpUtility.httpGetHttpResponseNoJude(url, heads);
        } catch (ClientProtocolException e) {
            KLog.e("", "download setup package error: " + "ClientProtocolException", e);
        } catch (IOException e) {
            KLog.e("", "download setup package error: " + "IOException", e);
        }
        if (resp == null) {
            return bRet;
        }
        int status = resp.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
            return bRet;
        }
        // A 200 means the server sent the whole file despite any Range, so writing restarts at
        // offset 0.
        if (status == HttpStatus.SC_OK) {
            start = 0;
        }
        int length = getLength(resp);
        publishProgress(ProgressType.EDownload, start, length);

        HttpEntity entity = resp.getEntity();
        InputStream stream = null;
        try {
            stream = entity.getContent();
        } catch (IllegalStateException e) {
            KLog.e("", "download setup package error: " + "IllegalStateException", e);
        } catch (IOException e) {
            KLog.e("", "download setup package error: " + "IOException", e);
        }
        if (stream == null) {
            return bRet;
        }
        RandomAccessFile raf = null;
        int download_size = 0;
        int readLen = 0;
        try {
            File parent = mTempFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            raf = new RandomAccessFile(mTempFile, "rw");
            // For a 206 this equals the temp file's current length; for a 200 it empties the file.
            raf.setLength(start);
            download_size += start;
            int BUFFER_SIZE = 8 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((!mHasCanceled) && (readLen = stream.read(buffer)) != -1) {
                raf.seek(download_size);
                raf.write(buffer, 0, readLen);
                download_size += readLen;
                publishProgress(ProgressType.EDownload, download_size, length);
            }
            raf.close();
            raf = null;
            // Success needs the written total to equal the reported size, which for a 206 counts
            // the resumed prefix: start 4000 plus 1000 read bytes matches a total of 5000. A
            // length of -1 never matches, and renameTo runs only when the sizes agree.
            bRet = download_size == length && mTempFile.renameTo(mTargetFile);
            // The closing Download event reports the written count as both progress and total.
            publishProgress(ProgressType.EDownload, download_size, download_size);
        } catch (Exception e) {
            bRet = false;
            KLog.e("", "download setup package error: " + "IOException", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
                stream = null;
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
                raf = null;
            }
        }
        return bRet;
    }

    private void publishProgress(ProgressType type, long arg0, long arg1) {
        if (mObserver != null) {
            mObserver.onProgress(type, arg0, arg1);
        }
    }

    /**
     * 从响应中获取包内容的总长度
     */
    private int getLength(HttpResponse response) {
        // Returns the full package size, or -1 when the status is neither 200 nor 206, or when the
        // header is missing or does not parse.
        int length = -1;
        if (response == null) {
            return length;
        }
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            Header header = response.getFirstHeader(HTTP.CONTENT_LEN);
            if (header == null) {
                return length;
            }
            try {
                length = Integer.parseInt(header.getValue());
            } catch (NumberFormatException e) {
            }
        } else if (status == HttpStatus.SC_PARTIAL_CONTENT) {
            // 断点下载
            Header header = response.getFirstHeader("Content-Range");
            if (header == null) {
                return length;
            }
            try {
                String value = header.getValue();
                // Content-Range carries the total after the slash, so "bytes 4000-4999/5000"
                // yields 5000.
                String length_str = value.substring(value.lastIndexOf("/") + 1);
                length = Integer.parseInt(length_str);
            } catch (NumberFormatException e) {
            }
        }
        return length;
    }
}
