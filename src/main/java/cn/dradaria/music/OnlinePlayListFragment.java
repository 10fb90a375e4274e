/*
 * Shows online playlists as a paged grid. Each loadData call requests one page of twelve playlists
 * for the "all" tag, and the listener turns the result into a new group. The listener trims each
 * page to a multiple of three, converts the entries to models, appends the group, advances
 * mPageNumber and calls onComplete. A page that is empty after trimming marks the state as
 * LOAD_ALL. The listener reaches the fragment through a weak reference that onDestroy clears, and
 * any earlier task is cancelled before a new page is requested.
 */
package cn.dradaria.music;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaPlaylistManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PlaylistEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.PlaylistModel;
import cn.dradaria.music.util.BeanLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class OnlinePlayListFragment extends BaseGridViewFragment implements
		Handler.Callback {

	private NubiaPlaylistManager mPlaylistManager;
	private static final String TAG = "OnlinePlayListFragment";
	private PlayListListener mPlayListInfoListener;
	/**
	 * Keeps only the latest request, so the next loadData can cancel it.
	 */
	private Task loadTask = null;

	@Override
	protected String getFragmentTag() {
		return TAG;
	}

	/**
	 * Counts as loaded as soon as any page group has been added.
	 */
	@Override
	protected boolean isAllDataLoaded() {
		synchronized (mGroupList) {
			return mGroupList.size() > 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pages are numbered from 1; the listener increments mPageNumber after each page that
		// yields models.
		mPageNumber = 1;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BeanLog.d(TAG, "onActivityCreated() savedInstanceState = "
				+ savedInstanceState);

		try {
			mPlaylistManager = NubiaPlaylistManager.getInstance(mContext.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void itemClick(int gid, int cid) {
		synchronized (mGroupList) {
			if (mGroupList.size() > gid
					&& mGroupList.get(gid).mModelList.size() > cid) {

				Intent intent = new Intent();
				intent.setClass(mContext, OnlinePlayListDetailActivity.class);
				intent.putExtra("playlistnetid",
						mGroupList.get(gid).mModelList.get(cid).mMediaId);
				intent.putExtra("playlisttitle",
						mGroupList.get(gid).mModelList.get(cid).mTitle);
				intent.putExtra("playlisttype", 2);
				mContext.startActivity(intent);
			}
		}
	}

	@Override
	protected void loadData() {
		BeanLog.d(TAG, "loadData() +++");
		// Reset here and set back to true only when a page adds at least one model.
		mIsLoadMoreSuccess = false;
		String requestTag = getResources().getString(R.string.type_all);
		// Cancels any earlier in-flight request before a new page is requested.
		if (loadTask != null) {
			loadTask.cancel();
		}
		// The listener is reused until its fragment reference has been cleared (for example by
		// onDestroy); after that a new one is created.
		if (mPlayListInfoListener == null
				|| mPlayListInfoListener.isFragmentGone()) {
			mPlayListInfoListener = new PlayListListener(this);
		}
		loadTask = mPlaylistManager.getPlaylistsByTag(mContext, mPageNumber,
				12, requestTag, mPlayListInfoListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPlayListInfoListener != null) {
			mPlayListInfoListener.clearFragment();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean handleMessage(Message message) {
		return getActivity() != null;
	}

	private static final class PlayListListener implements
			NubiaPlaylistManager.INubiaPlaylistListener {

		private WeakReference<OnlinePlayListFragment> fragmentRef;

		public PlayListListener(OnlinePlayListFragment fragment) {
			fragmentRef = new WeakReference<OnlinePlayListFragment>(fragment);
		}

		/**
		 * After this call, late callbacks see isFragmentGone() as true and return without touching
		 * the fragment.
		 */
		public final void clearFragment() {
			if (fragmentRef != null) {
				fragmentRef.clear();
			}

		}

		public final boolean isFragmentGone() {
			if (fragmentRef == null || fragmentRef.get() == null) {
				return true;
			}
			return false;
		}

		@Override
		public void onGetPlaylistTagList(int errorCode, List<String> tag) {
			BeanLog.d(TAG, "onGetPlaylistRecommend,errorCode:" + errorCode);
		}

		@Override
		public void onGetPlaylistList(int errorCode,
				List<PlaylistEntry> playlistEntriesList) {
			BeanLog.d(TAG, "onGetPlayList,errorCode:" + errorCode);
			if (!isFragmentGone()) {
				OnlinePlayListFragment fragment = fragmentRef.get();
				if (fragment == null) {
					return;
				}
				if (playlistEntriesList == null) {
					return;
				}
				if (errorCode == 0) {
					GroupInfo group = new GroupInfo();
					// e.g. 14 entries give 14 % 3 = 2, so the last two are removed and 12 remain,
					// keeping each group's size a multiple of three.
					int tailDeleteCount = playlistEntriesList.size() % 3;
					for (int i = tailDeleteCount; i > 0; i--) {
						playlistEntriesList.remove(playlistEntriesList.size()
								- 1);
					}
					for (int i = 0; i < playlistEntriesList.size(); i++) {
						PlaylistEntry onlineMusicEntry = playlistEntriesList
								.get(i);
						MediaModel mediaModel = new PlaylistModel(
								fragment.mContext);
						mediaModel
								.setImageSize(fragment.mContext.getResources()
										.getString(R.string.pic_220));
						if (!mediaModel.createFromPracelable(fragment.mContext,
								onlineMusicEntry)) {
							continue;
						}

						synchronized (fragment.mGroupList) {
							group.mModelList.add(mediaModel);
						}
					}
					// If every entry fails conversion, no group is added and mPageNumber stays the
					// same, so the next load asks for the same page.
					if (group.mModelList.size() > 0) {
						fragment.mGroupList.add(group);
						fragment.mPageNumber++;
						fragment.onComplete();
						fragment.mIsLoadMoreSuccess = true;
					}
					// The size is checked after trimming, so a page of two entries is reduced to
					// zero and marks everything as loaded.
					if (playlistEntriesList.size() == 0) {
						fragment.mState = State.LOAD_ALL;
					}
				} else {
					// A non-zero error code is passed to onError and nothing is added.
					fragment.onError(errorCode, null);
				}
			}
		}

		@Override
		public void onGetPlaylistInfo(int errorCode,
				List<MusicEntry> musicEntriesList) {
			BeanLog.d(TAG, "onGetPlayListInfo,errorCode:" + errorCode);
		}

		@Override
		public void onGetPlaylistRecommend(int errorCode,
				List<PlaylistEntry> playlistEntriesList) {
			BeanLog.d(TAG, "onGetPlaylistRecommend,errorCode:" + errorCode);
		}
	};
}
