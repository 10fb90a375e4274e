/*
 * Runs the search screen's logic: searchSummaryInfo starts a local song search through
 * SearchLocalSongModel and an online summary search through the search manager, and both report to
 * the same view with an action code and a section title. Online results arrive in a weakly held
 * listener. It turns up to three entries each of songs, albums and artists into models and sends
 * each group to the view in that order, or an error if a group is empty. itemClick sends a tapped
 * song to local or online playback, or opens an album or artist screen. clean cuts the listener's
 * link to the presenter, so later online callbacks are ignored.
 */
package cn.dradaria.music.search.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.dradaria.music.OnlineAlbumListActivity;
import cn.dradaria.music.OnlinePlayListDetailActivity;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaSearchManager;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.SummaryResultEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.search.adapter.IResultMediaModelAdapter;
import cn.dradaria.music.search.adapter.SearchResultAdapter;
import cn.dradaria.music.search.iview.ISearchResultView;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.ThemeColor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchResultPresenter implements ISearchResultPresenter {

	public static final String TAG = "SearchResultPresenter";
	/**
	 * Created once in the constructor and handed out by getAdapter.
	 */
	private SearchResultAdapter mApapter;
	private Context mContext;
	private ISearchResultView mView;
	/**
	 * Stays null if getInstance throws, and searchOnlineInfo then skips the online search.
	 */
	private NubiaSearchManager mNubiaSearchManager;
	/**
	 * Shared across searches: reused while its presenter reference is alive, and replaced once
	 * clean has cleared it.
	 */
	WeakSummaryListener mListener;

	/**
	 * Section titles passed to the view with online song, album and artist results; they are
	 * loaded once from resources in the constructor.
	 */
	private String mOnlineSongStr;
	private String mOnlineAlbumStr;
	private String mOnlineArtistStr;
	
	private SearchLocalSongModel mSearchLocalSongModel;

	public SearchResultPresenter(Context c, ISearchResultView view) {
		mContext = c;
		mView = view;
		mApapter = new SearchResultAdapter();
		try {
			mNubiaSearchManager = NubiaSearchManager.getInstance(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mOnlineAlbumStr = mContext.getResources().getString(R.string.album);
		mOnlineSongStr = mContext.getResources().getString(R.string.tracks_title);
		mOnlineArtistStr = mContext.getResources().getString(R.string.singer);
		
		// Local search results and errors go straight to the view, and are dropped if the view is
		// null.
		mSearchLocalSongModel = new SearchLocalSongModel(mContext, new SearchLocalSongModel.ISearchLocalSongResultListener() {
			@Override
			public void onSearchError(int action, String msg) {
				if(mView != null)
					mView.onSearchError(action, msg);
			}
			@Override
			public void onSearchComplete(List<MediaModel> dataList, int num, int action, String message) {
				if(mView != null)
					mView.onSearchComplete(dataList, num, action, message);
			}
		});
	}

	@Override
	public IResultMediaModelAdapter getAdapter() {
		return mApapter;
	}

	@Override
	public void getDefaultGridBitmap() {
		int width = (int) mContext.getResources().getDimension(
				R.dimen.default_album_artist_width);
		int height = (int) mContext.getResources().getDimension(
				R.dimen.default_album_artist_height);
		BitmapDrawable albumDrawable = ThemeColor.getGridDrawable(mContext,
				width, height, 0.7, R.drawable.ark_common_default_album_list);
		BitmapDrawable artistDrawable = ThemeColor.getGridDrawable(mContext,
				width, height, 0.7, R.drawable.ark_common_default_artist_list);
		mView.onGetDefaultBitmap(albumDrawable, artistDrawable);
	}

	@Override
	public void itemClick(Object item) {
		BeanLog.d("search1", "presenter -- itemclick -- model = " + item);
		// Null items and items that are not MediaModel are ignored.
		if (item != null && item instanceof MediaModel) {
			MediaModel model = (MediaModel) item;
			BeanLog.d("search1", "media -- type = " + model.mType + ", local = " + model.mIsLocal);
			if (item instanceof MusicModel) {
				MusicModel musicModel = (MusicModel) item;

				// A song of audio type 1 that is not available only shows a toast and is not
				// played.
				if (1 == musicModel.mAudioType) {
					if(!musicModel.mAvaliable) {
						ToastUtil.showMessage(mContext, R.string.permission_info_toast_play, Toast.LENGTH_SHORT);
						return;
					}
				}

				// A downloaded copy counts only if the path is non-empty and the file exists; such
				// a song is played like a local one, with no network check.
				String path = MusicUtils.getDownLoadMusicPath(mContext,
						musicModel.mArtist, musicModel.mAlbum,
						musicModel.mTitle);
				boolean isExists = (path != null && !TextUtils.isEmpty(path) && (new File(
						path)).exists());
				boolean netConnect = false;
				boolean wifiConnected = false;
				// If either check throws, both flags stay false, so an online song reports the
				// network as unavailable.
				try {
					netConnect = NetworkHelper.isNetworkConnected(mContext);
					wifiConnected = NetworkHelper.isWifiConnected(mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Local songs are queued by media id. Downloaded songs first have their entry
				// inserted and are then queued by id string; if the entry is null, nothing is
				// played.
				if (model.mIsLocal || isExists) {// 本地播放
					if (model.mIsLocal)
						MusicUtils.addLocalToNowingPlaying(mContext,
								model.mMediaId);
					else {
						MusicEntry musicEntry = (MusicEntry) model.getEntry();
						if (musicEntry != null) {
							MusicUtils.insertSongInfo2(mContext, musicEntry);
							MusicUtils.addNetToNowingPlaying(mContext,
									String.valueOf(model.mMediaId));
						}
					}
				} else {// 在线播放
					if(!netConnect) {
						ToastUtil.showMessage(mContext, R.string.network_unavailable, Toast.LENGTH_SHORT);
						return;
					}
					// The preference defaults to true, so without wifi the user gets a reminder
					// dialog. Confirming it turns the preference off, so later taps on an online
					// song play at once.
					if (!wifiConnected
							&& MusicUtils.getBooleanPref(mContext,
									"only_wifi_download_switch", true)) {
						MusicUtils
								.createNetworkRemindDialog(
										mContext,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												MusicUtils
														.setBooleanPref(
																mContext,
																"only_wifi_download_switch",
																false);
												MusicEntry musicEntry = (MusicEntry) model
														.getEntry();
												MusicUtils
														.insertSongInfo2(
																mContext,
																musicEntry);
												MusicUtils
														.addNetToNowingPlaying(
																mContext,
																String.valueOf(model.mMediaId));
												ToastUtil
														.showMessage(
																mContext
																		.getApplicationContext(),
																R.string.close_wifi_remind,
																Toast.LENGTH_SHORT);
												dialog.dismiss();
											}
										});
						// Playback waits for the dialog button, so nothing more happens here.
						return;
					} else {
						// On wifi, or once the wifi-only preference is off, the song is inserted
						// and queued at once.
						MusicEntry musicEntry = (MusicEntry) model.getEntry();
						MusicUtils.insertSongInfo2(mContext, musicEntry);
						MusicUtils.addNetToNowingPlaying(mContext,
								String.valueOf(model.mMediaId));
					}
				}

			} else {
				// Albums open the playlist detail screen with the media id, title, image entry and
				// type 3.
				if (item instanceof AlbumModel) {
					Intent intent = new Intent();
					intent.setClass(mContext, OnlinePlayListDetailActivity.class);
					intent.putExtra("playlistnetid", model.mMediaId);
					intent.putExtra("playlisttitle", model.mTitle);
					intent.putExtra("playlistentry", model.mImageUrlEntry);
					intent.putExtra("playlisttype", 3);
					mContext.startActivity(intent);
				} else if (item instanceof ArtistModel) {
					// Artists open the online album list with the id as a string, the name and the
					// album count.
					ArtistModel aModel = (ArtistModel) item;
					Intent intent = new Intent();
					intent.setClass(mContext, OnlineAlbumListActivity.class);
					intent.putExtra("onlinealbum_artistid", String.valueOf(model.mMediaId));
					intent.putExtra("onlinealbum_artistname", model.mTitle);
					intent.putExtra("onlinealbum_count", aModel.iAlbumCount);
					mContext.startActivity(intent);
				}
			}
		}

	}

	/**
	 * A missing manager or a null keyword means no online search, so the view gets only the local
	 * results.
	 */
	private void searchOnlineInfo(String keyword) {
		if (mNubiaSearchManager != null && keyword != null) {
			if(mListener == null || mListener.isPresenterGone()) {
				mListener = new WeakSummaryListener(this);
			}
			mNubiaSearchManager.searchSummaryInfo(keyword, 10, 1, mListener);
		}
	}

	/**
	 * Holds the presenter through a WeakReference, so a pending online search does not keep the
	 * presenter or its context reachable.
	 */
	private static final class WeakSummaryListener implements NubiaSearchManager.INubiaSearchSummaryInfoListener {
		private WeakReference<SearchResultPresenter> presenterRef; 
		public WeakSummaryListener(SearchResultPresenter presenter) {
			this.presenterRef = new WeakReference<SearchResultPresenter>(presenter);
		}
		
		protected void clearPresenter() {
			if(presenterRef != null) {
				presenterRef.clear();
			}
		}
		
		protected boolean isPresenterGone() {
			return presenterRef == null || presenterRef.get() == null;
		}
		
		@Override
		public void onGetSummaryInfo(int status, SummaryResultEntry result) {
			// Results are dropped after clean or after the presenter is collected. get() is
			// checked again because the referent can be cleared at any time.
			if(!isPresenterGone()) {
				SearchResultPresenter presenter = presenterRef.get();
				if(presenter != null) {
					// Status 1 gives a single error with action 1; any other status reads the
					// three result lists.
					if (1 == status) {
						BeanLog.v(TAG, "onGetSummaryInfo onError");
						presenter.mView.onSearchError(1, null);
					} else {
						BeanLog.v(TAG, "onGetSummaryInfo suc");
						
						// for song
						List<MediaModel> songDataList = new ArrayList<MediaModel>();
						if (result.mMusicList != null) {
							int n = 0;
							for (MusicEntry summaryEntry : result.mMusicList) {
								BeanLog.v(TAG, summaryEntry.mSongName + " song");
								// n counts only entries that convert, so failed entries do not use
								// up the limit: with five entries where the second fails, entries
								// one, three and four are kept.
								if(n < 3) {
									MusicModel model = new MusicModel(presenter.mContext);
									if(model.createFromPracelable(presenter.mContext, summaryEntry)) {
										songDataList.add(model);
										n++;
									}
								} else {
									break;
								}
							}
						}
						// A successful response always makes three view calls, one per group, with
						// actions 1, 2 and 3 for songs, albums and artists; an empty group gets
						// error -800 instead.
						if (songDataList.size() > 0) {
							presenter.mView.onSearchComplete(songDataList, songDataList.size(), 1, presenter.mOnlineSongStr);
						} else {
							presenter.mView.onSearchError(-800, null);
						}
						// for album
						List<MediaModel> ablumDataList = new ArrayList<MediaModel>();
						if (result.mAlbumList != null) {
							int n = 0;
							for (AlbumEntry summaryEntry : result.mAlbumList) {
								BeanLog.v(TAG, summaryEntry.mAlbumName + " album");
								if(n < 3) {
									AlbumModel model = new AlbumModel(presenter.mContext);
									if(model.createFromPracelable(presenter.mContext, summaryEntry)) {
										ablumDataList.add(model);
										n++;
									}
								} else {
									break;
								}
							}
						}
						if (ablumDataList.size() > 0) {
							presenter.mView.onSearchComplete(ablumDataList, ablumDataList.size(), 2, presenter.mOnlineAlbumStr);
						} else {
							presenter.mView.onSearchError(-800, null);
						}
						// for artist
						List<MediaModel> artistDataList = new ArrayList<MediaModel>();
						if (result.mArtistList != null) {
							int n = 0;
							for (ArtistEntry summaryEntry : result.mArtistList) {
								BeanLog.v(TAG, summaryEntry.mArtistName + " artist");
								if(n < 3) {
									ArtistModel model = new ArtistModel(presenter.mContext);
									if(model.createFromPracelable(presenter.mContext, summaryEntry)) {
										artistDataList.add(model);
										n++;
									}
								} else {
									break;
								}
							}
						}
						if (artistDataList.size() > 0) {
							presenter.mView.onSearchComplete(artistDataList, artistDataList.size(), 3, presenter.mOnlineArtistStr);
						} else {
							presenter.mView.onSearchError(-800, null);
						}
					}
				}
			}
		}
	}

	@Override
	public void searchSummaryInfo(String keyword) {
		// The local model's summary count and section title are reset before every search.
		mSearchLocalSongModel.setSummaryNum(0);
		mSearchLocalSongModel.setSongTitle(mContext.getResources().getString(R.string.local_music));
		// The local search starts before the online one; both report to the same view
		// independently.
		mSearchLocalSongModel.startSearchSongIntegrated(keyword);
		// 在线搜索
		searchOnlineInfo(keyword);
	}

	@Override
	public void clean() {
		if(mListener != null) {
			mListener.clearPresenter();
		}
	}
}
