/*
 * Stand-in for the eventsource library's (com.tylerjroach.eventsource) EventSource, which Maven Central does
 * not serve: a server-sent-events client that hands on to the real okhttp-sse (okhttp3.sse). Events without
 * an "event:" field are reported as "message", as the SSE standard names them.
 */
package com.tylerjroach.eventsource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

public class EventSource {
	private final String mUrl;
	private final EventSourceHandler mHandler;
	private okhttp3.sse.EventSource mSource;

	private EventSource(String inUrl, EventSourceHandler inHandler) {
		mUrl = inUrl;
		mHandler = inHandler;
	}

	public void connect() {
		mSource = EventSources.createFactory(new OkHttpClient()).newEventSource(
				new Request.Builder().url(mUrl).header("Accept", "text/event-stream").build(),
				new EventSourceListener() {
					@Override
					public void onOpen(okhttp3.sse.EventSource inSource, Response inResponse) {
						mHandler.onConnect();
					}

					@Override
					public void onEvent(okhttp3.sse.EventSource inSource, String inId, String inType, String inData) {
						mHandler.onMessage(inType != null ? inType : "message", new MessageEvent(inData));
					}

					@Override
					public void onClosed(okhttp3.sse.EventSource inSource) {
						mHandler.onClosed(false);
					}

					@Override
					public void onFailure(okhttp3.sse.EventSource inSource, Throwable inThrowable, Response inResponse) {
						mHandler.onError(inThrowable != null ? inThrowable : new java.io.IOException("HTTP " + inResponse.code()));
					}
				});
	}

	public void close() {
		if (mSource != null) {
			mSource.cancel();
			mSource = null;
		}
	}

	public static class Builder {
		private final String mUrl;
		private EventSourceHandler mHandler;

		public Builder(String inUrl) {
			mUrl = inUrl;
		}

		public Builder eventHandler(EventSourceHandler inHandler) {
			mHandler = inHandler;
			return this;
		}

		public EventSource build() {
			return new EventSource(mUrl, mHandler);
		}
	}
}
