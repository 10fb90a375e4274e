/*
 * Checks that MusicLyric loads an .lrc file and parses its tags and timed lines: several time
 * stamps on one line, the offset tag, GBK-encoded text, and an offset tag that is not a plain
 * number. Every test goes through load, which writes the bytes to a temporary file and fails at
 * once unless initLyric accepts it.
 */
package cn.dradaria.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MusicLyricTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MusicLyric load(byte[] content) throws Exception {
        File file = mFolder.newFile("song-artist.lrc");
        Files.write(file.toPath(), content);
        MusicLyric lyric = new MusicLyric();
        assertTrue(lyric.initLyric(file));
        return lyric;
    }

    @Test
    public void multiTimeLinesAndOffsetAreParsed() throws Exception {
        // The line with two stamps makes two sentences, at 1000 and 5000 ms, so with verse at 3000
        // there are three; at 6000 ms the latest start is 5000, which gives "la la".
        MusicLyric lyric = load(("[ti:Song]\n[offset:500]\n[00:01.00][00:05.00]la la\n"
                + "[00:03.00]verse\n").getBytes("UTF-8"));

        assertEquals(500, lyric.getOffset());
        assertEquals(3, lyric.size());
        assertEquals("la la", lyric.getSentenceByTime(6000).getLyricContent());
        MusicSentence verse = lyric.getSentenceByTime(4000);
        assertEquals("verse", verse.getLyricContent());
        // Verse starts at 3000, and the next start after it is the repeated "la la" at 5000.
        assertEquals(5000, verse.getNextTime());
        // A sentence's pos is a character offset into the joined text, so the substring of the
        // five characters of "verse" found there must read back as verse.
        assertEquals(verse, lyric.getSentenceByPos(verse.getPos()));
        assertEquals("verse", lyric.getAllLyricContent().substring(verse.getPos(),
                verse.getPos() + 5));
    }

    @Test
    public void gbkFileIsDecoded() throws Exception {
        // The bytes are GBK, not UTF-8, so the lyric must decode them itself to read back the
        // Chinese text.
        MusicLyric lyric = load("[00:01.00]月亮代表我的心\n".getBytes("GBK"));

        assertEquals("月亮代表我的心", lyric.getSentenceAtLine(0).getLyricContent());
    }

    @Test
    public void offsetTagThatIsNoPlainNumberLeavesTheLyricLoadable() throws Exception {
        // "[offset: 500]" has a space before the number; the two timed lines must still load, with
        // 2000 ms falling in first and 4000 ms in second.
        MusicLyric lyric = load("[ti:Song]\n[offset: 500]\n[00:01.00]first\n[00:03.00]second\n"
                .getBytes("UTF-8"));

        assertEquals(2, lyric.size());
        assertEquals("first", lyric.getSentenceByTime(2000).getLyricContent());
        assertEquals("second", lyric.getSentenceByTime(4000).getLyricContent());
    }
}
