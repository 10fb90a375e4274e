/*
 * Wraps the WallpaperManager fetched once in the constructor, and each accessor checks it for null
 * and returns null or 0f instead of failing. The x offset is read through reflection, so any
 * lookup or invoke error, or a null result, leaves the default of 0f. clearMusicWallpaperMem asks
 * the manager to forget its loaded wallpaper.
 */
package cn.dradaria.music.fusion;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

public class MusicWallpaperProxy {
    private WallpaperManager mService = null;
    
    public MusicWallpaperProxy(Context context) {
        // get systemservice
        mService = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
    }
    
    /**
     * get wallpaper infomation
     *
     * @return WallpaperInfo wallpaper infomation
     */
    public WallpaperInfo getWallpaperInfo() {
        WallpaperInfo info = null;
        if(null != mService) {
            info = mService.getWallpaperInfo();
        }
        return info;
    }
    
    /**
     * get wallapper drawable
     *
     * @return Drawable return wallpaper drawable
     */
    public Drawable getDrawable() {
        Drawable wallpaper = null;
        if(null != mService) {
            wallpaper = mService.getDrawable();
        }
        return wallpaper;
    }
    
    /**
     * get wallpaper xoffset
     *
     * @return float return x offset
     */
    public float getWallpaperXOffset() {
        float wallpaperPosition = 0f;
        if(null != mService) {
            try {
                // reflect hide api
                Method method = Class.forName("android.app.WallpaperManager").getMethod("getWallpaperXOffset");
                if(method != null) {
                    Object ret = method.invoke(mService);
                    // A non-null result is unboxed as a Float, and any other type throws
                    // ClassCastException, which the final catch absorbs.
                    if(null != ret)
                    	wallpaperPosition = (Float) ret;
                }
            } catch(ClassNotFoundException e) {
            } catch(NoSuchMethodException e) {
            } catch(Exception e) {
            }
        }
        return wallpaperPosition;
    }
    
    /**
     * clear the loaded wallpaper cache
     */
    public void clearMusicWallpaperMem() {
        if(null != mService) {
            mService.forgetLoadedWallpaper();
        }
    }
}
