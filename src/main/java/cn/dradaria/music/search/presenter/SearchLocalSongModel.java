/*
 * Runs asynchronous LIKE queries against a local music content provider for songs, artists and
 * albums, and turns matching rows into model objects for a listener. Each category has its own
 * QueryHandler, so the queries run independently and each started query reports once:
 * onSearchComplete with the built list, or onSearchError with -800 when nothing was built. The
 * per-query cap mSummaryNum and the category titles are read only at completion time. The search
 * methods return at once, so the listener is the caller's only view of the outcome.
 */
package cn.dradaria.music.search.presenter;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.search.util.SearchUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchLocalSongModel {
	private Context mContext;
	private QueryHandler mQuerySongHandler;
	private QueryHandler mQueryArtistHandler;
	private QueryHandler mQueryAlbumHandler;
	private ISearchLocalSongResultListener mListener;
	
	/**
	 * Maximum number of entries reported per query; 0 means no limit.
	 */
	private int mSummaryNum = 0;
	private String mSongStr;
	private String mArtistStr;
	private String mAlbumStr;
	
	public SearchLocalSongModel(Context context, 
			ISearchLocalSongResultListener listener) {
		mContext = context;
		mListener = listener;
		// query types: 0 = songs, 1 = artists, 2 = albums
		mQuerySongHandler = new QueryHandler(mContext.getContentResolver(), 0);
		mQueryArtistHandler = new QueryHandler(mContext.getContentResolver(), 1);
		mQueryAlbumHandler = new QueryHandler(mContext.getContentResolver(), 2);
		mSongStr = mContext.getResources().getString(R.string.tracks_title);
		mArtistStr = mContext.getResources().getString(R.string.singer);
		mAlbumStr = mContext.getResources().getString(R.string.album);
	}
	
	/**
	 * 同时搜索歌曲、歌手、专辑
	 * @param key, 搜索关键字
	 */
	public void startSearchLocalSong(String key) {
		// These calls only start queries; the three results come back separately, in whatever
		// order the queries finish.
		searchLocalSong(key);
		searchLocalArtist(key);
		searchLocalAlbum(key);
	}
	
	/**
	 * 搜索本地歌曲
	 * @param key,搜索关键字
	 */
	public void searchLocalSong(String key) {
		// Single quotes are doubled so the key stays inside the quoted literal, e.g. it's becomes
		// it''s; a null key becomes the text null through String.valueOf.
		String escapedKey = String.valueOf(key).replace("'", "''");
		String selection = "(title like '%" + escapedKey + "%')";
		Uri uri = Uri.parse("content://nubia.music.preset/audios");
		mQuerySongHandler.query(uri, SearchUtils.SONG_CURSOR_COLS, 
								"type = 0 and " + selection, 
								"title_letter");
	}
	
	/**
	 * 搜索本地歌手
	 * @param key,搜索关键字
	 */
	public void searchLocalArtist(String key) {
		String escapedKey = String.valueOf(key).replace("'", "''");
		String selection = "(artist like '%" + escapedKey + "%')";
		Uri uri = Uri.parse("content://nubia.music.preset/artist_infos");
		mQueryArtistHandler.query(uri, SearchUtils.ARTIST_CURSOR_COLS, 
								selection + "", 
								"artist_letter");
	}
	
	/**
	 * 搜索本地专辑
	 * @param key,搜索关键字
	 */
	public void searchLocalAlbum(String key) {
		String escapedKey = String.valueOf(key).replace("'", "''");
		String selection = "(album like '%" + escapedKey + "%')";
		Uri uri = Uri.parse("content://nubia.music.preset/album_infos");
		mQueryAlbumHandler.query(uri, SearchUtils.ALBUM_CURSOR_COLS, 
								selection + "", 
								"album_letter");
	}
	
	/**
	 * 按歌名、歌手、专辑搜索歌曲
	 * @param key,搜索关键字
	 */
	private void searchLocalAllSongs(String key) {
		String escapedKey = String.valueOf(key).replace("'", "''");
		// A row matches when any one of the three columns contains the key, e.g. the key love
		// finds a track whose album name contains love.
		final String WHERE_KEY = "(title like '%" + escapedKey + "%' OR artist like '%"
				+ escapedKey + "%' OR album like '%" + escapedKey + "%')";
		Uri uri = Uri.parse("content://nubia.music.preset/audios");
		// Uses the song handler, so these rows become MusicModel objects reported with type 0 and
		// the song title.
		mQuerySongHandler.query(uri, SearchUtils.SONG_CURSOR_COLS, 
								"type = 0 and " + WHERE_KEY, 
								"title_letter");
			
	}
	
	public void startSearchSongIntegrated(String key) {
		searchLocalAllSongs(key);
	}
	
	public void setSummaryNum(int num) {
		mSummaryNum = num;
	}
	
	public void setSongTitle(String songTitle) {
		if(mSongStr != null) {
			mSongStr = songTitle;
		}
	}
	
	/**
	 * On AsyncQueryHandler, startQuery runs off the calling thread and onQueryComplete runs on the
	 * looper the handler was created on. queryType is fixed per instance and chooses the model
	 * class and the title used for each result.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
	    final class QueryArgs {
	        public Uri uri;
	        public String [] projection;
	        public String selection;
	        public String [] selectionArgs;
	        public String orderBy;
	    }

	    public QueryHandler(ContentResolver res, int queryType) {
	        super(res);
	        this.queryType = queryType;
	    }
	    private int queryType = 0;

	    public final Cursor query(Uri uri, String[] projection, String selection, String orderBy) {
	        QueryArgs args = new QueryArgs();
	        args.uri = uri;
	        args.projection = projection;
	        args.selection = selection;
	        args.selectionArgs = null;
	        args.orderBy = orderBy;

	        // The method always returns null, because the cursor only becomes available in
	        // onQueryComplete.
	        startQuery(0, args, uri, projection, selection, null, orderBy);
	        return null;
	    }

	    @Override
	    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        // A null or empty cursor is closed if present and reported as error -800 with no
	        // message.
	        if (cursor == null || cursor.getCount() == 0) {
	            if (cursor != null) {
	                cursor.close();
	                cursor = null;
	            }
	            mListener.onSearchError(-800, null);
	            return;
	        }
	        List<MediaModel> resultList = new ArrayList<MediaModel>();
	        final int searchType  = queryType;
	        MediaModel mediaModel = null;
	        cursor.moveToFirst();
	        do {
	        	 // The cap is checked before each row is built: with mSummaryNum 3 and ten rows,
	        	 // the loop stops once three models have been added. Rows rejected by
	        	 // createFromCursor do not count toward the cap.
	        	 if (mSummaryNum != 0 && resultList.size() >= mSummaryNum) {
	                 break;
	             }
	        	 
	        	 if (queryType == 0) {
	        		 mediaModel = new MusicModel(mContext);
	             } else if (queryType == 1) {
	            	 // The static getColumnIndex is called with the cursor before each artist or
	            	 // album model is built from the current row.
	            	 ArtistModel.getColumnIndex(mContext, cursor);
	        		 mediaModel = new ArtistModel(mContext);
	        	 } else {
	        		 AlbumModel.getColumnIndex(mContext, cursor);
	        		 mediaModel = new AlbumModel(mContext);
	        	 }
	        	 if (mediaModel.createFromCursor(mContext, cursor)) {
	        		 resultList.add(mediaModel);
	        	 }
	        	  
	        } while (cursor.moveToNext());
	        String songTitle;
	        if (queryType == 0) {
	        	songTitle = mSongStr;
	        } else if (queryType == 1) {
	        	songTitle = mArtistStr;
	        } else {
	        	songTitle = mAlbumStr;
	        }
	        
	        // If every row was rejected, the listener gets the same -800 error as for an empty
	        // cursor; the count sent is the list size, not the cursor's row count.
	        if (resultList.size() > 0) {
	        	mListener.onSearchComplete(resultList, resultList.size(), searchType, songTitle);
	        } else {
	        	mListener.onSearchError(-800, null);
	        }
	        cursor.close();
	    }

	    
	 }
	
	/**
	 * onSearchComplete receives the list, its size, the handler's query type 0, 1 or 2, and the
	 * matching category title.
	 */
	public interface ISearchLocalSongResultListener {
		void onSearchError(int what,String msg);
		void onSearchComplete(List<MediaModel> resultList, int resultCount, int type, String songTitle);
	}
}
