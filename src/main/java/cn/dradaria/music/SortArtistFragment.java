/*
 * Lists artists in a letter-indexed list for the area given to newInstance, and opens the online
 * album list when an artist is tapped. It offers no long-press option, adds no action bar items
 * and returns no data loader of its own.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.util.BeanLog;

public class SortArtistFragment extends BaseLetterListFragment{

	private static final String TAG = "SortArtistFragment";

	@Override
	protected Fragment_Type getFragmentType() {
		return Fragment_Type.TYPE_SORT_ARTIST;
	}
	
	@Override
	protected void onListItemClick(View v, int position) {
		Intent intent = new Intent();
		intent.setClass(mContext, OnlineAlbumListActivity.class);// 跳转到album列表界面
		ArtistModel model = (ArtistModel)mAdapter.mMediaModelList.get(position);

		if (null == model){
			BeanLog.e(TAG,"onListItemClick,null == model");
			return;
		}

		// The artist id is passed as a string (id 42 becomes "42"), along with the numeric album
		// count and the artist name.
		intent.putExtra("onlinealbum_artistid", String.valueOf(model.mMediaId));
		intent.putExtra("onlinealbum_count", model.iAlbumCount);
		BeanLog.d(TAG,"onListItemClick,AlbumCnt:" + model.strAlbumCount);
		intent.putExtra("onlinealbum_artistname", model.mTitle);
		startActivity(intent);
	}
	
	@Override
	protected boolean hasLongPressOption() {
		return false;
	}
	
	@Override
	protected DataBrowseLoader getDataBrowseLoader() {
		return null;
	}

	@Override
	protected void showActionbarMultiChooseItem(Menu menu) {}

	@Override
	protected void showActionbarSingleChooseItem(Menu menu) {}

	@Override
	protected void showActionbarItems(Menu menu) {}

	/**
	 * The activity argument is not used; only the area is stored, for the base class to read.
	 */
	public static SortArtistFragment newInstance(Activity act,String area){
		SortArtistFragment frgment = new SortArtistFragment();
		frgment.mTypeArea =  area;
		return frgment;
	}


	@Override
	protected String getUmengEventId() {
		return SortArtistFragment.class.getSimpleName();
	}

	@Override
	protected String getUmengEventKey() {
		return SortArtistFragment.class.getSimpleName();
	}

}
