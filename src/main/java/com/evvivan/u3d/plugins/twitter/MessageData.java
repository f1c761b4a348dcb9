package com.evvivan.u3d.plugins.twitter;

/**
 * A Twitter user as Unity is told of it: id and name.
 */
class MessageData {
	private final long id;
	private final String name;

	/**
	 * Sent to Unity once a user's credentials have been verified.
	 */
	MessageData(long id, String name) {
		this.id = id;
		this.name = name;
	}

	long getId() {
		return id;
	}

	String getName() {
		return name;
	}
}
