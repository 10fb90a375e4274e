/*
 * Finds cover art for the current song and pushes it to registered notification listeners. Both
 * query methods first ask MusicUtils for a known picture and load it through the shared image
 * manager into an off-screen image view. That view's callback scales the bitmap to 75x75 and hands
 * it to each listener. Without a picture, and in queryCurrentImage2 also after a local file, they
 * request an image online when the network is connected. Online results are saved in the preset
 * images provider and loaded only while the playback service still reports the requested artist.
 * The listener list is static, so all instances share it.
 */
package cn.dradaria.music.adapter.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.dradaria.music.IMediaPlaybackService;
import cn.dradaria.music.adapter.fusion.INotificationListener;
import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.ICurrentAlbumCallback;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaImageAdapter;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.view.CurrentAlbumImageView;

import java.util.Vector;

/**
 * Description:用于专辑信息获取的工具类
 */

public class AlbumImageUtil {
    private static final String TAG = "AlbumImageUtil";
    private NubiaImageAdapter mNubiaImageAdapter;
    private Context mContext;
    private CurrentAlbumImageManager mImageManager;
    /**
     * Off-screen view used only as the image manager's load target; loaded bitmaps reach this
     * class through its album callback.
     */
    private CurrentAlbumImageView mImageCallback;
    /**
     * Artist of the latest online request; the network callbacks compare it with the playing
     * artist to drop stale answers, and clean sets it to null.
     */
    private String tempartist;

    /**
     * Pixel size used for both the view bounds and the scaled bitmap that listeners receive.
     */
    private static final int OUTWIDTH = 75;
    private static final int OUTHEIGHT = 75;

    // 封装此数据结构用于存储注册过的控件
    private static Vector<INotificationListener> sStorageListenerVector = new Vector<INotificationListener>();

    public AlbumImageUtil(Context context) {
        initialize(context);
    }

    /**
     * Can run again: the view and its callback are created once per instance, while the context
     * and image manager are refreshed on every call.
     */
    public void initialize(Context context) {
        mContext = context.getApplicationContext();
        if (mImageCallback == null) {
            mImageCallback = new CurrentAlbumImageView(mContext);
            mImageCallback.setMaxWidth(OUTWIDTH);
            mImageCallback.setMaxHeight(OUTHEIGHT);
            mImageCallback.setLayoutParams(new ViewGroup.LayoutParams(OUTWIDTH, OUTHEIGHT));
            mImageCallback.setCurrentAlbumCallback(mAlbumCallback);
        }
        mImageManager = CurrentAlbumImageManager.getInstance(mContext);
    }

