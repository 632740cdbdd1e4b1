// Stand-in for the Google Play services API client, which no registry here serves: it connects to
// nothing and logs what it is asked to do.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	static final String TAG = "GoogleApiClient";
	final List<Object> apis;

	GoogleApiClient(List<Object> apis) {
		this.apis = apis;
	}

	/**
	 * Only logs here; the real client connects to Google Play services in the background.
	 */
	public void connect() {
		Log.i(TAG, "connect " + apis);
	}

	public void disconnect() {
		Log.i(TAG, "disconnect " + apis);
	}

	public static class Builder {
		private final List<Object> apis = new ArrayList<Object>();

		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis);
		}
	}
}
