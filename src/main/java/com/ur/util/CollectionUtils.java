package com.ur.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The elements of the collection that are of the given type, in its order.
     */
    public static <T> List<T> filter(Collection<?> collection, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Object each : collection) {
            if (type.isInstance(each))
                result.add(type.cast(each));
        }
        return result;
    }
}
