/*
 * Listener with two no-argument calls: one for motion, one for its end.
 */
package cn.dradaria.music.fusion;

public interface OnUpAndDownListen {

	public void onUpAndDownMotion();

	public void onMoveEnd();
}
