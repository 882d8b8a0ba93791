/*
 * Stand-in for the Google Ad Manager PublisherAdRequest (an ad service that can't be had here): an empty
 * request.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
	public static class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
