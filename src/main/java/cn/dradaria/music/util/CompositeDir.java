package cn.dradaria.music.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A folder in a tree of folders that starts at the path the root was made with.
 */
public class CompositeDir {
    private final File mFile;
    private final CompositeDir mParent;
    private final ArrayList<CompositeDir> mChildren = new ArrayList<CompositeDir>();

    public CompositeDir(String path) {
        this(new File(path), null);
    }

    private CompositeDir(File file, CompositeDir parent) {
        mFile = file;
        mParent = parent;
    }

    public boolean isFileExist() {
        return mFile.isDirectory();
    }

    /**
     * Null for the root.
     */
    public CompositeDir getParent() {
        return mParent;
    }

    /**
     * Loads the folders in this one, hidden ones left out, sorted by name.
     */
    public ArrayList<CompositeDir> listChild() {
        mChildren.clear();
        File[] files = mFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    mChildren.add(new CompositeDir(file, this));
                }
            }
        }
        Collections.sort(mChildren, new Comparator<CompositeDir>() {
            @Override
            public int compare(CompositeDir a, CompositeDir b) {
                return a.mFile.getName().compareToIgnoreCase(b.mFile.getName());
            }
        });
        return mChildren;
    }
}
