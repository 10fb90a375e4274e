package cn.dradaria.music.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Tells the charset of a lyric file or download: a byte order mark first, then text that is valid
 * UTF-8, then text that is valid GBK. Anything else is "OTHER", which callers leave undecoded.
 */
public class DetectEncoding {
    private static final String TAG = "DetectEncoding";
    public static final String OTHER = "OTHER";

    public DetectEncoding() {

    }

    /**
     * Returns a charset name for InputStreamReader, or "OTHER" when the file can't be read.
     */
    public String detectEncoding(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return checkEncode(out.toByteArray());
        } catch (Exception e) {
            BeanLog.w(TAG, "can't read " + file + ": " + e);
            return OTHER;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * "UTF-8" for plain ASCII too; "UTF-16" when a UTF-16 byte order mark leads.
     */
    public String checkEncode(byte[] b) {
        if (b == null) {
            return OTHER;
        }
        if (b.length >= 2 && ((b[0] == (byte) 0xFF && b[1] == (byte) 0xFE)
                || (b[0] == (byte) 0xFE && b[1] == (byte) 0xFF))) {
            return "UTF-16";
        }
        if (decodes(b, "UTF-8")) {
            return "UTF-8";
        }
        if (decodes(b, "GBK")) {
            return "GBK";
        }
        return OTHER;
    }

    private boolean decodes(byte[] b, String charset) {
        try {
            Charset.forName(charset).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(b));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
