/*
 * Downloads one video into local files on a worker thread, recording sizes and statuses in the
 * database through VideoAdapter and notifying a DownloadListener. run picks one of four paths:
 * resume from stored fragment rows (reSave), split a page into fragments with a tag-specific
 * IParser (saveMulti), fetch one URL (saveSingle), or look up the source by tsid first (the
 * int-returning startDownload). If that path fails with HTTP 424, run tries real-time sources
 * instead. Every path ends in savePart, which streams one HTTP resource with Range-based resume
 * and retries, and expands an M3U8 playlist into segment downloads. Sizes go through mHandler,
 * while progress, start and finish callbacks are made directly from the worker.
 */
package com.drarivik.zhuhai.k8.cache.video;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.db.VideoAdapter;
import com.drarivik.zhuhai.k8.manager.VideoJarsManager;
import com.drarivik.zhuhai.k8.media.m3u8.InvalidM3U8Exception;
import com.drarivik.zhuhai.k8.media.m3u8.M3U8Helper;
import com.drarivik.zhuhai.k8.media.m3u8.M3U8Index;
import com.drarivik.zhuhai.k8.media.m3u8.M3U8Segment;
import com.drarivik.zhuhai.k8.media.m3u8.M3U8Stream;
import com.drarivik.zhuhai.k8.media.m3u8.NotM3U8Exception;
import com.drarivik.zhuhai.k8.media.util.IOUtils;
import com.drarivik.zhuhai.k8.media.videosrc.Fragment;
import com.drarivik.zhuhai.k8.media.videosrc.IParser;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.DebugLog;

public class DownloadThread implements Runnable {

	private static final String TAG = "DownloadThread";

	/**
	 * A progress report is sent once at least 102,400 bytes have arrived since the last report
	 * (see the second condition in savePart's read loop).
	 */
	private static final long MIN_BLOCK_SIZE = 100 * 1024;
	
	/**
	 * Each exception other than a protocol error raises the counter, and the part is abandoned
	 * once it exceeds 5, so an attempt is made at most six times.
	 */
	private static final int MAX_RETRY_COUNT = 5;
	/**
	 * Bitrate cap handed to getBestStream when a variant playlist lists several streams; 800 *
	 * 1024 = 819,200.
	 */
	private static final int MAX_DOWNLOAD_BITRATE = 800 * 1024;
	
	private Context mContext;

	private String mUrl;
	private String mVslTag;
	private String mVideoId;
	private String mTsId;
	private File mTargetFolder;

	private VideoDownloadMgr.DownloadListener mListener;

	/**
	 * Bytes counted at the last progress report; the difference from mDownloadSize drives the
	 * reporting threshold.
	 */
	private long mLastReportSize;
	/**
	 * Bytes downloaded across all parts handled by this thread, including bytes of parts skipped
	 * as already complete.
	 */
	private long mDownloadSize;
	/**
	 * Expected total: the content length in single-part mode, the sum of fragment sizes in
	 * multi-part mode, and -1 once a playlist is detected.
	 */
	private long mTotalSize;

	/**
	 * Latched stop flag: once set, it is never cleared. Both isInterrupted and an interrupted
	 * sleep set it.
	 */
	private boolean mIsInterrupted;
	/**
	 * True only through the resume constructor, which sends run to reSave.
	 */
	private boolean mIsResume;
	
	//线程创建时间，用于判断是否网络切换
	private long mThreadCreateTime;
	
	//为了 外部中断所有下载线程
	public static boolean bForce2Stop = false;
	
	/**
	 * Created lazily by whichever database helper runs first, then shared by all of them.
	 */
	private VideoAdapter mVideoHelper;
	
	/**
	 * Last HTTP status that savePart rejected; run looks for 424 here and resets it to 0 before
	 * the fallback.
	 */
	public int httpCode = 0;
	
	private static final int MSG_ID_REPORT_SIZE = 1;
	/**
	 * A Handler built without a looper binds to the looper of the thread constructing this object,
	 * so size reports posted from the worker are handled on that thread. A single-part report
	 * marks the video as single-part, stores the size and fires onStart with it; other reports
	 * store the size on fragment row vindex.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ID_REPORT_SIZE:
				Bundle data = msg.getData();
				boolean is_single = data.getBoolean("is_single");
				String video_id = data.getString("video_id");
				int vindex = data.getInt("vindex");
				long size = data.getLong("size", 0);
				if (is_single) {
					// Reports from the playlist path also arrive with is_single true (size -1,
					// then the final segment total), so onStart can be called several times for
					// one video.
					updateVideoPartState2DB(mContext, video_id, true);
					updateVideoSize2DB(mContext, video_id, size);
					startDownload(video_id, size, mListener);
				} else {
					updatePartSizeOfTask2DB(mContext, video_id, vindex, size);
				}
				break;
			default:
				break;
			}
		};
	};
	

	/**
	 * Resume constructor: URL, tag and folder are null because reSave reads them from the video
	 * row. mIsResume is set after delegating because the other constructor resets it to false.
	 */
	public DownloadThread(Context context, String video_id, String mTsId, VideoDownloadMgr.DownloadListener listener) {
		this(context, video_id, mTsId, null, null, null, listener);
		this.mIsResume = true;
	}

