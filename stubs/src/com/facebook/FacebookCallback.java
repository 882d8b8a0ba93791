/*
 * Stand-in for the Facebook SDK's FacebookCallback (a sign-in service that can't be had here).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT inResult);

	void onCancel();

	void onError(FacebookException inError);
}
