// Stand-in for the online SDK's tag reader/writer: hands on to mp3agic. Map keys are the names of
// TagParser.FiledName: TITLE, SINGER (lead performer), ALBUM, ARTIST (album artist), DISC, TRACK.
package com.selvanix.audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.selvanix.audio.parsers.TagParser.FiledName;
import com.selvanix.core.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TagUtil {

    public static Bitmap readAPIC(String filePath, BitmapFactory.Options options) {
        ID3v2 tag = readTag(filePath);
        byte[] image = tag == null ? null : tag.getAlbumImage();
        return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    public static Map<String, String> readFileTags(String filePath) {
        ID3v2 tag = readTag(filePath);
        if (tag == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put(FiledName.TITLE.name(), tag.getTitle());
        map.put(FiledName.SINGER.name(), tag.getArtist());
        map.put(FiledName.ALBUM.name(), tag.getAlbum());
        map.put(FiledName.ARTIST.name(), tag.getAlbumArtist());
        map.put(FiledName.DISC.name(), tag.getPartOfSet());
        map.put(FiledName.TRACK.name(), tag.getTrack());
        return map;
    }

    /** Sets the given fields (others stay), and the picture when one is given. */
    public static boolean writeFileTags(String filePath, Map<String, String> tags, byte[] image,
            String mimeType) {
        try {
            Mp3File mp3 = new Mp3File(filePath);
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                String value = entry.getValue();
                switch (FiledName.valueOf(entry.getKey())) {
                    case TITLE: tag.setTitle(value); break;
                    case SINGER: tag.setArtist(value); break;
                    case ALBUM: tag.setAlbum(value); break;
                    case ARTIST: tag.setAlbumArtist(value); break;
                    case DISC: tag.setPartOfSet(value); break;
                    case TRACK: tag.setTrack(value); break;
                }
            }
            if (image != null) {
                tag.setAlbumImage(image, mimeType);
            }
            mp3.setId3v2Tag(tag);
            File temp = new File(filePath + ".tag");
            mp3.save(temp.getPath());
            return temp.renameTo(new File(filePath));
        } catch (Exception e) {
            Logger.e("writeFileTags " + filePath + ": " + e);
            return false;
        }
    }

    private static ID3v2 readTag(String filePath) {
        try {
            Mp3File mp3 = new Mp3File(filePath);
            return mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
        } catch (Exception e) {
            Logger.e("readTag " + filePath + ": " + e);
            return null;
        }
    }
}
