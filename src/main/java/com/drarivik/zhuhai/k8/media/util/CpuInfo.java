package com.drarivik.zhuhai.k8.media.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The "key : value" lines of /proc/cpuinfo. A key seen more than once keeps its first value;
 * mProcessorCount counts the "processor" lines.
 */
public class CpuInfo {

	public Map<String, String> mValues = new HashMap<String, String>();
	public int mProcessorCount;

	public String get(final String key) {
		return mValues.get(key);
	}

	public static CpuInfo parseCpuInfo() throws IOException {
		CpuInfo info = new CpuInfo();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				int pos = line.indexOf(':');
				if (pos <= 0) {
					continue;
				}
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (key.equals("processor")) {
					info.mProcessorCount++;
				}
				if (!info.mValues.containsKey(key)) {
					info.mValues.put(key, value);
				}
			}
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return info;
	}
}
