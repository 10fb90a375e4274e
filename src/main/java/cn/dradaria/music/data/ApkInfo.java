/*
 * Mutable holder for an app package's details: two names, a version kept both as a display string
 * and as an integer code, a content text and a size held as text. Each field has its own getter
 * and setter that read or write it directly. Nothing checks or converts values on the way in or
 * out.
 */
package cn.dradaria.music.data;

public final class ApkInfo {

    private String appName;
    private String apkName;
    private String verName;
    private int verCode;
    private String content;
    private String appSize;

    public final String getAppName() {
        return appName;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final String getApkName() {
        return apkName;
    }

    public final void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public final String getVerName() {
        return verName;
    }

    public final void setVerName(String verName) {
        this.verName = verName;
    }

    /**
     * Returns 0 until set; the String getters return null until set.
     */
    public final int getVerCode() {
        return verCode;
    }

    public final void setVerCode(int verCode) {
        this.verCode = verCode;
    }

    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getAppSize() {
        return appSize;
    }

    public final void setAppSize(String appSize) {
        this.appSize = appSize;
    }

}
