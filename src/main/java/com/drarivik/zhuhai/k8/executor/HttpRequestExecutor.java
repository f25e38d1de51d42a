/*
 * Base executor: it creates the mItem entity that subclasses fill, and on its own returns that
 * entity unchanged at code -1.
 */
package com.drarivik.zhuhai.k8.executor;

public class HttpRequestExecutor implements IExcutor {

	protected HttpRequestEntity mItem;
	public HttpRequestExecutor() {
		super();
		mItem = new HttpRequestEntity();
	}

	@Override
	public HttpRequestEntity execute() {
		return mItem;
	}
}
