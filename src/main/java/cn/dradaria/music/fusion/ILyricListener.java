/*
 * Drag notifications: a start with no data, and an end carrying an int time.
 */
package cn.dradaria.music.fusion;

public interface ILyricListener {
    void onLyricDragStart();
    void onLyricDragEnd(int time);
}
