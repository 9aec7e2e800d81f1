/*
 * Stand-in for the AdWhirl ad SDK's AdWhirlTargeting, which no package registry serves.
 * It targets no ads.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	/**
	 * This ignores the flag; AdWhirl requests test ads with it.
	 */
	public static void setTestMode(boolean testMode) {
	}
}
