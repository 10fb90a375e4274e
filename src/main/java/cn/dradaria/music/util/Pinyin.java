/*
 * Converts text with the pinyin4j library. getPinYin replaces each common CJK character with its
 * first reading in lowercase, without tone marks and with ü written as v, and keeps all other
 * characters. getPinYinHeadChar keeps only the first letter of each first reading. getCnASCII
 * lists the string's bytes as hex.
 */
package cn.dradaria.music.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Pinyin {


    /**
     * Only the first reading of a character with several readings is used. A null word throws
     * before any conversion.
     */
    public static String getPinYin(String word) {
        char[] chartoword = word.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat
                .setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        String pinyinStr = "";

        try {
            for (char ch : chartoword) {
                // Tests one character against U+4E00–U+9FA5; characters outside that range,
                // including rarer CJK blocks, are copied unchanged.
                if (Character.toString(ch).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(ch, defaultFormat);
                    pinyinStr += pinyinArray != null ? pinyinArray[0] : Character.toString(ch);
                } else {
                    pinyinStr += Character.toString(ch);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return pinyinStr;
    }

    /**
     * Uses pinyin4j's default format. Characters with no reading, such as Latin letters or digits,
     * are copied through unchanged, so the result has exactly one char per input char.
     */
    public static String getPinYinHeadChar(String chineseLanguage) {
        String convert = "";
        for (int j = 0; j < chineseLanguage.length(); j++) {
            char word = chineseLanguage.charAt(j);
            // 提取汉字的首字母
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
            if (null != pinyinArray) {
                convert += pinyinArray[0].charAt(0);
            } else {
                convert += word;
            }
        }
        return convert;
    }

    /**
     * getBytes uses the platform default charset, so the bytes depend on it. Each byte is masked
     * to 0–255 and written as hex followed by a space: "A" gives "41 ", trailing space included.
     */
    public static String getCnASCII(String cnStr) {
        StringBuffer strBuf = new StringBuffer();
        byte[] bGBK = cnStr.getBytes();
        for (int i = 0; i < bGBK.length; i++) {
            strBuf.append(Integer.toHexString(bGBK[i] & 0xff) + " ");
        }
        return strBuf.toString();
    }
}
