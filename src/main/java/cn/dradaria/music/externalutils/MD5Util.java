/*
 * Computes MD5 digests as hex strings. encode hashes a string and returns lowercase hex, while
 * getFileMD5 streams a file in 1024-byte chunks and returns uppercase hex through toHexString. The
 * two results differ in case for the same bytes.
 */
package cn.dradaria.music.externalutils;

import cn.dradaria.music.util.BeanLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

  /**
   * 对输入字符串进行md5加密
   * 
   * @param string
   *            待加密字符串
   * @return md5加密后操作
   */
  public static String encode(final String string) {
    final StringBuilder sb = new StringBuilder();
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
      // getBytes() uses the platform default charset, so non-ASCII input can hash differently
      // across charsets. A null string throws NullPointerException, which the catch below does not
      // handle.
      md5.update(string.getBytes());
      final byte[] digests = md5.digest();
      int digest_i = 0;
      for (int i = 0; i < digests.length; i++) {
        digest_i = digests[i] & 0xFF;
        final String hexString = Integer.toHexString(digest_i);
        // Pads single-digit values, so byte 0x0A gives "a", then "0a", keeping every byte at two
        // characters.
        sb.append((hexString.length() == 1 ? "0" : "") + hexString);
      }
    } catch (final NoSuchAlgorithmException e) {
      // If MD5 is unavailable, the method returns an empty string.
      BeanLog.e("md5s", e.getMessage());
    }
    return sb.toString();
  }

  /**
   * 计算指定文件的加密后的字符串
   * 
   * @param path
   *            文件路径
   * @return md5加密后
   */
  public static String getFileMD5(final String path) {
    String value = null;
    final File file = new File(path);
    // A missing file returns null; any exception also leaves null, since value is set only after
    // the whole file is read.
    if (file.exists()) {
      final byte[] buffer = new byte[1024];
      int len;
      FileInputStream in = null;
      try {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        in = new FileInputStream(file);
        while ((len = in.read(buffer, 0, 1024)) != -1) {
          digest.update(buffer, 0, len);
        }
        in.close();
        final byte[] bytes = digest.digest();
        value = toHexString(bytes);
      } catch (final Exception e) {
        e.printStackTrace();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (final IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return value;
  }

  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  public static String toHexString(final byte[] b) {
    final StringBuilder sb = new StringBuilder(b.length * 2);
    for (int i = 0, size = b.length; i < size; i++) {
      // High nibble first, then low: byte -1 (0xFF) gives "FF", and 0x0A gives "0A".
      sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
      sb.append(HEX_DIGITS[b[i] & 0x0f]);
    }
    return sb.toString();
  }

}
