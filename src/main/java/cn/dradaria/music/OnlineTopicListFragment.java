/*
 * Shows toplists as a two-group grid, with group 0 for official lists and group 1 for global media
 * lists. loadData reads the manager's type map and turns each entry into a ToplistModel placed in
 * one of the two groups, skipping keys containing "新歌". It then fires one async request per entry.
 * WeakTopListListener routes each reply into updateTopic, which copies a track image URL onto the
 * model whose title matches and, under the fragment's lock, calls onComplete once isAllDataLoaded
 * sees 3 models in group 0 and 6 in group 1. onActivityCreated must set mNubiaTopManager and
 * strOfficialPrefix before loadData can run.
 */
package cn.dradaria.music;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaToplistManager;
import cn.dradaria.music.sdk.api.XiamiToplistManager;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.ToplistModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.ThemeColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OnlineTopicListFragment extends BaseListGridFragment implements Handler.Callback,NubiaToplistManager.IGetTopTypeListener{ 
	private static final String TAG="OnlineTopicListFragment";
	private NubiaToplistManager mNubiaTopManager;
	/**
	 * Replaced on each loadData by the manager's result; its iteration order decides the order
	 * models are added and, outside a CN locale, which group each lands in.
	 */
	private LinkedHashMap <String,String> mTypeMap=new LinkedHashMap<String,String>();
	/**
	 * Created on first use and reused for every request; it holds the fragment only weakly, so
	 * pending async replies do not keep the fragment reachable.
	 */
	private WeakTopListListener mTopListListener;
	/**
	 * Non-empty only for the manager subclass checked in onActivityCreated; it prefixes group 0's
	 * title and, in a CN locale, is the text that sorts a toplist into group 0.
	 */
	private String strOfficialPrefix;
	@Override
	protected boolean isAllDataLoaded() {
		boolean retbool=false;
		if(2==mGroupList.size()) {
			int i;
			GroupInfo tmp;
			for(i=0;i<mGroupList.size();i++) {
				tmp=mGroupList.get(i);
				if(null==tmp||null==tmp.mModelList) {
					break;
				}
				if(0==i) {
					if(3!=tmp.mModelList.size()) {
						break;
					}
				} else  if(6!=tmp.mModelList.size()) {
					break;
				}
			}
			if(i==mGroupList.size()) {
				retbool=true;
			}
		}
		return retbool;
	}
	@Override
	protected String getFragmentTag() {
		return TAG;
	}
	@Override
	protected boolean needColorView(int groupPos) {
		// Group 1 draws without the color view, and needLoadImage below likewise skips image
		// loading for it.
		if(groupPos==1) {
			return false;
		}
		return true;
	}
	@Override
	protected boolean needLoadImage(int groupPos,MediaModel model) {
		if(groupPos==1) {
			return false;
		}
		return true;
	}
	@Override
    protected int getDefaultDrawableId(MediaModel model) {
		// Subtitles "6" through "11" pick one of six rank drawables, any other toplist gets the
		// generic grid icon, and null or non-toplist models get 0.
		if(model!=null&&model instanceof ToplistModel){
			BeanLog.v(TAG, "top value "+model.mTitle+" "+model.mSubTitle);
			if("6".equals(model.mSubTitle)){
				return R.drawable.globalrank1;
			}else if("7".equals(model.mSubTitle)){
				return R.drawable.globalrank2;
			}else if("8".equals(model.mSubTitle)){
				return R.drawable.globalrank3;
			}else if("9".equals(model.mSubTitle)){
				return R.drawable.globalrank4;
			}else if("10".equals(model.mSubTitle)){
				return R.drawable.globalrank5;
			}else if("11".equals(model.mSubTitle)){
				return R.drawable.globalrank6;
			}else{
				return R.drawable.grid_music;
			}
		}else{
			return 0;
		}
	}
	@Override
	protected Bitmap getModelDefaultImage(int width, int height,MediaModel model) {
		// Uses the same subtitle mapping but builds a width-by-height bitmap with factor 0.7;
		// unlike getDefaultDrawableId, other subtitles and non-toplist models yield null rather
		// than a fallback.
		if(model!=null&&model instanceof ToplistModel){
			BeanLog.v(TAG, "top value "+model.mTitle+" "+model.mSubTitle);
			BitmapDrawable bitmapDrawable=null;
			if("6".equals(model.mSubTitle)){
				bitmapDrawable = ThemeColor.getGridDrawable(mContext,width,height,0.7,R.drawable.globalrank1);
			}else if("7".equals(model.mSubTitle)){
				bitmapDrawable = ThemeColor.getGridDrawable(mContext,width,height,0.7,R.drawable.globalrank2);
			}else if("8".equals(model.mSubTitle)){
				bitmapDrawable = ThemeColor.getGridDrawable(mContext,width,height,0.7,R.drawable.globalrank3);
			}else if("9".equals(model.mSubTitle)){
				bitmapDrawable = ThemeColor.getGridDrawable(mContext,width,height,0.7,R.drawable.globalrank4);
			}else if("10".equals(model.mSubTitle)){
				bitmapDrawable = ThemeColor.getGridDrawable(mContext,width,height,0.7,R.drawable.globalrank5);
			}else if("11".equals(model.mSubTitle)){
				bitmapDrawable = ThemeColor.getGridDrawable(mContext,width,height,0.7,R.drawable.globalrank6);
			}
			
			if(bitmapDrawable!=null) {
				return bitmapDrawable.getBitmap();
			}
		}
		return null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGroupVisiable(true);
		setMoreVisiable(false);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BeanLog.d(TAG, "onActivityCreated() savedInstanceState = " + savedInstanceState);
		try {
			mNubiaTopManager=NubiaToplistManager.getInstance(mContext);
			// The prefix is chosen once, here; if getInstance throws, the trace is printed and
			// both fields keep their previous values.
			if(mNubiaTopManager instanceof XiamiToplistManager) {
				strOfficialPrefix="虾米";			
			} else {
				strOfficialPrefix="";		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false once the fragment has no activity and true otherwise; no message content
		// is acted on.
		if(getActivity()==null){
			return false;
		}
		return true;
	}
	@Override
    protected void moreClick(int groupPos) {
		BeanLog.d(TAG, "more clicked,group=" + mGroupList.get(groupPos).sGroupTitle);	    
    }
	
	@Override
    protected void itemClick(int groupPos, int childPos) {
		// Both indices are bounds-checked against the current groups; the subtitle is parsed with
		// Long.valueOf, so a non-numeric subtitle throws NumberFormatException.
		if(mGroupList.size()>groupPos&&mGroupList.get(groupPos).mModelList.size()>childPos){
			Intent intent=new Intent();
			intent.setClass(mContext, OnlinePlayListDetailActivity.class);
			intent.putExtra("playlistnetid", Long.valueOf(mGroupList.get(groupPos).mModelList.get(childPos).mSubTitle));
			BeanLog.v(TAG, mGroupList.get(groupPos).mModelList.get(childPos).mSubTitle);
			intent.putExtra("playlisttitle", mGroupList.get(groupPos).mModelList.get(childPos).mTitle);
			intent.putExtra("playlisttype", 4);
			mContext.startActivity(intent);
		}    
	}
	
	@Override
	protected void loadData() {
		Iterator<Map.Entry<String, String>> iterator;
		Map.Entry<String, String> entry;
		int index=0;
		String strKey,strValue;
		BeanLog.d(TAG, "loadData() +++");
		// The groups are rebuilt from scratch on every load, so results from an earlier load
		// cannot mix with this one.
		mGroupList.clear();
		mTypeMap=mNubiaTopManager.getToplistType(this);
		GroupInfo tmp=new GroupInfo();
		tmp.sGroupTitle=strOfficialPrefix+"官方榜";
		tmp.sTag="";
		mGroupList.add(tmp);
		tmp=new GroupInfo();
		tmp.sGroupTitle="全球媒体榜";
		tmp.sTag="";
		mGroupList.add(tmp);	
		for (iterator = mTypeMap.entrySet().iterator();iterator.hasNext();) {
			entry = iterator.next();
			strKey=entry.getKey();
			strValue=entry.getValue();
			if(strKey.contains("新歌")) {
				continue;
			}
			BeanLog.d(TAG, "loadData() key=" + strKey);
			BeanLog.d(TAG, "loadData() value=" + strValue);
			ToplistModel model=new ToplistModel(mContext,strKey,strValue);
			// In a CN locale an entry goes to group 0 only if the prefix is non-empty and the
			// value contains it, so an empty prefix sends everything to group 1. Elsewhere index
			// is incremented before the test: entries 1 to 3 go to group 0 and the fifth (index 5)
			// goes to group 1.
			if( getResources().getConfiguration().locale.getCountry().equals("CN")) {
				if(strOfficialPrefix.length()>0&&strValue.contains(strOfficialPrefix)) {
					mGroupList.get(0).mModelList.add(model);
				} else {
					mGroupList.get(1).mModelList.add(model);
				}
			} else {
				index++;
				mGroupList.get(index>3?1:0).mModelList.add(model);
			}
			if(null==mTopListListener){
				mTopListListener=new WeakTopListListener(this);
			}
			// Every kept entry issues its own request, and replies may arrive in any order.
			mNubiaTopManager.getTopListAsycn(strKey,strValue,1,1,mTopListListener);
		}	
	}
	
	/**
	 * Only key 0 copies images, but every non-null reply still runs the completion check. The
	 * labelled break ends the search at the first model with a matching title, while the outer
	 * loop keeps going, so the last track with a non-empty image URL wins.
	 */
	private void updateTopic(List<MusicEntry> listMusic,String topListName,int key){
		if(listMusic==null||topListName==null){
			return;
		}
		int i,j,k;
		MediaModel tmp;
		if(key==0){
			for(i=0;i<listMusic.size();i++){
				MusicEntry tmpEntry=listMusic.get(i);
				if(tmpEntry.mImageUrl==null||tmpEntry.mImageUrl.length()<=0){
					continue;
				}
				label:{
					for(j=0;j<2;j++){
						for(k=0;k<mGroupList.get(j).mModelList.size();k++){
							tmp=mGroupList.get(j).mModelList.get(k);
							if(tmp!=null&&tmp.mTitle.equals(topListName)){
								tmp.mImageUrl=tmpEntry.mImageUrl;
								tmp.mImageUrlEntry=tmpEntry.mImageUrlEntry;
								mGroupList.get(j).mModelList.set(k, tmp);
								break label;
							}
						}
					}
				}
			}
		}
		// Synchronizing on the fragment makes concurrent replies check and complete one at a time;
		// each reply that arrives after the counts are met calls onComplete again.
		synchronized (this) {
			if(isAllDataLoaded()) {
				onComplete();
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
	public void onGetTopType(HashMap<String, String> toplistType, ArrayList<String> topListName) {
		
	}
	/**
	 * Being static, the listener has no implicit reference to the fragment; once the fragment is
	 * collected, replies are dropped.
	 */
	private final static class WeakTopListListener implements NubiaToplistManager.ITopListListener{
		private WeakReference<OnlineTopicListFragment> fragmentRef;
		public WeakTopListListener(OnlineTopicListFragment fragment){
			fragmentRef=new WeakReference<OnlineTopicListFragment>(fragment);
		}
		@Override
		public final void onGetMusicEntry(List<MusicEntry> listMusic,String topListName, int key) {
			if(fragmentRef!=null){
				OnlineTopicListFragment fragemnt=fragmentRef.get();
				if(fragemnt!=null){
					fragemnt.updateTopic(listMusic, topListName, key);
				}
			}
		}
	}
}