	public DownloadThread(Context context, String video_id, String tsid,
			String url, String vslTag, File target,
			VideoDownloadMgr.DownloadListener listener) {
		KLog.i(TAG, "DownloadThread Instance(@" + hashCode()
				+ ") be created with: video_id= " + video_id + "; url= " + url
				+ "; vslTag= " + vslTag + "; target= " + target +", tsid:" +tsid);
		this.mContext = context;
		this.mListener = listener;
		mVideoId = video_id;
		mTsId = tsid;
		this.mUrl = url;
		this.mVslTag = vslTag;
		this.mTargetFolder = target;
		this.mLastReportSize = 0;
		this.mDownloadSize = 0;
		this.mTotalSize = 0;
		this.mIsInterrupted = false;
		this.mIsResume = false;
		// Network changes recorded before this moment are ignored; only a disconnect after
		// creation counts as interruption or yields PAUSE_EXCEPTION.
		this.mThreadCreateTime = System.currentTimeMillis();
	}

	protected void finalize() throws Throwable {
		KLog.i(TAG, "DownloadThread.finalize()");
	}

	@Override
	public void run() {
		KLog.i(TAG,"begin DownloadThread.run() for video: " + mVideoId + " @" + hashCode() + " mIsResume:" +mIsResume);
		// onPrepare is sent before any path can send onStart.
		prepareDownload(mVideoId, mListener);
		int status;
		// Resume wins first. Otherwise a non-empty url with a tag other than "link" uses a parser,
		// a url with a null or "link" tag is fetched as one file, and no url means the source is
		// looked up by tsid.
		if (mIsResume)
			status = reSave(mVideoId);
		else if (mUrl != null && mUrl.length() > 0)
			if (mVslTag != null && !"link".equals(mVslTag))
				status = saveMulti(mVideoId, mUrl, mVslTag, mTargetFolder);
			else
				status = saveSingle(mVideoId, mUrl, mTargetFolder);
		else
			status = startDownload(mVideoId, mTsId, mTargetFolder);
		
		// Only a FAILED result whose last rejected status was 424 triggers the fallback. Sources
		// are tried in order until one ends in anything but FAILED, such as SUCCESS or a pause.
		if (status == DOWNSTATUS.FAILED && httpCode == 424) {
			KLog.i(TAG,"begin get real time source!");
			httpCode = 0;
			
			JSONArray array = getRealTimeVideoSrc(mTsId, mVideoId);
			JSONObject vd = queryVideoInfo(mContext, mVideoId);
			// The folder stored in the video row is used when the constructor got none, as on the
			// resume and tsid paths.
			File target = new File(vd.optString("target"));
			int i = 0;
			while (!JSONUtils.isEmpty(array) && i < array.length()) {
				JSONObject obj = array.optJSONObject(i);
				String src = obj.optString("src");
				// Every source writes part file "1", so bytes left by an earlier source are
				// resumed by Range rather than discarded.
				status = saveRTSrc(mVideoId, src, mTargetFolder != null ? mTargetFolder : target);
				
				if (status != DOWNSTATUS.FAILED) {
					break;
				}
				i++;
			}
		}
		
		// The listener always receives the final status, including a pause.
		finishDownload(mVideoId, mListener, status);
		KLog.i(TAG, "end DownloadThread.run() for video: " + mVideoId + " @" + hashCode());
	}
	
