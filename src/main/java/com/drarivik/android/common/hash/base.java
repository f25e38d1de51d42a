/*
 * Shared digest code for MD5 and SHA1: a category is mapped to a MessageDigest algorithm name, the
 * input bytes are digested, and each byte is written as two lowercase hex digits. File input is
 * memory-mapped read-only and fed in 8 KiB chunks. A failure at any step is logged and turns into
 * an empty string.
 */
package com.drarivik.android.common.hash;

import com.drarivik.android.common.log.KLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class base {
	protected static final String TAG = "HASH";
	/**
	 * Only HASH_MD5 and HASH_SHA1 map to an algorithm; HASH_CRC32 and UNKNOWN make both helpers
	 * return an empty string.
	 */
	protected enum HASH_CATEGORY {
		HASH_MD5,
		HASH_SHA1,
		HASH_CRC32,
		UNKNOWN,
	};

	protected static final String makeHashFromString(String source, HASH_CATEGORY category) {
		String name = getNameByType(category);
		if (null == name || 0 == name.length()) {
			return "";
		}

		try {
			MessageDigest md = MessageDigest.getInstance(name);
			// source must be non-null, and its bytes come from the platform default charset.
			md.update(source.getBytes());
			byte[] bytes = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; ++i) {
				// Masking with 0xFF keeps each byte non-negative, e.g. byte -1 becomes 255 and
				// prints "ff" instead of "ffffffff".
				sb.append(String.format("%02x", bytes[i] & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			KLog.w(TAG, "NoSuchAlgorithmException: " + name, e);
		}

		return "";
	}

	protected static final String makeHashFromFile(File file, HASH_CATEGORY category) {
		String algorithm = getNameByType(category);
		if (null == algorithm || 0 == algorithm.length()) {
			return "";
		}

		// Steps run in this order: open, size, map, then digest lookup; each failure after the
		// open closes the stream before returning.
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			KLog.e(TAG, "Generate " + algorithm + ": " + file.getPath() + " NotFoundException", e);
			return "";
		}

		FileChannel fch = fin.getChannel();
		
		long file_size;
		try {
			file_size = fch.size();
		} catch (IOException e) {
			KLog.e(TAG, "Generate " + algorithm + ": get Channel's Size Error", e);
			try {
				fin.close();
			} catch (IOException e1) {
				KLog.e(TAG, "Generate " + algorithm + ": close FileInputStream Error", e);
			}
			return "";
		}

		MappedByteBuffer mch = null;
		try {
			mch = fch.map(FileChannel.MapMode.READ_ONLY, 0, file_size);
		} catch (IOException e) {
			KLog.e(TAG, "Generate " + algorithm + ": MappedByteBuffer Error", e);

			try {
				fin.close();
			} catch (IOException e1) {
				KLog.e(TAG, "Generate " + algorithm + ": close FileInputStream Error", e1);
			}
			return "";
		}        


		int buf_size = 8 * 1024;
		byte[] buf = new byte[buf_size];

		MessageDigest md = null;
		try {
			// The name here is "MD5" or "SHA1", since other categories already returned above.
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			KLog.w("", "NoSuchAlgorithmException: " + algorithm, e);
			try {
				fin.close();
			} catch (IOException e1) {
				KLog.e(TAG, "Generate " + algorithm + ": close FileInputStream Error", e1);
			}
			return "";
		}

		// Full 8192-byte chunks are read while more than 8192 bytes remain; the last 1 to 8192
		// bytes go into an array of exactly that size so no stale buffer bytes are digested.
		while (mch.remaining() > buf_size) {
			mch.get(buf);
			md.update(buf);
		}

		int left = mch.remaining();
		if (left > 0) {
			buf = new byte[left];
			mch.get(buf);
			md.update(buf);
		}

		if (null != fin) {
			try {
				fin.close();
			} catch (IOException e) {
			}
		}

		byte[] bytes = md.digest();
		md.reset();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			sb.append(String.format("%02x", bytes[i] & 0xFF));
		}

		return sb.toString();
	}
	
	/**
	 * Returns null for any other category, including a null argument, and both callers treat that
	 * like an empty name.
	 */
	private static final String getNameByType(HASH_CATEGORY category) {
		String algo = null;
		if (HASH_CATEGORY.HASH_MD5.equals(category)) {
			algo = "MD5";
		} else if (HASH_CATEGORY.HASH_SHA1.equals(category)) {
			algo = "SHA1";
		}

		return algo;
	}
}
