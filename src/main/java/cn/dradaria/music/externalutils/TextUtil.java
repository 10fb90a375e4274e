package cn.dradaria.music.externalutils;

public class TextUtil {

    /**
     * null and "" are empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
