/*
 * Holds one log entry whose content is kept only in encoded form. The constructor runs the content
 * bytes through ContentCipher.crypt with KeyProvider's key, then ByteCodec.encode, and stores the
 * result as a UTF-8 string. getContent undoes this by decoding and calling the same crypt with the
 * same key. setEncodedContent lets an already-encoded string be restored without encrypting it
 * again.
 */
package com.ut.log;

import com.ut.mini.base.KeyProvider;
import com.ut.mini.codec.ByteCodec;
import com.ut.mini.crypto.ContentCipher;

import java.io.UnsupportedEncodingException;
import java.util.List;

public final class LogRecord {
    public int id;
    public String time;
    public String eventId;
    public String page;
    public String priority;
    public List<String> streamId;
    private String encodedContent;

    public LogRecord() {
    }

    public LogRecord(String priority, String eventId, String content, String page) {
        this.priority = priority;
        this.streamId = null;
        this.eventId = eventId;
        this.page = page;

        // A null content leaves encodedContent null; getContent then fails on it and returns null
        // through its catch.
        if (content != null) {
            try {
                this.encodedContent = new String(ByteCodec.encode(ContentCipher.crypt(content.getBytes(), KeyProvider.getKey())), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final String getContent() {
        try {
            byte[] decoded = ByteCodec.decode(this.encodedContent.getBytes("UTF-8"));
            return decoded != null ? new String(ContentCipher.crypt(decoded, KeyProvider.getKey())) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    public final void setEncodedContent(String encodedContent) {
        this.encodedContent = encodedContent;
    }

    public final String getEncodedContent()
    {
        return this.encodedContent;
    }

    @Override
    public final String toString() {
        // The content shown here is decrypted, so printing a record runs the decode and crypt
        // steps.
        return "UTLog [id=" + this.id + ", eventId=" + this.eventId + ", priority=" + this.priority + ", streamId=" + this.streamId + ", content=" + this.getContent() + ", time=" + this.time + "]";
    }
}
