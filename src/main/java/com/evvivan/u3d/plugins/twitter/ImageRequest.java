package com.evvivan.u3d.plugins.twitter;

/**
 * A PNG image to post, with the status text that goes with it.
 */
class ImageRequest {
	/**
	 * Posted as given, under the file name image.png.
	 */
	final byte[] image;
	final String text;

	ImageRequest(byte[] image, String text) {
		this.image = image;
		this.text = text;
	}
}
