/*
 * Owns one IjkMediaPlayer, created with the object, together with flags for manual pause, mute and
 * readiness and the last stored video size. All of these values are plain fields that callers set
 * and read; none of the methods here acts on the player.
 */
package com.oe.platform.android.entity;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class IjkPlayerConfig {
	private boolean manuallyPause;
	private boolean mute;
	private final IjkMediaPlayer player = new IjkMediaPlayer();
	/**
	 * Both dimensions stay -1 until a setter stores a size.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;

	/**
	 * False until setReady(true) is called.
	 */
	private boolean isReady;

	public final boolean getManuallyPause() {
		return this.manuallyPause;
	}

	public final boolean getMute() {
		return this.mute;
	}

	public final IjkMediaPlayer getPlayer() {
		return this.player;
	}

	public final int getVideoHeight() {
		return this.videoHeight;
	}

	public final int getVideoWidth() {
		return this.videoWidth;
	}

	public final boolean isReady() {
		return this.isReady;
	}

	public final void setManuallyPause(boolean manuallyPause) {
		this.manuallyPause = manuallyPause;
	}

	public final void setMute(boolean mute) {
		this.mute = mute;
	}

	public final void setReady(boolean ready) {
		this.isReady = ready;
	}

	public final void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public final void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

}
