/*
 * Converts Xiami SDK response objects (collects, albums, songs, artists, hot words) into the app's
 * plain entry beans. Ids are turned into strings, names are trimmed, and an ImageUrlEntry is
 * filled with seven square image sizes from 80 to 720. Most list converters return null rather
 * than an empty list when the input is null or empty. Each converted song carries a
 * PermissionInfoEntry from getSongPermissionInfo, and filterUnavailableSongs later reads that
 * entry. parseAlbum hands its tracks to the two-argument parseSongList, so every track takes the
 * album's logo instead of its own images.
 */
package cn.dradaria.music.sdk.api;

import android.text.TextUtils;

import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.HotWordEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PermissionInfoEntry;
import cn.dradaria.music.sdk.data.PlaylistEntry;
import cn.dradaria.music.sdk.entities.HotWord;
import cn.dradaria.music.sdk.entities.OnlineAlbum;
import cn.dradaria.music.sdk.entities.OnlineArtist;
import cn.dradaria.music.sdk.entities.OnlineCollect;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.sdk.entities.PermissionInfo;
import cn.dradaria.music.util.BeanLog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class XiamiUtilsNew {

    /**
     * Maps each collect to a PlaylistEntry whose main mImageUrl uses size 600, a size outside the
     * seven stored in the ImageUrlEntry. Returns null, not an empty list, when the input is null
     * or empty.
     */
    public static ArrayList<PlaylistEntry> parseCollectlist(List<OnlineCollect> list) {
        ArrayList<PlaylistEntry> pList = null;
        if (list != null && 1 <= list.size()) {
            pList = new ArrayList<PlaylistEntry>();
            PlaylistEntry entry;
            for (OnlineCollect collect : list) {
                entry = new PlaylistEntry();
                entry.mImageUrl = collect.getImageUrl(600);

                ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
                imageUrlEntry.mImageUrl_80_80 = collect.getImageUrl(80);
                imageUrlEntry.mImageUrl_120_120 = collect.getImageUrl(120);
                imageUrlEntry.mImageUrl_220_220 = collect.getImageUrl(220);
                imageUrlEntry.mImageUrl_330_330 = collect.getImageUrl(330);
                imageUrlEntry.mImageUrl_400_400 = collect.getImageUrl(400);
                imageUrlEntry.mImageUrl_640_640 = collect.getImageUrl(640);
                imageUrlEntry.mImageUrl_720_720 = collect.getImageUrl(720);
                entry.mImageUrlEntry = imageUrlEntry;

                // The list id becomes text through String.valueOf, so downstream code handles
                // playlist ids only as strings.
                entry.mPlaylistId = String.valueOf(collect.getListId());
                entry.mPlaylistName = collect.getCollectName();
                pList.add(entry);
            }
        }
        return pList;
    }

    /**
     * Album id, album name and artist name are trimmed, but only the id goes through
     * String.valueOf. A null album or artist name reaches trim() unguarded here, whereas
     * parseAlbum checks the album name first.
     */
    public static ArrayList<AlbumEntry> parseAlbumList(List<OnlineAlbum> albums) {
        ArrayList<AlbumEntry> albumList = null;
        if (albums != null && albums.size() > 0) {
            albumList = new ArrayList<AlbumEntry>();
            for (OnlineAlbum song : albums) {
                AlbumEntry entry = new AlbumEntry();
                entry.mAlbumId = String.valueOf(song.getAlbumId()).trim();
                entry.mAlbumName = song.getAlbumName().trim();
                entry.mAlbumDescription = song.getDescription();
                entry.mArtistName = song.getArtistName().trim();
                entry.mMusicCount = song.getSongCount();
                // mPicSmall, mPicBig and mPic1000 take the same 330, 640 and 720 sizes that are
                // also stored in the ImageUrlEntry below, so both places stay in step.
                entry.mPicSmall = song.getImageUrl(330);
                entry.mPublishTime = song.getPublish();
                entry.mPicBig = song.getImageUrl(640);
                entry.mPic1000 = song.getImageUrl(720);

                ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
                imageUrlEntry.mImageUrl_80_80 = song.getImageUrl(80);
                imageUrlEntry.mImageUrl_120_120 = song.getImageUrl(120);
                imageUrlEntry.mImageUrl_220_220 = song.getImageUrl(220);
                imageUrlEntry.mImageUrl_330_330 = song.getImageUrl(330);
                imageUrlEntry.mImageUrl_400_400 = song.getImageUrl(400);
                imageUrlEntry.mImageUrl_640_640 = song.getImageUrl(640);
                imageUrlEntry.mImageUrl_720_720 = song.getImageUrl(720);

                entry.mImageUrlEntry = imageUrlEntry;

                albumList.add(entry);
            }
        }
        return albumList;
    }

    /**
     * Converts each song using its own album logo and its own getImageUrl sizes. The album name is
     * set only when non-empty and otherwise stays at the bean's default. The artist name and song
     * name are trimmed without a null check.
     */
    public static ArrayList<MusicEntry> parseSongList(List<OnlineSong> onlineSongList) {
        ArrayList<MusicEntry> musicList = null;
        if (onlineSongList != null && onlineSongList.size() > 0) {
            musicList = new ArrayList<MusicEntry>();

            for (OnlineSong song : onlineSongList) {
                MusicEntry entry = new MusicEntry();
                entry.mAlbumId = String.valueOf(song.getAlbumId()).trim();
                if (!TextUtils.isEmpty(song.getAlbumName()))
                    entry.mAlbumName = song.getAlbumName().trim();
                entry.mArtistId = String.valueOf(song.getArtistId()).trim();
                entry.mArtistName = song.getArtistName().trim();
                // Listen file and lyric are copied as-is, even when empty; the albumLogo overload
                // below skips empty values instead.
                entry.mFileLink = song.getListenFile();
                entry.mImageUrl = song.getAlbumLogo();


                entry.mSongId = String.valueOf(song.getSongId());
                entry.mSongName = song.getSongName().trim();
                entry.mLrcLink = song.getLyric();

                ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
                imageUrlEntry.mImageUrl_80_80 = song.getImageUrl(80);
                imageUrlEntry.mImageUrl_120_120 = song.getImageUrl(120);
                imageUrlEntry.mImageUrl_220_220 = song.getImageUrl(220);
                imageUrlEntry.mImageUrl_330_330 = song.getImageUrl(330);
                imageUrlEntry.mImageUrl_400_400 = song.getImageUrl(400);
                imageUrlEntry.mImageUrl_640_640 = song.getImageUrl(640);
                imageUrlEntry.mImageUrl_720_720 = song.getImageUrl(720);
                entry.mImageUrlEntry = imageUrlEntry;

                // This is null when the song has no permission data, because getSongPermissionInfo
                // returns null in that case.
                entry.mPermissEntry = getSongPermissionInfo(song);

                musicList.add(entry);
            }
        }
        return musicList;
    }

    /**
     * Variant used by parseAlbum. Every song gets the passed albumLogo as mImageUrl. Its seven
     * sizes come from XiamiImageUtil.transferImgUrl applied to that logo, not from the song's own
     * getImageUrl. An empty listen file or lyric leaves the field unset instead of storing an
     * empty value.
     */
    public static ArrayList<MusicEntry> parseSongList(String albumLogo,
                                                      List<OnlineSong> onlineSongList) {
        ArrayList<MusicEntry> musicList = null;
        if (onlineSongList != null && onlineSongList.size() > 0) {
            musicList = new ArrayList<MusicEntry>();

            for (OnlineSong song : onlineSongList) {
                MusicEntry entry = new MusicEntry();
                entry.mAlbumId = String.valueOf(song.getAlbumId()).trim();
                if (!TextUtils.isEmpty(song.getAlbumName()))
                    entry.mAlbumName = song.getAlbumName().trim();
                entry.mArtistId = String.valueOf(song.getArtistId()).trim();
                entry.mArtistName = song.getArtistName().trim();
                if (!TextUtils.isEmpty(song.getListenFile())) {
                    entry.mFileLink = song.getListenFile();
                }
                entry.mImageUrl = albumLogo;

                entry.mSongId = String.valueOf(song.getSongId());
                entry.mSongName = song.getSongName().trim();
                if (!TextUtils.isEmpty(song.getLyric())) {
                    entry.mLrcLink = song.getLyric();
                }

                ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
                // All seven sizes derive from one logo string. For example, the 80 slot is
                // whatever transferImgUrl makes of albumLogo with 80, so a null or empty logo
                // flows into every slot.
                imageUrlEntry.mImageUrl_80_80 = XiamiImageUtil.transferImgUrl(albumLogo, 80);
                imageUrlEntry.mImageUrl_120_120 = XiamiImageUtil.transferImgUrl(albumLogo, 120);
                imageUrlEntry.mImageUrl_220_220 = XiamiImageUtil.transferImgUrl(albumLogo, 220);
                imageUrlEntry.mImageUrl_330_330 = XiamiImageUtil.transferImgUrl(albumLogo, 330);
                imageUrlEntry.mImageUrl_400_400 = XiamiImageUtil.transferImgUrl(albumLogo, 400);
                imageUrlEntry.mImageUrl_640_640 = XiamiImageUtil.transferImgUrl(albumLogo, 640);
                imageUrlEntry.mImageUrl_720_720 = XiamiImageUtil.transferImgUrl(albumLogo, 720);
                entry.mImageUrlEntry = imageUrlEntry;

                PermissionInfoEntry perEntry = getSongPermissionInfo(song);
                BeanLog.d("xiamisdk","album -- parseSongList -- perEntry = " + perEntry);
                entry.mPermissEntry =perEntry ;

                musicList.add(entry);
            }
        }
        return musicList;
    }

    /**
     * Returns null for a null artist; otherwise it fills the full profile. Counts are stored as
     * text through String.valueOf. The avatar fields take sizes 640 (big), 400 (middle), 330
     * (small) and 80 (mini), and mPic1000 takes 720. The same sizes are repeated in the
     * ImageUrlEntry.
     */
    public static ArtistEntry parseArtist(OnlineArtist artist) {
        ArtistEntry artistEntry = null;
        if (artist != null) {
            artistEntry = new ArtistEntry();
            artistEntry.mArtistId = String.valueOf(artist.getArtistId());
            artistEntry.mArtistName = artist.getArtistName().trim();
            artistEntry.mAlbumCount = String.valueOf(artist.getAlbumCount());
            artistEntry.mMusicCount = String.valueOf(artist.getSongCount());

            artistEntry.mAvatarBig = artist.getImageUrl(640);
            artistEntry.mAvatarMiddle = artist.getImageUrl(400);
            artistEntry.mAvatarSmall = artist.getImageUrl(330);
            artistEntry.mAvatarMini = artist.getImageUrl(80);
            artistEntry.mPic1000 = artist.getImageUrl(720);
            artistEntry.mDescription = artist.getDescription();

            ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
            imageUrlEntry.mImageUrl_80_80 = artist.getImageUrl(80);
            imageUrlEntry.mImageUrl_120_120 = artist.getImageUrl(120);
            imageUrlEntry.mImageUrl_220_220 = artist.getImageUrl(220);
            imageUrlEntry.mImageUrl_330_330 = artist.getImageUrl(330);
            imageUrlEntry.mImageUrl_400_400 = artist.getImageUrl(400);
            imageUrlEntry.mImageUrl_640_640 = artist.getImageUrl(640);
            imageUrlEntry.mImageUrl_720_720 = artist.getImageUrl(720);
            artistEntry.mImageUrlEntry = imageUrlEntry;
        }
        return artistEntry;
    }

    /**
     * Lighter conversion that fills only the id, trimmed name, two counts and one avatar, with no
     * description or ImageUrlEntry. Here mAvatarSmall holds the 80 size, while parseArtist and
     * parseArtistList store the 330 size in that same field.
     */
    public static ArrayList<ArtistEntry> parseArtistListForQuickSort(List<OnlineArtist> onlineArtistList) {
        ArrayList<ArtistEntry> list = null;
        if (onlineArtistList != null && onlineArtistList.size() > 0) {
            list = new ArrayList<ArtistEntry>();
            for (OnlineArtist artistEntry : onlineArtistList) {
                ArtistEntry entry = new ArtistEntry();
                entry.mArtistId = String.valueOf(artistEntry.getArtistId()).trim();
                entry.mArtistName = artistEntry.getArtistName().trim();
                entry.mAvatarSmall = artistEntry.getImageUrl(80);
                entry.mAlbumCount = String.valueOf(artistEntry.getAlbumCount());
                entry.mMusicCount = String.valueOf(artistEntry.getSongCount());
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Applies the parseArtist mapping to every artist, but also trims the id. Returns null when
     * the input is null or empty.
     */
    public static ArrayList<ArtistEntry> parseArtistList(List<OnlineArtist> onlineArtistList) {
        ArrayList<ArtistEntry> list = null;
        if (onlineArtistList != null && onlineArtistList.size() > 0) {
            list = new ArrayList<ArtistEntry>();
            for (OnlineArtist artistEntry : onlineArtistList) {
                ArtistEntry entry = new ArtistEntry();
                entry.mArtistId = String.valueOf(artistEntry.getArtistId()).trim();
                entry.mArtistName = artistEntry.getArtistName().trim();
                entry.mAlbumCount = String.valueOf(artistEntry.getAlbumCount());
                entry.mMusicCount = String.valueOf(artistEntry.getSongCount());
                entry.mDescription = artistEntry.getDescription();

                entry.mAvatarBig = artistEntry.getImageUrl(640);
                entry.mAvatarMiddle = artistEntry.getImageUrl(400);
                entry.mAvatarSmall = artistEntry.getImageUrl(330);
                entry.mAvatarMini = artistEntry.getImageUrl(80);
                entry.mPic1000 = artistEntry.getImageUrl(720);

                ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
                imageUrlEntry.mImageUrl_80_80 = artistEntry.getImageUrl(80);
                imageUrlEntry.mImageUrl_120_120 = artistEntry.getImageUrl(120);
                imageUrlEntry.mImageUrl_220_220 = artistEntry.getImageUrl(220);
                imageUrlEntry.mImageUrl_330_330 = artistEntry.getImageUrl(330);
                imageUrlEntry.mImageUrl_400_400 = artistEntry.getImageUrl(400);
                imageUrlEntry.mImageUrl_640_640 = artistEntry.getImageUrl(640);
                imageUrlEntry.mImageUrl_720_720 = artistEntry.getImageUrl(720);
                entry.mImageUrlEntry = imageUrlEntry;

                list.add(entry);
            }
        }
        return list;
    }

    /**
     * A non-null empty list yields an empty ArrayList, because the size test also accepts zero.
     * Only a null input returns null, unlike the other list converters. Change and query are
     * copied without trimming.
     */
    public static ArrayList<HotWordEntry> parseHotWordList(List<HotWord> hotwords) {
        ArrayList<HotWordEntry> list = null;
        if (hotwords != null && hotwords.size() >= 0) {
            list = new ArrayList<HotWordEntry>();
            for (HotWord word : hotwords) {
                HotWordEntry entry = new HotWordEntry();
                entry.mChange = word.getChange();
                entry.mQuery = word.getQuery();
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Single-song form of parseSongList(List) with the same field mapping. This includes the
     * non-empty guard on the album name, the unguarded trims and a permission entry that may be
     * null. Returns null for a null song.
     */
    public static MusicEntry parseSong(OnlineSong entry) {
        MusicEntry musicEntry = null;
        if (entry != null) {
            musicEntry = new MusicEntry();
            musicEntry.mAlbumId = String.valueOf(entry.getAlbumId()).trim();
            if (!TextUtils.isEmpty(entry.getAlbumName()))
                musicEntry.mAlbumName = entry.getAlbumName().trim();
            musicEntry.mArtistId = String.valueOf(entry.getArtistId()).trim();
            musicEntry.mArtistName = entry.getArtistName().trim();
            musicEntry.mFileLink = entry.getListenFile();
            musicEntry.mImageUrl = entry.getAlbumLogo();

            musicEntry.mSongId = String.valueOf(entry.getSongId());
            musicEntry.mSongName = entry.getSongName().trim();
            musicEntry.mLrcLink = entry.getLyric();

            ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
            imageUrlEntry.mImageUrl_80_80 = entry.getImageUrl(80);
            imageUrlEntry.mImageUrl_120_120 = entry.getImageUrl(120);
            imageUrlEntry.mImageUrl_220_220 = entry.getImageUrl(220);
            imageUrlEntry.mImageUrl_330_330 = entry.getImageUrl(330);
            imageUrlEntry.mImageUrl_400_400 = entry.getImageUrl(400);
            imageUrlEntry.mImageUrl_640_640 = entry.getImageUrl(640);
            imageUrlEntry.mImageUrl_720_720 = entry.getImageUrl(720);
            musicEntry.mImageUrlEntry = imageUrlEntry;
            musicEntry.mPermissEntry = getSongPermissionInfo(entry);
        }
        return musicEntry;
    }

    /**
     * Keeps only the entries whose mAvailable is 0, which getSongPermissionInfo sets when the SDK
     * marks a song available. Null or empty input returns null. Every entry must carry a non-null
     * mPermissEntry, or reading mAvailable throws.
     */
    public static ArrayList<MusicEntry> filterUnavailableSongs(ArrayList<MusicEntry> list) {
        ArrayList<MusicEntry> songlist = null;
        if (list != null && list.size() > 0) {
            songlist = new ArrayList<MusicEntry>();
            for (MusicEntry entry : list) {
                if (entry.mPermissEntry.mAvailable == 0) {
                    songlist.add(entry);
                }
            }
        }
        return songlist;
    }

    /**
     * Builds the album header and its converted track list in one call. The album name and
     * description are copied only when non-empty, while the artist name is trimmed without a
     * check. A null or empty song list leaves mMusicList null.
     */
    public static AlbumEntry parseAlbum(OnlineAlbum album,List<OnlineSong> onlineSongList) {
        AlbumEntry albumEntry = null;
        if (album != null) {
            albumEntry = new AlbumEntry();
            albumEntry.mAlbumId = String.valueOf(album.getAlbumId()).trim();
            if (!TextUtils.isEmpty(album.getAlbumName()))
                albumEntry.mAlbumName = album.getAlbumName().trim();
            if (!TextUtils.isEmpty(album.getDescription()))
                albumEntry.mAlbumDescription = album.getDescription();
            albumEntry.mArtistName = album.getArtistName().trim();
            albumEntry.mMusicCount = album.getSongCount();
            // This raw logo URL is handed to the two-argument parseSongList, so each track's
            // images are derived from it rather than from the song objects.
            String albumLogo = album.getAlbumLogo();
            albumEntry.mPicSmall = album.getImageUrl(330);;
            albumEntry.mPicBig  = album.getImageUrl(640);
            albumEntry.mPic1000 = album.getImageUrl(720);
            albumEntry.mPublishTime = album.getPublish();
            BeanLog.v("albumtime",albumEntry.mPublishTime +" publishtime");
            // Tracks are parsed before the ImageUrlEntry is built, but they depend only on
            // albumLogo, not on the sized URLs set on the album entry.
            albumEntry.mMusicList = parseSongList(albumLogo,onlineSongList);

            ImageUrlEntry imageUrlEntry = new ImageUrlEntry();

            imageUrlEntry.mImageUrl_80_80 = album.getImageUrl(80);
            imageUrlEntry.mImageUrl_120_120 = album.getImageUrl(120);
            imageUrlEntry.mImageUrl_220_220 = album.getImageUrl(220);
            // The 330, 640 and 720 slots reuse the values already held in mPicSmall, mPicBig and
            // mPic1000 instead of calling getImageUrl again. This keeps both copies identical.
            imageUrlEntry.mImageUrl_330_330 = albumEntry.mPicSmall;
            imageUrlEntry.mImageUrl_400_400 = album.getImageUrl(400);
            imageUrlEntry.mImageUrl_640_640 = albumEntry.mPicBig;
            imageUrlEntry.mImageUrl_720_720 = albumEntry.mPic1000;

            albumEntry.mImageUrlEntry = imageUrlEntry;
        }

        return albumEntry;
    }

    /**
     * Turns the song's JSON permission element back into text and parses it with Gson into
     * PermissionInfo. Availability is then stored as an inverted flag: available gives 0 and
     * unavailable gives 1. Returns null for a null song, a missing permission element or a JSON
     * null element.
     */
    public static PermissionInfoEntry getSongPermissionInfo(OnlineSong song) {

        if (song != null && song.getPermission() != null && !song.getPermission().isJsonNull()) {
            Gson gson = new Gson();
            PermissionInfo info = gson.fromJson(song.getPermission().toString(), PermissionInfo.class);
            PermissionInfoEntry entry = new PermissionInfoEntry();
            entry.mAvailable = info.isAvailable() ? 0 : 1;
            return entry;
        }

        return null;
    }

}
