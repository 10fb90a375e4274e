/*
 * Listener told to force-hide, force-show, or enable or disable its target.
 */
package cn.dradaria.music.fusion;

public interface IPlaybarForceGoneListener {
	void onForceGone();
	
	void onForceVisible();
	
	void setEnable(boolean enable);
}
