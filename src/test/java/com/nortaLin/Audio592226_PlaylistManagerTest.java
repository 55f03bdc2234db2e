/*
 * Points the inherited test base at Audio592226_PlaylistManager, passing the name "readStatus".
 */
package com.nortaLin;

public class Audio592226_PlaylistManagerTest extends PlaylistManagerTestBase {
	public Audio592226_PlaylistManagerTest() {
		super(Audio592226_PlaylistManager.class, "readStatus");
	}
}
