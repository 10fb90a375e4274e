/*
 * Runs the app's online calls end to end through XiamiParseManager and the XiamiUtilsNew parsers
 * against MusicApiServer on loopback. One server is started before all tests, and its host and
 * port go into a system property that the request layer reads. Each test fetches through the
 * parser's synchronous calls, turns the answers into the app's entry types and checks names and
 * fields against the server's fixed data. One test also downloads a listen file and reads its MP3
 * tag, and the last checks the rule that decides whether a response envelope counts as an answer.
 */
package cn.dradaria.music.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.entities.OnlineAlbum;
import cn.dradaria.music.sdk.entities.OnlineCollect;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.sdk.entities.RankType;
import cn.dradaria.music.server.MusicApiServer;

import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The online jobs as the app's SDK layer runs them against the replacement API on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMusicTest {
    private XiamiParseManager mParser;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("music.api.host", MusicApiServer.start().substring("http://".length()));
    }

    @Before
    public void setUp() {
        // getInstance takes the application; every test asks for it again.
        mParser = XiamiParseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static List<String> names(List<MusicEntry> songs) {
        List<String> names = new ArrayList<String>();
        for (MusicEntry song : songs) {
            names.add(song.mSongName);
        }
        return names;
    }

    /** The find tab: five recommended collects, hot songs, a category's radios and the banners. */
    @Test
    public void findTabGetsCollectsHotSongsRadiosAndBanners() {
        // Whatever the two arguments mean, the answer parsed into collects must hold five.
        assertEquals(5, XiamiUtilsNew.parseCollectlist(mParser.getCollectsRecommendSync(10, 5)).size());
        // The sync call returns a pair, and only its second part holds the songs.
        MusicEntry hot = XiamiUtilsNew.parseSongList(mParser.getRecommendSongsSync(10).second).get(0);
        assertEquals("Paper Moon", hot.mSongName);
        assertEquals(0, hot.mPermissEntry.mAvailable);
        // The first radio category's id is fed back in, so the radio list depends on the category
        // answer.
        int category = mParser.fetchRadioCategorySync().get(0).getCategoryId();
        assertEquals(9, mParser.fetchRadioListsSync(category).size());
        assertEquals("album:101", mParser.fetchBannerSync().get(0).getSourceId());
    }

    @Test
    public void topListGivesTheRankedSongsWithSizedCovers() {
        List<MusicEntry> songs = XiamiUtilsNew.parseSongList(mParser.getRankSongsSync(RankType.music_all));
        assertEquals(List.of("Paper Moon", "Morning Ferry", "Slow Burn"), names(songs));
        // The cover url carries a size suffix after the image path, here the 220 x 220 one.
        assertTrue(songs.get(0).mImageUrlEntry.mImageUrl_220_220.endsWith("/img/album/102.png@!c-220-220"));
    }

    @Test
    public void artistDetailAndAlbums() {
        // mAlbumCount is held as a string, so the expected count is "1".
        assertEquals("1", XiamiUtilsNew.parseArtist(mParser.fetchArtistDetailSync(5, false)).mAlbumCount);
        List<OnlineAlbum> albums = mParser.fetchAlbumsByArtistIdSync("5", 1, 20).second;
        assertEquals("Slow Burn", XiamiUtilsNew.parseAlbumList(albums).get(0).mAlbumName);
    }

    @Test
    public void albumAndCollectDetailListTheirSongs() {
        OnlineAlbum album = mParser.getAlbumsDetailSync("102", false);
        // parseAlbum takes the album together with its songs, parsed separately by the parser.
        AlbumEntry entry = XiamiUtilsNew.parseAlbum(album, mParser.parseSonglist(album));
        assertEquals(List.of("Paper Moon", "Lantern Light"), names(entry.mMusicList));
        OnlineCollect collect = mParser.getCollectDetailSync(201, false);
        ArrayList<MusicEntry> songs = XiamiUtilsNew.parseSongList(mParser.parseSongList(collect));
        // filterUnavailableSongs drops the unplayable entries, leaving two songs of the collect.
        assertEquals(List.of("Willow Rain", "Slow Burn"), names(XiamiUtilsNew.filterUnavailableSongs(songs)));
    }

    /** A radio's playable songs, and the listen file a song's detail gives streams a tagged MP3. */
    @Test
    public void radioSongsStreamAsTaggedMp3() throws Exception {
        List<MusicEntry> songs = XiamiUtilsNew.filterUnavailableSongs(
                XiamiUtilsNew.parseSongList(mParser.fetchRadioDetailSync(302, 20)));
        assertEquals(List.of("Paper Moon", "Slow Burn"), names(songs));
        // The song id is a string in the entry and is parsed to a long for the detail call, which
        // asks for quality L.
        OnlineSong song = mParser.findSongByIdSync(Long.parseLong(songs.get(1).mSongId), OnlineSong.Quality.L);
        File file = File.createTempFile("listen", ".mp3");
        // The listen file is a loopback url, so the download reaches the test server, and the copy
        // overwrites the empty temp file.
        try (InputStream in = new URL(song.getListenFile()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Mp3File mp3 = new Mp3File(file.getPath());
        assertEquals("Slow Burn", mp3.getId3v2Tag().getTitle());
        // mp3agic reads the title from the ID3v2 tag and works out the length from the frames,
        // eight seconds here.
        assertEquals(8, mp3.getLengthInSeconds());
    }

    @Test
    public void searchFindsSongsAndSummary() {
        // The search matches "morning" in two titles; the call's second part holds the songs.
        assertEquals(List.of("Morning Ferry", "Morning Star"),
                names(XiamiUtilsNew.parseSongList(mParser.searchSongSync("morning", 20, 1).second)));
        // The summary search finds an artist by a word of the artist's name.
        assertEquals("Ella Moss", mParser.parseArtistlistFromSummaryResult(mParser.searchSummarySync("moss", 10))
                .get(0).getArtistName());
    }

    /** Only state 0 with data counts as an answer. */
    @Test
    public void envelopeNeedsStateZeroAndData() {
        // The envelope is parsed with the request manager's own Gson, so field names must match
        // its mapping.
        XiamiRequestManager requests = XiamiRequestManager.getInstance();
        // A non-zero state fails even though data is present.
        assertFalse(requests.isResponseValid(requests.getGson().fromJson(
                "{\"state\":1,\"message\":\"error\",\"data\":{}}", XiamiApiResponse.class)));
        assertFalse(requests.isResponseValid(requests.getGson().fromJson(
                "{\"state\":0,\"data\":null}", XiamiApiResponse.class)));
        assertTrue(requests.isResponseValid(requests.getGson().fromJson(
                "{\"state\":0,\"data\":{}}", XiamiApiResponse.class)));
    }
}
