/*
 * Shows music search results for one keyword. The activity reads "key" from its intent extras,
 * uses it as the title, and adds a SearchResultFragment to R.id.result_fragment when none is
 * there. The fragment reads the same key from its activity's intent. Each loadData calls
 * NubiaSearchManager.searchMusicAsync with the current page, the page size and a
 * ResultSearchListener. The listener holds the fragment only weakly and is cleared on destroy, so
 * results that arrive after the fragment is gone are dropped; only music results are forwarded, to
 * onComplete or onError.
 */
package cn.dradaria.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.dradaria.music.adapter.BaseMusiclistFragment;
import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaSearchManager;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.util.BeanLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchResultActivity extends BaseFragmentActivity {
	
    private static final String TAG = "SearchResultActivity";

    /**
     * Static; holds the keyword of the latest onCreate. Each fragment keeps its own copy from
     * its activity's intent.
     */
    private static String mSearchKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_search_result);

        // The intent must carry extras; getExtras() is dereferenced directly.
        mSearchKey = getIntent().getExtras().getString("key");
        BeanLog.d("mKeyword=" + mSearchKey);
        setTitle(mSearchKey);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
  
        Fragment fragment = fm.findFragmentById(R.id.result_fragment);

        if (fragment == null) {
            fragment = new SearchResultFragment();
            ft.add(R.id.result_fragment, fragment);
            ft.commit();
        } else {
            ft.attach(fragment);
        }
	}
	
	public static class SearchResultFragment  extends BaseMusiclistFragment{
		
		/**
		 * Reused across pages and replaced only when it is null or its fragment reference has been
		 * cleared.
		 */
		ResultSearchListener mNubiaSearchListener;
		private String mKey;
	    private NubiaSearchManager mNubiaSearchManager;	    
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        mKey = getActivity().getIntent().getExtras().getString("key");
	        // Exceptions from getInstance are printed and not rethrown.
	        try{
	        	mNubiaSearchManager = NubiaSearchManager.getInstance(getActivity().getApplicationContext());
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        
	    }
	    
	    @Override
	    public void onDestroy(){
	    	// Cleared before super.onDestroy, so a search still in flight finds no fragment when
	    	// it reports back.
	    	if(mNubiaSearchListener!=null){
	    		mNubiaSearchListener.clearFragment();
	    	}
	    	super.onDestroy();
	    }
	    
	    @Override
		protected void loadData() {
	        if(mNubiaSearchListener==null||mNubiaSearchListener.isFragmentGone()){
	        	mNubiaSearchListener = new ResultSearchListener(this);
	        }
	        mNubiaSearchManager.searchMusicAsync(mKey, mPageNumber, mNumberPerPage, mNubiaSearchListener);
	    }
	    
	    private static final class ResultSearchListener implements NubiaSearchManager.INubiaSearchListener {
	    	/**
	    	 * A weak reference, so a pending search does not keep the fragment alive.
	    	 */
	    	private WeakReference<SearchResultFragment> fragmentRef;
			public ResultSearchListener(SearchResultFragment fragment) {
				fragmentRef = new WeakReference<SearchResultFragment>(fragment);
			}
			
			public final void clearFragment(){
				if(fragmentRef!=null){
					fragmentRef.clear();
				}
			}
			
			public final boolean isFragmentGone() {
				return fragmentRef == null || fragmentRef.get() == null;
			}
	        /**
	         * Empty because this fragment requests only music searches.
	         */
	        @Override
	        public final void onSearchArtist(int errorCode, List<ArtistEntry> list, int totalNumber) {
	        }

	        @Override
	        public final void onSearchAlbum(int errorCode, List<AlbumEntry> list, int totalNumber) {
	        }

	        @Override
	        public final void onSearchMusic(int errorCode, List<MusicEntry> musicList, int totalNumber) {
	            // Results are dropped when the fragment is gone or a successful search gives a null list.
	            if(fragmentRef!=null&&fragmentRef.get()!=null){
	                SearchResultFragment fragment = fragmentRef.get();
	                // Success with a list passes the list and total to onComplete. A non-zero code
	                // goes to onError even when the list is null.
	                if (fragment != null && (musicList != null || errorCode != 0)) {
	                    if (errorCode == 0) {
	                        if (!TextUtils.isEmpty(String.valueOf(musicList.size()))) {
	                            fragment.onComplete(musicList, totalNumber);
	                        } else {
	                            fragment.onComplete(null, 0);
	                        }
	                        BeanLog.d(TAG, "onSearchMusic----ErrorCode.OK," + String.valueOf(musicList.size()) + ","
	                                + musicList.toString());
	                    } else {
	                    	BeanLog.e(TAG, "onSearchMusic----ErrorCode.Error");
	                    	fragment.onError(errorCode);
	                    
	                    }
	                }
	            }
	        }
	    }

	}

}
