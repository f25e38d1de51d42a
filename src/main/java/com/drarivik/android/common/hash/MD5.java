/*
 * Supplies MD5 digests as lowercase hex through the shared base helpers; a missing file gives an
 * empty string before any file is opened.
 */
package com.drarivik.android.common.hash;

import java.io.File;

public class MD5 extends base {
	public static String GenFromFile(String filepath) {
		return GenFromFile(new File(filepath));
	}

	public static String GenFromFile(File file) {
		if (!file.exists()) {
			return "";
		}

		return makeHashFromFile(file, HASH_CATEGORY.HASH_MD5);
	}

	public static String GenFromString(String source) {
		return makeHashFromString(source, HASH_CATEGORY.HASH_MD5);
	}
}
