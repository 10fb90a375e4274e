/*
 * Builds and caches themed bitmaps for the music UI, and picks the current theme from artwork. A
 * theme is an index 0–4 into three parallel color tables: two-color gradients, flat backgrounds
 * and translucent grid fills. getGraidentBackground, getColorBackground and getGridDrawable draw a
 * bitmap on first request and store it in a byte-sized LruCache. The cache key includes the size
 * and the theme, and each cache has its own lock object. calcImageColorHue records a dominant hue
 * bucket per focus index; changeTheme later switches iColorTheme to that bucket and broadcasts
 * BROADCAST_THEME_SWITCH so receivers can redraw.
 */
package cn.dradaria.music.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.util.SparseIntArray;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dradaria.music.MusicMainActivity;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class ThemeColor {
    private static final String TAG = "ThemeColor";
    public static final String BROADCAST_THEME_SWITCH = "BROADCAST_THEME_SWITCH";
    
    /**
     * 主题色配置信息
     */
    public static int iColorTheme = 4; //主题索引
    /**
     * Filled by calcImageColorHue under the FocusIndex passed there, while changeTheme looks up
     * focusIndex - 1, so the two callers' indexes are offset by one.
     */
    public static SparseIntArray mMapFocusColorIndex = new SparseIntArray(); //焦点索引->主题索引 的hash map
    
    /**
     * 两级渐变
     */
    public static final int iColorLevel1[][] = { {0xFFFBC02D, 0xFFDB4437 },  
        													 {0xFFCDDC39, 0xFF0F9D58 },  
        													 {0xFF00ACC1, 0xFF4252B6 },  
			        										 {0xFF9C27B0, 0xFF5E35B1 },  
			        										 {0xFFE91E63, 0xFF9C27B0 } };
    
    /**
     * 固定背景
     */
    public static final int[] iColorLevel2 = {0xFF191507, 0xFF071406, 0xFF001319, 0xFF0C0519, 0xFF190808};
    
    /**
     * 列表颜色填充
     */
    public static final int[] iColorGrid = {0xAAFFD24C, 0xAA49CC3D, 0xAA00BFFF, 0xAA7733FF, 0xAAFF4D4D};
    
    public static final int MSG_APPLY_THEME_COLOR = 0;
    
	/**
	 * One eighth of the maximum heap in bytes; e.g. a 256 MB limit gives 32 MB here, so mMapBitmap
	 * gets 2 MB and each background cache gets 8 MB.
	 */
	private static int maxMemory = (int) Runtime.getRuntime().maxMemory() / 8;
	private static Bitmap bmpTabIndicator = null;
	/**
	 * Holds grid tiles from getGridDrawable; sizeOf returns each bitmap's byte count, so the limit
	 * is a byte budget, and every get and put goes through syncobj.
	 */
	public static LruCache<String, BitmapDrawable> mMapBitmap = new LruCache<String, BitmapDrawable>(
			maxMemory / 16) {
		@Override
		protected int sizeOf(String key, BitmapDrawable bitmap) {
			BeanLog.v(TAG, "themecolor size mMapBitmap " + bitmap.getBitmap().getByteCount() / 1024);
			return bitmap.getBitmap().getByteCount();
		}
	};
	public static Object syncobj = new Object();

	/**
	 * Flat theme backgrounds keyed by size and theme, accessed under syColorBackground.
	 */
	public static LruCache<String, BitmapDrawable> mColorBackgroundMap = new LruCache<String, BitmapDrawable>(
			maxMemory / 4) {
		@Override
		protected int sizeOf(String key, BitmapDrawable bitmap) {
			BeanLog.v(TAG, "themecolor size mColorBackgroundMap "
					+ bitmap.getBitmap().getByteCount() / 1024);
			return bitmap.getBitmap().getByteCount();
		}
	};
	public static Object syColorBackground = new Object();

	/**
	 * Gradient backgrounds keyed by size, shadow flag and color index, accessed under
	 * syGraidentBackground.
	 */
	public static LruCache<String, BitmapDrawable> mGraidentBackgroundMap = new LruCache<String, BitmapDrawable>(
			maxMemory / 4) {
		@Override
		protected int sizeOf(String key, BitmapDrawable bitmap) {
			BeanLog.v(TAG, "themecolor size mGraidentBackgroundMap "
					+ bitmap.getBitmap().getByteCount() / 1024);
			return bitmap.getBitmap().getByteCount();
		}
	};
	public static Object syGraidentBackground = new Object();

	static {
		BeanLog.v(TAG, "themecolor size " + Runtime.getRuntime().maxMemory() / 1024L / 1024L);
	}

	/**
	 * 创建一直使用的渐变背景的key值
	 */
	private static String createGraidentKey(int w, int h, boolean bShadow,
			int color) {
		// Example: 1080, 400, true, theme 2 gives "1080_400_true_2"; callers pass the resolved
		// index rather than a negative one, so default and explicit requests for the same theme
		// share an entry.
		return w + "_" + h + "_" + bShadow + "_" + color;
	}

	/**
	 * Returns null when either side is not positive. A negative color means the current
	 * iColorTheme; any other value must be a valid row of iColorLevel1. The lock is held only for
	 * the lookup and the store, so two threads that miss at once may both draw, and the later put
	 * wins.
	 */
	public static BitmapDrawable getGraidentBackground(int w, int h,
			boolean bShadow, int color) {
		BeanLog.v(TAG, w + " " + h + " getGraidentBackground");
		long Tick = System.currentTimeMillis();
		if (w > 0 && h > 0) {
			synchronized (syGraidentBackground) {
				BitmapDrawable bitmapdrawable = mGraidentBackgroundMap
						.get(createGraidentKey(w, h, bShadow,
								color < 0 ? ThemeColor.iColorTheme : color));
				if (bitmapdrawable != null) {
					return bitmapdrawable;
				}
			}

			Bitmap btTemp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			Canvas canvas = new Canvas(btTemp);
			Paint p = new Paint();
			p.setAntiAlias(true);
			// The gradient runs from the top-left corner to the centre, and CLAMP fills the rest
			// with the second color; e.g. on 400×200 it ends at (200,100).
			p.setShader(new LinearGradient(0, 0, w / 2, h / 2,
					iColorLevel1[color < 0 ? iColorTheme : color][0],
					iColorLevel1[color < 0 ? iColorTheme : color][1], TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, p);
			if (bShadow) {
				// A vertical overlay from transparent at the top to opaque black at 90% of the
				// height darkens the lower part; e.g. h=200 reaches full black at y=180.
				p.setShader(new LinearGradient(w / 2, 0, w / 2, h * 9 / 10,
						0, 0xFF000000, TileMode.CLAMP));
				p.setAlpha(255);
				canvas.drawRect(0, 0, w, h, p);
			}
			BitmapDrawable bitmapdrawable = new BitmapDrawable(btTemp);
			synchronized (syGraidentBackground) {
				mGraidentBackgroundMap.put(
						createGraidentKey(w, h, bShadow,
								color < 0 ? ThemeColor.iColorTheme : color),
						bitmapdrawable);
			}
			BeanLog.v(TAG, (System.currentTimeMillis() - Tick)
					+ " themecolor size time");
			return bitmapdrawable;
		}
		return null;
	}

	/**
	 * On KitKat and later this makes the navigation bar translucent and lets the window draw
	 * system bar backgrounds; below KitKat it does nothing.
	 */
	public static void TransparentTaskBar(Activity activity) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// setStatusBarColor 仅在 LOLLIPOP 及以上可用
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(Color.TRANSPARENT);
			}
		}
	}

	private static String createColorBackgroundKey(int w, int h) {
		// Because the theme is part of the key, switching iColorTheme makes later calls miss and
		// draw a new background, while old entries stay until evicted.
		return w + "_" + h + "_" + iColorTheme;
	}

	/**
	 * Returns a solid iColorLevel2 fill for the current theme at the given size, cached, or null
	 * for non-positive sizes.
	 */
	public static BitmapDrawable getColorBackground(int width, int height) {
		if (width > 0 && height > 0) {
			synchronized (syColorBackground) {
				BitmapDrawable bd = ThemeColor.mColorBackgroundMap
						.get(createColorBackgroundKey(width, height));
				if (bd != null) {
					return bd;
				}
			}
			BeanLog.v(TAG, width + " " + height + " getColorBackground");
			Bitmap btTemp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(btTemp);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(iColorLevel2[iColorTheme]);
			canvas.drawRect(0, 0, width, height, p);
			BitmapDrawable bitmapdrawable = new BitmapDrawable(btTemp);
			synchronized (syColorBackground) {
				ThemeColor.mColorBackgroundMap.put(
						createColorBackgroundKey(width, height),
						bitmapdrawable);
			}
			return bitmapdrawable;

		}
		return null;
	}

	public static BitmapDrawable getGridDrawable(Context context, int width,
			int height, int icon) {
		if (width > 0 && height > 0) {
			BeanLog.v(TAG, "max memory bitmap " + maxMemory);
			// Codes 10 and 11 pick dedicated icons, and any other value, including the 0 used by
			// getDefaultGridImage, falls back to the music icon; the 0.5 scale only enters the
			// cache key.
			if (icon == 10) {
				return getGridDrawable(context, width, height, 0.5,
						R.drawable.grid_heart);
			} else if (icon == 11) {
				return getGridDrawable(context, width, height, 0.5,
						R.drawable.grid_new);
			} else {
				return getGridDrawable(context, width, height, 0.5,
						R.drawable.grid_music);
			}
		}
		return null;
	}

	public static String getBitmapKey(Context context, int width, int height,
			double fScale, int icon) {
		// The fields are joined with '-' in this order: class name, width, height, scale, resource
		// id, theme. That gives six parts as long as no field contains '-'.
		return context.getClass().toString() + "-" + width + "-" + height + "-"
				+ fScale + "-" + icon + "-" + iColorTheme;
	}

	/**
	 * Reads the sixth field, the theme index, from a getBitmapKey key, and returns -1 unless the
	 * key splits into exactly six parts; parseInt throws NumberFormatException if that field is
	 * not an integer.
	 */
	public static int getColorFromKey(String key) {
		String parts[] = key.split("-");
		if (parts.length != 6) {
			return -1;
		}
		return Integer.parseInt(parts[5]);
	}

	/**
	 * Returns the class-name field of a getBitmapKey key, or null unless the key splits into six
	 * parts.
	 */
	public static String getContextFromKey(String key) {
		String parts[] = key.split("-");
		if (parts.length != 6) {
			return null;
		}
		return parts[0];
	}

	public static void clearBitmapByContext(Context context) {
		synchronized (syncobj) {
		}
	}

	public static void clearAllBitmap() {
	}

	public static void clearGraidentBackgroundBitmap() {
		synchronized (syGraidentBackground) {
		}
	}

	public static void clearTextColorBitmap() {
	}

	/**
	 * Draws a tile in the theme's translucent grid color with the drawable resource centred on it,
	 * and caches it under getBitmapKey. The resource must be a BitmapDrawable or the cast throws
	 * ClassCastException. An icon larger than the tile gets a negative offset and is clipped on
	 * both sides; e.g. a 200 px icon on a 160 px tile starts at -20.
	 */
	public static BitmapDrawable getGridDrawable(Context context, int w, int h,
			double fScale, int drawableID) {
		if (w > 0 && h > 0) {
			String key = getBitmapKey(context, w, h, fScale, drawableID);
			synchronized (syncobj) {
				BitmapDrawable drawable = mMapBitmap.get(key);
				if (drawable != null) {
					return drawable;
				} else {
					mMapBitmap.remove(key);
				}
			}

			// no cache for bitmap ,create a new one
			Bitmap btTemp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			Canvas canvas = new Canvas(btTemp);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(iColorGrid[iColorTheme]);
			canvas.drawRect(0, 0, w, h, p);
			// 图标
			BitmapDrawable icon = (BitmapDrawable) context.getResources()
					.getDrawable(drawableID);
			if (icon != null) {
				Bitmap btIcon = icon.getBitmap();
				int iDefaultW = btIcon.getWidth();
				int iDefaultH = btIcon.getHeight();
				canvas.drawBitmap(btIcon, (w - iDefaultW) / 2,
						(h - iDefaultH) / 2, p);
			}
			// cache the new bitmap
			BitmapDrawable drawable = new BitmapDrawable(btTemp);
			synchronized (syncobj) {
				mMapBitmap.put(key, drawable);
			}
			return drawable;

		}
		return null;
	}

	/**
	 * Unlike grid tiles, text tiles are drawn fresh on each call and never cached.
	 */
	public static Bitmap getTextGridDrawable(Context context, int width,
			int height, String text) {
		if (width > 0 && height > 0) {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);

			int textHeight = 26;
			Canvas canvas = new Canvas(bitmap);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(iColorGrid[iColorTheme]);
			canvas.drawRect(0, 0, width, height, p);

			Rect bounds = new Rect(0, 0, width, height);
			float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
			// 26 is in scaled pixels; e.g. scaledDensity 2.0 gives a text size of 52.5 px.
			float textSize = textHeight * scaledDensity + 0.5f;

			p.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
			p.setTextSize(textSize);
			p.setFakeBoldText(true);
			// 0xFFFFFF has zero alpha, so it is the setAlpha(222) right after that makes the white
			// text visible.
			p.setColor(0xFFFFFF);
			p.setAlpha(222);
			FontMetricsInt fontMetricsInt = p.getFontMetricsInt();
			// Centres the font box vertically. Example: height 100, top -50, bottom 14 gives 0 +
			// (100 - 14 - 50) / 2 + 50 = 68.
			int baseline = bounds.top
					+ (bounds.bottom - bounds.top - fontMetricsInt.bottom + fontMetricsInt.top)
					/ 2 - fontMetricsInt.top;
			p.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, bounds.centerX(), baseline, p);

			return bitmap;
		}

		return null;
	}

	/**
	 * Expects positive w and h, since getGridDrawable returns null otherwise; icon code 0 selects
	 * the music icon.
	 */
	public static Bitmap getDefaultGridImage(Context context, int w, int h) {
		return getGridDrawable(context, w, h, 0).getBitmap();
	}

	/**
	 * Draws a thin chevron, two lines meeting at the top centre, once into a shared static bitmap;
	 * later calls reuse it and ignore the size they read.
	 */
	public static void drawTabIndicator(Context context, ImageView iv) {
		int w = (int) context.getResources().getDimension(
				R.dimen.ark_common_forAll_76px);
		int h = (int) context.getResources().getDimension(
				R.dimen.ark_common_forAll_16px);

		if (bmpTabIndicator == null) {
			bmpTabIndicator = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			Paint p = new Paint(Paint.DITHER_FLAG);
			Canvas canvasTemp = new Canvas();
			canvasTemp.setBitmap(bmpTabIndicator);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);
			p.setColor(context.getResources().getColor(
					R.color.color_white_transparent_26));
			p.setAntiAlias(true);
			canvasTemp.drawLine(0, h, w / 2, 0, p);
			canvasTemp.drawLine(w / 2, 0, w, h, p);
		}

		iv.setImageBitmap(bmpTabIndicator);
	}

	/**
	 * Switches the theme only when a hue was recorded for focusIndex - 1 and
	 * MusicMainActivity.mCurrentTabIndex is 1. The theme is set before the broadcast so receivers
	 * read the new value; e.g. focusIndex 3 uses the entry that calcImageColorHue stored for index
	 * 2.
	 */
	public static void changeTheme(Context ctx, int focusIndex) {
		Integer integer = mMapFocusColorIndex.indexOfKey(focusIndex - 1) >= 0
				? Integer.valueOf(mMapFocusColorIndex.get(focusIndex - 1)) : null;
		if (integer != null && MusicMainActivity.mCurrentTabIndex == 1) {
			Intent intent = new Intent(ThemeColor.BROADCAST_THEME_SWITCH);
			iColorTheme = integer.intValue();
			ctx.sendBroadcast(intent);
			BeanLog.d(TAG, "changeTheme() ThemeColor.iColorTheme=" + iColorTheme);
		}
	}

	
    //计算图片的主色相
    public static void calcImageColorHue(Context ctx, int FocusIndex, Bitmap bm) {
        // Returns with no effect on a null context or bitmap. Otherwise it samples pixels, counts
        // them into five buckets, and stores the bucket with the most samples as the theme for
        // FocusIndex.
        if ((ctx == null) || (bm==null)) {
            return;
        }
        
        int pixer_tmp=0;
        
        int MAX_COLOR_INDEX=5;
        
        int ColorCounter[]=new int[MAX_COLOR_INDEX];
        for (int i=0;i<MAX_COLOR_INDEX;i++) {
            ColorCounter[i]=0;
        }
        
        BeanLog.d(TAG, "calcImageColorHue() bm.getWidth()="+bm.getWidth());
        BeanLog.d(TAG, "calcImageColorHue() bm.getHeight()="+bm.getHeight());
        // A step of 8 in both directions checks about one pixel in 64; e.g. a 300×300 bitmap gives
        // 38×38 = 1444 samples.
        for (int i=0; i<bm.getWidth(); i+=8) {
            for (int j=0; j<bm.getHeight(); j+=8) {
                int color=bm.getPixel(i, j);
                int red = ( color & 0x00FF0000 ) >> 16;
                int green = ( color & 0x0000FF00 ) >> 8;
                int blue = color & 0x000000FF;
                
                // Grey pixels (equal channels) share counters 2 and 3 with the hue buckets, so
                // grey images pull the result toward those themes.
                if ((red==green) && (green==blue)) {
                	// 灰色的白黑的像素数 
                    if (red>127) {
                    	//统计白色 
                        ColorCounter[3]++;
                    } else {
                    	// 黑色 
                        ColorCounter[2]++;
                    }
                } else {
                	// 彩色 
	                float hsv[]=new float[3];
	                Color.colorToHSV(color, hsv);
	                
	                // Hue 0–360 is split into 72-degree buckets, e.g. hue 200 gives 200 / 72 = 2,
	                // and the clamps keep the index within 0–4.
	                int index=(int)hsv[0]/(360/MAX_COLOR_INDEX);
	                index = (index>(MAX_COLOR_INDEX-1)) ? (MAX_COLOR_INDEX-1) : index;
	                index = (index<0) ? 0 : index;
	                ColorCounter[index]++;
                }
            }
        }
        
        // e.g. counts {5, 9, 9, 0, 2} select index 1.
        int color_index=0;
        for (int i=0; i<MAX_COLOR_INDEX; i++) {
        	BeanLog.d(TAG, "calcImageColorHue() ColorCounter["+i+"]="+ColorCounter[i]);
            if (i==0) {
            	//只有一个值，必定是大的，直接赋值 
                color_index=0;
                pixer_tmp=ColorCounter[0];
            } else {
            	//只有比当前的值大，才修改，保证了相同时用最小index
                if (ColorCounter[i] > pixer_tmp) {
                    color_index=i;
                    pixer_tmp=ColorCounter[i];
                }
            }
        }

        BeanLog.d("theme", "calcImageColorHue() FocusIndex="+FocusIndex);
        BeanLog.d("theme", "calcImageColorHue() color_index="+color_index);
        BeanLog.d("theme", "calcImageColorHue() mMapFocusColorIndex.size()="+mMapFocusColorIndex.size());
        
        boolean bUpdated=false;
        // Only the first result for FocusIndex 0 changes the theme at once: the check runs before
        // the put below adds an entry for 0. Other indexes just record a value for changeTheme.
        if (FocusIndex == 0) {
        	Integer singer1 = mMapFocusColorIndex.get(0,-1);
            BeanLog.d("theme", "calcImageColorHue() ColorIndex="+singer1);
            if (singer1.intValue() < 0) {
                bUpdated=true;
            }
        }
        
        mMapFocusColorIndex.put(FocusIndex, color_index);
        
        if (bUpdated) {
            // Unlike changeTheme's broadcast, this one carries a focusupdate extra set to true.
            Intent intent = new Intent(BROADCAST_THEME_SWITCH);
            intent.putExtra("focusupdate", true);
            iColorTheme=color_index;
            BeanLog.d("theme", "calcImageColorHue() BROADCAST_THEME_SWITCH iColorTheme="+iColorTheme);
            ctx.sendBroadcast(intent);          
        }
    }
}
