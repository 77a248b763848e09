/*
 * Receives each request's outcome, either a response or an exception, on the worker thread.
 */
package com.norralin.http;

import com.norralin.naturelib.ApiResponse;

public interface ResponseCallback {
	public void onResponse(ApiResponse response);
	public void onError(Exception exception);
}
