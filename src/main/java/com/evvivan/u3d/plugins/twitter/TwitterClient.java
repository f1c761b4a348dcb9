/*
 * Wraps one twitter4j client for TwitterAgent and, on creation, loads a saved access token from
 * the twitter_session preferences of Unity's current activity. login and completeLogin run the
 * OAuth flow, each on a new thread: login sends the authorization URL while no token is held, and
 * completeLogin exchanges the verifier, saves the token and reports the user. Network work runs
 * off the main thread and results reach TwitterAgent through main-looper posts. postStatus,
 * postImage and postMedia hand their arguments to tasks, while updateStatus, uploadImage and
 * uploadMedia return "true" or the error text.
 */
package com.evvivan.u3d.plugins.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;

import twitter4j.GeoLocation;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * One Twitter session on twitter4j's default configuration. The access token is kept in the app's
 * preferences, so a later login is at once complete; network calls run off the main thread and
 * the agent hears of them on it.
 */
class TwitterClient {
	/**
	 * Given as the OAuth callback; authorizing redirects here with oauth_verifier.
	 */
	static final String CALLBACK_URL = "u3dtwitter://callback";
	private static final String PREFS = "twitter_session";
	private static final String PREF_TOKEN = "token";
	private static final String PREF_SECRET = "secret";

	private final Twitter twitter;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private RequestToken requestToken;
	private AccessToken accessToken;

