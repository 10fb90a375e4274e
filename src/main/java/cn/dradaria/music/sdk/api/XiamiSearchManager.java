/*
 * Runs song, artist, album, summary and hot-word searches, plus song lookups by id or by name,
 * against Xiami through a parse manager. Each method wraps a blocking parse-manager call in a
 * Task, submits it to TaskManager and returns it. doInBackound returns raw online objects or
 * converted entries, and onPost converts them where needed and calls the listener. Status 0 comes
 * with data; status 1 comes with null and, for paged searches, a total of 0. An error code of 0, a
 * null result or an empty converted list counts as failure.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.util.Pair;

import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.SummaryResultEntry;
import cn.dradaria.music.sdk.entities.OnlineAlbumlist;
import cn.dradaria.music.sdk.entities.OnlineArtistlist;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.sdk.entities.OnlineSonglist;
import cn.dradaria.music.sdk.entities.SearchSummaryResult;

import java.util.ArrayList;
import java.util.List;

public class XiamiSearchManager extends NubiaSearchManager {
	/**
	 * Set in the constructor and used by every task.
	 */
	private XiamiParseManager mParseManager;
	
	public XiamiSearchManager(Context context){
		if (mParseManager == null){
			mParseManager = XiamiParseManager.getInstance(context);
		}
	}
	
	@Override
	public Task searchMusicAsync(final String keyword, final int pageSize,
			final int page, final INubiaSearchListener listener) {
        Task task = new Task(){
            @Override
            public void onPost(Object result, int errorCode) {
                // searchSongSync gives a pair of the song-list header, whose getTotal is passed to
                // the listener, and the songs of the requested page.
                Pair<OnlineSonglist, List<OnlineSong>> pair = (Pair<OnlineSonglist, List<OnlineSong>>) result;
                // When the pair itself is null the listener is not called at all.
                if (pair != null){
                    // Conversion happens here in onPost, unlike the hot-word and summary tasks,
                    // which convert in doInBackound.
                    ArrayList<MusicEntry> list = XiamiUtilsNew.parseSongList(pair.second);
                    if ((errorCode == 0) || (list == null) || (1 > list.size())){
                        listener.onSearchMusic(1, null, 0);
                    }else{
                        listener.onSearchMusic(0, list, pair.first.getTotal());
                    }
                }
            }
            
            @Override
            public Object doInBackound() {
            	return mParseManager.searchSongSync(keyword, page, pageSize);
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
	}

	@Override
	public void clean(INubiaSearchListener listener) {
		
	}

	@Override
	public Task getHotWords(final INubiaGetHotWordsListener listener) {
        Task task = new Task(){
            
            @Override
            public Object doInBackound() {
                // Requests 50 hot words; the list is converted before it reaches onPost.
                return XiamiUtilsNew.parseHotWordList(mParseManager.fetchHotWordsSync(50));
            }
            
            @Override
            public void onPost(Object result, int errorCode) {
                ArrayList list = (ArrayList) result;
                if ((errorCode == 0) || (list == null) || (1 > list.size())){
                    listener.onGetHotWords(null, 1);
                }else{
                    listener.onGetHotWords(list, 0);
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
	}

	@Override
	public Task searchSummaryInfo(final String keyword, final int page, final int pageSize,
			final INubiaSearchSummaryInfoListener listener) {
		// album, artist and song results of one search, gathered into a single entry
		Task task = new Task(){
			
			@Override
			public Object doInBackound() {
				SearchSummaryResult searchSummaryResult = mParseManager.searchSummarySync(keyword, page);
				// A null search result gives a null entry, which onPost reports as status 1.
				SummaryResultEntry summaryResultEntry = parseSummaryResut(searchSummaryResult);
				return summaryResultEntry;
			}
			
			@Override
			public void onPost(Object result, int errorCode) {
				SummaryResultEntry summaryResultEntry = (SummaryResultEntry) result;
				if ((errorCode == 0) || (summaryResultEntry == null)){
					listener.onGetSummaryInfo(1, null);
				}else{
					listener.onGetSummaryInfo(0, summaryResultEntry);
				}
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}

	/**
	 * parse summary result to SummaryResultEntry
	 * @param onlineSearchResult
	 * @return the entry, or null if the result is null
	 */
	private SummaryResultEntry parseSummaryResut(SearchSummaryResult onlineSearchResult){
		// Only a null search result gives a null entry; onPost checks nothing inside the entry, so
		// its three lists are passed on with whatever they contain.
		SummaryResultEntry summaryResultEntry = null;
		if (onlineSearchResult != null){
			summaryResultEntry = new SummaryResultEntry();
			summaryResultEntry.mAlbumList = XiamiUtilsNew.parseAlbumList(mParseManager.parseAlbumlistFromSummaryResult(onlineSearchResult));
			summaryResultEntry.mArtistList = XiamiUtilsNew.parseArtistList(mParseManager.parseArtistlistFromSummaryResult(onlineSearchResult));
			summaryResultEntry.mMusicList = XiamiUtilsNew.parseSongList(mParseManager.parseSonglistFromSummaryResult(onlineSearchResult));
		}
		return summaryResultEntry;
	}

	@Override
	public Task searchArtistAsync(final String keyword, final int pageSize,
			final int page, final INubiaSearchListener listener) {
        Task task = new Task(){
            @Override
            public Object doInBackound() {
                return mParseManager.searchArtistsSync(keyword, page, pageSize);
            }
            
            @Override
            public void onPost(Object result, int errorCode) {
                // The casts assume the pair's first element is an OnlineArtistlist that supplies
                // the total and its second is a list of online artists to convert.
                Pair pair = (Pair) result;
                if (pair != null){
                    List artist = (List) pair.second;
                    ArrayList<ArtistEntry> list = XiamiUtilsNew.parseArtistList(artist);
                    if ((errorCode == 0) || (list == null) || (1 > list.size())){
                        listener.onSearchArtist(1, null, 0);
                    }else{
                        listener.onSearchArtist(0, list, ((OnlineArtistlist) pair.first).getTotal());
                    }
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
	}

	@Override
	public Task searchAlbumAsync(final String keyword, final int pageSize,
			final int page, final INubiaSearchListener listener) {
        Task task = new Task(){
            @Override
            public Object doInBackound() {
                return mParseManager.searchAlbumsSync(keyword, page, pageSize);
            }
            
            @Override
            public void onPost(Object result, int errorCode) {
                // Same shape as the artist search, with OnlineAlbumlist supplying the total.
                Pair pair = (Pair) result;
                if (pair != null){
                    List listOnlineAlbum = (List) pair.second;
                    ArrayList<AlbumEntry> listAlbumEntry = XiamiUtilsNew.parseAlbumList(listOnlineAlbum);
                    if ((errorCode == 0) || (listAlbumEntry == null) || (1 > listAlbumEntry.size())){
                        listener.onSearchAlbum(1, null, 0);
                    }else{
                        listener.onSearchAlbum(0, listAlbumEntry, ((OnlineAlbumlist) pair.first).getTotal());
                    }
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
	}

	@Override
	public Task getSongByIdAsync(final String songId,
			final INubiaGetsongListener listener) {
		Task task = new Task(){
			
			@Override
			public Object doInBackound() {
				// songId must be a decimal long; the song is requested at quality L and converted
				// to a MusicEntry only in onPost.
				OnlineSong onlineSong = mParseManager.findSongByIdSync(Long.valueOf(songId), OnlineSong.Quality.L);
				return onlineSong;
			}
			
			@Override
			public void onPost(Object result, int errorCode) {
				OnlineSong onlineSong = (OnlineSong) result;
				if ((errorCode == 0) || (onlineSong == null)) {
					listener.onGetSong(1, null);
				}else {
					MusicEntry singleMusicEntryList = XiamiUtilsNew.parseSong(onlineSong);
					listener.onGetSong(0, singleMusicEntryList);
				}
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}

	@Override
	public Task getSongByNameAsync(final String name, final String artist,
			final String album, final INubiaGetsongListener listener) {
		Task task = new Task(){
			
			@Override
			public void onPost(Object result, int errorCode) {
				List<OnlineSong> onlineSongList = (List<OnlineSong>) result;
				// Checked twice: an empty raw list fails before conversion, and a zero error code
				// or an empty converted list fails after it; both give status 1.
				if (onlineSongList == null || onlineSongList.size() <= 0){
					listener.onGetSongList(1, null);
				}else {
					ArrayList<MusicEntry> list = XiamiUtilsNew.parseSongList(onlineSongList);
					if ((errorCode == 0) || (list == null) || (1 > list.size())){
						listener.onGetSongList(1, null);
					}else{
						listener.onGetSongList(0, list);
					}
				}
			}
			
			@Override
			public Object doInBackound() {
				List<OnlineSong> onlineSongList = mParseManager.findSongByNameSync(name, artist, album);
				return onlineSongList;
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}

}
