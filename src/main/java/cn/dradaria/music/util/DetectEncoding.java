package cn.dradaria.music.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;

/**
 * Names the charset of a lyric text: a byte order mark first, then whichever of UTF-8 and GBK
 * decodes the bytes without error; "OTHER" when none fits or the file cannot be read.
 */
public class DetectEncoding {
    private static final String TAG = "DetectEncoding";
    public static final String OTHER = "OTHER";
    private static final String[] CHARSETS = { "UTF-8", "GBK" };

    public String detectEncoding(File file) {
        try {
            return checkEncode(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            BeanLog.w(TAG, "cannot read " + file + ": " + e);
            return OTHER;
        }
    }

    public String checkEncode(byte[] bytes) {
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        for (String name : CHARSETS) {
            try {
                Charset.forName(name).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
                return name;
            } catch (CharacterCodingException e) {
                // try the next charset
            }
        }
        return OTHER;
    }
}
