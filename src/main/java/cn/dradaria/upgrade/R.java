package cn.dradaria.upgrade;

/** 自动生成的，不要手动更改 */
public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static int upgrade_download_notification_image = 2130837504;
    }
}
