/*
 * Immutable name/value pair for HTTP form and query parameters. The int and long constructors
 * store the decimal text, so 42 becomes "42".
 */
package com.drarivik.android.common.net;

import org.apache.http.NameValuePair;

public class SimpleNameValuePair implements NameValuePair {
	private final String mName;
	private final String mValue;

	public SimpleNameValuePair(String name, String value) {
		mName = name;
		mValue = value;
	}

	public SimpleNameValuePair(String name, int value) {
		this(name, String.valueOf(value));
	}

	public SimpleNameValuePair(String name, long value) {
		this(name, String.valueOf(value));
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		// A null value prints as "name=" rather than "name=null". Nothing is URL-encoded here.
		return mName + "=" + (mValue == null ? "" : mValue);
	}
}
