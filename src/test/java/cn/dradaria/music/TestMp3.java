package cn.dradaria.music;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes small valid MP3 files for tests: silent MPEG-1 Layer III frames (32 kbit/s, 32 kHz,
 * mono; 144 bytes and 36 ms each) behind an ID3v2 tag.
 */
public final class TestMp3 {
    private static final int FRAME_BYTES = 144;

    private TestMp3() {
    }

    public static File write(File file, String title, String artist, String album, double seconds) throws Exception {
        int frames = (int) Math.ceil(seconds * 1000 / 36);
        byte[] data = new byte[frames * FRAME_BYTES];
        for (int offset = 0; offset < data.length; offset += FRAME_BYTES) {
            data[offset] = (byte) 0xFF;
            data[offset + 1] = (byte) 0xFB;
            data[offset + 2] = (byte) 0x18;
            data[offset + 3] = (byte) 0xC0;
        }
        file.getParentFile().mkdirs();
        File raw = new File(file.getPath() + ".raw");
        Files.write(raw.toPath(), data);
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        mp3.setId3v2Tag(tag);
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }
}
