/*
 * Turns a search in one category into a local query, passes the outcome to a detail view, and
 * sends taps on listed items to a detail screen or to playback. The constructor creates a
 * SearchLocalSongModel whose listener passes errors and results on to mView. searchDetail picks
 * the query from the type string, and results arrive later through that listener, not as a return
 * value. getDefaultGridBitmap builds a placeholder image for the album or artist grid and hands it
 * straight to the view.
 */
package cn.dradaria.music.search.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import cn.dradaria.music.AlbumDetailActivity;
import cn.dradaria.music.ArtistDetailActivity;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.search.adapter.IMediaModelAdapter;
import cn.dradaria.music.search.adapter.SearchDetailAdapter;
import cn.dradaria.music.search.iview.ISearchDetailView;
import cn.dradaria.music.view.ThemeColor;

import java.util.List;

public class SearchLocalDetailPresenter implements ISearchDetailPresenter {
	private Context mContext;
	private SearchLocalSongModel mSearchLocalSongModel;
	
	private ISearchDetailView mView;
	private SearchDetailAdapter mAdapter;
	
	public SearchLocalDetailPresenter(Context context, ISearchDetailView view) {
		mContext = context;
		mView = view;
		
		mAdapter = new SearchDetailAdapter();
		mSearchLocalSongModel = new SearchLocalSongModel(mContext, 
				new SearchLocalSongModel.ISearchLocalSongResultListener() {
					@Override
					public void onSearchError(int what, String msg) {
						if (mView != null) {
							mView.onSearchError(what, msg);
						}
					}
					@Override
					public void onSearchComplete(List<MediaModel> resultList,
							int resultCount, int type, String songTitle) {
						// Only the list and count reach the view; the category type and title that
						// the model also supplies are dropped here.
						if (mView != null) {
							mView.onSearchComplete(resultList, resultCount);
						}
					}
					
				});
		// A cap of 0 lets onQueryComplete report every matching row, unlike the cap of 3 that the
		// result presenter sets.
		mSearchLocalSongModel.setSummaryNum(0);
	}

	@Override
	public void searchDetail(String type, String key, int startIndex, int count) {
		// A type other than these three strings starts no query, so the view gets no callback at
		// all.
		if ("music".equals(type)) {
			mSearchLocalSongModel.searchLocalSong(key);
		} else if ("artist".equals(type)) {
			mSearchLocalSongModel.searchLocalArtist(key);
		} else if ("album".equals(type)) {
			mSearchLocalSongModel.searchLocalAlbum(key);
		}
	}

	@Override
	public IMediaModelAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void clean() {
		
	}

	@Override
	public void itemClick(Object mediaModel) {
		if (mediaModel != null && mediaModel instanceof MediaModel) {
			MediaModel model = (MediaModel)mediaModel;
			// Branches on mType: 1 opens the artist screen and 5 the album screen, both passing
			// mMediaId as a string extra; 3 adds the track to now playing; any other value does
			// nothing.
			switch (model.mType) {
			case 1: {
				Intent intent = new Intent(mContext, ArtistDetailActivity.class);
				intent.putExtra("artistid", String.valueOf(model.mMediaId));
				mContext.startActivity(intent);
				break;
			}
			case 5: {
				Intent intent = new Intent(mContext, AlbumDetailActivity.class);
				intent.putExtra("albumid", String.valueOf(model.mMediaId));
				mContext.startActivity(intent);
				break;
			}
			case 3:
				MusicUtils.addLocalToNowingPlaying(mContext, model.mMediaId);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void registerNetWorkReceiver() {
		
	}

	@Override
	public void unRegisterNetWorkReceiver() {
		
	}

	@Override
	public void getDefaultGridBitmap(String type) {
		// getDimension gives pixels as a float, which is truncated to int here.
		int width = (int)mContext.getResources().getDimension(R.dimen.default_album_artist_width);
		int height = (int)mContext.getResources().getDimension(R.dimen.default_album_artist_height);
		BitmapDrawable defaultArtwork = null;
		if ("album".equals(type)) {
			defaultArtwork = ThemeColor.getGridDrawable(
					mContext,
					width, 
					height, 
					0.7, 
					R.drawable.ark_common_default_album_list);
		} else if ("artist".equals(type)) {
			defaultArtwork = ThemeColor.getGridDrawable(
					mContext,
					width, 
					height, 
					0.7, 
					R.drawable.ark_common_default_artist_list);
		}
		// For any type other than album or artist, the view receives null.
		mView.onGetDefaultBitmap(defaultArtwork);
	}
}
