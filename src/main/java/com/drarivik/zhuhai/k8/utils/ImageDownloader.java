/*
 * Downloads image files over HTTP and builds the server URLs and local cache paths for pictures by
 * id, category and size. getImageUrl and getImagePath choose by category in the same way, so for
 * each size a picture id maps to one download URL and one local .jpg file. The download methods
 * can then write that URL to that file.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.manager.DownloadManager;

import java.io.File;

public class ImageDownloader {

	public static boolean download(String url, File target) {
		boolean is_success = false;
		// Success means the download call returned 0; any other code yields false.
		int _error_code = DownloadManager.httpGetMethodDownload(url, target,
				null, null);
		if (_error_code == 0) {
			is_success = true;
		} else {
			is_success = false;
		}
		return is_success;
	}
	
	public static boolean download(String url, String target) {
		return ImageDownloader.download(url, new File(target));
	}

	/**
	 * 組合圖片url
	 * 
	 * @param pic_id
	 *            圖片ID
	 * @param category
	 *            PIC_CATEGORY，一般圖片（pic）或頭像（headimg）
	 * @param size
	 *            PIC_SIZE
	 * @return
	 */
	public static String getImageUrl(String pic_id, CONST.PIC_CATEGORY category,
			CONST.PIC_SIZE size) {
		StringBuilder imageUrl = new StringBuilder();
		// Only the pic and headimg categories build a URL, each through its own type lookup; any
		// other category returns an empty string.
		if (category.equals(CONST.PIC_CATEGORY.pic)) {
			int pic_type = PictureUtils.getPicType(size);
			imageUrl.append(URLUtils.getDownImagURL(
					CONST.APPSVR.getDownImgURL(pic_type), pic_id));
		} else if (category.equals(CONST.PIC_CATEGORY.headimg)) {
			int headimg_type = PictureUtils.getHeadPicType(size);
			imageUrl.append(CONST.APPSVR.getWeiKanUserHeadImageURL(
					headimg_type, pic_id));
		}
		return imageUrl.toString();
	}

	public static String getRecommendImageUrl(String pic_id) {
		StringBuilder image_url = new StringBuilder();
		int pic_type = PictureUtils.getRecommendPicType();
		image_url.append(URLUtils.getDownImagURL(
				CONST.APPSVR.getDownImgURL(pic_type), pic_id));
		return image_url.toString();
	}

	public static String getCategoryImageUrl(String pic_id) {
		StringBuilder image_url = new StringBuilder();
		// Unlike the other builders, this one uses a fixed picture type instead of a PictureUtils
		// lookup.
		int pic_type = 100;
		image_url.append(URLUtils.getDownImagURL(
				CONST.APPSVR.getDownImgURL(pic_type), pic_id));
		return image_url.toString();
	}

	public static String getRecommendTopImageUrl(String pic_id) {
		StringBuilder image_url = new StringBuilder();
		int pic_type = PictureUtils.getRecommendTopPicType();
		image_url.append(URLUtils.getDownImagURL(
				CONST.APPSVR.getDownImgURL(pic_type), pic_id));
		return image_url.toString();
	}

	public static String getPlayingImageUrl(int channel_id, String last_pic_id) {
		StringBuilder image_url = new StringBuilder();
		int pic_size = PictureUtils.getPlayingSnapshotSize();
		// Built from the channel id, a snapshot size from PictureUtils and the last picture id.
		image_url.append(URLUtils.getPlayingSnapshotURL(channel_id, pic_size,
				last_pic_id));
		return image_url.toString();
	}

	public static String getChannelIconUrl(int channel_id) {
		return CONST.APPSVR.getChannelIconURL(channel_id, 1);
	}

	/**
	 * 取得圖片存放的位置
	 * 
	 * @param pic_id
	 * @param category
	 * @param size
	 * @return
	 */
	public static File getImagePath(String pic_id, CONST.PIC_CATEGORY category,
			CONST.PIC_SIZE size) {
		MyApplication app = MyApplication.Instance();

		File path = null;

		// Returns null for any category other than pic or headimg. The file name is the id plus
		// .jpg, in a folder chosen by size.
		if (category.equals(CONST.PIC_CATEGORY.pic)) {
			path = new File(app.getPicCacheFolder(size),
					pic_id + ".jpg");
		} else if (category.equals(CONST.PIC_CATEGORY.headimg)) {
			path = new File(app.getHeadImgFolder(size), pic_id
					+ ".jpg");
		}

		return path;
	}

}
