/*
 * Form-encodes a map into a body and queues it, with its URL and callback, on a shared cached
 * thread pool that runs a PostTask.
 */
package com.norralin.http;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class HttpClient {
	private static AtomicInteger poolCount = new AtomicInteger(0);
	private static ExecutorService worker;
 
	public HttpClient() {
		// The pool is static and is created only by the first instance, so post needs one to
		// exist.
		if (worker == null) {
			worker = Executors.newCachedThreadPool();
			poolCount.addAndGet(1);
		}
	}

	public static void post(String url, ResponseCallback callback, Map<String, String> data) {
		StringBuilder builder = new StringBuilder();
		int count = 0;

		for (Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			// Only the first pair lacks an ampersand, so a=1,b=2 gives a=1&b=2.
			if (count == 0) {
				builder.append(key + "=" + value);
			} else {
				builder.append("&" + key + "=" + value);
			}
			count++;
		}
		worker.execute(new PostTask(url, callback, builder.toString()));
	}
}
