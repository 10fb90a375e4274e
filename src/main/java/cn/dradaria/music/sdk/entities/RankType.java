/*
 * Enumerates the rank list kinds, and each name() returns the lowercase identifier exactly as
 * spelled.
 */
package cn.dradaria.music.sdk.entities;

/**
 * Xiami rank list type.
 */
public enum RankType {
    music_all,
    newmusic_all,
    hito,
    jingge,
    uk,
    billboard,
    oricon,
    mnet,
    music_original,
    music_demo
}
