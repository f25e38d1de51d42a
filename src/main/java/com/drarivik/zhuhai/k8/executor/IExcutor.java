/*
 * Contract for anything that performs a request and returns its result entity.
 */
package com.drarivik.zhuhai.k8.executor;

public interface IExcutor {
	public HttpRequestEntity execute();
}
