/*
 * Declares an empty class with no fields or methods.
 */
package cn.dradaria.music.sdk.data;

public class RanktypeInfo {

}
