/*
 * Supplies the five picture slots of a cosmos view: each gets a size, random orbit values, a
 * title, an Intent to open and a circular bitmap. loadData either reuses cached slots (memory
 * first, then SharedPreferences, then built-in defaults) or resets the slots and starts three
 * online requests for hot artists, playlists and hot albums. Each listener claims the next free
 * slot through the shared mCurrentLoadingIndex under mLock, fills it and then starts its image
 * load. tryPrepareDataForCosmos hands the list to the callback only once every slot is marked
 * loaded, and saves it to preferences when asked. cancelTask flags every registered listener so
 * that late answers are dropped.
 */
package cn.dradaria.music.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import cn.dradaria.music.OnlineAlbumListActivity;
import cn.dradaria.music.OnlinePlayListDetailActivity;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.ICurrentAlbumCallback;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaArtistManager;
import cn.dradaria.music.sdk.api.NubiaHotAlbumManager;
import cn.dradaria.music.sdk.api.NubiaPlaylistManager;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistAreaType;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PlaylistEntry;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.view.CosmosImageView;
import cn.dradaria.music.view.CosmosView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * One instance owns one list of TOTALNUM slots; initData replaces that list on each online load,
 * cache read and default build, so slot objects handed out earlier are not reused.
 */
public class CosmosModel {
    private Context mContext;
    /**
     * Slot count; the per-source counts ALBUMNUM + ARTISTNUM + PLAYLISTNUM (1 + 2 + 2) add up to
     * it, so an online load fills slots 0 to 4 exactly once.
     */
    public static final int TOTALNUM = 5;
    private Resources mResources;
    public static final String TAG = "cosmosmodel";
    /**
     * Fallback pictures for createDefaultData, one per slot and in slot order.
     */
    private final int[] drawableArray = new int[]{R.drawable.defaultcosmos1,R.drawable.defaultcosmos2,
    R.drawable.defaultcosmos3,R.drawable.defaultcosmos4,R.drawable.defaultcosmos5};
    /**
     * The stored size must equal TOTALNUM for the preference cache to be read.
     */
    public static final String COSMOS_SIZE = "cosmos_listsize";
    private static final String COSMOS_TITLE = "cosmos_title";
    /**
     * Each key below is stored once per slot with the slot index appended, for example
     * COSMOS_TITLE + 3 gives "cosmos_title3".
     */
    private static final String COSMOS_IMAGE_220 = "cosmos_imageurl_220";
    private static final String COSMOS_IMAGE_330 = "cosmos_imageurl_330";
    private static final String COSMOS_IMAGE_400 = "cosmos_imageurl_400";
    private static final String COSMOS_IMAGE_640 = "cosmos_imageurl_640";
    private static final String COSMOS_INTENT = "cosmos_intent";

    /**
     * 每个图片圈的半径占据最大半径的比率
     */
    private static final float[] sBitmapRadiusRate = {0.38f,0.72f, 0.38f,0.52f,0.65f};
    /**
     * Number of slots each source claims from its result list when the list is longer than this.
     */
    private static final int ALBUMNUM = 1;
    private static final int ARTISTNUM = 2;
    private static final int PLAYLISTNUM = 2;

    private IGetCosmosDataListener mCallback = null;

    /**
     * Last slot claimed by a listener; initData resets it to -1, so the first claim gets slot 0.
     * It is shared by all three listeners, so which source lands in which slot depends on the
     * order their answers arrive.
     */
    private int mCurrentLoadingIndex = -1;

    /**
     * The current listener for each source; a new request cancels the previous one, so a late
     * answer from an older request is ignored.
     */
    private ArtistListener mArtistTaskListener;
    private HotAlbumListener mLoadHotAlbumListener;
    private PlaylistListener mLoadPlaylistTaskListener;

    private CurrentAlbumImageManager mImageManager;
    /**
     * One picture slot: its orbit values, its bitmap (a placeholder until an image arrives), its
     * title and Intent, and the image view used as the load target.
     */
    public static class CosmosBitmapData {
        public ImageUrlEntry mImageEntry;
        public CosmosView.CirclesInfo mCirclesInfo;
        public Bitmap mBitmap;
        /**
         * Set once title, Intent and image entry are filled; tryPrepareDataForCosmos and
         * loadFromCache only act when every slot has it.
         */
        public boolean mHasLoaded;
        public Intent mIntent;
        /**
         * mMaxRadius times the slot's rate; its truncated value is the width and height of the
         * slot's bitmap, for example 200 × 0.72 gives a 144 by 144 bitmap.
         */
        public float mBitmapCircleRadius;
        public String mTitle;
        /**
         * Target of the image load; its album callback writes the loaded picture back into this
         * slot.
         */
        public CosmosImageView mImageView;
    }
    private float mMaxRadius;
    /**
     * Receives the full slot list, possibly several times: first with placeholder bitmaps, then
     * again after each image arrives.
     */
    public interface IGetCosmosDataListener {
        public void onGetCosmosData(List<CosmosBitmapData> artistBitmaps);
    }

