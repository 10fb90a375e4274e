/*
 * Single no-argument notification that an add operation has completed.
 */
package cn.dradaria.music.fusion;

public interface IAddMusicToPlaylistCallback {

    void onAddComplete();
}
