/*
 * Uploads one TweetRequest through TwitterClient.uploadMedia off the UI thread and reports the
 * result to the TwitterAgent singleton.
 */
package com.evvivan.u3d.plugins.twitter;

import android.os.AsyncTask;

class MediaPostTask extends AsyncTask
{
	
	MediaPostTask(TwitterClient c) {
		owner = c;
	}
	
	protected String runPost(TweetRequest... request) {
		return owner.uploadMedia(request[0]);
	}
		
	/**
	 * "true" in any letter case clears the pending media; other text is sent as the media error,
	 * and null is sent as "Unknown error".
	 */
	protected void handleResult(String result) {
		super.onPostExecute(result);
		if (result != null) {
			if (result.equalsIgnoreCase("true")) {
				TwitterAgent.getInstance().clearPendingMedia();
			} else {
				TwitterAgent.getInstance().sendMediaError(result);
			}
		} else {
			TwitterAgent.getInstance().sendMediaError("Unknown error");
		}

	}
	 
	@Override
	protected Object doInBackground(Object... params)
	{
		return runPost((TweetRequest[]) params);
	}
	 
	@Override
	protected void onPostExecute(Object result) {	
		handleResult((String) result);
	}

	final TwitterClient owner;
}
