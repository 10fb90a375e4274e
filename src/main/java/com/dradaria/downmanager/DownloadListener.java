/*
 * Callbacks for the stages of a download, each given the request it concerns.
 */
package com.dradaria.downmanager;

public interface DownloadListener {
	public void onStart(DownloadRequest downloadReque);

	public void onComplete(DownloadRequest downloadReque);

	public void onProgress(DownloadRequest downloadReque);

	public void onError(DownloadRequest downloadReque);
}
