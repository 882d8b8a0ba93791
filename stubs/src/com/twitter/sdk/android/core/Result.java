/*
 * Stand-in for the Twitter Kit's Result (a sign-in service that can't be had here): the data of a
 * successful call.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
	public final T data;

	public Result(T inData) {
		data = inData;
	}
}
