/*
 * Stand-in for Google Analytics' HitBuilders (an analytics server that can't be had here): builders of
 * the parameter maps that a Tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class ScreenViewBuilder {
		private final Map<String, String> mParams = new HashMap<>();

		public ScreenViewBuilder() {
			// Keys here lack the "&" prefix that Google Analytics' own builders put on every
			// parameter name, such as "&t".
			mParams.put("t", "screenview");
		}

		public ScreenViewBuilder setCustomDimension(int inIndex, String inValue) {
			mParams.put("cd" + inIndex, inValue);
			return this;
		}

		public ScreenViewBuilder setNewSession() {
			mParams.put("sc", "start");
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(mParams);
		}
	}

	public static class EventBuilder {
		private final Map<String, String> mParams = new HashMap<>();

		public EventBuilder() {
			mParams.put("t", "event");
		}

		public EventBuilder setCategory(String inCategory) {
			mParams.put("ec", inCategory);
			return this;
		}

		public EventBuilder setAction(String inAction) {
			mParams.put("ea", inAction);
			return this;
		}

		public EventBuilder setLabel(String inLabel) {
			mParams.put("el", inLabel);
			return this;
		}

		public EventBuilder setValue(long inValue) {
			mParams.put("ev", Long.toString(inValue));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(mParams);
		}
	}
}
