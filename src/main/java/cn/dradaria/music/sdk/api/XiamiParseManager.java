/*
 * Fetches catalog data from the Xiami music service (albums, artists, songs, collections, radios,
 * rankings, banners, hot words and search results) and turns the JSON replies into entity objects.
 * Each fetch method puts its request parameters in a HashMap and passes them, with an API method
 * name, to requestXiamiData, which calls the SDK and turns checked failures into an empty string.
 * The reply is then parsed with the request manager's Gson into an XiamiApiResponse and checked
 * with isResponseValid. Its data element is deserialized into an entity, often followed by a
 * second pass that turns a nested JSON array into a typed list. One shared instance holds the SDK
 * client and request manager, and the parse helpers only convert entities that were already
 * fetched.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.dradaria.music.sdk.entities.ArtistRegion;
import cn.dradaria.music.sdk.entities.Banner;
import cn.dradaria.music.sdk.entities.Bannerlist;
import cn.dradaria.music.sdk.entities.HotSonglist;
import cn.dradaria.music.sdk.entities.HotStarWord;
import cn.dradaria.music.sdk.entities.HotWord;
import cn.dradaria.music.sdk.entities.OnlineAlbum;
import cn.dradaria.music.sdk.entities.OnlineAlbumlist;
import cn.dradaria.music.sdk.entities.OnlineArtist;
import cn.dradaria.music.sdk.entities.OnlineArtistlist;
import cn.dradaria.music.sdk.entities.OnlineCollect;
import cn.dradaria.music.sdk.entities.OnlineCollectlist;
import cn.dradaria.music.sdk.entities.OnlineRadio;
import cn.dradaria.music.sdk.entities.OnlineRadioDetail;
import cn.dradaria.music.sdk.entities.OnlineRadiolist;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.sdk.entities.OnlineSonglist;
import cn.dradaria.music.sdk.entities.RadioCategory;
import cn.dradaria.music.sdk.entities.RadioCategorylist;
import cn.dradaria.music.sdk.entities.RankInfo;
import cn.dradaria.music.sdk.entities.RankType;
import cn.dradaria.music.sdk.entities.SearchSummaryResult;
import cn.dradaria.music.util.BeanLog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;
import com.selvanix.sdk.XiamiSDK;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

public class XiamiParseManager {

	/**
	 * Log tag, used only by the BeanLog call in findSongByNameSync.
	 */
	private static final String TAG = XiamiParseManager.class.getSimpleName();

	/**
	 * SDK client that sends every request in requestXiamiData; it is assigned once in the
	 * constructor.
	 */
	private XiamiSDK mXiamiSDK;
	/**
	 * Supplies the shared Gson and the isResponseValid check used after every request.
	 */
	private XiamiRequestManager mRequestManager;

	/**
	 * Volatile so that a thread reading it on the unlocked fast path in getInstance sees a fully
	 * built instance, as double-checked locking requires.
	 */
	private static volatile XiamiParseManager sParseManager = null;

	/**
	 * The fields are always null on a new object, so both branches run and each collaborator is
	 * fetched from its own getInstance.
	 */
	private XiamiParseManager(final Context context) {
		if (mXiamiSDK == null) {
			mXiamiSDK = XiamiUtils.getInstance(context);
		}
		if (mRequestManager == null) {
			mRequestManager = XiamiRequestManager.getInstance();
		}
	}

	/**
	 * The first call builds the instance and later calls return it without locking, so the context
	 * argument is only used on that first call. The application context is used, not the caller's
	 * own context.
	 */
	public static XiamiParseManager getInstance(final Context context) {
		if (sParseManager != null) {
			return sParseManager;
		}

		// The lock plus the second null check ensure that two threads racing past the first check
		// create only one instance.
		synchronized (XiamiParseManager.class) {
			if (sParseManager == null) {
				sParseManager = new XiamiParseManager(context.getApplicationContext());
			}
		}
		return sParseManager;
	}

	/**
	 * 获取虾米专辑详情
	 */
	public OnlineAlbum getAlbumsDetailSync(String id, boolean need_member) {
		// Returns null when the request fails or the reply is not valid. A null or non-numeric id
		// throws NumberFormatException from Long.parseLong, because unlike the artist methods
		// there is no empty check first.
		OnlineAlbum bean = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The id is sent as a number, so "12345" becomes 12345L.
		data.put("album_id", Long.parseLong(id));
		data.put("full_des", need_member);
		String response = requestXiamiData("album.detail", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				// getData() is written back to a JSON string and parsed again into the entity
				// type. Songs stay as raw JSON, which parseSonglist converts.
				bean = gson.fromJson(xiamiResp.getData().toString(), OnlineAlbum.class);
			}
		}
		return bean;
	}

	/**
	 * Makes no network call; it converts the songs JSON already held by a fetched album. It
	 * returns null when the album is null or the songs field is absent or JSON null.
	 */
	public List<OnlineSong> parseSonglist(OnlineAlbum albums) {
		if (albums == null || albums.getSongs() == null || albums.getSongs().isJsonNull()) {
			return null;
		}
		final String szSongs = albums.getSongs().toString();
		// The anonymous TypeToken subclass keeps the generic List<OnlineSong> type at runtime, so
		// Gson builds OnlineSong elements rather than generic maps.
		final List<OnlineSong> songs = mRequestManager.getGson().fromJson(szSongs, new TypeToken<List<OnlineSong>>() {
		}.getType());
		return songs;
	}
	
	/**
	 * 获取专辑列表
	 */
	public Pair<OnlineAlbumlist, List<OnlineAlbum>> fetchAlbumsByArtistIdSync(String artistId, int page, int limit) {
		Pair<OnlineAlbumlist, List<OnlineAlbum>> mPairData = null;
		// An empty or null artist id returns null before any request. A non-empty id that is not
		// numeric still throws when parsed below.
		if (TextUtils.isEmpty(artistId)) {
			return mPairData;
		}

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("artist_id", Long.parseLong(artistId));
		data.put("limit", limit);
		data.put("page", page);
		// Page and limit are passed through unchanged; this method does not check their ranges.
		String response = requestXiamiData("artist.albums", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineAlbumlist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineAlbumlist.class);
				if (bean != null) {
					// The wrapper's albums element is parsed a second time into a typed list.
					List<OnlineAlbum> lists = gson.fromJson(bean.getAlbums().toString(),
							new TypeToken<List<OnlineAlbum>>() {
							}.getType());
					// The Pair returns the wrapper together with the typed list, so callers keep
					// the wrapper's other fields as well as the albums.
					mPairData = new Pair<OnlineAlbumlist, List<OnlineAlbum>>(bean, lists);
					return mPairData;
				}
			}
		}
		return mPairData;
	}

	/**
	 * 获取歌曲列表
	 */
	public List<OnlineSong> fetchSongsByArtistIdSync(String artistId, int page, int limit) {
		// Same guard as the album list: an empty id returns null, and a non-numeric id throws at
		// parseLong.
		if (TextUtils.isEmpty(artistId)) {
			return null;
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("artist_id", Long.parseLong(artistId));
		data.put("limit", limit);
		data.put("page", page);
		String response = requestXiamiData("artist.hot-songs", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				// Only the typed song list is returned; the OnlineSonglist wrapper is dropped.
				OnlineSonglist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineSonglist.class);
				if (bean != null) {
					List<OnlineSong> lists = gson.fromJson(bean.getSongs().toString(),
							new TypeToken<List<OnlineSong>>() {
							}.getType());
					return lists;
				}
			}
		}
		return null;
	}

	/**
	 * 获取歌手详情
	 */
	public OnlineArtist fetchArtistDetailSync(int artist_id, boolean full_des) {
		OnlineArtist artistDetail = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		// Here the artist id is an int, while the album and song lookups parse a string into a
		// long.
		data.put("artist_id", artist_id);
		data.put("full_des", full_des);
		String response = requestXiamiData("artist.detail", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				artistDetail = gson.fromJson(xiamiResp.getData().toString(), OnlineArtist.class);
			}
		}
		return artistDetail;
	}

	/**
	 * 获取虾米排行榜
	 */
	public List<OnlineSong> getRankSongsSync(RankType type) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The rank type is sent in its toString form, so a null type throws NullPointerException
		// before any request.
		data.put("type", type.toString());
		String response = requestXiamiData("rank.detail", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				// The RankInfo wrapper only serves to reach its songs array; only the list is
				// returned.
				RankInfo bean = gson.fromJson(xiamiResp.getData().toString(), RankInfo.class);
				if (bean != null) {
					List<OnlineSong> lists = gson.fromJson(bean.getSongs().toString(),
							new TypeToken<List<OnlineSong>>() {
							}.getType());
					return lists;
				}
			}
		}
		return null;
	}

	/**
	 * 获取虾米推荐精选集
	 */
	public List<OnlineCollect> getCollectsRecommendSync(int page, int limit) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("page", page);
		data.put("limit", limit);
		String response = requestXiamiData("collect.recommend", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				// Null is returned on a failed request, an invalid reply, or when the data element
				// parses to null.
				OnlineCollectlist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineCollectlist.class);
				if (bean != null) {
					List<OnlineCollect> lists = gson.fromJson(bean.getCollects().toString(),
							new TypeToken<List<OnlineCollect>>() {
							}.getType());
					return lists;
				}
			}
		}
		return null;
	}

	/**
	 * 获取虾米精选集详情
	 */
	public OnlineCollect getCollectDetailSync(long id, boolean need_member) {
		OnlineCollect bean = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The collection id is sent under the key list_id as a long, and need_member is sent as
		// full_des.
		data.put("list_id", id);
		data.put("full_des", need_member);
		String response = requestXiamiData("collect.detail", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				// Songs stay as raw JSON inside the collection; parseSongList turns them into a
				// list.
				bean = gson.fromJson(xiamiResp.getData().toString(), OnlineCollect.class);
			}
		}
		return bean;
	}

	/**
	 * Same conversion as parseSonglist but for a collection; the two overloads differ only in
	 * argument type and name case.
	 */
	public List<OnlineSong> parseSongList(OnlineCollect coll) {
		if (coll == null || coll.getSongs() == null || coll.getSongs().isJsonNull()) {
			return null;
		}
		final String szSongs = coll.getSongs().toString();
		final List<OnlineSong> songs = mRequestManager.getGson().fromJson(szSongs, new TypeToken<List<OnlineSong>>() {
		}.getType());
		return songs;
	}

	/**
	 * 获取虾米电台分类
	 */
	public List<RadioCategory> fetchRadioCategorySync() {
		// The category request has no parameters, so null is passed as the data map.
		String response = requestXiamiData("radio.categories", null);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				RadioCategorylist list = gson.fromJson(xiamiResp.getData().toString(), RadioCategorylist.class);
				if (list != null) {
					// The categories element of the wrapper is parsed again into a typed
					// RadioCategory list.
					List<RadioCategory> category = gson.fromJson(list.getCategories().toString(),
							new TypeToken<List<RadioCategory>>() {
							}.getType());
					return category;
				}
			}
		}
		return null;
	}

	/**
	 * 获取Fm列表
	 */
	public List<OnlineRadio> fetchRadioListsSync(int category_id) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The category id is typically one of the ids from fetchRadioCategorySync, used to list
		// the radios in it.
		data.put("category_id", category_id);
		String response = requestXiamiData("radio.list", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineRadiolist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineRadiolist.class);
				if (bean != null) {
					List<OnlineRadio> lists = gson.fromJson(bean.getRadios().toString(),
							new TypeToken<List<OnlineRadio>>() {
							}.getType());
					return lists;
				}
			}
		}
		return null;
	}

	/**
	 * 获取Fm详情
	 */
	public List<OnlineSong> fetchRadioDetailSync(int id, int limit) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The radio id goes under the plain key id, and limit caps the number of songs the reply
		// is asked for.
		data.put("id", id);
		data.put("limit", limit);
		String response = requestXiamiData("radio.detail", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineRadioDetail bean = gson.fromJson(xiamiResp.getData().toString(), OnlineRadioDetail.class);
				if (bean != null) {
					List<OnlineSong> lists = gson.fromJson(bean.getSongs().toString(),
							new TypeToken<List<OnlineSong>>() {
							}.getType());
					return lists;
				}
			}
		}
		return null;
	}

	/**
	 * Looks up one song by id and asks for the given quality. It returns null on a failed request
	 * or an invalid reply.
	 */
	public OnlineSong findSongByIdSync(long songId, OnlineSong.Quality quality) {
		OnlineSong bean = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("song_id", songId);
		// The quality value is put into the map as-is, not converted with toString, so how it is
		// serialized is up to the SDK.
		data.put("quality", quality);
		String response = requestXiamiData("song.detail", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				bean = gson.fromJson(xiamiResp.getData().toString(), OnlineSong.class);
			}
		}
		return bean;
	}

	/**
	 * 虾米Banner
	 */
	public List<Banner> fetchBannerSync() {
		// No parameters are sent, so null is passed as the data map.
		String response = requestXiamiData("mobile.sdk-image", null);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				Bannerlist list = gson.fromJson(xiamiResp.getData().toString(), Bannerlist.class);
				if (list != null) {
					// The banner array is read through the wrapper's getBinners accessor.
					List<Banner> banner = gson.fromJson(list.getBinners().toString(),
							new TypeToken<List<Banner>>() {
							}.getType());
					return banner;
				}
			}
		}
		return null;
	}

	/**
	 * Matches one song by name, artist and album, and returns the matched songs or null.
	 */
	public List<OnlineSong> findSongByNameSync(
			String songName, final String artistName, final String albumName) {

		// Builds a one-element JSON array of name fields. For example "A", "B", "C" for song,
		// artist and album give [{"song_name":"A","album_name":"C","artist_name":"B"}].
		JsonObject param = new JsonObject();
		param.addProperty("song_name", songName);
		param.addProperty("album_name", albumName);
		param.addProperty("artist_name", artistName);
		JsonArray jsonArray = new JsonArray();
		jsonArray.add(param);
		// A new default Gson serializes the array, not the request manager's Gson.
		String json = new Gson().toJson(jsonArray);

		HashMap<String, Object> data = new HashMap<String, Object>();
		// The whole array is sent as one string value under song_list.
		data.put("song_list", json);
		String response = requestXiamiData("search.match-songs", data);
		// Only null is tested here, unlike the isEmpty checks elsewhere, so the empty string
		// returned on failure still reaches Gson.
		if (response != null) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineSonglist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineSonglist.class);
				// Logs the parsed wrapper before its songs are extracted.
				BeanLog.d(TAG, "findSongByNameSync OnlineSonglist=" + bean);
				if (bean != null) {
					List<OnlineSong> lists = gson.fromJson(bean.getSongs().toString(),
							new TypeToken<List<OnlineSong>>() {
							}.getType());
					return lists;
				}
			} else {
				// An invalid reply returns null here, the same result as falling through to the
				// end.
				return null;
			}
		}
		return null;
	}

	/**
	 * 搜索歌曲
	 */
	public Pair<OnlineSonglist, List<OnlineSong>> searchSongSync(String key, int limit, int page) {
		// The search term is sent unchanged under key. Callers pass limit before page here, the
		// reverse of the artist list methods.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("key", key);
		data.put("limit", limit);
		data.put("page", page);
		String response = requestXiamiData("search.songs", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineSonglist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineSonglist.class);
				if (bean != null) {
					List<OnlineSong> lists = gson.fromJson(bean.getSongs().toString(),
							new TypeToken<List<OnlineSong>>() {
							}.getType());
					// The Pair carries the OnlineSonglist wrapper as well as its songs.
					return new Pair<OnlineSonglist, List<OnlineSong>>(bean, lists);
				}
			}
		}
		return null;
	}

	/**
	 * 搜索专辑
	 */
	public Pair<OnlineAlbumlist, List<OnlineAlbum>> searchAlbumsSync(String key, int limit, int page) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("key", key);
		data.put("limit", limit);
		data.put("page", page);
		String response = requestXiamiData("search.albums", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineAlbumlist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineAlbumlist.class);
				if (bean != null) {
					List<OnlineAlbum> lists = gson.fromJson(bean.getAlbums().toString(),
							new TypeToken<List<OnlineAlbum>>() {
							}.getType());
					// Both the album wrapper and the typed album list are returned; null means the
					// request failed or the data was empty.
					return new Pair<OnlineAlbumlist, List<OnlineAlbum>>(bean, lists);
				}
			}
		}
		return null;
	}

	/**
	 * 搜索歌手
	 */
	public Pair<OnlineArtistlist, List<OnlineArtist>> searchArtistsSync(String key, int limit, int page) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("key", key);
		data.put("limit", limit);
		data.put("page", page);
		String response = requestXiamiData("search.artists", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineArtistlist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineArtistlist.class);
				if (bean != null) {
					List<OnlineArtist> lists = gson.fromJson(bean.getArtists().toString(),
							new TypeToken<List<OnlineArtist>>() {
							}.getType());
					// Same pattern for artists: the wrapper plus its artists array parsed into a
					// typed list.
					return new Pair<OnlineArtistlist, List<OnlineArtist>>(bean, lists);
				}
			}
		}
		return null;
	}

	/**
	 * 搜索热词
	 */
	public List<HotWord> fetchHotWordsSync(int limit) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("limit", limit);
		String response = requestXiamiData("search.hot-words", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				// The hot words come from the searchWords element of the HotStarWord wrapper.
				HotStarWord bean = gson.fromJson(xiamiResp.getData().toString(), HotStarWord.class);
				if (bean != null) {
					List<HotWord> lists = gson.fromJson(bean.getSearchWords().toString(),
							new TypeToken<List<HotWord>>() {
							}.getType());
					return lists;
				}
			}
		}
		return null;
	}

	/**
	 * 搜索摘要
	 */
	public SearchSummaryResult searchSummarySync(String key, int limit) {
		// Runs a combined search and returns the raw summary. Its songs, albums, artists and
		// collects sections stay as JSON until the matching parse helper converts them.
		SearchSummaryResult result = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("key", key);
		data.put("limit", limit);
		String response = requestXiamiData("search.all", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				result = gson.fromJson(xiamiResp.getData().toString(), SearchSummaryResult.class);
			}
		}
		return result;
	}

	/**
	 * Converts the songs section of a summary result; it returns null when the result is null or
	 * the section is absent or JSON null.
	 */
	public List<OnlineSong> parseSonglistFromSummaryResult(SearchSummaryResult result) {
		if (result == null || result.getSongs() == null || result.getSongs().isJsonNull()) {
			return null;
		}
		final String szSongs = result.getSongs().toString();
		final List<OnlineSong> songs = mRequestManager.getGson().fromJson(szSongs, new TypeToken<List<OnlineSong>>() {
		}.getType());
		return songs;
	}

	/**
	 * Same as the songs helper, but for the albums section.
	 */
	public List<OnlineAlbum> parseAlbumlistFromSummaryResult(SearchSummaryResult result) {
		if (result == null || result.getAlbums() == null || result.getAlbums().isJsonNull()) {
			return null;
		}
		final String szAlbums = result.getAlbums().toString();
		final List<OnlineAlbum> albums = mRequestManager.getGson()
				.fromJson(szAlbums, new TypeToken<List<OnlineAlbum>>() {
				}.getType());
		return albums;
	}

	/**
	 * Converts the artists section using the same null and JSON-null guard.
	 */
	public List<OnlineArtist> parseArtistlistFromSummaryResult(SearchSummaryResult result) {
		if (result == null || result.getArtists() == null || result.getArtists().isJsonNull()) {
			return null;
		}
		final String szArtists = result.getArtists().toString();
		final List<OnlineArtist> artists = mRequestManager.getGson().fromJson(szArtists,
				new TypeToken<List<OnlineArtist>>() {
				}.getType());
		return artists;
	}

	/**
	 * Converts the collects section using the same null and JSON-null guard.
	 */
	public List<OnlineCollect> parseCollectlistFromSummaryResult(SearchSummaryResult result) {
		if (result == null || result.getCollects() == null || result.getCollects().isJsonNull()) {
			return null;
		}
		final String szCollects = result.getCollects().toString();
		final List<OnlineCollect> collects = mRequestManager.getGson().fromJson(szCollects,
				new TypeToken<List<OnlineCollect>>() {
				}.getType());
		return collects;
	}

	/**
	 * 获取虾米 每周热门专辑排行
	 */
	public Pair<OnlineAlbumlist, List<OnlineAlbum>> getWeekHotAlbumsSync(String type, int page, int limit) {
		Pair<OnlineAlbumlist, List<OnlineAlbum>> mPairData = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The type string is sent exactly as given; unlike the rank and region methods, no enum is
		// converted.
		data.put("type", type);
		data.put("limit", limit);
		data.put("page", page);
		String response = requestXiamiData("rank.week-hot-albums", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineAlbumlist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineAlbumlist.class);
				if (bean != null) {
					List<OnlineAlbum> lists = gson.fromJson(bean.getAlbums().toString(),
							new TypeToken<List<OnlineAlbum>>() {
							}.getType());
					mPairData = new Pair<OnlineAlbumlist, List<OnlineAlbum>>(bean, lists);
					return mPairData;
				}
			}
		}
		return mPairData;
	}

	/**
	 * 获取虾米 推荐歌曲
	 */
	public Pair<HotSonglist, List<OnlineSong>> getRecommendSongsSync(int limit) {
		Pair<HotSonglist, List<OnlineSong>> mPairData = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("limit", limit);
		// Only a limit is sent. The HotSonglist wrapper is returned with its songs in the Pair.
		String response = requestXiamiData("recommend.hot-songs", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				HotSonglist bean = gson.fromJson(xiamiResp.getData().toString(), HotSonglist.class);
				if (bean != null) {
					List<OnlineSong> lists = gson.fromJson(bean.getSongs().toString(),
							new TypeToken<List<OnlineSong>>() {
							}.getType());
					mPairData = new Pair<HotSonglist, List<OnlineSong>>(bean, lists);
					return mPairData;
				}
			}
		}
		return mPairData;
	}

	/**
	 * 获取虾米热门艺人
	 */
	public List<OnlineArtist> getHotArtistsSync(int limit) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("limit", limit);
		// Only the artists list from the promotion-artists reply is returned; its wrapper is
		// dropped.
		String response = requestXiamiData("recommend.promotion-artists", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineArtistlist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineArtistlist.class);
				if (bean != null) {
					List<OnlineArtist> lists = gson.fromJson(bean.getArtists().toString(),
							new TypeToken<List<OnlineArtist>>() {
							}.getType());
					return lists;
				}
			}
		}
		return null;
	}

	/**
	 * 获取虾米 按地区的艺人列表
	 */
	public Pair<OnlineArtistlist, List<OnlineArtist>> fetchArtistBookSync(ArtistRegion region, int limit, int page) {
		Pair<OnlineArtistlist, List<OnlineArtist>> bookArtist = null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The region is sent in its toString form under the key type, so a null region throws
		// before the request.
		data.put("type", region.toString());
		data.put("limit", limit);
		data.put("page", page);
		String response = requestXiamiData("artist.wordbook", data);
		if (!TextUtils.isEmpty(response)) {
			final Gson gson = mRequestManager.getGson();
			final XiamiApiResponse xiamiResp = gson.fromJson(response, XiamiApiResponse.class);
			if (mRequestManager.isResponseValid(xiamiResp)) {
				OnlineArtistlist bean = gson.fromJson(xiamiResp.getData().toString(), OnlineArtistlist.class);
				if (bean != null) {
					List<OnlineArtist> lists = gson.fromJson(bean.getArtists().toString(),
							new TypeToken<List<OnlineArtist>>() {
							}.getType());
					bookArtist = new Pair<OnlineArtistlist, List<OnlineArtist>>(bean, lists);
					return bookArtist;
				}
			}
		}
		return bookArtist;
	}

	/**
	 * All network access goes through here. The four checked exceptions are caught, printed and
	 * replaced by an empty string, which callers detect with TextUtils.isEmpty (findSongByNameSync
	 * checks only for null). Unchecked exceptions from the SDK reach the caller.
	 */
	private String requestXiamiData(final String method, final HashMap<String, Object> data) {
		// Starting with an empty string means any caught exception returns "" instead of null,
		// which the callers' isEmpty checks treat as a failure.
		String result = "";
		try {
			result = mXiamiSDK.xiamiSDKRequest(method, data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthExpiredException e) {
			e.printStackTrace();
		} catch (ResponseErrorException e) {
			e.printStackTrace();
		}
		return result;
	}

}
