/*
 * Uploads one image request on a background thread through the owning TwitterClient, then reports
 * the outcome to the TwitterAgent singleton on the UI thread.
 */
package com.evvivan.u3d.plugins.twitter;

import android.os.AsyncTask;

class ImagePostTask extends AsyncTask
{
	
	ImagePostTask(TwitterClient c) {
		owner = c;
	}
	
	protected String runPost(ImageRequest... request) {
		return owner.uploadImage(request[0]);
	}
		
	/**
	 * A case-insensitive "true" counts as success and clears the pending image; any other string
	 * is passed on as the error text, and null becomes "Unknown error".
	 */
	protected void handleResult(String result) {
		super.onPostExecute(result);
		if (result != null) {
			if (result.equalsIgnoreCase("true")) {
				TwitterAgent.getInstance().clearPendingImage();
			} else {
				TwitterAgent.getInstance().sendImageError(result);
			}
		} else {
			TwitterAgent.getInstance().sendImageError("Unknown error");
		}

	}
	 
	@Override
	protected Object doInBackground(Object... params)
	{
		return runPost((ImageRequest[]) params);
	}
	 
	@Override
	protected void onPostExecute(Object result) {	
		handleResult((String) result);
	}

	final TwitterClient owner;
}