    private List<CosmosBitmapData> mCosmosBitmapDataList;

    /**
     * radius is the maximum radius from which every slot's size and base orbit are scaled.
     */
    public CosmosModel(Context context ,float radius) {
        mContext = context;
        mImageManager = CurrentAlbumImageManager.getInstance(context);
        mMaxRadius = radius;
        mResources = context.getResources();
        // mTaskList must exist before any listener is built, since every listener registers itself
        // in its constructor.
        mTaskList = new ArrayList<CancelableTask>();
        initData();
    }
    /**
     * Rebuilds all slots as unloaded placeholders and resets the slot counter; every load path
     * calls it before filling slots.
     */
    private void initData() {
        mCurrentLoadingIndex = -1;
        mCosmosBitmapDataList = new ArrayList<CosmosModel.CosmosBitmapData>();
        // Base orbit is one twentieth of the maximum radius; for radius 200 the orbits become 10,
        // 15, 20, 25 and 30.
        float baseRaiuds = mMaxRadius / 20.0f;
        for (int i = 0; i < TOTALNUM; i++) {
        	CosmosBitmapData data = new CosmosBitmapData();
        	data.mBitmapCircleRadius = mMaxRadius * sBitmapRadiusRate[i];
        	CosmosView.CirclesInfo circlesInfo = new CosmosView.CirclesInfo();
        	circlesInfo.orbit = baseRaiuds + i * 5;
        	// Each f value lies in [20, 40).
        	circlesInfo.f1 = 20.0 + 20.0*Math.random();
        	circlesInfo.f2 = 20.0 + 20.0*Math.random();
        	circlesInfo.f3 = 20.0 + 20.0*Math.random();
        	circlesInfo.f4 = 20.0 + 20.0*Math.random();
        	// Each phase lies in [0, 6.28), roughly one full turn in radians.
        	circlesInfo.p1 = 6.28*Math.random();
        	circlesInfo.p2 = 6.28*Math.random();
        	circlesInfo.p3 = 6.28*Math.random();
        	circlesInfo.p4 = 6.28*Math.random();
        	data.mCirclesInfo = circlesInfo;
        	// The placeholder ring stays in place until a real picture or a default drawable
        	// replaces it.
        	data.mBitmap = getCicleBitmap2(BitmapFactory.decodeResource(mResources, R.drawable.cosmas_circle), (int)data.mBitmapCircleRadius, (int)data.mBitmapCircleRadius);
        	data.mImageView = new CosmosImageView(mContext);
        	mCosmosBitmapDataList.add(data);
		}
    }
    /**
     * If the manager cannot be obtained the album slot is never filled, so the all-loaded check
     * never passes for this load.
     */
    private void loadAlbumData() {
        NubiaHotAlbumManager hotAlbumManager;
        try {
            hotAlbumManager = NubiaHotAlbumManager.getInstance(mContext);
        } catch (Exception e) {
            return;
        }
        if (mLoadHotAlbumListener != null) {
            mLoadHotAlbumListener.cancel();
        }
        mLoadHotAlbumListener = new HotAlbumListener();
        // Asks for page 1 with 50 entries; one of them is picked at random.
        hotAlbumManager.getHotAlbumSync(1, 50,
                mLoadHotAlbumListener);
    }

    /**
     * Same pattern as loadAlbumData: a failure to get the manager silently skips this source, and
     * any earlier artist listener is cancelled first.
     */
    private void loadArtistData() {
        NubiaArtistManager artistManager;
        try {
            artistManager = NubiaArtistManager.getInstance(mContext);
        } catch (Exception e) {
            return;
        }
        if (mArtistTaskListener != null) {
            mArtistTaskListener.cancel();
        }
        mArtistTaskListener = new ArtistListener();
        // Asks for page 1 with 50 artists, from which two are picked at random.
        artistManager.getHostArtistListAsync(mContext, 1, 50,
                mArtistTaskListener);
    }

