/*
 * Builds a grouped grid of online artists: a hot-artist group first, then one group per area taken
 * from the artist manager's area map. loadData resets mGroupList, adds the groups, and sends
 * asynchronous requests: one for hot artists and up to three per area. Listener callbacks reach
 * the fragment through a weak reference. Hot-list results pass through mMainHandler, while area
 * results are appended directly and then post a refresh message. Each handled message checks
 * isAllDataLoaded and calls onComplete once every group holds its expected count. Clicks open
 * either an area category screen or an artist's album list.
 */
package cn.dradaria.music;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaArtistManager;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistAreaType;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OnlineArtistFragment extends BaseListGridFragment implements Handler.Callback {

	private static final String TAG = "OnlineArtistFragment";

	private NubiaArtistManager mNubiaArtistManager;

	private List<ArtistEntry> mHotArtistList;
	/**
	 * Keys are area titles and become group titles; the map's insertion order decides the order of
	 * the area groups after the hot group.
	 */
	private LinkedHashMap<String, ArrayList<ArtistAreaType>> mHashMapArtistType;

	private ArtistListener mArtistListener;

	AsyncQueryHandler mQueryHandler = null;

	private static final int NEXT_IMG = 1;
	/**
	 * Message codes for mMainHandler: the hot-list callback posts SUCC or FAIL, and each area
	 * model appended posts REFRESH with the group index in arg1.
	 */
	private static final int GET_HOT_ARTIST_SUCC = 2;
	private static final int GET_HOT_ARTIST_FAIL = 3;
	private static final int MSG_REFRESH_GRIDVIEW = 4;

	/**
	 * Exact model counts that isAllDataLoaded requires: six in the hot group and three in each
	 * area group.
	 */
	private final int MAX_HOT_ARTIST_NUM = 6;
	private static final int DEFAULT_NUM_PER_TYPE = 3;

	// Default Image for GridView Model
	// ============================================================================
	@Override
	protected Bitmap getModelDefaultImage(final int gid, final int cid,
			final MediaModel listModel) {
		return null;
	}

	@Override
	protected String getFragmentTag() {
		return TAG;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * the hot list is copied into mGroupList on that thread rather than inside the listener
	 * callback.
	 */
	private Handler mMainHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_HOT_ARTIST_SUCC:
				// Index 0 is always the hot group, because loadData adds it first after clearing
				// the list.
				GroupInfo hotArtist = mGroupList.get(0);
				int count = 0;
				for (int i = 0; i < mHotArtistList.size(); i++) {
					ArtistEntry artistEntry = mHotArtistList.get(i);
					// Entries whose artist name contains this fixed marker string are left out of
					// the hot group.
					if (artistEntry.mArtistName.contains("虾米音乐人")) {
						continue;
					}
					MediaModel mediaModel = new ArtistModel(mContext);
					if (!mediaModel.createFromPracelable(mContext, artistEntry)) {
						continue;
					}
					// count rises only for entries that convert into a model, e.g. ten entries
					// with one skipped: the first six valid ones are added and the seventh valid
					// one stops the loop.
					count++;
					if (count <= MAX_HOT_ARTIST_NUM) {
						hotArtist.mModelList.add(mediaModel);
						BeanLog.d(TAG, "GET_HOT_ARTIST_SUCC model.mTitle="
								+ mediaModel.mTitle);
					} else {
						break;
					}
				}

				BeanLog.d(TAG, "GET_HOT_ARTIST_SUCC isAllDataLoaded()="
						+ isAllDataLoaded());
				// Area results may arrive before the hot list, so whichever message fills the last
				// group triggers onComplete.
				if (isAllDataLoaded()) {
					onComplete();
				}
				break;
			case GET_HOT_ARTIST_FAIL:
				// On failure only a log line is written; the hot group stays empty, so
				// isAllDataLoaded cannot become true.
				BeanLog.d(TAG, "mMainHandler 2");
				break;
			case MSG_REFRESH_GRIDVIEW:
				// The group index is only logged; completion is judged over all groups, not just
				// this one.
				int gid = msg.arg1;
				BeanLog.d(TAG, "MSG_REFRESH_GRIDVIEW gid=" + gid);
				BeanLog.d(TAG, "MSG_REFRESH_GRIDVIEW isAllDataLoaded()="
						+ isAllDataLoaded());
				if (isAllDataLoaded()) {
					onComplete();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A static nested class holding a WeakReference, so pending requests do not keep the fragment
	 * reachable; callbacks are ignored once it has been collected.
	 */
	private static final class ArtistListener implements
			NubiaArtistManager.INubiaArtistListener {

		private WeakReference<OnlineArtistFragment> fragmentRef;

		public ArtistListener(OnlineArtistFragment fragment) {
			fragmentRef = new WeakReference<OnlineArtistFragment>(fragment);
		}

		@Override
		public void onGetArtistMusicList(int errorCode,
				List<MusicEntry> musicEntriesList, int edition) {

		}

		@Override
		public void onGetArtistListInArea(int errorCode, String artistAreaType,
				List<ArtistEntry> artistEntriesList, int edition) {
			if (fragmentRef != null) {
				OnlineArtistFragment fragment = fragmentRef.get();
				if (fragment != null) {
					fragment.updateArtistListInArea(errorCode, artistAreaType,
							artistEntriesList);
				}
			}
		}

		@Override
		public void onGetArtistInfo(int errorCode, ArtistEntry artistEntry) {

		}

		@Override
		public void onGetHostArtistList(int errorCode,
				List<ArtistEntry> artistEntriesList) {
			if (fragmentRef != null) {
				OnlineArtistFragment fragment = fragmentRef.get();
				if (fragment != null) {
					// A non-zero error code, a null list or an empty list is all treated as
					// failure.
					if (errorCode == 0 && artistEntriesList != null
							&& artistEntriesList.size() > 0) {
						// The list is stored before the message is sent, because the handler reads
						// mHotArtistList when it processes GET_HOT_ARTIST_SUCC.
						fragment.mHotArtistList = artistEntriesList;
						fragment.mMainHandler.sendEmptyMessage(GET_HOT_ARTIST_SUCC);
					} else {
						fragment.mMainHandler.sendEmptyMessage(GET_HOT_ARTIST_FAIL);
					}
				}
			}
		}

		@Override
		public void onGetArtistAlbumList(int errorCode,
				List<AlbumEntry> artistEntriesList, int edition) {

		}

		@Override
		public void onGetArtistAreaType(int errorCode,
				LinkedHashMap<String, ArrayList<ArtistAreaType>> hashMapAreaType) {

		}
	}

	/**
	 * Returns true only when there are exactly five groups, group 0 has six models and every other
	 * group has three. With three areas in the map there are only four groups, so this never
	 * returns true.
	 */
	@Override
	protected boolean isAllDataLoaded() {
		boolean isAllLoaded = false;
		if (5 == mGroupList.size()) { // 5,1 hot artist and 4 area artist;
			isAllLoaded = true;
			for (int i = 0; i < mGroupList.size(); i++) {
				GroupInfo tmpGroup = mGroupList.get(i);
				if (null == tmpGroup || null == tmpGroup.mModelList) {
					return false;
				} else {
					if (0 == i) {
						if (MAX_HOT_ARTIST_NUM != tmpGroup.mModelList.size()) {
							return false;
						}
					} else {
						if (DEFAULT_NUM_PER_TYPE != tmpGroup.mModelList.size()) {
							return false;
						}
					}
				}
			}
		}
		return isAllLoaded;
	}

	/**
	 * Finds the group whose sTag ("|type1|type2...") contains the area type as a substring and
	 * appends converted models to it. Only the first matching group in list order receives them.
	 */
	private void updateArtistListInArea(int errorCode, String artistAreaType,
			List<ArtistEntry> artistEntriesList) {
		BeanLog.d(TAG, "onGetArtistListInArea() errorCode=" + errorCode);
		BeanLog.d(TAG, "onGetArtistListInArea() artistAreaType="
				+ artistAreaType);
		if (errorCode == 0 && artistEntriesList != null
				&& artistEntriesList.size() > 0) {
			for (int i = 0; i < mGroupList.size(); i++) {
				GroupInfo tmpGroup = mGroupList.get(i);
				if (tmpGroup.sTag.contains(artistAreaType)) {
					int count = 0;
					for (int j = 0; j < artistEntriesList.size(); j++) {
						ArtistEntry artistEntry = artistEntriesList.get(j);
						MediaModel mediaModel = new ArtistModel(mContext);
						if (!mediaModel.createFromPracelable(mContext,
								artistEntry)) {
							continue;
						}
						if (count > DEFAULT_NUM_PER_TYPE) {
							break;
						}
						count++;

						tmpGroup.mModelList.add(mediaModel);

						// Each appended model posts a refresh message, so the completion check
						// runs on mMainHandler after every addition.
						Message msg = mMainHandler
								.obtainMessage(MSG_REFRESH_GRIDVIEW);
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGroupVisiable(true);
		setMoreVisiable(true);
		BeanLog.d(TAG, "onCreate() savedInstanceState = " + savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BeanLog.v(TAG,
				"onActivityCreated() savedInstanceState = "
						+ savedInstanceState);

		try {
            // The manager is obtained from the application context before the base class's
            // onActivityCreated runs.
            mNubiaArtistManager = NubiaArtistManager.getInstance(mContext.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void moreClick(int gid) {
		BeanLog.d(TAG, "more clicked,area=" + mGroupList.get(gid).sGroupTitle);

		String tag = mGroupList.get(gid).sTag;
		String title = mGroupList.get(gid).sGroupTitle;
		// Requires a tag holding at least one type; the hot group's empty tag fails this test, so
		// its "more" click does nothing.
		if (null != tag && 1 < tag.length() && tag.contains("|")) {
			// e.g. "|chinese_M|chinese_F" becomes "chinese_M|chinese_F"; indexOf then gives 9, and
			// the next line keeps characters 0 to 7.
			String tags = tag.substring(1);
			int separator = tags.indexOf("|");
			if (separator > 0) {
				// The first type less its last letter is the area prefix ("chinese_M" gives
				// "chinese_"), which ArtistCategoryActivity completes with M, F or B.
				tags = tags.substring(0, separator - 1);

				Intent intent = new Intent();
				intent.putExtra("AreaType", tags);
				intent.putExtra("Title", title);
				intent.setClass(mContext, ArtistCategoryActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void itemClick(int gid, int cid) {
		// Both indices are bounds-checked against the current lists before the model is read.
		if (mGroupList.size() > gid
				&& mGroupList.get(gid).mModelList.size() > cid) {
			MediaModel localMedia = mGroupList.get(gid).mModelList
					.get(cid); // 得到MediaModel
			if (null == localMedia) {
				BeanLog.e(TAG, "itemClick,null == model");
				return;
			}

			Intent intent = new Intent();
			intent.setClass(mContext, OnlineAlbumListActivity.class);
			intent.putExtra("onlinealbum_artistid",
					String.valueOf(localMedia.mMediaId));
			intent.putExtra("onlinealbum_artistname", localMedia.mTitle);
			intent.putExtra("onlinealbum_count",
					((ArtistModel) localMedia).iAlbumCount);
			startActivity(intent);
		}
	}

	@Override
	protected void loadData() {
		BeanLog.d(TAG, "loadData() +++");
		// The area map is read synchronously on each load, before any group is rebuilt.
		mHashMapArtistType = mNubiaArtistManager.getArtistAreaType();

		// Clearing first and then adding the hot group keeps it at index 0 across reloads.
		mGroupList.clear();
		GroupInfo defaultGroupInfo = new GroupInfo();
		defaultGroupInfo.sGroupTitle = mContext
				.getString(R.string.xiami_hot_artist);
		defaultGroupInfo.sTag = "";
		mGroupList.add(defaultGroupInfo);

		// Without a network connection no requests are sent, and every group keeps an empty model
		// list.
		if (NetworkHelper.isNetworkConnected(mContext)) {
			if (mArtistListener == null) {
				mArtistListener = new ArtistListener(this);
			}
			mNubiaArtistManager.getHostArtistListAsync(mContext, 1, 10,
					mArtistListener);
		}

		for (Map.Entry<String, ArrayList<ArtistAreaType>> item : mHashMapArtistType
				.entrySet()) {
			String tmpName = item.getKey();
			GroupInfo tmpGroupInfo = new GroupInfo();
			tmpGroupInfo.sGroupTitle = tmpName;
			tmpGroupInfo.sTag = "";

			ArrayList<ArtistAreaType> artistAreaType = item.getValue();

			for (int j = 0; j < artistAreaType.size(); j++) {
				ArtistAreaType tmpType = artistAreaType.get(j);
				// The tag concatenates every type of the area, including those beyond the first
				// three; updateArtistListInArea and moreClick both parse it.
				tmpGroupInfo.sTag = tmpGroupInfo.sTag + "|" + tmpType.mType;
			}

			mGroupList.add(tmpGroupInfo);

			// Only the first three types of each area are requested, matching the three-model
			// target for area groups.
			for (int j = 0; j < artistAreaType.size() && j < 3; j++) {
				ArtistAreaType tmpType = artistAreaType.get(j);
				BeanLog.d(TAG, "loadData() type=" + tmpType.mType);
				BeanLog.d(TAG, "loadData() name=" + tmpType.mName);
				if (NetworkHelper.isNetworkConnected(mContext)) {
					if (mArtistListener == null) {
						mArtistListener = new ArtistListener(this);
					}
					mNubiaArtistManager.getArtistInArea(mContext, 1, 1,
							tmpType.mType, null, mArtistListener);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Callback hook: it ignores the message and reports it handled only while the fragment is
		// attached to an activity.
		return getActivity() != null;
	}

	@Override
	protected int getDefaultDrawableId(final MediaModel model) {
		return R.drawable.grid_music;
	}
}
