package com.nortaLin;

/** The styleable attribute sets that the app's custom views read, from the generated R. */
final class ViewAttributes {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