    /**
     * Same pattern for playlists; the empty string is passed as the tag.
     */
    private void loadSongListData() {
        NubiaPlaylistManager playlistManager;
        try {
            playlistManager = NubiaPlaylistManager.getInstance(mContext);
        } catch (Exception e) {
            return;
        }
        if (mLoadPlaylistTaskListener != null) {
            mLoadPlaylistTaskListener.cancel();
        }
        mLoadPlaylistTaskListener = new PlaylistListener();
        // Asks from offset 0 for 50 playlists, from which two are picked at random.
        playlistManager.getPlaylistsByTag(mContext, 0, 50, "",
                mLoadPlaylistTaskListener);
    }

    /**
     * The callback is stored before either path runs, because every later delivery goes through
     * mCallback.
     */
    public void loadData(IGetCosmosDataListener callback,boolean fromCache) {
        if (callback != null) {
            mCallback = callback;
            boolean isConnected = NetworkHelper.isNetworkConnected(mContext);
            // A true fromCache takes the cache path, as does having no network. A null callback
            // leaves everything untouched.
            if (fromCache || !isConnected) {
                loadFromCache();
            } else {
                loadOnlineData();
            }
        }
    }

    /**
     * initData runs first so that the three listeners claim slots in a fresh list from index 0.
     */
    private void loadOnlineData() {
        BeanLog.v("online", "load onlinedata");
        initData();
        loadArtistData();
        loadSongListData();
        loadAlbumData();
    }

    /**
     * 从缓存中读取数据
     */
    private void loadFromCache() {
        // Memory check: slots still filled from an earlier load are passed on again without
        // reading preferences.
        if (mCallback != null) {
            boolean cacheAva = true;
            for (CosmosBitmapData bitmapData : mCosmosBitmapDataList) {
                if (!bitmapData.mHasLoaded) {
                    cacheAva = false;
                    break;
                }
            }
            if (cacheAva) {//从内存中加载数据成功
                BeanLog.v(TAG, "load from memory");
                tryPrepareDataForCosmos(false);
                return;
            }
            // 从内存中加载失败，尝试从SharedPreferences读取，失败则使用默认数据
            int cacheSize = MusicUtils.getIntPref(mContext, COSMOS_SIZE, -1);
            try {
                // 不是5的话，长度不对，重新加载
                if (cacheSize != TOTALNUM) {
                    // The thrown exception sends control to the catch block and default data.
                    throw new Exception();
                }
                createListFromSharedPreferences();
            } catch (Exception e) {
                // The return does not skip finally, so the default slots are still delivered by
                // the tryPrepareDataForCosmos call below.
                createDefaultData();
                return;
            } finally {
                tryPrepareDataForCosmos(false);
            }
        }
    }

    /**
     * Fills every slot from preferences and starts each slot's image load; any exception,
     * including one from parsing an Intent or from an empty title or 330 URL, is left to
     * loadFromCache, which then replaces all slots with defaults.
     */
    private void createListFromSharedPreferences() throws Exception {
        initData();
        for(int i = 0;i < TOTALNUM;i++) {
            String title = MusicUtils.getStringPref(mContext, COSMOS_TITLE + i, "");
            String intentss = MusicUtils.getStringPref(mContext, COSMOS_INTENT + i, null);
        	// The Intent was stored with toUri(0) in addDataToCacheOptimize and is read back with
        	// the same flags.
        	Intent intent = Intent.parseUri(intentss, 0);
            ImageUrlEntry entry = new ImageUrlEntry();
            entry.mImageUrl_220_220 = MusicUtils.getStringPref(mContext, COSMOS_IMAGE_220 + i, "");
            entry.mImageUrl_330_330 = MusicUtils.getStringPref(mContext, COSMOS_IMAGE_330 + i, "");
            entry.mImageUrl_400_400 = MusicUtils.getStringPref(mContext, COSMOS_IMAGE_400 + i, "");
            entry.mImageUrl_640_640 = MusicUtils.getStringPref(mContext, COSMOS_IMAGE_640 + i, "");
            // Only the title and the 330 URL are required; the other sizes may be empty.
            if (TextUtils.isEmpty(title) ||
                    TextUtils.isEmpty(entry.mImageUrl_330_330)) {
                throw new Exception();
            } else {
            	final CosmosBitmapData bitmapData = mCosmosBitmapDataList.get(i);
            	bitmapData.mTitle = title;
            	bitmapData.mIntent = intent;
            	bitmapData.mImageEntry = entry;
            	bitmapData.mHasLoaded = true;
                // Unlike the online listeners, this callback does not check a cancelled flag; a
                // non-null image replaces the slot bitmap and delivers the list again.
                bitmapData.mImageView.setCurrentAlbumCallback(new ICurrentAlbumCallback() {

                    @Override
                    public void onCurrentAlbumUpdata(Bitmap bm) {
                        if (bm == null) {
                            BeanLog.v("cosmosmodel", "onGetcache bitmap null");
                        } else {
                            BeanLog.v("cosmosmodel", "onCurrentAlbumUpdata bm:" + bm);
                            bitmapData.mBitmap = getCicleBitmap2(bm, (int) bitmapData.mBitmapCircleRadius, (int) bitmapData.mBitmapCircleRadius);
                            tryPrepareDataForCosmos(false);
                        }
                    }
                });
                // Any load already tied to this view is dropped before a new one starts on it.
                CurrentAlbumImageManager.cancelTask(bitmapData.mImageView);
                mImageManager.loadImage(entry.getImagerUrl(mContext.getResources().getString(R.string.pic_220)), bitmapData.mImageView);
            }
        }
    }

