/*
 * Tests TwitterAgent against a local TwitterApiServer that twitter4j is pointed at for the whole
 * class. Agent work finishes on another thread, so each check polls the TwitterSNSAgent messages
 * in Host until the wanted one-letter method arrives, and reads its data. Before every test the
 * private static sInstance is cleared by reflection, so getInstance builds a fresh agent. Login
 * runs as follows: initialize, login (or a post), "b" carrying the authorization URL, approve
 * reading the verifier from the server's redirect, completeLogin, then "h" with the user.
 */
package com.evvivan.u3d.plugins.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import replacement.TwitterApiServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class TwitterAgentTest {
	/**
	 * 281 'x' characters, one over the 280-character limit the server reports; new char[] starts
	 * as all '\0', which replace turns into 'x'.
	 */
	private static final String LONG_TEXT = new String(new char[281]).replace('\0', 'x');
	private static TwitterApiServer server;
	private TwitterAgent agent;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TwitterApiServer();
		server.useForTwitter4j();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		Host.startUnity();
		Field instance = TwitterAgent.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// Setting the static field to null discards the agent and session left by an earlier test.
		instance.set(null, null);
		agent = TwitterAgent.getInstance();
	}

	/** The messages Unity's TwitterSNSAgent got, as "method data". */
	private static List<String> twitterMessages() {
		List<String> messages = new ArrayList<String>();
		for (String message : Host.messages()) {
			// Strips the receiving object's name so entries read "method data".
			messages.add(message.replaceFirst("^TwitterSNSAgent ", ""));
		}
		return messages;
	}

	private static String waitFor(final String method) throws Exception {
		Host.waitFor(() -> lastOf(method) != null);
		// Returns the data of the latest matching message, which can be newer than the one that
		// ended the wait.
		return lastOf(method);
	}

	private static String lastOf(String method) {
		String found = null;
		for (String message : twitterMessages()) {
			// The trailing space keeps one method name from matching another that merely starts
			// with it. The equals case covers a message that has no data at all.
			if (message.startsWith(method + " ") || message.equals(method)) {
				// Later matches overwrite earlier ones, so the last wins. A message with no data
				// yields "".
				found = message.substring(method.length()).trim();
			}
		}
		return found;
	}

	/** What Unity does with the authorization URL: opens it and takes the verifier from the callback. */
	private static String approve(String authUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(authUrl).openConnection();
		// Redirects are not followed, so the Location header that carries the callback URL and
		// verifier can be read.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		assertTrue(location.startsWith(TwitterClient.CALLBACK_URL));
		return location.substring(location.indexOf("oauth_verifier=") + "oauth_verifier=".length());
	}

	private void login() throws Exception {
		agent.initialize("consumer-key", "consumer-secret");
		agent.login();
		agent.completeLogin(approve(waitFor("b")));
		waitFor("h");
		// Host.messages reads the same log, so this also empties Unity's messages and failure
		// counts from before the login.
		ShadowLog.clear();
	}

	/** Refreshes and waits for the failure the plugin logs; the twitter thread must have caught it. */
	private void refreshUserAndWaitForItsFailure() throws Exception {
		// Counting first keeps an earlier failure from ending the wait at once.
		final int before = refreshFailures();
		agent.refreshUser();
		Host.waitFor(() -> refreshFailures() > before);
	}

	private static int refreshFailures() {
		int failures = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TwitterAgent")) {
			if (item.msg.startsWith("Twitter refresh failed: ")) {
				failures++;
			}
		}
		return failures;
	}

	@Test
	public void statusPostedBeforeLoginIsPostedAfterIt() throws Exception {
		agent.initialize("consumer-key", "consumer-secret");
		// The agent is not yet logged in, so the post starts the login that sends "b".
		agent.postStatus("hello", "12.5,77.25");
		String authUrl = waitFor("b");
		assertFalse(agent.isLoggedIn());
		agent.completeLogin(approve(authUrl));
		waitFor("d");
		// The user data is "id|||Player id".
		assertTrue(lastOf("h"), lastOf("h").matches("\\d+\\|\\|\\|Player \\d+"));
		// "a" is sent with empty data, which the "object method message" format leaves as "a ".
		assertTrue(twitterMessages().contains("a "));
		JSONObject status = server.statuses().get(server.statuses().size() - 1);
		assertEquals("hello", status.getString("text"));
		// "12.5,77.25" puts 12.5 first in the stored coordinates.
		assertEquals(12.5, status.getJSONObject("geo").getJSONArray("coordinates").getDouble(0), 0);

		agent.initialize("consumer-key", "consumer-secret");
		// Initializing again keeps the session already made.
		assertTrue(agent.isLoggedIn());
	}

	@Test
	public void postsReportSuccessOrTheServersError() throws Exception {
		login();
		agent.postImage(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, "picture");
		waitFor("f");
		// The server records the four bytes sent as media_size 4.
		assertEquals(4, server.statuses().get(server.statuses().size() - 1).getInt("media_size"));
		agent.postMedia(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' }, "video");
		waitFor("l");
		agent.postText("  plain text ");
		// The "o" data is "id|||url", and the url ends with "/status/" plus that id.
		String[] idAndUrl = waitFor("o").split("\\|\\|\\|");
		assertTrue(idAndUrl[1].endsWith("/status/" + idAndUrl[0]));
		// The stored text has the surrounding spaces removed.
		assertEquals("plain text", server.statuses().get(server.statuses().size() - 1).getString("text"));

		agent.postStatus("", null);
		// Each failure message carries the server's error text.
		assertEquals("Missing required parameter: status.", waitFor("e"));
		agent.postImage(new byte[] { 1 }, LONG_TEXT);
		assertEquals("Status is over 280 characters.", waitFor("g"));
		agent.postMedia(new byte[] { 1 }, LONG_TEXT);
		waitFor("m");
		agent.postText(LONG_TEXT);
		waitFor("n");
	}

	@Test
	public void refreshUserSendsUserAndTimelineOnlyWhenLoggedIn() throws Exception {
		agent.initialize("consumer-key", "consumer-secret");
		refreshUserAndWaitForItsFailure();
		// A refresh before login fails and sends Unity nothing.
		assertTrue(Host.messages().isEmpty());

		login();
		agent.postText("timeline & more");
		waitFor("o");
		agent.refreshUser();
		String timeline = waitFor("j");
		// The timeline data holds the posted text URL-encoded, "timeline+%26+more".
		assertTrue(timeline.contains(URLEncoder.encode("timeline & more", "utf-8")));
		// The number before the first "|" is the id, and the line must end with "|||Player" plus
		// that id.
		assertTrue(lastOf("h").endsWith("|||Player " + lastOf("h").split("\\|")[0]));

		agent.logout();
		// Logout sends "c" with empty data, so only the trailing space is trimmed.
		assertEquals("c", twitterMessages().get(twitterMessages().size() - 1).trim());
		assertFalse(agent.isLoggedIn());
		int sent = Host.messages().size();
		refreshUserAndWaitForItsFailure();
		assertEquals(sent, Host.messages().size());
		agent.postText("after logout");
		// After logout a post starts a new login, which sends "b" again.
		waitFor("b");
	}

	@Test
	public void blankKeyOrSecretLeavesTheAgentWithoutASession() throws Exception {
		agent.initialize("  ", "consumer-secret");
		agent.initialize("consumer-key", null);
		agent.login();
		agent.postText("text");
		agent.logout();
		// The sleep gives any background work time to send before the checks; none of the calls
		// may reach Unity.
		Thread.sleep(200);
		Host.idle();
		assertTrue(Host.messages().isEmpty());
		assertEquals(2, ShadowLog.getLogsForTag("TwitterAgent").size());
	}
}
