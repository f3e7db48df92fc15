/*
 * Stand-in for the ad service's banner view, which is not served here and is not rebuilt: it
 * shows nothing and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads nothing; the request is kept as the view's tag. */
	public void loadAd(AdRequest adRequest) {
		setTag(adRequest);
	}
}
