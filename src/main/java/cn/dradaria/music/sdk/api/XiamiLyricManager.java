/*
 * Fetches lyric text for the Xiami source by song name and artist, by song id, or straight from a
 * lyric URL, and lists the lyric URLs available for a title. Name lookups go through
 * searchFilterSongs, which runs the parse manager's search and keeps only exact title matches, and
 * then getLyricInfoSync, which narrows those to the artist. When no search hit carries a lyric
 * URL, each lookup falls back to per-song detail queries with findSongByIdSync. Every download
 * goes through getStringFromUrl. The async variants wrap this work in a Task submitted to
 * TaskManager and report to the ILyricListener with code 1 or 0.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.util.DetectEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XiamiLyricManager extends NubiaLyricManager {
	
	private XiamiParseManager mParseManager;
	
	public XiamiLyricManager(Context context){
		if(mParseManager == null){
			// Every lookup below depends on this parse manager, so it must be set before any
			// method runs.
			this.mParseManager = XiamiParseManager.getInstance(context);
		}
	}

	@Override
	public Task getLyricByNameAsync(final String songName, final String artistName,final ILyricListener listener) {
		Task task = new Task() {

			@Override
			public final Object doInBackound() {
				String lyricStr = null;
				List<OnlineSong> searchSongList = getLyricInfoSync(songName, artistName);
				// A null list means the search found no title match. An empty list, where no hit
				// matched the artist, falls through and ends with a null result.
				if(searchSongList == null){
					return null;
				}
				List<OnlineSong> songWithLyricList = new ArrayList<OnlineSong>();
				for(OnlineSong song:searchSongList){
					if(song.getLyric() != null && !TextUtils.isEmpty(song.getLyric())){
						songWithLyricList.add(song);
					}
				}
				String url = null;
				if(songWithLyricList.size() > 0){
					OnlineSong onlineSong = songWithLyricList.get(0);
					url = onlineSong.getLyric();
				}else{
					// The detail lookup can return a lyric URL that the search result lacked, so
					// it runs only when no hit had one.
					for(OnlineSong song : searchSongList){//如果搜不到带歌词的就全查一遍。。。查的是完整url
						OnlineSong tempSong = mParseManager.findSongByIdSync(song.getSongId(), OnlineSong.Quality.L);
						if(tempSong != null && tempSong.getSongName().equals(songName) && tempSong.getArtistName().equals(artistName) && tempSong.getLyric() != null && !TextUtils.isEmpty(tempSong.getLyric())){
							url = tempSong.getLyric();
							break;
						}
					}
				}
				if(url!= null && !TextUtils.isEmpty(url.toString())){ //已经查到带url的歌曲
					String urlAddress = url;
					lyricStr = getStringFromUrl(urlAddress);
					if(lyricStr == null || lyricStr.equals("")){
						lyricStr = null;
					}
				}
				return lyricStr;
			}

			@Override
			public final void onPost(Object obj, int state) {
				if (state != 0 && obj != null) {
					listener.onGetlyric((String) obj, 1);
				} else {
					listener.onGetlyric(null, 0);
				}
			}
		};

		TaskManager.getInstance().submit(task);
		return task;
	}
	
	/**
	 * Returns the decoded body, or "" on any exception or when DetectEncoding reports "OTHER".
	 * Callers treat "" as no lyric. Only a 5000 ms connect timeout is set.
	 */
	private String getStringFromUrl(String urlAddress){
		String lyricString = "";
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(urlAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.connect();
			inputStream = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 byte[] buffer = new byte[1024];  
	            int len = 0;  
	            // Buffers the whole response in memory, 1024 bytes per read, so the encoding can
	            // be detected from the complete byte array.
	            while( (len=inputStream.read(buffer)) != -1 ) {  
	                baos.write(buffer, 0, len);  
	            }  
	            inputStream.close();  
	            byte[] b = baos.toByteArray();
	            DetectEncoding detectEncoding = new DetectEncoding(); 
	            String code = detectEncoding.checkEncode(b);
	            	
	            if(!"OTHER".equals(code)){
	            	// An unsupported charset name makes this throw UnsupportedEncodingException,
	            	// which the IOException handler catches, leaving "".
	            	lyricString = new String(b,code);
	            	
	            }

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
				conn.disconnect();
			}
		}
		return lyricString;
	}
	
	/**
	 * Returns null when searchFilterSongs finds nothing. Otherwise it returns the hits whose
	 * artist equals artistName ignoring case; the list may be empty, and it is always empty for a
	 * null artistName.
	 */
	private List<OnlineSong> getLyricInfoSync(final String songName, final String artistName){
		List<OnlineSong> songList = null;
		 List<OnlineSong> filterSongs = searchFilterSongs(songName, 50, 1);
		 if(filterSongs != null){
			 songList = new ArrayList<OnlineSong>();
			 for(OnlineSong song:filterSongs){
				 if(song.getArtistName().equalsIgnoreCase(artistName)){
					 songList.add(song);
				 }
			 }
		 }
		return songList;
	}

	@Override
	public String getLyricByNameSync(String songName, String artistName) {
		String lyricStr = null;
		String url = null;
		List<OnlineSong> searchSongList = getLyricInfoSync(songName, artistName);
		if(searchSongList != null && searchSongList.size() != 0){
			List<OnlineSong> songWithLyricList = new ArrayList<OnlineSong>();
			for(OnlineSong song:searchSongList){
				if(song.getLyric() != null && !TextUtils.isEmpty(song.getLyric())){
					songWithLyricList.add(song);
				}
			}
			if(songWithLyricList.size() > 0){
				OnlineSong onlineSong = songWithLyricList.get(0);
				url = onlineSong.getLyric();
			}else{
				// Unlike the async variant, only the first search hit is queried here, and its
				// name and artist are not compared.
				OnlineSong tempSong = mParseManager.findSongByIdSync(searchSongList.get(0).getSongId(), OnlineSong.Quality.L);
				if(tempSong != null && tempSong.getLyric() != null && !TextUtils.isEmpty(tempSong.getLyric())){
					url = tempSong.getLyric();
				}
			}
			if(url!= null && !TextUtils.isEmpty(url.toString())){ //已经查到带url的歌曲
				String urlAddress = url;
				lyricStr = getStringFromUrl(urlAddress);
				if(lyricStr == null || lyricStr.equals("")){
					lyricStr = null;
				}
			}
		}
		return lyricStr;
	}

	@Override
	public String getLyricBySongidSync(long songId) {
		String lyricStr = null;
		// Starting from "" means a failed id lookup skips the download and returns null.
		String url = "";
		OnlineSong tempSong = mParseManager.findSongByIdSync(songId, OnlineSong.Quality.L);
		if(tempSong != null){
			url = tempSong.getLyric();
		}
		if(url!= null && !TextUtils.isEmpty(url.toString())){ //已经查到带url的歌曲
			String urlAddress = url;
			lyricStr = getStringFromUrl(urlAddress);
			if(lyricStr == null || lyricStr.equals("")){
				lyricStr = null;
			}
		}
		return lyricStr;
	}

	/**
	 * Returns null for an empty title, a null search result or an empty result list. Otherwise it
	 * keeps only the results whose song name equals title ignoring case, so the returned list can
	 * still be empty.
	 */
	private List<OnlineSong> searchFilterSongs(final String title, final int limit, final int page) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        Pair pair = mParseManager.searchSongSync(title, limit, page);
        if (pair == null || ((List) pair.second).size() == 0) {
            return null;
        }
        List<OnlineSong> filterSongs = new ArrayList<OnlineSong>();
        Iterator<OnlineSong> iterator = ((List<OnlineSong>) pair.second).iterator();
        while (iterator.hasNext()) {
            OnlineSong onlineSong = iterator.next();
            if (onlineSong != null && title.equalsIgnoreCase(onlineSong.getSongName())) {
                filterSongs.add(onlineSong);
            }
        }

        return filterSongs;
    }

	@Override
	public Task getLyricListAsync(final String songName, final String artistName,final ILyricListener listener) {
		
		  Task task = new Task() {

	            @Override
	            public final Object doInBackound() {
	                String title = songName;
	                String artist = artistName;

	                // The title is trimmed before the search, while the exact-match filter in
	                // searchFilterSongs compares against the same trimmed string.
	                List<OnlineSong> filterSongs = searchFilterSongs(title.trim(), 50, 1);
	                List<OnlineSong> songList = new ArrayList<OnlineSong>();
	                ArrayList<String> lyricList = null;

	                if (filterSongs == null || filterSongs.size() == 0) {
	                    return null;
	                }

	                // filter by artist
	                if (artist != null && !artist.equals("")) {
	                    Iterator<OnlineSong> iterator = filterSongs.iterator();
	                    while (iterator.hasNext()) {
	                        OnlineSong scanSong = iterator.next();
	                        if (scanSong.getArtistName().equalsIgnoreCase(artist.trim())) {
	                            songList.add(scanSong);
	                        }
	                    }
	                } else {
	                    songList = filterSongs;
	                }

	                lyricList = new ArrayList<String>();
	                Iterator<OnlineSong> iterator = songList.iterator();
	                while (iterator.hasNext()) {
	                    OnlineSong onlineSong = iterator.next();
	                    if (onlineSong.getLyric() != null && !TextUtils.isEmpty(onlineSong.getLyric())) {
	                        String songNameTemp = onlineSong.getSongName();
	                        String artistNameTemp = onlineSong.getArtistName();
	                        String url = onlineSong.getLyric();
	                        // Each entry is "name-artist-url", joined with "-". A name or artist
	                        // that itself contains "-" makes the entry ambiguous to split.
	                        lyricList.add(songNameTemp + "-" + artistNameTemp + "-" + url);
	                    }
	                }

	                // Detail lookups run for every filtered song only when no search hit supplied
	                // a lyric URL.
	                if (lyricList.size() <= 0) {
	                    iterator = songList.iterator();
	                    while (iterator.hasNext()) {
	                        OnlineSong currentSong = iterator.next();
	                        OnlineSong song = mParseManager.findSongByIdSync(currentSong.getSongId(), OnlineSong.Quality.L);
	                        if (song != null && song.getLyric() != null && !TextUtils.isEmpty(song.getLyric())) {
	                            String temp = song.getSongName() + "-" + song.getArtistName() + "-" + song.getLyric();
	                            lyricList.add(temp);
	                        }
	                    }
	                }
	                // This list is non-null even when empty, so onPost reports it with code 1
	                // whenever state is nonzero.
	                return lyricList;
	            }

	            @Override
	            public final void onPost(Object obj, int state) {
	                if (state != 0 && obj != null) {
	                    listener.onGetlyric((ArrayList) obj, 1);
	                } else {
	                    listener.onGetlyric(null, 0);
	                }
	            }
	        };

	        TaskManager.getInstance().submit(task);
	        return task;
	}

	@Override
	public Task downLoadLyric(final String url,final ILyricListener listener) {
		Task task = new Task() {

			@Override
			public final Object doInBackound() {
				// A failed download returns "", not null, so onPost passes it on with code 1 when
				// state is nonzero.
				return getStringFromUrl(url);
			}

			@Override
			public final void onPost(Object obj, int state) {
				if (state != 0 && obj != null) {
					listener.onGetlyric(obj, 1);
				} else {
					listener.onGetlyric(null, 0);
				}
			}
		};

		TaskManager.getInstance().submit(task);
		return task;
	}
	
}
