/*
 * Computes CRC-32 checksums as eight uppercase hex digits, either over a string's bytes or over a
 * whole file read through a read-only memory map in 8 KiB chunks. Any failure is logged through
 * KLog and gives an empty string.
 */
package com.drarivik.android.common.hash;

import com.drarivik.android.common.log.KLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class CRC32 {
	private static final String TAG = "CRC32";

	public static final String genCrcFromString(String source) {
		if (null == source) {
			return "";
		}

		java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
		// getBytes uses the platform default charset, so the checksum of non-ASCII text depends on
		// that charset.
		crc32.update(source.getBytes());
		// %08X zero-pads to eight digits, e.g. a value of 0x1A2B prints as "00001A2B".
		String result = String.format("%08X", crc32.getValue());
		crc32.reset();

		return result;
	}
	
	public static final String genCrcFromFile(String source) {
		return genCrcFromFile(new File(source));
	}

	public static final String genCrcFromFile(File source) {
		long st = System.currentTimeMillis();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(source);
		} catch (FileNotFoundException e) {
			KLog.e(TAG, "CALC CRC32: " + source.getPath() + " NotFoundExceptionr", e);
			return "";
		}

		FileChannel fch = fin.getChannel();

		long file_size;
		try {
			file_size = fch.size();
		} catch (IOException e) {
			KLog.e(TAG, "CALC CRC32: get Channel's Size Error", e);
			try {
				fin.close();
			} catch (IOException e1) {
				KLog.e(TAG, "CALC CRC32: close FileInputStream Error", e);
			}
			return "";
		}

		MappedByteBuffer mch = null;
		try {
			mch = fch.map(FileChannel.MapMode.READ_ONLY, 0, file_size);
		} catch (IOException e) {
			KLog.e(TAG, "CALC CRC32: MappedByteBuffer Error", e);

			try {
				fin.close();
			} catch (IOException e1) {
				KLog.e(TAG, "CALC CRC32: close FileInputStream Error", e1);
			}
			return "";
		}


		int buf_size = 8 * 1024;
		byte[] buf = new byte[buf_size];

		java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();

		// The strict greater-than leaves a final block of 1 to 8192 bytes for the code below; e.g.
		// 20000 bytes give two full chunks and a remainder of 3616.
		while (mch.remaining() > buf_size) {
			mch.get(buf);
			crc32.update(buf);
		}

		int left = mch.remaining();
		// An empty file skips every update, so the result is "00000000".
		if (left > 0) {
			buf = new byte[left];
			mch.get(buf);
			crc32.update(buf);
		}

		long ed = System.currentTimeMillis();
		KLog.v(TAG, "CALC CRC32: " + (ed - st) + "(ms) cast");

		if (null != fin) {
			try {
				fin.close();
			} catch (IOException e) {
			}
		}

		String result = String.format("%08X", crc32.getValue());
		crc32.reset();
		return result;
	}
}