	TwitterClient(String consumerKey, String consumerSecret) {
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, consumerSecret);
		SharedPreferences prefs = prefs();
		String token = prefs.getString(PREF_TOKEN, null);
		String secret = prefs.getString(PREF_SECRET, null);
		// Token and secret are both needed; with either missing the client starts logged out.
		if (token != null && secret != null) {
			accessToken = new AccessToken(token, secret);
			twitter.setOAuthAccessToken(accessToken);
		}
	}

	private SharedPreferences prefs() {
		// Looked up on each call, so Unity's activity must exist whenever the session is read or
		// written.
		return UnityPlayer.currentActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static TwitterAgent agent() {
		return TwitterAgent.getInstance();
	}

	private void inBackground(final Runnable work) {
		// A new thread for each call, with no queue, so calls may run at the same time.
		new Thread(work, "TwitterClient").start();
	}

	private void onMain(Runnable work) {
		mainHandler.post(work);
	}

	boolean isLoggedIn() {
		return accessToken != null;
	}

	/**
	 * Logged in: tells the user and resumes the pending posts. Otherwise sends Unity the
	 * authorization URL; completeLogin finishes with the verifier the callback brings.
	 */
	void login() {
		inBackground(new Runnable() {
			public void run() {
				try {
					if (isLoggedIn()) {
						loggedIn();
					} else {
						// Kept for completeLogin, which must pair this same token with the
						// verifier.
						requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
						final String url = requestToken.getAuthorizationURL();
						onMain(new Runnable() {
							public void run() {
								agent().sendAuthUrl(url);
							}
						});
					}
				} catch (TwitterException e) {
					loginFailed(e);
				}
			}
		});
	}

	void completeLogin(final String verifier) {
		inBackground(new Runnable() {
			public void run() {
				try {
					// Caught below, so a completeLogin without a login reports a login error.
					if (requestToken == null) {
						throw new IllegalStateException("No login is under way");
					}
					AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
					// Cleared once used, so a second completeLogin reports "No login is under
					// way".
					requestToken = null;
					// Saved before accessToken is set; commit writes at once, so a client created
					// later finds it.
					prefs().edit().putString(PREF_TOKEN, token.getToken()).putString(PREF_SECRET, token.getTokenSecret()).commit();
					accessToken = token;
					// If verifyCredentials fails here, an error is reported although the token is
					// already saved and in use.
					loggedIn();
				} catch (Exception e) {
					loginFailed(e);
				}
			}
		});
	}

	private void loggedIn() throws TwitterException {
		// A network call on the calling thread, so it is only called from background work.
		final User user = twitter.verifyCredentials();
		onMain(new Runnable() {
			public void run() {
				agent().sendUserInfo(new MessageData(user.getId(), user.getName()));
				// The user is reported before the pending posts resume.
				agent().resumePending();
			}
		});
	}

	private void loginFailed(final Exception e) {
		TwitterLog.logError("Twitter login failed: " + e.getMessage());
		onMain(new Runnable() {
			public void run() {
				agent().sendLoginError(errorText(e));
			}
		});
	}

	void logout() {
		// clear removes every key in twitter_session, token and secret alike.
		prefs().edit().clear().commit();
		accessToken = null;
		requestToken = null;
		twitter.setOAuthAccessToken(null);
	}

	void refreshUser() {
		inBackground(new Runnable() {
			public void run() {
				try {
					final User user = twitter.verifyCredentials();
					// Both calls must succeed; on failure the error is only logged and Unity hears
					// nothing.
					final ResponseList<Status> timeline = twitter.getHomeTimeline();
					onMain(new Runnable() {
						public void run() {
							agent().sendUserInfo(new MessageData(user.getId(), user.getName()));
							agent().sendTimeline(timeline);
						}
					});
				} catch (Exception e) {
					TwitterLog.logError("Twitter refresh failed: " + errorText(e));
				}
			}
		});
	}

	void postStatus(String text, String geocode) {
		// The cast passes text and geocode as two separate parameters, not as one array.
		new LoginTask(this).execute((Object[]) new String[] { text, geocode });
	}

	void postImage(byte[] png, String text) {
		new ImagePostTask(this).execute((Object[]) new ImageRequest[] { new ImageRequest(png, text) });
	}

	void postMedia(byte[] video, String text) {
		new MediaPostTask(this).execute((Object[]) new TweetRequest[] { new TweetRequest(video, text) });
	}

	void postText(final String text) {
		inBackground(new Runnable() {
			public void run() {
				try {
					final Status status = twitter.updateStatus(text);
					onMain(new Runnable() {
						public void run() {
							// The second value is the status page address, built from the screen
							// name and the status id.
							agent().sendPostResult(String.valueOf(status.getId()),
									"https://twitter.com/" + status.getUser().getScreenName() + "/status/" + status.getId());
						}
					});
				} catch (final TwitterException e) {
					onMain(new Runnable() {
						public void run() {
							agent().sendTextError(errorText(e));
						}
					});
				}
			}
		});
	}

	/** The body of LoginTask: a status, placed at the geocode "latitude,longitude" when given. */
	String updateStatus(String text, String geocode) {
		try {
			StatusUpdate update = new StatusUpdate(text);
			// A blank geocode posts without a place; "35.6, 139.7" gives latitude 35.6 and
			// longitude 139.7 after trimming, and text with no comma ends as an error text.
			if (geocode != null && geocode.trim().length() > 0) {
				String[] latLong = geocode.split(",");
				update.setLocation(new GeoLocation(Double.parseDouble(latLong[0].trim()), Double.parseDouble(latLong[1].trim())));
			}
			twitter.updateStatus(update);
			// "true" is the success marker; any other return is an error text.
			return "true";
		} catch (Exception e) {
			return errorText(e);
		}
	}

	String uploadImage(ImageRequest request) {
		return postWithMedia("image.png", request.image, request.text);
	}

	String uploadMedia(TweetRequest request) {
		return postWithMedia("video.mp4", request.media, request.text);
	}

	private String postWithMedia(String fileName, byte[] data, String text) {
		try {
			// A null text posts the media with an empty status.
			StatusUpdate update = new StatusUpdate(text == null ? "" : text);
			update.media(fileName, new ByteArrayInputStream(data));
			twitter.updateStatus(update);
			return "true";
		} catch (Exception e) {
			return errorText(e);
		}
	}

	private static String errorText(Exception e) {
		// Twitter's own error message comes first; otherwise the exception message, with null
		// becoming "null".
		if (e instanceof TwitterException && ((TwitterException) e).getErrorMessage() != null) {
			return ((TwitterException) e).getErrorMessage();
		}
		return String.valueOf(e.getMessage());
	}
}
