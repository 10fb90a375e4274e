/*
 * Integer codes for player states, all distinct but not numbered in lifecycle order.
 */
package cn.dradaria.music.fusion;

public interface MediaPlayerState {
	static final int IDLE = 0;
	static final int PREPRARING = 1;
	static final int PREPRARED = 2;
	static final int STARTED = 3;
	static final int STOPED = 4;
	static final int PAUSED = 5;
	static final int INITIALIZED = 6;
}
