/*
 * Callback contract for a version check: one method reports an available update with a force flag,
 * one reports no update, one an error.
 */
package cn.dradaria.upgrade.control;

import cn.dradaria.upgrade.model.CheckResult;
import cn.dradaria.upgrade.model.UpdateException;

public interface ICheckVersionListener {

	/** 有新版本的回调 
	 *  force 是否强制更新
	 * */
	void hasNewVersion(CheckResult newVersion, boolean force, String updateInfo);

	/** 没有新版本的回调 */
	void noNewVersion(CheckResult last);

	/** 检查出错的回调 */
	void onError(UpdateException e);
}
