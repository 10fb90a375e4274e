/*
 * Receives each progress change as a single float percent value.
 */
package cn.dradaria.music.fusion;

public interface IProgressLister {
	public void onProgressChange(float percent);
}
