/*
 * Bridges Unity calls to a TwitterClient session and reports results back to Unity through
 * UnitySendMessage on the TwitterSNSAgent object. One lazily created instance holds the consumer
 * credentials, the session, and one pending slot per post kind. Post methods send at once when
 * logged in; otherwise they store the post and start login. resumePending replays the stored
 * posts, and the clear and error callbacks drop them and notify Unity. initialize must succeed
 * first, because every login and post call does nothing while session is null.
 */
package com.evvivan.u3d.plugins.twitter;

import android.Manifest;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.Date;

import twitter4j.ResponseList;
import twitter4j.Status;

public class TwitterAgent {
	private static final String UNITY_RECEIVER = "TwitterSNSAgent";
	
	/**
	 * Each code is passed as the method name to UnitySendMessage, so the receiving Unity script
	 * must define methods with these one-letter names.
	 */
	private static final String MSG_RESUME = "a";
	private static final String MSG_AUTH_URL = "b";
	private static final String MSG_LOGOUT = "c";
	private static final String MSG_LOGIN_DONE = "d";
	private static final String MSG_LOGIN_ERROR = "e";
	private static final String MSG_IMAGE_DONE = "f";
	private static final String MSG_IMAGE_ERROR = "g";
	private static final String MSG_USER_INFO = "h";
	private static final String MSG_SHARE_DONE = "i";
	private static final String MSG_TIMELINE = "j";
	private static final String MSG_NOTICE = "k";
	private static final String MSG_MEDIA_DONE = "l";
	private static final String MSG_MEDIA_ERROR = "m";
	private static final String MSG_TEXT_ERROR = "n";
	private static final String MSG_POST_RESULT = "o";
	
	/**
	 * Joins the fields inside one message; user info for id 42 and name "ann" becomes "42|||ann".
	 */
	private static final String SEPARATOR = "|||";
	
	private static TwitterAgent sInstance = null;
	/**
	 * This is false when the INTERNET permission check fails; login, refresh and post calls then
	 * do nothing.
	 */
	private boolean enabled = true;
	private TwitterClient session = null;
	private String consumerKey = null;
	private String consumerSecret = null;
	/**
	 * These hold posts while login runs. Each kind has one slot, so a second call made before
	 * login finishes overwrites the first.
	 */
	private String pendingStatus = null;
	private String pendingStatusGeocode = null;
	private byte[] pendingImage = null;
	private String pendingImageText = null;
	private byte[] pendingMedia = null;
	private String pendingMediaText = null;
	private String pendingText = null;
	
