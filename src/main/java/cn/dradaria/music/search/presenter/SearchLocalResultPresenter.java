/*
 * Runs a combined local search over songs, artists and albums, delivers each category's results to
 * a result view, and turns a tapped item into playback or a detail screen. The
 * SearchLocalSongModel owned by this presenter runs the queries, and its listener forwards each
 * result to mView together with its category type and title. searchSummaryInfo starts all three
 * queries at once, so the view gets one callback per category as each query finishes, either a
 * result list or an error. getDefaultGridBitmap prepares both the album and the artist
 * placeholders in one call.
 */
package cn.dradaria.music.search.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import cn.dradaria.music.AlbumDetailActivity;
import cn.dradaria.music.ArtistDetailActivity;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.search.adapter.IResultMediaModelAdapter;
import cn.dradaria.music.search.adapter.SearchResultAdapter;
import cn.dradaria.music.search.iview.ISearchResultView;
import cn.dradaria.music.view.ThemeColor;

import java.util.List;

public class SearchLocalResultPresenter implements ISearchResultPresenter {
	private Context mContext;
	private SearchLocalSongModel mSearchLocalSongModel;
	
	private ISearchResultView mView;
	private SearchResultAdapter mAdapter;
	
	public SearchLocalResultPresenter(Context context, ISearchResultView view) {
		mContext = context;
		mView = view;
		
		mAdapter = new SearchResultAdapter();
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
						if (mView != null) {
							mView.onSearchComplete(resultList, resultCount, type, songTitle);
						}
					}
					
				});
	}

	@Override
	public void clean() {
		
	}

	@Override
	public void itemClick(Object mediaModel) {
		// The item's class picks the action, checked in the order MusicModel, ArtistModel,
		// AlbumModel; any other MediaModel is ignored.
		if (mediaModel != null && mediaModel instanceof MediaModel) {
			MediaModel model = (MediaModel)mediaModel;
			if (mediaModel instanceof MusicModel) {
				MusicUtils.addLocalToNowingPlaying(mContext, model.mMediaId);
            } else if (mediaModel instanceof ArtistModel) {
				Intent intent = new Intent(mContext, ArtistDetailActivity.class);
				intent.putExtra("artistid", String.valueOf(model.mMediaId));
				mContext.startActivity(intent);
			} else if (mediaModel instanceof AlbumModel) {
				Intent intent = new Intent(mContext, AlbumDetailActivity.class);
				intent.putExtra("albumid", String.valueOf(model.mMediaId));
				mContext.startActivity(intent);
            }
		}
	}
	
	@Override
	public void getDefaultGridBitmap() {
		int width = (int)mContext.getResources().getDimension(R.dimen.default_album_artist_width);
		int height = (int)mContext.getResources().getDimension(R.dimen.default_album_artist_height);
		// Both drawables use the same size from resources and differ only in their source image.
		BitmapDrawable defaultAlbumArtwork = ThemeColor.getGridDrawable(
				mContext,
				width, 
				height, 
				0.7, 
				R.drawable.ark_common_default_album_list);
		BitmapDrawable defaultArtistArtwork = ThemeColor.getGridDrawable(
				mContext,
				width, 
				height, 
				0.7, 
				R.drawable.ark_common_default_artist_list);
		mView.onGetDefaultBitmap(defaultAlbumArtwork, defaultArtistArtwork);
	}

	@Override
	public void searchSummaryInfo(String keyword) {
		// The cap and title are read in onQueryComplete when rows arrive, not when a query is
		// issued, so setting them just after starting the queries still applies to these results.
		// The cap of 3 also stays in force for any later search through this model.
		mSearchLocalSongModel.startSearchLocalSong(keyword);
		mSearchLocalSongModel.setSummaryNum(3);
		mSearchLocalSongModel.setSongTitle(
				mContext.getResources().getString(R.string.tracks_title));
	}

	@Override
	public IResultMediaModelAdapter getAdapter() {
		return mAdapter;
	}
}
