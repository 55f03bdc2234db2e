/*
 * Hands PlaylistManagerTestBase the manager class Audio592199_PlaylistManager and its status
 * method name readStatus.
 */
package com.nortaLin;

public class Audio592199_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio592199_PlaylistManagerTest() {
		super(Audio592199_PlaylistManager.class, "readStatus");
	}
}
