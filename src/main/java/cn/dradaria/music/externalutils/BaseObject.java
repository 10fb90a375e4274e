/*
 * Base for entities built from server JSON. parse(String) reads the text, records error_code and
 * error_msg, and keeps the raw text weakly. It then lets HttpHelper.parseSeverError turn raw
 * server codes into client codes, and only after that calls the subclass parse(JSONObject). The
 * error code starts at NO_DATA, and isAvailable is true only when it equals OK. isCacheable also
 * needs the kept JSON to still be reachable. The cache round trip reuses the same path:
 * buildCacheData returns the kept text and parseCacheData feeds it back through parse(String).
 */
package cn.dradaria.music.externalutils;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @define 所有数据实体的类定义需继承这个基类,
 *         重新定义parse(JSONObject)方法用于解析数据,单个接口返回数据若出现错误码,仅记录错误码即可(mErrorCode)
 * 		如果是列表,则在该父实体里定义一个该类型的list,如在XXListBean里定义:List<XXBean> mBeans;
 *
 */
public abstract class BaseObject implements Cacheable, Serializable, Cloneable {

	/** 服务端返回错误码 */
	public static final String ERROR_TAG = "error_code";

	/** 服务端返回错误描述 */
	public static final String ERROR_DESP = "error_msg";

	/** 请求成功 */
	public static final int OK = 50000;

	/** 无数据 */
	public static final int NO_DATA = -800;
	// -----------------服务器error-----------------
	public static final int SERVER_SUCCESS = 22000;
	/**
	 * HttpHelper.parseSeverError folds the raw codes 100 to 112 below into
	 * ERROR_AUTHORIZATION_FAIL; ERROR_NOT_LOGIN is not among them and keeps its value.
	 */
	public static final int ERROR_NO_TOKEN = 100;
	public static final int ERROR_API_KEY_UNUSEFUL = 101;
	public static final int ERROR_SESSION_KEY_NOT_VALID = 102;
	public static final int ERROR_INCORRECT_SIGN = 104;
	public static final int ERROR_INVALID_TOKEN = 110;
	public static final int ERROR_ACCESS_TOKEN_INVALIDE = 111;
	public static final int ERROR_SESSION_KEY_INVALIDE = 112;
	public static final int ERROR_NOT_LOGIN = -1000;

	/**
	 * 收藏失败
	 */
	public static final int ERROR_FAV_FAILED = 22001;

	public static final int INVALIDE_FACTORY_FOR_LOSSLESS = 22009;

	/**
	 * 收藏歌单操作过于频繁
	 */
	public static final int ERROR_FAV_FREQUENTLY = 22011;

	/**
	 * 参数错误
	 */
	public static final int ERROR_PARAM = 22005;

	public static final int ERROR_MUSIC_PESSMISSION_DENY = 22467;

	/**
	 * 未开通包月，非VIP用户
	 */
	public static final int ERROR_NON_PAYMENT_ACCOUNT = 22465;

	/**
	 * 暂无权限
	 */
	public static final int ERROR_INSUFFICIENT_PERMISSIONS = 22466;

	/**
	 *
	 * 重复收藏
	 */
	public static final int ERROR_FAV_REPEAT = 22322;
	/**
	 *
	 * 用户歌单数量超过限额
	 */
	public static final int ERROR_FAV_USER_LIMIT = 22331;

	/** 用户鉴权失败 */
	public static final int ERROR_AUTHORIZATION_FAIL = -905;

	/** 服务端未知错误 */
	public static final int ERROR_UNKNOWN_SERVER_ERROR = -906;// 服务端未知错误

	/** 客户端错误信息，HTTP请求错误，url为空或格式不对 */
	public static final int ERROR_HTTP_REQUEST_ERROR = -907;// HTTP请求错误，url为空或格式不对

	/** 客户端错误信息，未知错误 */
	public static final int ERROR_UNKNOWN_ERROR = -908;

	/** oAuth授权遇到未知异常 */
	public static final int ERROR_OAUTH_ERROR = -909;// oAuth授权遇到未知异常

	/** 客户端错误信息，数据格式不正确 */
	public static final int ERROR_INVALID_DATA_FORMAT = -902;// 数据格式不正确

	/**
	 * parseSeverError maps 22900 to 22904 to ERROR_INVALID_SERVER_STATE and 22905 to
	 * ERROR_UNKNOWN_SERVER_ERROR.
	 */
	public static final int ERROR_AFP_DATA_INVALID = 22900;
	public static final int ERROR_AFP_SYS_BUSY = 22901;

