/*
 * Runs the shared playlist-manager tests of PlaylistManagerTestBase against
 * Audio592225_PlaylistManager, passing readStatus as the method name.
 */
package com.nortaLin;

public class Audio592225_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio592225_PlaylistManagerTest() {
		super(Audio592225_PlaylistManager.class, "readStatus");
	}
}
