/*
 * Computes an MD5 digest of a file and writes it out as uppercase hexadecimal.
 */
package cn.dradaria.upgrade.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Util {

    public static String getFileMD5(String filePath) {

        String fileMd5 = null;
        File file = new File(filePath);

        // Returns null when the file does not exist or when any error occurs while reading or
        // hashing.
        if (file.exists()) {
            byte[] md5 = new byte[1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                FileInputStream fis = new FileInputStream(file);

                while (true) {
                    // Reads up to 1024 bytes at a time and feeds only the number of bytes actually
                    // read to the digest.
                    int read = fis.read(md5, 0, 1024);
                    if (read == -1) {
                        break;
                    }
                    digest.update(md5, 0, read);
                }
                fis.close();
                md5 = digest.digest();
                fileMd5 = toHexString(md5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fileMd5;
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte aB : b) {
            // Masking before the shift keeps sign extension out, so byte 0xFF gives indexes 15 and
            // 15 and the text "FF". Each byte yields exactly two characters.
            sb.append(HEX_DIGITS[(aB & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[aB & 0x0f]);
        }
        return sb.toString();
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
