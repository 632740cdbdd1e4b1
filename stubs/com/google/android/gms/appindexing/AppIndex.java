// Stand-in for Google Play services App Indexing, which no registry here serves: it sends nothing
// anywhere and logs each action that starts or ends.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
	static final String TAG = "AppIndex";
	public static final String API = "AppIndex.API";
	public static final AppIndex AppIndexApi = new AppIndex();

	/**
	 * Only logs; in Play services this reports the action to Google.
	 */
	public void start(GoogleApiClient client, Action action) {
		Log.i(TAG, "start " + action);
	}

	public void end(GoogleApiClient client, Action action) {
		Log.i(TAG, "end " + action);
	}
}