    /**
     * Writes the size and, for each slot, its title, four image URLs and Intent URI in one editor.
     * A null image entry or Intent in any slot throws before apply, so then nothing is written and
     * only a log line remains.
     */
    private void addDataToCacheOptimize() {
        try {
            SharedPreferences mPreferences = mContext
                    .getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor com = mPreferences.edit();
            com.putInt(COSMOS_SIZE, TOTALNUM);
            for (int i = 0; i < TOTALNUM; i++) {
                com.putString(COSMOS_TITLE + i, mCosmosBitmapDataList.get(i).mTitle);
                com.putString(COSMOS_IMAGE_220 + i, mCosmosBitmapDataList.get(i).mImageEntry.mImageUrl_220_220);
                com.putString(COSMOS_IMAGE_330 + i, mCosmosBitmapDataList.get(i).mImageEntry.mImageUrl_330_330);
                com.putString(COSMOS_IMAGE_400 + i, mCosmosBitmapDataList.get(i).mImageEntry.mImageUrl_400_400);
                com.putString(COSMOS_IMAGE_640 + i, mCosmosBitmapDataList.get(i).mImageEntry.mImageUrl_640_640);
                com.putString(COSMOS_INTENT + i, mCosmosBitmapDataList.get(i).mIntent.toUri(0));
            }
            // apply commits the edit in the background; the method does not wait for the disk
            // write.
            com.apply();
        } catch (Exception e) {
            BeanLog.v("cosmosmodel", "add to cache error");
        }
    }

