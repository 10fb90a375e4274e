/*
 * Plain data holder for one version-check reply. CheckResultParser creates one per response and
 * copies each JSON key into the field with the same underscored name. A key missing from the reply
 * leaves its field at the Java default of false, 0 or null. Nothing here checks the fields or
 * relates them to each other; callers read them through the getters.
 */
package cn.dradaria.upgrade.model;

public class CheckResult {
    /**
     * Read from the "updated" key; stays false when the reply leaves it out.
     */
    private boolean updated;

    private String upload_time;

    private String version;

    /**
     * Both version codes default to 0 when their keys are missing, so a 0 here cannot be told
     * apart from an absent value.
     */
    private int from_version_code;

    private int to_version_code;

    private String reason;

    private String apk_url;

    private String patch_url;

    private String history;

    private int code;

    /**
     * checksum and checksum_new are stored as the strings received; nothing in this class compares
     * them with a computed digest.
     */
    private String checksum;

    private String checksum_new;

    private String update_uid;

    /**
     * CheckResultParser reads no key for this flag, so it stays false unless setForce is called.
     */
    private boolean isForce;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public String getUpload_time() {
        return upload_time;
    }

    public void setUpload_time(String upload_time) {
        this.upload_time = upload_time;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getApk_url() {
        return apk_url;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }

    public String getPatch_url() {
        return patch_url;
    }

    public void setPatch_url(String patch_url) {
        this.patch_url = patch_url;
    }

    public int getFrom_version_code() {
        return from_version_code;
    }

    public void setFrom_version_code(int from_version_code) {
        this.from_version_code = from_version_code;
    }

    public int getTo_version_code() {
        return to_version_code;
    }

    public void setTo_version_code(int to_version_code) {
        this.to_version_code = to_version_code;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum_new() {
        return checksum_new;
    }

    public void setChecksum_new(String checksum_new) {
        this.checksum_new = checksum_new;
    }

    public String getUpdate_uid() {
        return update_uid;
    }

    public void setUpdate_uid(String update_uid) {
        this.update_uid = update_uid;
    }

    public boolean isForce() {
        return isForce;
    }

    public void setForce(boolean isForce) {
        this.isForce = isForce;
    }

}
