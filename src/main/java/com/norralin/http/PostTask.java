/*
 * Performs one HTTP POST on a worker thread. It opens a connection with 20-second timeouts, writes
 * the body as UTF-8 and reads the reply line by line. It then passes the body and status code to
 * the callback, or passes the exception to onError. Nested finally blocks close the writer,
 * reader, stream and connection in turn, so each close runs even if an earlier one throws.
 */
package com.norralin.http;

import com.norralin.naturelib.ApiResponse;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

final class PostTask implements Runnable {
	private String body;
	private String url;

	private ResponseCallback callback;

	public PostTask(String url, ResponseCallback callback, String body) {
		this.callback = callback;
		this.url = url;
		this.body = body;
	}

	@Override
	public final void run() {
		BufferedReader buffer = null;
		InputStream stream = null;
		HttpURLConnection connection = null;
		OutputStreamWriter writer = null;
		StringBuilder builder = new StringBuilder();

		try {
			URL address = new URL(this.url);
			// The method is fixed, so only the POST branch runs.
			String method = "post";

			connection = (HttpURLConnection) address.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);

			if (method.equalsIgnoreCase("get")) {
				try {
					connection.setRequestMethod("GET");
				} catch (ProtocolException e) {
					e.printStackTrace();
				}
				connection.setUseCaches(false);
			} else if (method.equalsIgnoreCase("POST")) {
				connection.setDoOutput(true);
				connection.setDoInput(true);
				try {
					connection.setRequestMethod("POST");
				} catch (ProtocolException e) {
					e.printStackTrace();
				}
				connection.setUseCaches(false);
			} 
			// Bodies over 512 characters are streamed in chunks rather than buffered whole.
			if (this.body != null && this.body.length() > 512) {
				connection.setChunkedStreamingMode(5);
			}
			connection.connect();
			if (this.body != null) {
				writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				writer.write(this.body);
				writer.flush();
			}
			stream = connection.getInputStream();

			buffer = new BufferedReader(new InputStreamReader(stream));
			String line;

			// readLine strips line breaks, so a multi-line reply arrives joined without
			// separators.
			while ((line = buffer.readLine()) != null) {
				builder.append(line);
			}
			ApiResponse response = new ApiResponse();

			response.setBody(builder.toString());
			// The status is read after the body; a 4xx or 5xx reply makes getInputStream throw,
			// which sends it to onError instead.
			response.setStatus(connection.getResponseCode());
			this.callback.onResponse(response);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			this.callback.onError(e);
		} catch (IOException e) {
			e.printStackTrace();
			this.callback.onError(e);
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (buffer != null) buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (stream != null) stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (connection != null) connection.disconnect();
					}
				}
			}
		}
	}
}
