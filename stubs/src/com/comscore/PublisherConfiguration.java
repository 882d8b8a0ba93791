/*
 * Stand-in for comScore's PublisherConfiguration (an analytics server that can't be had here): the
 * publisher id, secret and application name of one client.
 */
package com.comscore;

public class PublisherConfiguration {
	private final String mPublisherId;
	private final String mApplicationName;

	private PublisherConfiguration(Builder inBuilder) {
		mPublisherId = inBuilder.mPublisherId;
		mApplicationName = inBuilder.mApplicationName;
	}

	@Override
	public String toString() {
		return "c2=" + mPublisherId + (mApplicationName != null ? " app=" + mApplicationName : "");
	}

	public static class Builder {
		private String mPublisherId;
		private String mApplicationName;

		public Builder publisherId(String inPublisherId) {
			mPublisherId = inPublisherId;
			return this;
		}

		public Builder publisherSecret(String inPublisherSecret) {
			return this;
		}

		public Builder applicationName(String inApplicationName) {
			mApplicationName = inApplicationName;
			return this;
		}

		public PublisherConfiguration build() {
			return new PublisherConfiguration(this);
		}
	}
}
