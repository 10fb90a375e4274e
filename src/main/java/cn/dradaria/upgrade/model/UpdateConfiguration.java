/*
 * Settings for the update flow. The outer class exposes only getters, and its private fields are
 * written only by Builder.getConfiguration, which the nested class can reach. Callers fill a
 * Builder through chained setters, then pass it to the static getConfiguration to get a separate
 * snapshot. Later changes to the builder do not affect configurations already made.
 */
package cn.dradaria.upgrade.model;

public class UpdateConfiguration {

    private boolean slientInstaller;

    private boolean allowMobileNetwork;

    private boolean slientDownload;

    private boolean showNotification;

    private boolean incrementUpdateDefault;

    /**
     * Taken from the builder as supplied; nothing here reads the installed package to fill it.
     */
    private int versionCode;

    private String appName;

    private String packageName;

    private int iconId;

    private String notificationTitle;

    public int getIconId() {
        return iconId;
    }

    public int getVersioncode() {
        return versionCode;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSlientDownload() {
        return slientDownload;
    }

    public boolean isSlientInstaller() {
        return slientInstaller;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isAllowMobileNetwork() {
        return allowMobileNetwork;
    }

    public boolean isIncrementUpdateDefault() {
        return incrementUpdateDefault;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    /**
     * Fields are public and can also be set directly, and each setter returns this so calls chain.
     * Unset fields default to false, 0 or null, except notification and increment update, which
     * start true.
     */
    public static class Builder {
        public boolean mSlientInstall = false;

        public boolean mSlientDownload = false;

        public boolean mShowNotification = true;

        public boolean mIncrementUpdateDefault = true;

        /**
         * Has no explicit default, so mobile-network use is off unless it is enabled.
         */
        public boolean mAllowMobileNetwork;

        /**
         * Stays 0 when setVersionCode is never called.
         */
        public int mVersionCode;

        public String mAppName;

        public String mPackageName;

        public int mIconId;

        public String mNotificationTitle;

        public Builder setSlientInstall(boolean slientInstall) {
            mSlientInstall = slientInstall;
            return this;
        }

        public Builder setShowNotification(boolean showNotification) {
            mShowNotification = showNotification;
            return this;
        }

        public Builder setSlientDownload(boolean slientDownload) {
            mSlientDownload = slientDownload;
            return this;
        }

        public Builder setPackageName(String packageName) {
            mPackageName = packageName;
            return this;
        }

        public Builder setAppName(String appName) {
            mAppName = appName;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            mVersionCode = versionCode;
            return this;
        }

        public Builder setIcon(int iconId) {
            mIconId = iconId;
            return this;
        }

        public Builder setAllowMobileNetwork(boolean allowMobileNetwork) {
            mAllowMobileNetwork = allowMobileNetwork;
            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            mNotificationTitle = notificationTitle;
            return this;
        }

        public Builder setIncrementUpdateDefault(boolean incrementUpdateDefault) {
            mIncrementUpdateDefault = incrementUpdateDefault;
            return this;
        }

        /**
         * Static rather than an instance build(); each call returns a new configuration, so one
         * builder can produce several.
         */
        public static UpdateConfiguration getConfiguration(Builder builder) {
            UpdateConfiguration configuration = new UpdateConfiguration();
            configuration.slientInstaller = builder.mSlientInstall;
            configuration.slientDownload = builder.mSlientDownload;
            // Silent download overrides the notification flag. Show true with silent false gives
            // true, show true with silent true gives false, and show false always gives false.
            configuration.showNotification = builder.mShowNotification && !builder.mSlientDownload;
            configuration.packageName = builder.mPackageName;
            configuration.appName = builder.mAppName;
            configuration.versionCode = builder.mVersionCode;
            configuration.iconId = builder.mIconId;
            configuration.allowMobileNetwork = builder.mAllowMobileNetwork;
            configuration.notificationTitle = builder.mNotificationTitle;
            configuration.incrementUpdateDefault = builder.mIncrementUpdateDefault;
            return configuration;
        }

    }

}
