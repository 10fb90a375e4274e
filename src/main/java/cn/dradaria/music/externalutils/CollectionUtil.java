package cn.dradaria.music.externalutils;

import java.util.Collection;

public class CollectionUtil {

    /**
     * null and empty collections are empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