    /**
     * A non-empty picture path is loaded at once, after cancelling any pending load on the view
     * and clearing its stored values. Otherwise an online artist picture is requested, or, when
     * offline, listeners are told to refresh without a bitmap.
     */
    public void queryCurrentImage(final String album,
            final String artist, final long songId) {
        if (mImageCallback == null) {
            return;
        }
        String path = MusicUtils.queryMusicPic(mContext, artist, album);
        if (!TextUtils.isEmpty(path)) {
            if (mImageManager != null) {
                MusicImageManager2.cancelTask(mImageCallback);
                mImageCallback.setContentValueInfo(null);
                mImageManager.loadImage(path, mImageCallback);
                BeanLog.d("test", "AlbumImageUtil -- queryCurrentImage -- loadImage");
            }
        } else {
            if (NetworkHelper.isNetworkConnected(mContext)) {
                BeanLog.d(TAG, "queryCurrentImage from internet");
                // Remembered so the asynchronous answer can be matched against whichever artist is
                // playing when it arrives.
                tempartist = artist;
                try {
                    mNubiaImageAdapter = NubiaImageAdapter.getInstance(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mNubiaImageAdapter.getArtistAvatorAsync(mContext, artist, songId,
                        mNubiaImageListener);
            } else {
                // 更新通告栏
                BeanLog.d(TAG, "Net is not ok, notifyNotificationUpdate");
                notifyNotificationUpdate();
            }
        }

    }

    public void cancelTask() {
        if (mImageCallback == null) {
            return;
        }
        BeanLog.d(TAG, " cancelTask ");
        MusicImageManager2.cancelTask(mImageCallback);
    }

    /**
     * Closes the image manager cache and detaches both listeners from the adapter. It leaves
     * mContext null, so initialize must run again before another query; late getMusicImage answers
     * are then ignored.
     */
    public void clean() {
        mContext = null;
        tempartist = null;
        if (mImageManager != null) {
            mImageManager.closeCache();
            CurrentAlbumImageManager.clearManager();
        }
        if (mNubiaImageAdapter != null) {
            mNubiaImageAdapter.clean(mNubiaImageListener);
            mNubiaImageAdapter.clean(mNubiaImageListener2);
        }
    }

    /**
     * Runs when the image manager delivers a bitmap to the view: it flushes the cache, scales a
     * non-null bitmap to 75x75 and passes the result, possibly null, to every registered listener.
     */
    private final ICurrentAlbumCallback mAlbumCallback = new ICurrentAlbumCallback() {

        @Override
        public final void onCurrentAlbumUpdata(final Bitmap aBitmap) {
            BeanLog.d(TAG, "mAlbumCallback onCurrentAlbumUpdata ");
            if (mImageManager != null) {
                mImageManager.flushCache();
            }
            Bitmap bitmap = null;
            if (aBitmap != null) {
                // The last argument true turns on filtering while scaling.
                bitmap = Bitmap.createScaledBitmap(aBitmap, OUTWIDTH, OUTHEIGHT, true);
            }
            BeanLog.d(TAG, " +++ onCurrentAlbumUpdata +++ 3" + bitmap);

            notifyNotificationUpdateBm(bitmap);
        }
    };

    /**
     * Handles the online artist picture. A non-empty url is saved with the remembered artist,
     * attached to the view, and loaded only if the playback service still plays that artist. An
     * empty url only triggers a plain refresh under the same artist check. Without a playback
     * service, nothing happens after the insert.
     */
    NubiaImageAdapter.INubiaImageListener mNubiaImageListener = new NubiaImageAdapter.INubiaImageListener() {

        @Override
        public void getArtistAvator(Object object) {
            BeanLog.d(TAG, "NubiaImageListener getArtistAvator");

            // The result is cast to String, so this callback expects a url string or null.
            if (!TextUtils.isEmpty((String) object)) {

                if (tempartist != null) {
                    ContentValues values = new ContentValues();
                    values.put("artist", tempartist);
                    values.put("album", "");
                    values.put("image_url", (String) object);
                    values.put("image_path", "");
                    mContext.getContentResolver().insert(
                            Uri.parse("content://nubia.music.preset/iamges"), values);
                    mImageCallback.setContentValueInfo(values);
                    String cur = null;
                    IMediaPlaybackService service = MusicUtils.sService;
                    if (service == null) {
                        return;
                    }
                    try {
                        cur = service.getArtistName();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // The comparison with the service's current artist discards late answers: a
                    // request made for artist A but answered after a switch to artist B loads
                    // nothing.
                    if (mImageManager != null && cur != null && tempartist.equals(cur)) {
                        MusicImageManager2.cancelTask(mImageCallback);
                        mImageManager.loadImage((String) object, mImageCallback);
                        BeanLog.d("test", "AlbumImageUtil -- getArtistAvator -- loadImage");
                    }

                }

            } else {
                if (tempartist != null) {
                    String cur = null;
                    IMediaPlaybackService service = MusicUtils.sService;
                    if (service == null) {
                        return;
                    }
                    try {
                        cur = service.getArtistName();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (cur != null && tempartist.equals(cur)) {
                        notifyNotificationUpdate();
                    }
                }
            }
        }

        @Override
        public void getMusicImage(Object object) {
        }
    };

    /**
     * 注册通告栏专辑封面区域更新的特定listener
     *
     * @param listener
     */
    public void registerNotificationListener(INotificationListener listener) {
        BeanLog.d(TAG, "registerNotificationListener");
        if (sStorageListenerVector == null) {
            sStorageListenerVector = new Vector<INotificationListener>();
        }
        // Duplicates are ignored, so registering the same listener twice still gives one
        // notification per update.
        if (!sStorageListenerVector.contains(listener)) {
            sStorageListenerVector.add(listener);
        }
    }

    /**
     * 注销通告栏专辑封面区域更新的特定listener
     *
     * @param listener
     */
    public void unRegisterNotificationListener(INotificationListener listener) {
        BeanLog.d(TAG, "unRegisterNotificationListener");
        if (sStorageListenerVector != null) {
            // Unregistering a listener that was never added does nothing.
            if (sStorageListenerVector.contains(listener)) {
                sStorageListenerVector.remove(listener);
            }
        }
    }

    /**
     * 专辑信息下载完成后更新相应区域的UI的通告
     */
    private void notifyNotificationUpdate() {
        BeanLog.d(TAG, "notifyNotificationUpdate");
        if (sStorageListenerVector != null) {
            // The vector is static, so every registered listener hears updates from any
            // AlbumImageUtil instance.
            for (INotificationListener listener : sStorageListenerVector) {
                listener.notifyupdateNotificationUI();
            }
        }
    }

    /**
     * Same fan-out as notifyNotificationUpdate, but it passes the scaled cover, which is null when
     * the manager delivered no bitmap.
     */
    private void notifyNotificationUpdateBm(final Bitmap bitmap) {
        BeanLog.d(TAG, "notifyNotificationUpdateBm");
        if (sStorageListenerVector != null) {
            for (INotificationListener listener : sStorageListenerVector) {
                listener.notifyupdateNotificationUIBm(bitmap);
            }
        }
    }

    /**
     * Like queryCurrentImage, but asks MusicUtils for the pic_80 variant and requests full music
     * image info online. A path starting with a slash is shown and then refreshed from the
     * network, and any other non-empty path is only loaded. With no path, a network request is
     * made, or listeners are refreshed when offline.
     */
    public void queryCurrentImage2(final String album, final String artist,
            final String title, final long songId) {
        if (mImageCallback == null) {
            return;
        }
        final Resources r = mContext.getResources();
        String path = MusicUtils.queryMusicPic2(mContext, artist, album, r.getString(R.string.pic_80));

        if (!TextUtils.isEmpty(path)) {
            if (mImageManager != null) {
                MusicImageManager2.cancelTask(mImageCallback);
                mImageCallback.setContentValueInfo(null);
                mImageManager.loadImage(path, mImageCallback);
                BeanLog.d("test", "AlbumImageUtil -- queryCurrentImage2 -- loadImage");
            }
            // Only a path with a leading slash leads to the follow-up network request; any other
            // non-empty path returns here after the load.
            if (!path.startsWith("/")) {
                return;
            } else {
                if (NetworkHelper.isNetworkConnected(mContext)) {
                        tempartist = artist;
                        try {
                            mNubiaImageAdapter = NubiaImageAdapter.getInstance(mContext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        /**
                         * 本地图片显示后继续从网络请求图片
                         */
                        BeanLog.w("testAlbum", "testID3- load-");
                        mNubiaImageAdapter.getMusicImageAsync(mContext, songId, artist, album,
                                title, mNubiaImageListener2);
                } else {
                    // 更新通告栏
                    BeanLog.d(TAG, "Net is not ok, notifyNotificationUpdate");
                    notifyNotificationUpdate();
                }
            }
        } else {
            if (NetworkHelper.isNetworkConnected(mContext)) {
                tempartist = artist;
                try {
                    mNubiaImageAdapter = NubiaImageAdapter.getInstance(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mNubiaImageAdapter.getMusicImageAsync(mContext, songId, artist, album, title,
                        mNubiaImageListener2);
            } else {
                // 更新通告栏
                BeanLog.d(TAG, "Net is not ok, notifyNotificationUpdate");
                notifyNotificationUpdate();
            }
        }
    }

    /**
     * Handles the online music image. It stores the album and every size of url under the
     * remembered artist. If the playing artist still matches, it notifies listeners and loads the
     * 220 size, or only notifies when that url is empty. It then reports the 80 size url through
     * MusicUtils, unless a missing playback service returned earlier.
     */
    NubiaImageAdapter.INubiaImageListener mNubiaImageListener2 = new NubiaImageAdapter.INubiaImageListener() {

        @Override
        public void getArtistAvator(Object object) {
        }

        @Override
        public void getMusicImage(Object object) {
            BeanLog.w("xiami", "listener get--");
            // A null result, or one that arrives after clean(), is dropped, and no listener is
            // notified.
            if (object != null && mContext != null) {
                // The result must be a MusicEntry with a non-null mImageUrlEntry, because every
                // url size below is read from it.
                final MusicEntry musicEntry = (MusicEntry) object;
                final ImageUrlEntry mImageUrlEntry = musicEntry.mImageUrlEntry;
                ContentValues values = new ContentValues();
                values.put("artist", tempartist);
                values.put("album", musicEntry.mAlbumName);
                values.put("image_url", musicEntry.mImageUrl);
                values.put("image_url_80_80",
                        mImageUrlEntry.mImageUrl_80_80);
                values.put("image_url_120_120",
                        mImageUrlEntry.mImageUrl_120_120);
                values.put("image_url_220_220",
                        mImageUrlEntry.mImageUrl_220_220);
                values.put("image_url_330_330",
                        mImageUrlEntry.mImageUrl_330_330);
                values.put("image_url_400_400",
                        mImageUrlEntry.mImageUrl_400_400);
                values.put("image_url_640_640",
                        mImageUrlEntry.mImageUrl_640_640);
                values.put("image_url_720_720",
                        mImageUrlEntry.mImageUrl_720_720);
                mContext.getContentResolver().insert(
                        Uri.parse("content://nubia.music.preset/iamges"), values);
                mImageCallback.setContentValueInfo(values);
                String cur = null;
                IMediaPlaybackService service = MusicUtils.sService;
                if (service == null) {
                    return;
                }
                try {
                    cur = service.getArtistName();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (mImageManager != null && cur != null && tempartist.equals(cur)) {
                    MusicImageManager2.cancelTask(mImageCallback);
                    // Listeners are notified before the 220 image load starts; the bitmap itself
                    // arrives later through mAlbumCallback.
                    if (!TextUtils.isEmpty(mImageUrlEntry.mImageUrl_220_220)) {
                        BeanLog.w("testAlbum", "notifyNotification---");
                        notifyNotificationUpdate();
                        mImageManager.loadImage(mImageUrlEntry.mImageUrl_220_220, mImageCallback);
                        BeanLog.d("test", "AlbumImageUtil -- mNubiaImageListener2 -- loadImage");
                    } else {
                        notifyNotificationUpdate();
                    }

                }
                // Runs whether or not the artist matched, as long as the playback service was
                // present.
                MusicUtils.notifyAlbumImageDownLoad(mContext, musicEntry.mAlbumName,
                        musicEntry.mArtistName, musicEntry.mImageUrlEntry.mImageUrl_80_80);
            }
        }
    };

}
