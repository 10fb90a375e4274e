package cn.dradaria.upgrade.control.http.request;

import android.content.Context;

import cn.dradaria.upgrade.control.http.IRequestListener;
import cn.dradaria.upgrade.control.http.RequestParameters;
import cn.dradaria.upgrade.control.http.UserData;

/**
 * Transport layer. The asynchronous methods report through IRequestListener, tagged with the
 * request code carried by UserData.
 */
public interface IApi {

	/**
	 * 指令行POST提交
	 * 
	 * @param context
	 * @param url
	 * @param userData
	 * @param parameters
	 * @param requestListener
	 */
	public void requestPost(Context context, String url, UserData userData, RequestParameters parameters,
			IRequestListener requestListener);

	/**
	 * GET提交
	 * 
	 * @param context
	 * @param url
	 * @param userData
	 * @param parameters
	 * @param requestListener
	 */
	public void requestGet(Context context, String url, UserData userData, RequestParameters parameters,
			IRequestListener requestListener);

	/**
	 * POST提交文件
	 * 
	 * @param url
	 * @param userData
	 * @param fileNameList
	 * @param files
	 * @param requestListener
	 */
	public void requestPostFile(String url, UserData userData, RequestParameters fileNameList, RequestParameters files,
			IRequestListener requestListener, boolean needCookie);

	/**
	 * Sync variants hand back a String instead of notifying a listener.
	 */
	public String requestGetSync(Context context, String url, RequestParameters parameters);

	public String requestPostSync(Context context, String url, RequestParameters parameters);
}