	private void sendToUnity(String msg, String data) {
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, msg, data);
	}

	private TwitterAgent() {
		enabled = TwitterLog.checkPermission(Manifest.permission.INTERNET, true, "twitter won't work");
		if (!enabled) {
			return;
		}
	}

	public static TwitterAgent getInstance() {
		if (sInstance == null) {
			sInstance = new TwitterAgent();
		}
		return sInstance;
	}

	/**
	 * A session is created only when both the key and the secret are non-null and non-blank after
	 * trimming; otherwise an error is logged and session keeps its previous value.
	 */
	public void initialize(String ckey, String csecret) {
		if (enabled) {
			consumerKey = ckey;
			if (consumerKey != null) {
				consumerKey = consumerKey.trim();
				if (consumerKey.equals("")) {
					TwitterLog.logError("Twitter Error: Missing Consumer Key.");
				} else {
					// validate consumer secret
					consumerSecret = csecret;
					if (consumerSecret != null) {
						consumerSecret = consumerSecret.trim();
						if (consumerSecret.equals("")) {
							TwitterLog.logError("Twitter Error: Missing Consumer Secret.");
						} else {
							session = new TwitterClient(consumerKey,
									consumerSecret);
						}

					} else {
						TwitterLog.logError("Twitter Error: Missing Consumer Secret.");
					}
				}
			} else {
				TwitterLog.logError("Twitter Error: Missing Consumer Key.");
			}

		}

	}

	public void onPause() {
	}

	public boolean isLoggedIn() {
		return session != null && session.isLoggedIn();
	}

	public void login() {
		if (enabled && session != null) {
			session.login();
		}
	}

	/**
	 * Finishes the login that sent the authorization URL, with the oauth_verifier that Unity got
	 * from the callback.
	 */
	public void completeLogin(String verifier) {
		if (enabled && session != null) {
			session.completeLogin(verifier);
		}
	}

	/**
	 * This is not gated by enabled; Unity receives the logout message only when a session existed.
	 */
	public void logout() {
		if (session != null) {
			session.logout();
			sendLogoutDone();
		}
	}

	public void refreshUser() {
		if (enabled && session != null) {
			session.refreshUser();
		}
	}

	/**
	 * Unlike the other post methods, this also requires a non-empty consumer key; a null text is
	 * ignored.
	 */
	public void postStatus(String text, String geocode) {
		if (enabled && consumerKey != null && !consumerKey.equals("")) {
			if (text != null && session != null) {
				if (!session.isLoggedIn()) {
					pendingStatus = text;
					pendingStatusGeocode = geocode;
					session.login();
				} else {
					session.postStatus(text, geocode);
				}
			}
		}
	}

	public void postImage(byte[] png, String text) {
		if (enabled && png != null && png.length != 0) {
			if (session != null) {
				if (!session.isLoggedIn()) {
					pendingImage = png;
					pendingImageText = text;
					session.login();
				} else {
					session.postImage(png, text);
				}
			}
		}
	}

	public void postMedia(byte[] video, String text) {
		if (enabled && video != null && video.length != 0) {
			if (session != null) {
				if (!session.isLoggedIn()) {
					pendingMedia = video;
					pendingMediaText = text;
					session.login();
				} else {
					session.postMedia(video, text);
				}
			}
		}
	}

	/**
	 * The text is trimmed first, so "  hi " posts "hi" and an all-space string is dropped.
	 */
	public void postText(String text) {
		if (enabled) {
			if (text != null) {
				text = text.trim();
			}
			if (text != null && text.length() != 0) {
				if (session != null) {
					if (!session.isLoggedIn()) {
						pendingText = text;
						session.login();
					}
					else {
						session.postText(text);
					}
				}
			}
		}
	}

	/**
	 * Always tells Unity that a resume happened, then replays every stored post. The slots are
	 * cleared later by the clear or error callbacks, not here.
	 */
	void resumePending() {
		sendToUnity(MSG_RESUME, "");
		if (pendingStatus != null || pendingStatusGeocode != null) {
			if (session != null) {
				session.postStatus(pendingStatus, pendingStatusGeocode);
			}
		}
		if (pendingImage != null) {
			if (session != null) {
				session.postImage(pendingImage, pendingImageText);
			}
		}
		if (pendingMedia != null) {
			if (session != null) {
				session.postMedia(pendingMedia, pendingMediaText);
			}
		}
		if (pendingText != null) {
			if (session != null) {
				session.postText(pendingText);
			}
		}
	}

	void sendAuthUrl(String authURL) {
		sendToUnity(MSG_AUTH_URL, authURL);
	}

	/**
	 * String.valueOf turns a null name into the text "null".
	 */
	void sendUserInfo(MessageData u) {
		if (u != null) {
			String data = String.valueOf(u.getId()) + SEPARATOR;
			data += String.valueOf(u.getName());
			sendToUnity(MSG_USER_INFO, data);
		}
	}

	/**
	 * Only the pending status is dropped; stored image, media and text posts remain for the next
	 * resume.
	 */
	void sendLoginError(String results) {
		if (pendingStatus != null) {
			pendingStatus = null;
		}
		if (pendingStatusGeocode != null) {
			pendingStatusGeocode = null;
		}
		sendToUnity(MSG_LOGIN_ERROR, results);
	}
	
	void sendTextError(String results) {
		if (pendingText != null) {
			pendingText = null;
		}
		sendToUnity(MSG_TEXT_ERROR, results);
	}
	
	/**
	 * Clears the text slot and sends the id and URL joined by SEPARATOR; for example, id "99"
	 * gives "99|||" followed by the URL.
	 */
	void sendPostResult(String id, String url) {
		if (pendingText != null) {
			pendingText = null;
		}
		sendToUnity(MSG_POST_RESULT, id + SEPARATOR + url);
	}
	
	void sendLogoutDone() {
		sendToUnity(MSG_LOGOUT, "");
	}

	void sendImageError(String results) {
		if (pendingImage != null) {
			pendingImage = null;
		}
		if (pendingImageText != null) {
			pendingImageText = null;
		}
		sendToUnity(MSG_IMAGE_ERROR, results);
	}

	void sendMediaError(String results) {
		if (pendingMedia != null) {
			pendingMedia = null;
		}
		if (pendingMediaText != null) {
			pendingMediaText = null;
		}
		sendToUnity(MSG_MEDIA_ERROR, results);
	}

	void sendShareResult(String results) {
		sendToUnity(MSG_SHARE_DONE, results);
	}

	/**
	 * Success for a status post is reported with the login-done code, not with a separate status
	 * code.
	 */
	void clearPendingStatus() {
		if (pendingStatus != null) {
			pendingStatus = null;
		}
		if (pendingStatusGeocode != null) {
			pendingStatusGeocode = null;
		}
		sendToUnity(MSG_LOGIN_DONE, "");
	}

	void clearPendingImage() {
		if (pendingImage != null) {
			pendingImage = null;
		}
		if (pendingImageText != null) {
			pendingImageText = null;
		}
		sendToUnity(MSG_IMAGE_DONE, "");
	}

	void clearPendingMedia() {
		if (pendingMedia != null) {
			pendingMedia = null;
		}
		if (pendingMediaText != null) {
			pendingMediaText = null;
		}
		sendToUnity(MSG_MEDIA_DONE, "");
	}

	void sendNotice(String msg) {
		sendToUnity(MSG_NOTICE, msg);
	}

	/**
	 * Each status adds three fields (id, creation time in whole seconds, and URL-encoded text) to
	 * one flat list joined by SEPARATOR. Two statuses give "1|||100|||a|||2|||200|||b", and a null
	 * or empty timeline sends an empty string.
	 */
	void sendTimeline(ResponseList<Status> timeline) {
		String data = "";
		if (timeline != null) {
			for (int i = 0; i < timeline.size(); ++i) {
				Status s = timeline.get(i);
				if (s != null) {
					String text = s.getText();
					if (text != null) {
						// URL encoding turns any '|' in the text into %7C, so tweet text cannot
						// break the separator; if encoding throws, the raw text is sent.
						try {
							text = URLEncoder.encode(text, "utf-8");	
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						text = "";
					}
					Date createdAt = s.getCreatedAt();
					// Milliseconds are divided down to seconds, so 1500 ms becomes "1"; a missing
					// date gives an empty field.
					String createdSeconds = (createdAt == null)?"" : String.valueOf(createdAt.getTime()/1000);
					data += String.valueOf(s.getId()) + SEPARATOR + createdSeconds + SEPARATOR + String.valueOf(text);
					if (i < timeline.size() -1) {	
						data += SEPARATOR;
					}
				}
			}
		}
		sendToUnity(MSG_TIMELINE, data);
	}

}
