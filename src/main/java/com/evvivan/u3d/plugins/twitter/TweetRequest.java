package com.evvivan.u3d.plugins.twitter;

/**
 * A video to post, with the status text that goes with it.
 */
class TweetRequest {
	/**
	 * Posted as given, under the file name video.mp4.
	 */
	final byte[] media;
	final String text;

	TweetRequest(byte[] media, String text) {
		this.media = media;
		this.text = text;
	}
}
