package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

/**
 * Shared keys and limits kept in one place for the whole app.
 */
public class Constants {
	/** Key value for storing the notification id. */
	public static final String NOTIFICATION_ID = "arc_notification_id";

	/** Maximum notification id which is used. */
	public static final int MAX_NOTIFICATION_ID = 99999;
}
