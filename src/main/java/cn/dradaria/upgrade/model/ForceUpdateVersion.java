package cn.dradaria.upgrade.model;

/**
 * One entry of the server's force-upgrade list: an installed version that must update.
 */
public class ForceUpdateVersion {
    private int mVersionCode;

    private String mVersionName;

    private String mReleaseNote;

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public void setReleaseNote(String releaseNote) {
        mReleaseNote = releaseNote;
    }
}
