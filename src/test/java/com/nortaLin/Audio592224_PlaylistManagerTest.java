/*
 * Runs the shared playlist-manager tests of PlaylistManagerTestBase against
 * Audio592224_PlaylistManager, passing getStatus as the method name.
 */
package com.nortaLin;

public class Audio592224_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio592224_PlaylistManagerTest() {
		super(Audio592224_PlaylistManager.class, "getStatus");
	}
}