    /**
     * Built-in targets: slots 0 and 1 open an artist's album list, slots 2 to 4 open a playlist
     * detail page by net id and title.
     */
    private Intent[] createDefaultIntent() {
        Intent[] defaultIntent = new Intent[5];
        defaultIntent[0] = new Intent();
        defaultIntent[0].setClass(mContext, OnlineAlbumListActivity.class);
        defaultIntent[0].putExtra("onlinealbum_artistid", String.valueOf(1720));
        defaultIntent[0].putExtra("onlinealbum_artistname", "金海心");

        defaultIntent[1] = new Intent();
        defaultIntent[1].setClass(mContext, OnlineAlbumListActivity.class);
        defaultIntent[1].putExtra("onlinealbum_artistid", String.valueOf(2758));
        defaultIntent[1].putExtra("onlinealbum_artistname", "GALA");

        defaultIntent[2] = new Intent();
        defaultIntent[2].setClass(mContext, OnlinePlayListDetailActivity.class);
        defaultIntent[2].putExtra("playlistnetid", 39454270L);
        defaultIntent[2]
                .putExtra("playlisttitle", "自由行走的花：抚慰人心的绝美原生态女声"
                    + " - 虾米音乐风格大赏之 世界音乐 World Music");
        // Type 2 is the value PlaylistListener uses for playlists, and 3 is the value
        // HotAlbumListener uses for albums.
        defaultIntent[2].putExtra("playlisttype", 2);

        defaultIntent[3] = new Intent();
        defaultIntent[3].setClass(mContext, OnlinePlayListDetailActivity.class);
        defaultIntent[3].putExtra("playlistnetid", 39430679L);
        defaultIntent[3].putExtra("playlisttitle", "抖腿+摇头+爽飞=绝猛自骚曲目!!!");
        defaultIntent[3].putExtra("playlisttype", 2);

        defaultIntent[4] = new Intent();
        defaultIntent[4].setClass(mContext, OnlinePlayListDetailActivity.class);
        defaultIntent[4].putExtra("playlistnetid", 1814380641L);
        defaultIntent[4].putExtra("playlisttitle", "鲸鱼马戏团 Vol.1");
        defaultIntent[4].putExtra("playlisttype", 3);
        return defaultIntent;
    }
    /**
     * Builds five loaded slots from fixed titles, the default Intents and bundled drawables; these
     * slots get no image entry.
     */
    private void createDefaultData() {
        initData();
        Intent[] intents = createDefaultIntent();
        String[] defaultTitle = new String[]{"金海心","GALA","自由行走的花：抚慰人心的绝美原生态女声" +
                " - 虾米音乐风格大赏之 世界音乐 World Music"
                ,"抖腿+摇头+爽飞=绝猛自骚曲目!!!"
                ,"鲸鱼马戏团 Vol.1"};
        BeanLog.v(TAG,"createDefault 1");
        // Guards the indexed loop below if either array stops matching TOTALNUM.
        if(intents.length != TOTALNUM || defaultTitle.length != TOTALNUM) {
            return;
        }
        BeanLog.v(TAG, "createDefault");
        for (int i = 0; i < TOTALNUM; i++) {
        	CosmosBitmapData data = mCosmosBitmapDataList.get(i);
        	data.mTitle = defaultTitle[i];
        	BeanLog.v(TAG, "intent:" + intents[i]);
        	data.mIntent = intents[i];
        	data.mHasLoaded = true;
        	// Each default drawable is cut into the slot's circle at the slot's size.
        	data.mBitmap = getCicleBitmap2(BitmapFactory.decodeResource(mResources, drawableArray[i]), (int)data.mBitmapCircleRadius, (int)data.mBitmapCircleRadius);
		}
    }
    /**
     * Delivers only when all slots are loaded; cache true also saves them. Online listeners pass
     * true when a slot's text data is filled and false after an image arrives, so preferences are
     * written when text changes but not once per image.
     */
    private void tryPrepareDataForCosmos(boolean cache) {
        boolean prepareOk = true;
        for (CosmosBitmapData bitmapData : mCosmosBitmapDataList) {
            if (!bitmapData.mHasLoaded) {
            	prepareOk = false;
            	break;
            }
        }
        if(prepareOk) {
        	// mCallback must already be set by loadData; no null check is made here.
        	mCallback.onGetCosmosData(mCosmosBitmapDataList);
        }
        if(cache && prepareOk) {
        	addDataToCacheOptimize();
        }
    }
    /**
     * Returns up to split distinct indices in [0, size). If size is at most split it returns 0 to
     * size-1 in order, an array that may be shorter than split or empty, so fewer slots get
     * claimed. For size 50 and split 2 it returns two distinct random indices such as {17, 4}.
     */
    private int[] createRandomNum(int size, int split) {
        int[] result = new int[split];
        //小于，直接返回0到size，且是完全不重复的
        if (size <= split) {
            result = new int[size];
            for (int i = 0; i < size; i++) {
                result[i] = i;
            }
        } else {
            //大于，随机取split个不重复的下标
            Random lightRandom = new Random();
            boolean isRepeatRandom = false;

            for (int i = 0; i < split; i++) {
                // Unfilled entries hold -1, which no draw in [0, size) can equal, so only indices
                // already chosen count as repeats.
                result[i] = -1;
            }

            for (int i = 0; i < split; i++) {
                do {
                    // Draws are retried until one differs from every index chosen so far; this
                    // ends because size exceeds split.
                    int currentRandom = lightRandom.nextInt(size);

                    isRepeatRandom = false;
                    for (int j = 0; j < split; j++) {
                        if (result[j] == currentRandom) {
                            isRepeatRandom = true;
                        }
                    }

                    if (!isRepeatRandom) {
                        result[i] = currentRandom;
                    }
                } while (isRepeatRandom);
            }
        }
        return result;
    }
    /**
     * Returns a w by h bitmap holding b2 scaled to fit and clipped to a circle. An opaque disc is
     * drawn first as a mask, and SRC_IN then keeps the picture only where that mask is opaque.
     * Callers always pass equal w and h.
     */
    public static Bitmap getCicleBitmap2(Bitmap b2, int w, int h) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xFF000000;
        final Paint paint = new Paint();

        final RectF rectF = new RectF(0, 0, w, h);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so that the corners outside the circle stay
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // The circle's radius is half the smaller side, so it touches the edges of a square
        // bitmap.
        canvas.drawCircle(rectF.centerX(), rectF.centerY(),
                Math.min(rectF.width() / 2.0f, rectF.height() / 2.0f), paint);

