/*
 * A File whose reported name can be replaced by a display name without changing its path.
 */
package cn.dradaria.music.data;

import android.text.TextUtils;

import java.io.File;

public class FileInfo extends File {

    private String mDisPlayName;

    public FileInfo(String pathname) {
        super(pathname);
    }

    public void setDisPlayName(String name) {
        mDisPlayName = name;
    }

    @Override
    public String getName() {
        // A null or empty display name falls back to File's own name, the last path segment.
        return TextUtils.isEmpty(mDisPlayName) ? super.getName() : mDisPlayName;
    }

}