	public static final int ERROR_AFP_SERVICE_CLOSED = 22902;
	public static final int ERROR_AFP_MATCH_FAIL = 22903;
	public static final int ERROR_AFP_PSVR_NORESULT = 22904;
	public static final int ERROR_AFP_OTHER_ERR = 22905;
	// -----------------服务器error-----------------

	/** 歌曲没有无损版本 */
	public static final int ERROR_SONG_NO_LOSSLESS = 23300;




	public static final int ERROR_OAUTH_ERROR_THRESHOLD = 1000;

	/** 网络不可用 */
	public static final int ERROR_NETWORK_UNAVAILABLE = -900;// 网络不可用

	/** 网络超时 */
	public static final int ERROR_NETWORK_TIMEOUT = -901;// 网络超时

	/** 请求无效，请求的参数或对象无效 */
	public static final int ERROR_INVALID_PARAMETER = -904;// 请求无效，请求的参数或对象无效

	/** 服务端状态异常 */
	public static final int ERROR_INVALID_SERVER_STATE = -903;// 服务端状态异常

	/** 缓存超时 */
	public static final int ERROR_CACHE_TIMEOUT = 30000;

	/** 请求未缓存异常信息 */
	public static final int ERROR_CACHE_UNCACHED = 30001;

	/**
	 * A fresh object starts at NO_DATA, so a response with no error_code field stays at -800, and
	 * parseSeverError then maps that to OK (50000).
	 */
	protected int mErrorCode = NO_DATA;

	protected String mErrorDescription;

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(final int errorCode) {
		this.mErrorCode = errorCode;
	}

	public boolean isAvailable() {
		return mErrorCode == OK;
	}

	/**
	 * Call this before reusing an object for another response; otherwise a response without
	 * error_code keeps the previous code instead of being mapped from NO_DATA to OK.
	 */
	public void resetState() {
		mErrorCode = NO_DATA;
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public void setErrorDescription(final String errorDescription) {
		this.mErrorDescription = errorDescription;
	}

	/** 原始json数据 */
	private transient WeakReference<String> mJsonReference;

	/**
	 * Returns null before any successful parse, after the garbage collector clears the weakly held
	 * text, and on a deserialized object, because the reference is transient.
	 */
	public String getJSON() {
		return mJsonReference != null ? mJsonReference.get() : null;
	}

	/**
	 * Subclass hook that receives the parsed root only after the error code has been read and
	 * mapped, so getErrorCode already holds the client code here.
	 */
	protected abstract void parse(JSONObject data);

	public final void parse(final String data) {
		// Empty text and invalid JSON both end with ERROR_INVALID_DATA_FORMAT and return before
		// the text is kept or the subclass parse runs.
		if (TextUtil.isEmpty(data)) {
			setErrorCode(ERROR_INVALID_DATA_FORMAT);
			return;
		}
		JSONObject root = null;
		try {
			root = new JSONObject(data);
		} catch (JSONException e) {
			setErrorCode(ERROR_INVALID_DATA_FORMAT);
			return;
		}

		// Only text that parsed as JSON is kept, so buildCacheData never returns text that failed
		// to parse.
		mJsonReference = new WeakReference<String>(data);
		if (root.has(ERROR_TAG)) {
			setErrorCode(root.optInt(ERROR_TAG));
		}

		if (root.has(ERROR_DESP)) {
			setErrorDescription(root.optString(ERROR_DESP));
		}
		// Mapping must come after error_code is read; for example error_code 22000 is stored, then
		// becomes OK, and 102 becomes ERROR_AUTHORIZATION_FAIL (-905).
		HttpHelper.parseSeverError(this);

		this.parse(root);
		return;
	}

	@Override
	public String toString() {
		return "BaseObject [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + "]";
	}

	@Override
	public String buildCacheData() {
		return getJSON();
	}

	@Override
	public BaseObject parseCacheData(final String json) {
		this.parse(json);
		return this;
	}

	@Override
	public boolean isCacheable() {
		// Requires both success and the raw text still being held; once the weak reference is
		// cleared, the object is no longer cacheable.
		return isAvailable() && !TextUtil.isEmpty(getJSON());
	}

	@Override
	public BaseObject clone() {
		BaseObject o = null;
		try {
			o = (BaseObject) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

}