	/**
	 * get the real-time video url to download
	 */
	private JSONArray getRealTimeVideoSrc(String tsid, String vid) {
		// Makes two requests. The first takes website, video_id and url from the first entry of
		// data.list; those build a second URL whose response, when ret is 0, yields data.list as
		// the source array. Returns null when ret is non-zero or data is empty.
		JSONArray srcUrlArray = null;
		// Parsing tsid and vid happens outside the try, so a non-numeric id throws
		// NumberFormatException to the caller.
		String url = URLUtils.getVideoSrcURL(mContext, Integer.parseInt(tsid), Integer.parseInt(vid));
		String videoSrc = null;
		String website = null;
		String videoId = null;
		try {
			String data = HttpUtility.httpGetString(url);
			JSONObject object = JSONParser.parseFromString(data);
			JSONObject dataobject = object.optJSONObject("data");
			JSONArray list = dataobject.optJSONArray("list");
			
			JSONObject obj = list.optJSONObject(0);
			
			website = obj.optString("website");
			videoId = obj.optString("video_id");
			videoSrc = obj.optString("url");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If the first request failed, the three values are still null here and are passed on
		// as-is.
		String rturl = URLUtils.getRetVideoSrcURL(mContext, videoSrc, website, videoId, true);
		
		try {
			String sdata = HttpUtility.httpGetString(rturl);
			JSONObject object = JSONParser.parseFromString(sdata);
			if (!JSONUtils.isEmpty(object)) {
				int ret = object.optInt("ret");
				if (ret == 0) {
					JSONObject dataobject = object.optJSONObject("data");
					if (!JSONUtils.isEmpty(dataobject)) {
						srcUrlArray = dataobject.optJSONArray("list");
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return srcUrlArray;
		}
		
		
	}
	
	/**
	 * 替换URL后进行下载
	 */
	private int startDownload(String video_id, String tsid, File targetFolder) {
		// Stays FAILED unless the response has a non-empty data.list whose first entry is a JSON
		// object.
		int ret = DOWNSTATUS.FAILED;
		String url = URLUtils.getVideoSrcURL(mContext, Integer.parseInt(tsid), Integer.parseInt(video_id));
		try {
			String data = HttpUtility.httpGetString(url);
			JSONObject object = JSONParser.parseFromString(data);
			if (!JSONUtils.isEmpty(object)) {
				JSONObject dataobject = object.optJSONObject("data");
				if (!JSONUtils.isEmpty(dataobject)) {
					JSONArray list = dataobject.optJSONArray("list");
					if (!JSONUtils.isEmpty(list)) {
						JSONObject obj = list.optJSONObject(0);
						if (!JSONUtils.isEmpty(obj)) {
							// source_list is an array of {url, default} (as WKVideoPlayerJump reads it);
							// the first entry's source is downloaded as a single file.
							JSONArray source_list = obj.optJSONArray("source_list");
							// An empty source_list gives an empty URL, which saveSingle still
							// tries to fetch.
							String rturl = JSONUtils.isEmpty(source_list) ? "" : source_list.optJSONObject(0).optString("url");
							ret = saveSingle(video_id, rturl, targetFolder);
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Downloads url into targetFile and returns true when the stream was read to its end.
	 * is_single makes the content length become mTotalSize. isM3U8Segment turns off Range resume
	 * of an existing file. durRange maps byte progress onto a playback fraction for the listener.
	 */
	private boolean savePart(String video_id, int part_index, String url,
			File targetFile, boolean is_single, boolean isM3U8Segment, DurationRange durRange) {
		KLog.i(TAG, "Begin download (" + video_id + "--" + part_index + ") to: " + targetFile.toString()
				+ "; from: " + url);
		InputStream is = null;
		RandomAccessFile raf = null;

		boolean result = true;
		int retry_count = 0;

		byte buffer[] = new byte[8192];
		int length = 0;

		// Each pass is one HTTP attempt. Passes end by break on completion or a fatal status, or
		// when result turns false after too many exceptions or an interrupt.
		while (result) {
			try {
				long write_pos = 0;
				HashMap<String, String> header = new HashMap<String, String>();
				long content_length = 0;
				// An existing file resumes from its length, unless it is a playlist, which is
				// fetched again from byte 0.
				if (!isM3U8Segment && targetFile.exists()) {
					KLog.d(TAG, "m3u8 resume detected");
					if (!M3U8Helper.isM3U8(targetFile)) {
						write_pos = targetFile.length();
					}
					if (write_pos > 0) {
						// For example, 300,000 bytes already on disk sends "bytes=300000-".
						header.put("RANGE", "bytes=" + write_pos + "-");
						KLog.i(TAG, "Start Range: " + write_pos + "-");
					}
				}
				
				// Single-element arrays serve as out parameters. They stay 0 when the response
				// carries no usable Content-Range.
				long[] out_start_pos_container = new long[1];
				long[] out_end_pos_container = new long[1];
				
				HttpResponse response = HttpUtility.httpGetHttpResponseNoJude(url, header);
				content_length = getContentLengthFromResponse(response, out_start_pos_container, out_end_pos_container);
				int status_code = response.getStatusLine().getStatusCode();
				if (416 == status_code) {
					if (write_pos > 0) {
						if (content_length > 0 && write_pos == content_length) {
							break;
						}
					}
						
					targetFile.delete();
					// continue still runs the finally block, but it skips the interrupt check and
					// the 2-second sleep and does not count as a retry.
					continue;
				} else if (403 == status_code && write_pos > 0) {
					
					// A 403 on a ranged request is retried once without Range. A 200 discards the
					// partial file and restarts at 0; any other status ends the part as failed
					// with no further retries.
					response = HttpUtility.httpGetHttpResponseNoJude(url, null);
					status_code = response.getStatusLine().getStatusCode();
					if (200 == status_code) {
						targetFile.delete();
						write_pos = 0;
						content_length = getContentLengthFromResponse(response, out_start_pos_container, out_end_pos_container);
					} else {
						result = false;
						break;
					}
				} else if (!(200 == status_code||(206 == status_code && write_pos>0)) ) {
					httpCode = status_code;
					throw new IOException("http code = " + status_code);
				} else if (write_pos > 0 && out_start_pos_container[0] != write_pos && write_pos != content_length) {
					// the server did not resume at the requested position, start over
					targetFile.delete();
					continue;
				}

				HttpEntity http_entity = response.getEntity();
				is = http_entity.getContent();
				// 有些服务器获取不到Content-Length导致服务器端设置不正确
				if (content_length <= 0) {
					// Falls back to the entity's own length when headers gave none; that can be
					// negative, which turns off the duration mapping below.
					content_length = http_entity.getContentLength();
				}
				// Posted on every attempt, so a retry overwrites the stored size with the new
				// response's value.
				reportSize(video_id, part_index, content_length, is_single);
				if (is_single) {
					mTotalSize = content_length;
				}

				if (!targetFile.getParentFile().exists()) {
					targetFile.getParentFile().mkdirs();
				}
				// Mode "rw" keeps existing bytes, so together with the seek the resumed data is
				// appended after the bytes already on disk.
				raf = new RandomAccessFile(targetFile, "rw");
				if (write_pos > 0) {
					raf.seek(write_pos);
				}

				// NaN means "no playback mapping"; the listener then receives NaN as the progress
				// fraction.
				float startProgress = Float.NaN;
				float endProgress = Float.NaN;
				float durationDiff = Float.NaN;
				if (durRange != null && durRange.mTotalDuration > 0) {
					// For example, a segment from 10 to 20 in a 100-long video gives start 0.1,
					// end 0.2 and diff 0.1. An inverted range is discarded below.
					startProgress = (float) durRange.mStartTime / (float) durRange.mTotalDuration;
					endProgress = (float) durRange.mEndTime / (float) durRange.mTotalDuration;
					durationDiff = endProgress - startProgress;
					if (startProgress > endProgress) {
						startProgress = Float.NaN;
						endProgress = Float.NaN;
						durationDiff = Float.NaN;
					}
				}
				
				while (true) {
					if (isInterrupted()) {
						result = false;
						break;
					}
					length = is.read(buffer);
					if (length <= 0) {
						break;
					}
					raf.seek(write_pos);
					raf.write(buffer, 0, length);
					write_pos += length;

					mDownloadSize += length;
					// Reports fire after 100 KB, or once the unreported bytes reach a thousandth
					// of mTotalSize. For example, with a total of 50,000,000, every 50,000 bytes
					// triggers one. With mTotalSize 0 or -1 the second test always holds, so every
					// read reports.
					if (((mDownloadSize - mLastReportSize) >= MIN_BLOCK_SIZE) ||
							((mDownloadSize - mLastReportSize) * 1000) >= mTotalSize) {
						float durQuota = startProgress;
						if (!Float.isNaN(startProgress) && (durationDiff > 0) && (content_length > 0)) {
							// For example, write_pos 500,000 of 1,000,000 in range 0.1–0.2 gives
							// 0.1 + 0.5 × 0.1 = 0.15, clamped to [start, end].
							durQuota += (float) write_pos * durationDiff / (float) content_length;
							durQuota = Math.max(durQuota, startProgress);
							durQuota = Math.min(durQuota, endProgress);
						}
						reportProgress(video_id, mListener, mDownloadSize,
								mTotalSize, durQuota);
						mLastReportSize = mDownloadSize;
					}
				}
				// End of stream is treated as completion; no comparison with content_length is
				// made.
				break;
			} catch (ClientProtocolException e) {
				KLog.e(TAG, "ClientProtocolException", e);
				result = false;
			} catch (IOException e) {
				KLog.w(TAG, "IOException", e);
				retry_count++;
				if (retry_count > MAX_RETRY_COUNT) {
					result = false;
				}
			} catch (Exception e) {
				KLog.w(TAG, "Exception", e);
				retry_count++;
				if (retry_count > MAX_RETRY_COUNT) {
					result = false;
				}
			} finally {
				// Runs on every exit from the attempt, including continue and break, so each pass
				// opens a fresh stream and file.
				KLog.w(TAG, "Exception finally, video_id:"+video_id);
				closeStream(is);
				closeFile(raf);
			}
			// Checked after an exception too, so an interrupted thread never sleeps and retries.
			if (isInterrupted()) {
				result = false;
				break;
			}
			if (result) {
				// Waits 2 seconds before the next attempt; interrupting the sleep latches
				// mIsInterrupted, which ends the loop on the next check.
				sleep(2f);
			}
			
		}
		if (result == true) {
			if (!targetFile.exists()) {
				KLog.e(TAG, "continue without targetFile");
				result = false;
			} else if (M3U8Helper.isM3U8(targetFile)) {
				KLog.d(TAG, "m3u8 detected");
				mTotalSize = -1;
				reportSize(video_id, -1, -1, true);
				result = saveM3U8(video_id, url, targetFile);
			}
		}
		KLog.i(TAG, "End download (" + part_index + ") result: " + result
				+ "; from: " + url);
		return result;
	}

	/**
	 * Playback position of one fragment within the whole video: start and end offsets plus the
	 * total, all in the unit Fragment.Duration returns.
	 */
	private static class DurationRange {
		public final long mStartTime;
		public final long mEndTime;
		public final long mTotalDuration;
		
		public DurationRange(long startTime, long endTime, long totalDuration) {
			mStartTime = startTime;
			mEndTime = endTime;
			mTotalDuration = totalDuration;
		}
	}
	
	private boolean saveM3U8(String video_id, String url, File targetFile) {
		boolean result = false;
		try {
			M3U8Index m3u8Index = new M3U8Index(URI.create(url));
			m3u8Index.parse();
			File origM3U8File = new File(targetFile.getAbsolutePath() + ".orig");
			if (origM3U8File.exists()) {
				origM3U8File.delete();
			}
			// Keeps the fetched playlist as .orig so targetFile is free for the rewritten playlist
			// generated below.
			targetFile.renameTo(origM3U8File);

			switch (m3u8Index.mType) {
			case Variants: {
				M3U8Stream bestStream = m3u8Index.getBestStream(MAX_DOWNLOAD_BITRATE);
				File subM3U8 = new File(targetFile.getAbsolutePath() + ".1");
				M3U8Index.generateSingleVariants(targetFile, bestStream, subM3U8.getName());
				result = saveM3U8(video_id, bestStream.mAbsoluteUri.toString(), subM3U8);
			} break;
			case Vod: {
				final File subDir = new File(targetFile.getAbsolutePath() + ".list");
				m3u8Index.generateSimpleVod(targetFile, new M3U8Index.SegmentFileNamer() {

					@Override
					public String getSegmentFileName(int seqid) {
						// Local segment names are 1-based: seqid 0 maps to "<name>.list/1",
						// matching the part numbering of saveMultiSegments.
						return String.format(Locale.US, "%s/%d", subDir.getName(), seqid + 1);
					}

				});
				result = saveM3U8Segments(video_id, subDir, m3u8Index);
				if (result) {
					// After all segments finish, their combined downloaded byte count is reported
					// as the single-part size.
					reportSize(video_id, -1, mDownloadSize, true);
				}
			} break;
			default:
				result = false;
				break;
			}
		} catch (IllegalArgumentException e) {
			KLog.w(TAG, "IllegalArgumentException", e);
			result = false;
		} catch (NotM3U8Exception e) {
			KLog.w(TAG, "NotM3U8Exception", e);
			result = false;
		} catch (IOException e) {
			KLog.w(TAG, "IOException", e);
			result = false;
		} catch (InvalidM3U8Exception e) {
			KLog.w(TAG, "IOException", e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Turns each segment into a Fragment with its absolute URI and, when known, its duration; an
	 * empty or missing list returns false. Passing true for isM3U8 skips all fragment-row writes
	 * in the database.
	 */
	private boolean saveM3U8Segments(String video_id, File targetFolder, M3U8Index m3u8Index) {
		boolean result = false;
		if (m3u8Index.mSegmentList == null || m3u8Index.mSegmentList.isEmpty()) {
			return result;
		}
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		for (M3U8Segment seg: m3u8Index.mSegmentList) {
			Fragment f = new Fragment(seg.mAbsoluteUri.toString());
			if (seg.mDurationMilli != null) {
				f.setDuration(seg.mDurationMilli);
			}
			fragments.add(f);
		}
		DebugLog.dfmt(TAG, "m3u8 download %d segments", fragments.size());
		int status = saveMultiSegments(video_id, targetFolder, fragments, true);
		result = (status == DOWNSTATUS.SUCCESS);
		return result;
	}

	/**
	 * Always writes part 1 into a file named "1" in the folder. It inserts the fragment row and
	 * marks the video DOWNLOADING before fetching, then stores the outcome on both the part and
	 * the video.
	 */
	private int saveSingle(String video_id, String url, File targetFolder) {
		KLog.i(TAG, String.format("saveSingle(%s, %s, %s)@%d", video_id, url, targetFolder, hashCode()));
		int status;
		int part_index = 1;

		File targetFile = new File(targetFolder, String.valueOf(part_index));
		insertPartOfTask2DB(mContext, video_id, part_index, url,
				targetFile.getAbsolutePath(), 0);
		updateVideoStatus2DB(mContext, video_id, DOWNSTATUS.DOWNLOADING);
		boolean download_result = savePart(video_id, part_index, url,
				targetFile, true, false, null);
		status = (download_result ? DOWNSTATUS.SUCCESS : DOWNSTATUS.FAILED);
		// An interrupt found after savePart overrides its result. It becomes PAUSE, or
		// PAUSE_EXCEPTION when the network went down after this thread was created.
		if (isInterrupted()) {
			status = DOWNSTATUS.PAUSE;
			NetWorkState netState = NetWorkState.getInstance();
			if (!netState.networkEnable() && netState.lastUpdateTime() > mThreadCreateTime) {
				status = DOWNSTATUS.PAUSE_EXCEPTION;
			}
			KLog.w(TAG,String.format("########## Thread(@%d).saveSingle Interrupted ##########", hashCode()));

		} else {
			KLog.i(TAG,String.format("########## Thread(@%d).saveSingle Finish ##########", hashCode()));
		}
		updatePartStatusOfTask2DB(mContext, video_id, part_index, status);
		KLog.i(TAG, "in saveSingle, updateVideoStatus2DB, video_id: " + video_id + "; status: " + status);
		updateVideoStatus2DB(mContext, video_id, status);
		return status;
	}

	/**
	 * 替换URL后进行下载
	 */
	private int saveRTSrc(String video_id, String url, File targetFolder) {
		KLog.i(TAG, String.format("saveSingle(%s, %s, %s)@%d", video_id, url, targetFolder, hashCode()));
		int status;
		int part_index = 1;

		File targetFile = new File(targetFolder, String.valueOf(part_index));
		boolean download_result = savePart(video_id, part_index, url,
				targetFile, true, false, null);
		status = (download_result ? DOWNSTATUS.SUCCESS : DOWNSTATUS.FAILED);
		if (isInterrupted()) {
			status = DOWNSTATUS.PAUSE;
			NetWorkState netState = NetWorkState.getInstance();
			if (!netState.networkEnable() && netState.lastUpdateTime() > mThreadCreateTime) {
				status = DOWNSTATUS.PAUSE_EXCEPTION;
			}
			KLog.w(TAG,String.format("########## Thread(@%d).saveSingle Interrupted ##########", hashCode()));

		} else {
			KLog.i(TAG,String.format("########## Thread(@%d).saveSingle Finish ##########", hashCode()));
		}
		updatePartUrlASatusOfTask2DB(mContext, video_id, part_index, url,
				status);
		KLog.i(TAG, "in saveRTSrc, updateVideoStatus2DB, video_id: " + video_id + "; status: " + status);
		updateVideoStatus2DB(mContext, video_id, status);
		return status;
	}

	/**
	 * A parser that failed or threw leaves the video FAILED without creating fragment rows.
	 */
	private int saveMulti(String video_id, String url, String vslTag,
			File targetFolder) {
		KLog.i(TAG, String.format("saveMulti(%s, %s, %s, %s)@%d", video_id, url,
				vslTag, targetFolder, hashCode()));
		int status = DOWNSTATUS.FAILED;
		IParser parser = getParser(url, vslTag);
		if (parser == null) {
			updateVideoStatus2DB(mContext, video_id, DOWNSTATUS.FAILED);
			status = DOWNSTATUS.FAILED;
		} else {

			List<Fragment> fragments = parser.getMediaFragments(null, null);
			status = saveMultiSegments(video_id, targetFolder, fragments, false);
		}
		return status;
	}

	/**
	 * Works in two passes. The first sums sizes and durations, inserts fragment rows (skipped for
	 * playlists), stores the total and fires onStart. The second downloads the parts in order and
	 * stops at the first failure or interrupt; an empty list returns SUCCESS.
	 */
	private int saveMultiSegments(String video_id, File targetFolder, List<Fragment> fragments, boolean isM3U8) {
		int status = DOWNSTATUS.SUCCESS;
		int part_index = 1;
		long startTime = 0;
		long totalDuration = 0;
		for (Fragment f : fragments) {
			mTotalSize += f.Size();
			totalDuration += f.Duration();
			File targetFile = new File(targetFolder, String.valueOf(part_index));
			if (!isM3U8) {
				insertPartOfTask2DB(mContext, video_id, part_index, f.Url(),
						targetFile.getAbsolutePath(), f.Duration());
			}
			part_index++;
		}
		updateVideoInfo2DB(mContext, video_id, mTotalSize, false, DOWNSTATUS.DOWNLOADING);
		startDownload(video_id, mTotalSize, mListener);

		int fragment_count = fragments.size();
		part_index = 1;
		// Only a lone fragment has its response length become mTotalSize; with several, each
		// part's size goes to its own fragment row.
		boolean is_single = (fragments.size() == 1 ? true : false);
		boolean download_result = false;
		for (Fragment f : fragments) {
			KLog.i(TAG, "Download Fragment " + part_index + " of "
					+ fragment_count + "(" + video_id + "); size: " + f.Size());
			updatePartStatusOfTask2DB(mContext, video_id, part_index, DOWNSTATUS.DOWNLOADING);
			File targetFile = new File(targetFolder, String.valueOf(part_index));
			File targetTagFile = new File(targetFile.getAbsolutePath() + ".tag");
			download_result = true;
			
			DurationRange range = null;
			Long duration = f.Duration();
			if (duration != null) {
				// For example, durations 10, 20 and 30 give a total of 60, and the second fragment
				// gets the range 10–30.
				range = new DurationRange(startTime, startTime + duration, totalDuration);
				startTime += duration;
			}
			
			// A part counts as done only when its empty ".tag" marker exists. A file without a
			// marker is fetched again from byte 0, because savePart is told to skip Range resume
			// here.
			if (targetFile.exists() && targetTagFile.exists()) {
				DebugLog.dfmt(TAG, "skip downloaded seg[%d]", part_index);
				mDownloadSize += targetFile.length();
				// Moving mLastReportSize forward keeps skipped bytes from triggering a progress
				// report on their own.
				mLastReportSize = mDownloadSize;
			} else {
				download_result = savePart(video_id, part_index, f.Url(),
					targetFile, is_single, true, range);
				if (download_result) {
					try {
						// The marker is written only after a successful download, so an
						// interrupted part is never skipped on the next run.
						IOUtils.closeQuietly(new FileOutputStream(targetTagFile));
					} catch (FileNotFoundException e) {
						DebugLog.printStackTrace(e);
					}
				}
			}
			
			// After the loop, status holds the result of the last part processed.
			status = (download_result ? DOWNSTATUS.SUCCESS : DOWNSTATUS.FAILED);
			if (!isM3U8) {
				updatePartStatusOfTask2DB(mContext, video_id, part_index, status);
			}
			part_index++;
			if (isInterrupted() || !download_result) {
				break;
			}
		}
		if (isInterrupted()) {
			status = DOWNSTATUS.PAUSE;
			NetWorkState netState = NetWorkState.getInstance();
			if (!netState.networkEnable() && netState.lastUpdateTime() > mThreadCreateTime) {
				status = DOWNSTATUS.PAUSE_EXCEPTION;
			}
			KLog.w(TAG, String.format("########## Thread(@%d).saveMultiSegments Interrupted ##########%s",
					hashCode()," video_id:"+video_id));
		} else {
			KLog.i(TAG, String.format("########## Thread(@%d).saveMultiSegments Finish ##########",
					hashCode()));
		}
		KLog.i(TAG, "in saveMulti, updateVideoStatus2DB, video_id: " + video_id + "; status: " + status);
		updateVideoStatus2DB(mContext, video_id, status);
		return status;
	}

	/**
	 * Resumes from the database. A video already marked SUCCESS returns at once without touching
	 * any row. Without fragment rows it restarts through saveSingle, or through the tsid lookup
	 * when the video is not single-part. Otherwise parts already marked SUCCESS only add their
	 * stored size, and every other part is fetched with Range resume.
	 */
	private int reSave(String video_id) {
		KLog.i(TAG, String.format("reSave(%s)%d", video_id, hashCode()));
		JSONObject video = queryVideoInfo(mContext, video_id);
		int status = video.optInt("status");
		int tsid = video.optInt("tsid");
		
		if (status == DOWNSTATUS.SUCCESS) {
			return DOWNSTATUS.SUCCESS;
		}

		mTotalSize = video.optLong("size");
		boolean is_single = video.optBoolean("is_single");
		File targetFolder = new File(video.optString("target"));

		JSONArray fragments = fetchFragmentsOfVideo(mContext, video_id);
		// Reset so that only sizes of completed parts plus new bytes are counted.
		mDownloadSize = 0;
		status = DOWNSTATUS.SUCCESS;
		if (fragments == null || fragments.length() == 0) {
			String url = video.optString("url");
			if (is_single)
				status = saveSingle(video_id, url, targetFolder);
			else {
				status = startDownload(video_id, String.valueOf(tsid), targetFolder);
			}

		} else {

			updateVideoStatus2DB(mContext, video_id, DOWNSTATUS.DOWNLOADING);
			startDownload(video_id, mTotalSize, mListener);

			boolean download_result = false;
			if (fragments.length() == 1) {
				is_single = true;
			}
			for (int i = 0; i < fragments.length(); i++) {
				JSONObject fragment = fragments.optJSONObject(i);

				// status is reused per fragment, so after the loop it holds the last fragment's
				// result.
				status = fragment.optInt("status");
				int vindex = fragment.optInt("vindex");
				String furl = fragment.optString("url");
				String ftarget = fragment.optString("target");

				download_result = true;
				if (status == DOWNSTATUS.SUCCESS) {
					mDownloadSize += fragment.optLong("size");
				} else {
					updatePartStatusOfTask2DB(mContext, video_id, vindex, DOWNSTATUS.DOWNLOADING);
					File targetFile = new File(ftarget);
					download_result = savePart(video_id, vindex, furl,
							targetFile, is_single, false, null);
					status = (download_result ? DOWNSTATUS.SUCCESS : DOWNSTATUS.FAILED);
					updatePartStatusOfTask2DB(mContext, video_id, vindex,
							status);
				}
				if (isInterrupted() || !download_result) {
					break;
				}
			} // end for

		} // end else

		if (isInterrupted()) {
			status = DOWNSTATUS.PAUSE;
			NetWorkState netState = NetWorkState.getInstance();
			if (!netState.networkEnable() && netState.lastUpdateTime() > mThreadCreateTime) {
				status = DOWNSTATUS.PAUSE_EXCEPTION;
			}
			KLog.w(TAG, String.format("########## Thread(@%d).reSave Interrupted ##########%s",
					hashCode()," video_id:"+video_id));

		} else {
			KLog.i(TAG,
					String.format(
							"########## Thread(@%d).reSave Finish when ##########",
							hashCode()));
		}
		updateVideoStatus2DB(mContext, video_id, status);
		return status;
	}

	/**
	 * Returns the Content-Length, overridden by the total after "/" in Content-Range, and fills
	 * the start and end positions when a range is given. For example, "bytes
	 * 300000-999999/1000000" gives 1,000,000, start 300000 and end 999999. A non-numeric value
	 * throws NumberFormatException, which savePart's generic handler counts as a retry.
	 */
	private long getContentLengthFromResponse(HttpResponse response, long[] out_start_pos,
			long[] out_end_pos) {
		long content_length = 0;

		Header header_content_length = response.getFirstHeader("Content-Length");
		if (header_content_length != null) {
			String content_length_string = header_content_length.getValue();
			content_length = Long.valueOf(content_length_string);
		}

		//解析范围
		Header header_content_range = response.getFirstHeader("Content-Range");
		if (header_content_range != null) {
			String content_range = header_content_range.getValue();
			if (content_range != null && content_range.length() != 0) {
				// Strips the unit word, so "bytes 0-9/10" becomes "0-9/10" before splitting.
				content_range = content_range.replace("bytes", "").trim();
				if (content_range.length() != 0) {

					String[] arr_content_range = content_range.split("/");
					content_length = Long.valueOf(arr_content_range[1]);

					if (arr_content_range[0].contains("-")) {
						String[] arr_byte_pos = arr_content_range[0].split("-");
						long start_byte_pos = Long.valueOf(arr_byte_pos[0]);
						long end_byte_pos = Long.valueOf(arr_byte_pos[1]);

						if (out_start_pos == null) {
							out_start_pos = new long[1];
						}
						out_start_pos[0] = start_byte_pos;
						if (out_end_pos == null) {
							out_end_pos = new long[1];
						}
						out_end_pos[0] = end_byte_pos;
					}

				}
			}
		}
		return content_length;
	}

	/**
	 * True when the latched flag, the thread's interrupt flag or the force-stop flag is set, or
	 * when the network dropped after this thread was created. The network case is not latched, so
	 * the method returns false again once connectivity is back.
	 */
	private boolean isInterrupted() {
		boolean ret = false;
		 
		NetWorkState netState = NetWorkState.getInstance();
		this.mIsInterrupted = this.mIsInterrupted? this.mIsInterrupted: (Thread.currentThread().isInterrupted() || bForce2Stop);
		if (mIsInterrupted || bForce2Stop) {
			ret = true;
		} 
		// The static force-stop flag is cleared on every check; the thread that sees it stays
		// interrupted through the latch above.
		bForce2Stop = false;
		
		if (!netState.networkEnable() && netState.lastUpdateTime() > mThreadCreateTime) {
			ret = true;
		} 
		return ret;
	}

	private void prepareDownload(String identify,
			VideoDownloadMgr.DownloadListener listener) {
		KLog.i(TAG, "prepareDownload Video: " + identify);
		if (listener != null) {
			listener.onPrepare(identify);
		}
	}

	/**
	 * Only notifies the listener; the overload taking a tsid and returning a status performs the
	 * lookup and download.
	 */
	private void startDownload(String identify, long total_size,
			VideoDownloadMgr.DownloadListener listener) {
		KLog.i(TAG, "startDownload Video: " + identify);
		if (listener != null) {
			listener.onStart(identify, total_size);
		}
	}

	private void reportProgress(String identify,
			VideoDownloadMgr.DownloadListener listener, long download_size,
			long total_size, float progress) {
		if (listener != null) {
			listener.onProgress(identify, download_size, total_size, progress);
		}
	}

	private void finishDownload(String identify,
			VideoDownloadMgr.DownloadListener listener, int status) {
		KLog.i(TAG, "finishDonwload Video: " + identify + " with status: "
				+ status);
		if (listener != null) {
			listener.onFinish(identify, status);
		}
	}

	/**
	 * Each database helper creates the shared VideoAdapter on first use, so any of them can be
	 * called first.
	 */
	private JSONObject queryVideoInfo(Context context, String video_id) {
		KLog.i(TAG, "queryVideoInfo, video_id: " + video_id);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.queryVideoById(video_id);
	}

	private JSONArray fetchFragmentsOfVideo(Context context, String video_id) {
		KLog.i(TAG, "fetchFragmentsOfVideo, video_id: " + video_id);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.fetchFragmentsByVideoId(video_id);
	}

	private int updateVideoInfo2DB(Context context, String video_id,
			long total_size, boolean isSinglePart, int status) {
		KLog.i(TAG, "updateVideoInfo2DB, video_id: " + video_id + "; status: "
				+ status + "; total_size: " + total_size + "; isSinglePart: "
				+ isSinglePart);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateVideoInfo(video_id, total_size, isSinglePart,
				status);
	}

	private int updateVideoSize2DB(Context context, String video_id,
			long total_size) {
		KLog.i(TAG, "updateVideoSize2DB, video_id: " + video_id + "; total_size: " + total_size);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateVideoSize(video_id, total_size);
	}

	private int updateVideoPartState2DB(Context context, String video_id,
			boolean isSinglePart) {
		KLog.i(TAG, "updateVideoPartState2DB, video_id: " + video_id + "; isSinglePart: " + isSinglePart);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateVideoPartState(video_id, isSinglePart);
	}

	private long insertPartOfTask2DB(Context context, String video_id,
			int vindex, String url, String target, long duration) {
		KLog.i(TAG, "insertPartOfTask2DB, video_id: " + video_id + "; vindex: "
				+ vindex + "; url: " + url + "; target: " + target
				+ "; duration: " + duration);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.insertFragment(video_id, vindex, url, target,
				duration);
	}

	private int insertPartsOfTask2DB(Context context, String video_id,
			JSONArray fragments) {
		KLog.i(TAG, "insertPartsOfTask2DB, video_id: " + video_id
				+ "; fragments: " + fragments);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.insertFragments(video_id, fragments);
	}

	private int updatePartSizeOfTask2DB(Context context, String video_id,
			int vindex, long total_size) {
		KLog.i(TAG, "updatePartSizeOfTask2DB, video_id: " + video_id
				+ "; vindex: " + vindex + "; total_size: " + total_size);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateFragmentSize(video_id, vindex, total_size);
	}

	private int updatePartStatusOfTask2DB(Context context, String video_id,
			int vindex, int status) {
		KLog.i(TAG, "updatePartStatusOfTask2DB, video_id: " + video_id
				+ "; vindex: " + vindex + "; status: " + status);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateFragmentStatus(video_id, vindex, status);
	}

	private int updatePartUrlASatusOfTask2DB(Context context, String video_id,
			int vindex, String url, int status) {
		KLog.i(TAG, "updatePartStatusOfTask2DB, video_id: " + video_id + "; vindex: " + vindex + "; url: " + url);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateFragmentUrlAStatus(video_id, vindex, url,
				status);
	}

	private int updatePartUrlOfTask2DB(Context context, String video_id,
			int vindex, String url) {
		KLog.i(TAG, "updatePartStatusOfTask2DB, video_id: " + video_id + "; vindex: " + vindex + "; url: " + url);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateFragmentUrl(video_id, vindex, url);
	}

	private int updateVideoStatus2DB(Context context, String video_id,
			int status) {
		KLog.i(TAG, "updateVideoStatus2DB, video_id: " + video_id + "; status: " + status);
		if (mVideoHelper == null) {
			mVideoHelper = new VideoAdapter(context);
		}
		return mVideoHelper.updateVideoStatus(video_id, status);
	}

	/**
	 * Chooses the parser registered for vslTag. A parse return of 0 means success; any other code,
	 * or an exception, yields null.
	 */
	private IParser getParser(String url, String vslTag) {
		IParser parser = VideoJarsManager.getInstance().getSpecialParser(
				mContext, vslTag);
		int error_code = -1;
		try {
			error_code = parser.parse(url, true);
		} catch (Exception e) {
			KLog.w(TAG, "parse(\"" + url + "\") Exception: " + parser, e);
			error_code = -1;
		}
		if (error_code != 0) {
			parser = null;
		}
		return parser;
	}

	private void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				KLog.w(TAG, "Close InputStrema Error", e);
			}
		}
	}

	private void closeFile(RandomAccessFile raf) {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				KLog.w(TAG, "Close RandomAccessFile Error", e);
			}
		}
	}

	private void sleep(float seconds) {
		KLog.i(TAG, "Waiting " + seconds + " Seconds");
		int milliseconds = (int) (seconds * 1000);
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			KLog.w(TAG, "Sleep Error", e);
			mIsInterrupted = true;
		}
	}

	/**
	 * Hands the size to mHandler instead of writing the database here; the Bundle keys must match
	 * those read in handleMessage.
	 */
	private void reportSize(String video_id, int part_index, long size,
			boolean is_single) {
		KLog.i(TAG, "report Size: video_id: " + video_id + "; part_index: "
				+ part_index + "; size: " + size + "; is_single" + is_single);
		Bundle data = new Bundle();
		data.putLong("size", size);
		data.putInt("vindex", part_index);
		data.putString("video_id", video_id);
		data.putBoolean("is_single", is_single);
		Message msg = Message.obtain(mHandler, MSG_ID_REPORT_SIZE);
		msg.setData(data);
		msg.sendToTarget();
	}
}
