/*
 * Stand-in for the AdWhirl ad SDK's AdWhirlManager, which no package registry serves.
 * It fetches no ad configuration.
 */
package com.adwhirl;

public class AdWhirlManager {

	/**
	 * This ignores the timeout; AdWhirl caches its configuration for that long.
	 */
	public static void setConfigExpireTimeout(long timeout) {
	}
}
