/*
 * Empty class: it holds no state and defines no behavior.
 */
package cn.dradaria.music.adapter.util;

public class ArtistImageUtil {
}
