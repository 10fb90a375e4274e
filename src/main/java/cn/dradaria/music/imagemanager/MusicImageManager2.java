package cn.dradaria.music.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import cn.dradaria.music.util.BeanLog;

/**
 * The app's image loader. A key is an http(s) URL or a local file path. Downloads are kept in a
 * disk cache, one file a URL in the folder given to newInstance, so a picture is fetched once;
 * local files are read where they are. Decoded pictures are at most MAX_SIDE pixels a side.
 */
public class MusicImageManager2 extends MusicImageWorker {
    private static final String TAG = "MusicImageManager2";
    private static final int MAX_SIDE = 1024;
    private static final long DISK_CACHE_BYTES = 20L * 1024 * 1024;
    private static final int TIMEOUT_MS = 15000;

    private final File mDiskCacheDir;
    /** Placeholders by drawable id, decoded once: list rows ask for the same one again and again. */
    private final SparseArray<Bitmap> mPlaceholders = new SparseArray<Bitmap>();

    private MusicImageManager2(Context context, String diskCacheDir, int memCacheMegabytes) {
        super(context, memoryCacheBytes(memCacheMegabytes));
        mDiskCacheDir = diskCacheDir == null ? null : new File(diskCacheDir);
    }

    /**
     * memCacheSize: megabytes of decoded pictures to keep in memory, at most an eighth of the
     * heap.
     */
    public static MusicImageManager2 newInstance(Context context, String diskCacheDir,
            int memCacheSize) {
        return new MusicImageManager2(context, diskCacheDir, memCacheSize);
    }

    public void loadImage(String url, ImageView view) {
        loadImage(url, view, (Bitmap) null);
    }

    /** placeholderRes: a drawable shown while the picture loads, or 0 for none. */
    public void loadImage(String url, ImageView view, int placeholderRes) {
        Bitmap placeholder = null;
        if (placeholderRes != 0 && view != null) {
            placeholder = mPlaceholders.get(placeholderRes);
            if (placeholder == null) {
                placeholder = BitmapFactory.decodeResource(view.getResources(), placeholderRes);
                mPlaceholders.put(placeholderRes, placeholder);
            }
        }
        loadImage(url, view, placeholder);
    }

    /** Empties the memory cache and deletes the disk cache's files. */
    public void clearCache() {
        clearMemoryCache();
        File[] files = listCache();
        for (File f : files) {
            f.delete();
        }
    }

    /** Trims the disk cache to its size limit, the least recently used files first. */
    public void flushCache() {
        File[] files = listCache();
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= DISK_CACHE_BYTES) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > DISK_CACHE_BYTES; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /**
     * For a screen that goes away: trims the disk cache and frees the memory cache. The loader
     * stays usable; later loads read the disk cache again.
     */
    public void closeCache() {
        flushCache();
        clearMemoryCache();
    }

    @Override
    protected Bitmap processBitmap(String key) {
        if (key.startsWith("http://") || key.startsWith("https://")) {
            File file = diskCacheFile(key);
            if (file == null) {
                return null;
            }
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
            } else if (!download(key, file)) {
                return null;
            }
            return decode(file);
        }
        if (key.startsWith("file://")) {
            key = key.substring("file://".length());
        }
        return decode(new File(key));
    }

    private boolean download(String url, File target) {
        File temp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BeanLog.w(TAG, "image " + url + " answered " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            BeanLog.w(TAG, "image " + url + " not loaded: " + e);
            return false;
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bitmap decode(File file) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(file, options);
        int sample = 1;
        while ((options.outWidth + sample - 1) / sample > MAX_SIDE
                || (options.outHeight + sample - 1) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decodeStream(file, options);
    }

    private static Bitmap decodeStream(File file, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            BeanLog.w(TAG, "image " + file + " not read: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing was written
                }
            }
        }
    }

    private File diskCacheFile(String url) {
        if (mDiskCacheDir == null || !(mDiskCacheDir.isDirectory() || mDiskCacheDir.mkdirs())) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(mDiskCacheDir, name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /** The cache's own files (named by the MD5 of their URL), whatever else the folder holds. */
    private File[] listCache() {
        File[] files = mDiskCacheDir == null ? null : mDiskCacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().matches("[0-9a-f]{32}");
            }
        });
        return files == null ? new File[0] : files;
    }

    private static int memoryCacheBytes(int megabytes) {
        long limit = Runtime.getRuntime().maxMemory() / 8;
        return (int) Math.min(limit, Math.max(1, megabytes) * 1024L * 1024L);
    }
}
