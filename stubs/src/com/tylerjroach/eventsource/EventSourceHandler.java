/*
 * Stand-in for the eventsource library's (com.tylerjroach.eventsource) EventSourceHandler: what a
 * server-sent-events connection reports.
 */
package com.tylerjroach.eventsource;

public interface EventSourceHandler {
	void onConnect();

	void onMessage(String inEvent, MessageEvent inMessage);

	void onComment(String inComment);

	void onError(Throwable inThrowable);

	void onClosed(boolean inWillReconnect);
}
