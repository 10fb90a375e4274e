package cn.dradaria.music.util;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinTest {

    /** The letter lists index a title by the first letter of its first character's pinyin. */
    @Test
    public void headCharsAreFirstPinyinLettersAndOtherCharactersPassThrough() {
        assertEquals("zjl", Pinyin.getPinYinHeadChar("周杰伦"));
        assertEquals("Ab1", Pinyin.getPinYinHeadChar("Ab1"));
    }

    /** Sort keys: lowercase, toneless, ü written as v, other characters unchanged. */
    @Test
    public void fullPinyinIsLowercaseWithoutTones() {
        assertEquals("zhongguo Rock", Pinyin.getPinYin("中国 Rock"));
        assertEquals("lvxing", Pinyin.getPinYin("旅行"));
    }
}