        paint.setColor(0x42FFFFFF);
        // Math.toDegrees(360.0) gives a sweep far above 360, which Canvas draws as a full oval;
        // with equal sides this lays a faint white tint over the black disc.
        canvas.drawArc(rectF, 0, (float) Math.toDegrees(360.0), true, paint);

        BeanLog.v(TAG, "getCicleBitmap2 src:" + b2 + ",needArc:");

        // With no source picture, the disc drawn so far is used as the picture.
        Bitmap needBitmap = b2 == null ? output : b2;

        // Scaling to exactly w by h lets the same rectangle serve as both source and destination
        // below.
        Bitmap b2Circle = Bitmap.createScaledBitmap(needBitmap, w, h, true);

        final Rect rectBitmap = new Rect(0, 0, w, h);
        final Rect rectCircle = new Rect(0, 0, w, h);

        // 只在已绘制的圆形区域内绘制图片
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // setColor left the paint at alpha 0x42; resetting to 255 draws the picture at full
        // opacity.
        paint.setAlpha(255);
        canvas.drawBitmap(b2Circle, rectBitmap, rectCircle, paint);
        return output;
    }
	// 可取消的任务，创建时注册到mTaskList，以便cancelTask统一取消
	private abstract class CancelableTask {
		/**
		 * Read by each listener and by its image callbacks; once true, later answers and images
		 * for that listener are ignored.
		 */
		protected boolean cancelled = false;
		public final void cancel() {
			cancelled = true;
		}
		/**
		 * Adds this task to mTaskList at most once, under the same lock cancelTask uses.
		 */
		public final void register() {
			synchronized (mLock) {
				if(! mTaskList.contains(this)) {
					mTaskList.add(this);
				}
			}
		}
	}
	/**
	 * Fills ALBUMNUM slots from a hot album list; each album opens a playlist detail page with
	 * type 3.
	 */
	private final class HotAlbumListener extends CancelableTask implements NubiaHotAlbumManager.IGetHotAlbumListener {
		public HotAlbumListener() {
			register();
		}
		@Override
		public void onGetHotAlbum(List<AlbumEntry> albumList, int code) {
			// Any code other than 1 counts as success here; code 1 only logs an error.
			if (code != 1 && !cancelled) {
				// An empty album list yields no indices, so no slot is claimed.
				int[] positionNumArray = createRandomNum(albumList.size(), ALBUMNUM);
				// 网络加载图片
				for (Integer position : positionNumArray) {
					int currentIndex = 0;
					synchronized (mLock) {
						// The claim is made under mLock because artist and playlist answers
						// increment the same counter.
						mCurrentLoadingIndex++;
						currentIndex = mCurrentLoadingIndex;
					}
					final CosmosBitmapData bitmapData = mCosmosBitmapDataList.get(currentIndex);
					bitmapData.mTitle = albumList.get(position).mAlbumName;
					bitmapData.mImageEntry = albumList.get(position).mImageUrlEntry;
					BeanLog.v(TAG, "get album bitmap id:" + albumList.get(position).mAlbumId);
                    Intent intent = new Intent();
                    intent.setClass(mContext, OnlinePlayListDetailActivity.class);
                    intent.putExtra("playlistnetid",
                            Long.parseLong(albumList.get(position).mAlbumId));
                    intent.putExtra("playlisttitle", albumList.get(position).mAlbumName);
                    intent.putExtra("playlisttype", 3);
                    bitmapData.mIntent = intent;
                    bitmapData.mHasLoaded = true;
                    BeanLog.v(TAG, "Album " + bitmapData.mIntent.toUri(0) + " "
                            + bitmapData.mTitle);
                    BeanLog.v(TAG, "Album intent info " + albumList.get(position).mAlbumName + " " +
                    		albumList.get(position).mAlbumId + " " + albumList.get(position).mArtistName);
                    // Called before the image load so the list can be delivered and saved with
                    // placeholders once the last slot has its text.
                    tryPrepareDataForCosmos(true);
                    bitmapData.mImageView.setCurrentAlbumCallback(new ICurrentAlbumCallback() {

                        @Override
                        public void onCurrentAlbumUpdata(Bitmap bm) {
                            // The cancelled flag belongs to this listener, so cancelTask also
                            // stops images for slots it already filled.
                            if(bm == null || cancelled) {
                            	BeanLog.v(TAG, "album bitmap null");
                            } else {
                            	BeanLog.v(TAG, "album bitmap not null");
                                bitmapData.mBitmap = getCicleBitmap2(bm, (int) bitmapData.mBitmapCircleRadius, (int) bitmapData.mBitmapCircleRadius);
                            	tryPrepareDataForCosmos(false);
                            }
                        }
                    });
                    String albumCallBackUrl = albumList.get(position).
                            mImageUrlEntry.getImagerUrl(mContext.getResources().
                                    getString(R.string.pic_220));
                    BeanLog.v(TAG, "album url " + albumCallBackUrl);
                    // Drops any load still bound to this slot's view before binding the new URL.
                    CurrentAlbumImageManager.cancelTask(bitmapData.mImageView);
                    mImageManager.loadImage(albumCallBackUrl, bitmapData.mImageView);
				}
			} else {
				BeanLog.v(TAG, "get album error");
			}
		}
	}
	/**
	 * Fills PLAYLISTNUM slots from a playlist list in the same way as the album listener, with
	 * type 2; the other callbacks of the interface are left empty.
	 */
	private final class PlaylistListener extends CancelableTask implements NubiaPlaylistManager.INubiaPlaylistListener {
		public PlaylistListener() {
			register();
		}
		@Override
		public void onGetPlaylistList(int code, List<PlaylistEntry> playlistList) {
			if (code != 1 && !cancelled) {
				// With fewer than two playlists only that many slots are claimed.
				int[] positionNumArray = createRandomNum(playlistList.size(), PLAYLISTNUM);
				// 网络加载图片
				for (Integer position : positionNumArray) {
					int currentIndex = 0;
					// The same shared counter as the other listeners, taken under mLock.
					synchronized (mLock) {
						mCurrentLoadingIndex++;
						currentIndex = mCurrentLoadingIndex;
					}
					final CosmosBitmapData bitmapData = mCosmosBitmapDataList.get(currentIndex);
					bitmapData.mTitle = playlistList.get(position).mPlaylistName;
					bitmapData.mImageEntry = playlistList.get(position).mImageUrlEntry;
					BeanLog.v(TAG, "get playlistList bitmap");
                    Intent intent = new Intent();
                    intent.setClass(mContext, OnlinePlayListDetailActivity.class);
                    intent.putExtra("playlistnetid",
                            Long.parseLong(playlistList.get(position).mPlaylistId));
                    intent.putExtra("playlisttitle", playlistList.get(position).mPlaylistName);
                    intent.putExtra("playlisttype", 2);
                    bitmapData.mIntent = intent;
                    bitmapData.mHasLoaded = true;
                    BeanLog.v(TAG, "Playlist " + bitmapData.mIntent.toUri(0) + " "
                            + bitmapData.mTitle);
                    BeanLog.v(TAG, "get artist bitmap");
                    // Same ordering as the album listener: text first, then the image.
                    tryPrepareDataForCosmos(true);
                    bitmapData.mImageView.setCurrentAlbumCallback(new ICurrentAlbumCallback() {

                        @Override
                        public void onCurrentAlbumUpdata(Bitmap bm) {
                            if(bm == null || cancelled) {
                            	BeanLog.v(TAG, "onGetPlaylistList bitmap null");
                            } else {
                            	BeanLog.v(TAG, "onGetPlaylistList bitmap not null");
                                bitmapData.mBitmap = getCicleBitmap2(bm, (int) bitmapData.mBitmapCircleRadius, (int) bitmapData.mBitmapCircleRadius);
                            	tryPrepareDataForCosmos(false);
                            }
                        }
                    });
                    String playListCallBackUrl = playlistList.get(position).
                            mImageUrlEntry.getImagerUrl(mContext.getResources().
                                    getString(R.string.pic_220));
                    BeanLog.v(TAG, "playlistList url " + playListCallBackUrl);
                    CurrentAlbumImageManager.cancelTask(bitmapData.mImageView);
                    mImageManager.loadImage(playListCallBackUrl, bitmapData.mImageView);
				}
			} else {
				BeanLog.v(TAG, "get playlist error");
			}
		}
		/**
		 * Not used by this model; only onGetPlaylistList carries data.
		 */
		@Override
		public void onGetPlaylistTagList(int code, List<String> tagList) {
		}
		@Override
		public void onGetPlaylistInfo(int code, List<MusicEntry> songList) {
		}
		@Override
		public void onGetPlaylistRecommend(int code, List<PlaylistEntry> playlistList) {
		}
	}
	/**
	 * Fills ARTISTNUM slots from the hot artist list; each artist opens its album list. The
	 * remaining callbacks of the interface are left empty.
	 */
	private final class ArtistListener extends CancelableTask implements NubiaArtistManager.INubiaArtistListener {
		public ArtistListener() {
			register();
		}
		@Override
		public void onGetHostArtistList(int code, List<ArtistEntry> hostArtistList) {
			BeanLog.v(TAG, "get artist code " + code);
			// Only logs; the check below is what skips a cancelled answer.
			if(cancelled) {
				BeanLog.v("cancel","artist cancel");
			}
			if (code != 1 && !cancelled) {
				BeanLog.v(TAG, "get artist size " + hostArtistList.size());
				// Two distinct artists when the list is longer than two, else every artist in
				// order.
				int[] positionNumArray = createRandomNum(hostArtistList.size(), ARTISTNUM);
				// 网络加载图片
				for (Integer position : positionNumArray) {
					// The 220 URL is read before the slot is claimed; this does not change which
					// slot is used.
					String imageCallBackUrl = hostArtistList.get(position).
							mImageUrlEntry.getImagerUrl(mContext.getResources().getString(R.string.pic_220));
					int currentIndex = 0;
					synchronized (mLock) {
						mCurrentLoadingIndex++;
						currentIndex = mCurrentLoadingIndex;
					}
					final CosmosBitmapData bitmapData = mCosmosBitmapDataList.get(currentIndex);
					bitmapData.mTitle = hostArtistList.get(position).mArtistName;
					bitmapData.mImageEntry = hostArtistList.get(position).mImageUrlEntry;
					BeanLog.v(TAG, "get album bitmap");
                    Intent intent = new Intent();
                    intent.setClass(mContext, OnlineAlbumListActivity.class);
                    intent.putExtra("onlinealbum_artistid",
                            hostArtistList.get(position.intValue()).mArtistId);
                    intent.putExtra("onlinealbum_artistname",
                            hostArtistList.get(position.intValue()).mArtistName);
                    // The album count is passed on with the id and name so the target screen
                    // receives all three.
                    intent.putExtra("onlinealbum_count",
                            hostArtistList.get(position).mAlbumCount);
                    bitmapData.mIntent = intent;
                    bitmapData.mHasLoaded = true;
                    BeanLog.v(TAG, "artist " + bitmapData.mIntent.toUri(0) + " "
                            + bitmapData.mTitle);
                    BeanLog.v(TAG, "get artist bitmap");
                    // Same ordering as the other listeners: text first, then the image load.
                    tryPrepareDataForCosmos(true);
					bitmapData.mImageView.setCurrentAlbumCallback(new ICurrentAlbumCallback() {

						@Override
						public void onCurrentAlbumUpdata(Bitmap bm) {
							if(bm == null || cancelled) {
								BeanLog.v(TAG, "get bitmap null");
							} else {
								BeanLog.v(TAG, "get bitmap not null");
								bitmapData.mBitmap = getCicleBitmap2(bm, (int) bitmapData.mBitmapCircleRadius, (int) bitmapData.mBitmapCircleRadius);
								tryPrepareDataForCosmos(false);
							}
						}
					});
	                BeanLog.v(TAG, "artist avatar " + imageCallBackUrl);
	                CurrentAlbumImageManager.cancelTask(bitmapData.mImageView);
	                mImageManager.loadImage(imageCallBackUrl, bitmapData.mImageView);
				}
			}
		}
		/**
		 * Unused artist callbacks.
		 */
		@Override
		public void onGetArtistInfo(int code, ArtistEntry artistEntry) {
		}
		@Override
		public void onGetArtistAlbumList(int code, List<AlbumEntry> albumList,
				int artistId) {
		}
		@Override
		public void onGetArtistAreaType(int code, LinkedHashMap<String, ArrayList<ArtistAreaType>> typeMap) {
		}
		@Override
		public void onGetArtistListInArea(int code, String areaId,
				List<ArtistEntry> artistList, int total) {
		}
		@Override
		public void onGetArtistMusicList(int code, List<MusicEntry> musicList,
				int artistId) {
		}
	}
	/**
	 * Sets the cancelled flag on every listener ever registered, so pending list answers and image
	 * callbacks from them are ignored. Slots already filled keep their data.
	 */
	public void cancelTask() {
		BeanLog.v(TAG, "canceltask");
		synchronized (mLock) {
			for(CancelableTask task : mTaskList) {
				task.cancel();
			}
		}
	}
	/**
	 * Listeners are added when they are constructed and are not removed in this class.
	 */
	private List<CancelableTask> mTaskList;
	/**
	 * Guards mTaskList and mCurrentLoadingIndex; initialized with the field, so it exists before
	 * the constructor body runs.
	 */
	private Object mLock = new Object();
}
