/*
 * Runs a summary search for the keyword supplied by an IGetSearchKeyWordListener and hands the
 * caller one flat list of song, album and artist models. startSearch cancels any earlier task,
 * makes sure a SummaryInfoListener exists, and starts searchSummaryInfo. The listener forwards the
 * result to onComplete only while the model is still reachable. onComplete converts up to
 * mSummaryNum entries of each kind, songs first, then albums, then artists, and passes the list to
 * ISummaryResultLoaded. setSummaryNum and setGetKeyWordListener should be called before
 * startSearch: the cap starts at 0, and without a keyword listener no search runs.
 */
package cn.dradaria.music.model;

import android.content.Context;

import cn.dradaria.music.adapter.fusion.IGetSearchKeyWordListener;
import cn.dradaria.music.sdk.api.NubiaSearchManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.SummaryResultEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * it will load summary data from NubiaSearchManager and return the result to
 * the view caller
 */

public class SearchSummaryResultModel {

    public interface ISummaryResultLoaded {
        /**
         * 在后台查询结束后，调用此方法。
         *
         * @param mediaModels 搜索结果，这里封装为MediaModel
         */
        void onSummaryResultLoaded(List<MediaModel> mediaModels);
    }

	/**
	 * Task of the latest search; cancel() stops it, and onComplete drops non-null results once it
	 * is canceled.
	 */
	private Task mTask;
	/**
	 * Reused across searches until its weak reference no longer reaches this model.
	 */
	private SummaryInfoListener mListener;
	private IGetSearchKeyWordListener mGetKeyWordListener;
	private NubiaSearchManager mSearchManager;
	private Context mContext;
	private ISummaryResultLoaded mSummaryResultListener;
	/**
	 * Cap per result kind, passed to the search request and applied again in onComplete; it is 0
	 * until setSummaryNum is called.
	 */
	private int mSummaryNum;
    public static final String TAG = "SearchSummaryResultModel";

    /**
     * 接口的构造函数
     *
     * @param context                   上下文的context
     * @param summaryResultLoadListener 回调接口
     */
    public SearchSummaryResultModel(Context context,
            ISummaryResultLoaded summaryResultLoadListener) {
        mContext = context;
        mSummaryResultListener = summaryResultLoadListener;
        // If the manager cannot be obtained, the exception is printed and mSearchManager stays
        // null.
        try {
            mSearchManager = NubiaSearchManager.getInstance(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * 设置显示个数
     *
     * @param summaryNum 个数
     */
    public void setSummaryNum(int summaryNum) {
        mSummaryNum = summaryNum;
	}

	/**
	 * Does nothing without a context and a callback. A null result is delivered at once as an
	 * empty list, whether or not the task was canceled.
	 */
	private void onComplete(SummaryResultEntry result) {
        if (mContext != null && mSummaryResultListener != null) {
            List<MediaModel> list = new ArrayList<MediaModel>();
            if (null == result) {
                mSummaryResultListener.onSummaryResultLoaded(list);
            } else {
                if (null != result.mMusicList) {
    				int count = 0;
                    for (MusicEntry musicEntry : result.mMusicList) {
                        BeanLog.v("SearchSummaryResultModel", musicEntry.mSongName + " song");
                        // count rises only when a conversion succeeds, so failed entries don't use
                        // up the cap: with a cap of 3 and five songs where the second fails, songs
                        // 1, 3 and 4 are added.
                        if (count < mSummaryNum) {
    					MusicModel musicModel = new MusicModel(mContext);
                            if (musicModel.createFromPracelable(mContext, musicEntry)) {
    						list.add(musicModel);
    						count++;
                            }
                        } else {
    						break;
    					}
    				}
    			}
                if (null != result.mAlbumList) {
    				int count = 0;
                    for (AlbumEntry albumEntry : result.mAlbumList) {
                        BeanLog.v("SearchSummaryResultModel", albumEntry.mAlbumName + " album");
                        if (count < mSummaryNum) {
    					AlbumModel albumModel = new AlbumModel(mContext);
                            if (albumModel.createFromPracelable(mContext, albumEntry)) {
    						list.add(albumModel);
    						count++;
    					}
                        } else {
    						break;
    					}
    				}
    			}
                if (null != result.mArtistList) {
    				int count = 0;
                    for (ArtistEntry artistEntry : result.mArtistList) {
                        BeanLog.v("SearchSummaryResultModel", artistEntry.mArtistName + " artist");
                        if (count < mSummaryNum) {
    					ArtistModel artistModel = new ArtistModel(mContext);
                            if (artistModel.createFromPracelable(mContext, artistEntry)) {
    						list.add(artistModel);
    						count++;
    					}
                        } else {
    						break;
    					}
    				}
    			}
                // The list is delivered only while mTask, the task from the most recent
                // startSearch, is not canceled.
                if (mTask != null && !mTask.isCanceled()) {
                    mSummaryResultListener.onSummaryResultLoaded(list);
                }
			}
		}
	}

    /**
     * 搜索关键字的获取操作类
     *
     * @param getKeyWordListerner 获取操作类
     */
    public void setGetKeyWordListener(IGetSearchKeyWordListener getKeyWordListerner) {
        mGetKeyWordListener = getKeyWordListerner;
	}

    /**
     * 开始搜索
     */
    public void startSearch() {
        // Nothing is searched until a keyword listener is set and a search manager exists.
        if (mGetKeyWordListener != null && mSearchManager != null) {
            // Cancels the previous search before a new task replaces it in mTask.
            if (mTask != null) {
                mTask.cancel();
            }
            if (mListener == null || mListener.isModelReleased()) {
                mListener = new SummaryInfoListener(this);
            }
            // 根据关键字，获取摘要信息
            mTask = mSearchManager.searchSummaryInfo(mGetKeyWordListener.getKeyWord(), mSummaryNum,
                    1, mListener);
		}
	}

    /**
     * Cancels the current task; if its callback still arrives with a non-null result, onComplete
     * drops it.
     */
    public void cancel() {
        if (mTask != null) {
            mTask.cancel();
        }
    }

    /**
     * A static nested class holds no implicit reference to the model, and the WeakReference lets a
     * pending search leave the model free to be collected.
     */
    private static final class SummaryInfoListener implements NubiaSearchManager.INubiaSearchSummaryInfoListener {
		private WeakReference<SearchSummaryResultModel> modelRef = null;

        public SummaryInfoListener(SearchSummaryResultModel model) {
			modelRef = new WeakReference<SearchSummaryResultModel>(model);
		}

		public final boolean isModelReleased() {
            return modelRef == null || modelRef.get() == null;
		}

		@Override
        public final void onGetSummaryInfo(final int errorCode, final SummaryResultEntry result) {
			// The reference is read again after the check because it can be cleared in between.
			if (!isModelReleased()) {
                SearchSummaryResultModel model = modelRef.get();
                if (model != null) {
					model.onComplete(result);
				}
			}
		}
	}
}
