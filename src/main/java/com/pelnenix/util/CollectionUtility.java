package com.pelnenix.util;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtility {

    private CollectionUtility() {
    }

    /**
     * Returns a new collection with the elements of the given one that the predicate accepts, in
     * their order. A null collection gives null.
     */
    public static <T> Collection<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
        if (collection == null) {
            return null;
        }
        Collection<T> result = new ArrayList<>();
        for (T item : collection) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
