/*
 * Posts a status update with a geocode on a background thread through TwitterClient.updateStatus,
 * then reports to the TwitterAgent singleton on the UI thread.
 */
package com.evvivan.u3d.plugins.twitter;

import android.os.AsyncTask;

class LoginTask extends AsyncTask
{
	
	LoginTask(TwitterClient c) {
		owner = c;
	}
	
	protected String runPost(String... statusAndGeocode) {
		return owner.updateStatus(statusAndGeocode[0], statusAndGeocode[1]);
	}
		
	/**
	 * Success, a case-insensitive "true", clears the pending status, which sends the login-done
	 * message; any other text, or "Unknown error" for null, is reported as a login error.
	 */
	protected void handleResult(String result) {
		super.onPostExecute(result);
		if (result != null) {
			if (result.equalsIgnoreCase("true")) {
				TwitterAgent.getInstance().clearPendingStatus();
			} else {
				TwitterAgent.getInstance().sendLoginError(result);
			}
		} else {
			TwitterAgent.getInstance().sendLoginError("Unknown error");
		}

	}
	 
	@Override
	protected Object doInBackground(Object... params)
	{
		// Expects two strings, the status text then the geocode; fewer makes runPost throw.
		return runPost((String[]) params);
	}
	 
	@Override
	protected void onPostExecute(Object result) {	
		handleResult((String) result);
	}

	final TwitterClient owner;
}
