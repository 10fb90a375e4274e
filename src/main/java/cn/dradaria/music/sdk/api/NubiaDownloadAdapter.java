/*
 * Abstract download API whose instance is cached by the manager factory. getMusicDownLoadEntry
 * takes a BasicMusicEntry and delivers a MusicDownloadEntry to an IDownloadListener under a task
 * id.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.adapter.download.MusicDownloadEntry;
import cn.dradaria.music.adapter.util.BasicMusicEntry;

public abstract class NubiaDownloadAdapter{
	/**
	 * Protected for subclasses; nothing in this class assigns either field.
	 */
	protected Context mContext;
	protected IDownloadListener mListener;
	/**
	 * Callback to provide the latest information of interest for the caller
	 * 提供最新信息的回调
	 */
	public interface IDownloadListener{
		public void onGetMusicDownloadEntry(int taskId,MusicDownloadEntry musicDownLoaderEntry);
	}
	
	public static NubiaDownloadAdapter getInstance(Context context) throws Exception {
		synchronized (NubiaDownloadAdapter.class) {
			Object manager = NubiaManagerFactory.createManager(context.getApplicationContext(), NubiaManagerFactory.DOWNLOAD_MANAGER);
			if (manager == null || !(manager instanceof NubiaDownloadAdapter)) {
				throw new Exception("create NubiaDownloadAdapter failed");
			}
			return (NubiaDownloadAdapter) manager;
		}
	}

	public abstract Task getMusicDownLoadEntry(BasicMusicEntry basicEntry,IDownloadListener listener);
}
