/*
 * Display side of playback: it is handed a decoded animation, then frame indexes to show or an
 * error, and finally recycle.
 */
package com.oblevel.gifwidget.anim;

import com.oblevel.gifwidget.gif.DecodedAnimation;

/**
 * Shows the frames of one animation. AnimatingThread drives it from its own thread.
 */
public interface Animator {
	void setAnimation(DecodedAnimation animation);

	void showFrame(int frame);

	void showError(Exception e);

	void recycle();
}
