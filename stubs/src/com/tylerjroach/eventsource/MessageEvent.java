/*
 * Stand-in for the eventsource library's (com.tylerjroach.eventsource) MessageEvent: one server-sent event.
 */
package com.tylerjroach.eventsource;

public class MessageEvent {
	public final String data;

	public MessageEvent(String inData) {
		data = inData;
	}
}
