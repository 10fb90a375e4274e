/*
 * Two notifications: an int position on delete, and a path on onfinish.
 */
package cn.dradaria.music.fusion;

public interface IDeleteMusicCallBack {
	public void onDelete(int position);
	public void onfinish(String path);
}
