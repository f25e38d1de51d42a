package com.drarivik.zhuhai.k8.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import android.graphics.Bitmap;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;

/**
 * 以 HTTP GET 把 url 的内容下载到文件。先写入 target.tmp，成功后改名为 target。
 * 返回 0 表示成功；HTTP 状态码非 200 时返回该状态码；其它失败返回 -1。
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";

	/**
	 * 截图下载时，服务器在此响应头中返回新截图的 id
	 */
	public static final String HEADER_PIC_ID = "pic_id";

	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SO_TIMEOUT = 30 * 1000;

	public interface DownloadListener {
		public void onStart(String identify);

		public void onProgress(String identify, int progress);

		public void onFinish(Bitmap bitmap, String target, String identify);

		public void onError(String identify, int error_code);
	}

	public static int httpGetMethodDownload(String url, File target, String identify,
			DownloadListener listener) {
		return httpGetMethodDownload(url, target, identify, null, listener);
	}

	/**
	 * @param last_pic_id 不为 null 时，用响应头 pic_id 的值更新它
	 * @param listener    可为 null；下载过程中在当前线程回调 onProgress（0~100）
	 */
	public static int httpGetMethodDownload(String url, File target, String identify,
			CONST.StringEx last_pic_id, DownloadListener listener) {
		if (url == null || target == null) {
			return -1;
		}
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		File temp = new File(target.getAbsolutePath() + ".tmp");

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		OutputStream out = null;
		InputStream in = null;
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				KLog.w(TAG, "download " + url + " status: " + status);
				return status;
			}
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return -1;
			}
			if (last_pic_id != null) {
				Header h = response.getFirstHeader(HEADER_PIC_ID);
				if (h != null) {
					last_pic_id.value = h.getValue();
				}
			}
			long total = entity.getContentLength();
			in = entity.getContent();
			out = new FileOutputStream(temp);
			byte[] buf = new byte[8192];
			long cur = 0;
			int lastProgress = -1;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				cur += n;
				if (listener != null && total > 0) {
					int progress = (int) (cur * 100 / total);
					if (progress != lastProgress) {
						lastProgress = progress;
						listener.onProgress(identify, progress);
					}
				}
			}
			out.close();
			out = null;
			if (target.exists()) {
				target.delete();
			}
			if (!temp.renameTo(target)) {
				return -1;
			}
			return 0;
		} catch (IOException e) {
			KLog.w(TAG, "download " + url + " failed", e);
			return -1;
		} catch (RuntimeException e) {
			KLog.w(TAG, "download " + url + " failed", e);
			return -1;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (temp.exists()) {
				temp.delete();
			}
			client.getConnectionManager().shutdown();
		}
	}
}
