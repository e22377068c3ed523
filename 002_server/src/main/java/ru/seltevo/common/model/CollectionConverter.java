package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns each element of a collection into another object.
 */
public abstract class CollectionConverter<S, T> {
    protected abstract T convert(S source);

    public List<T> getList(Collection<S> source) {
        // Keeps the source's iteration order. A null collection throws.
        List<T> result = new ArrayList<T>(source.size());
        for (S s : source) {
            result.add(convert(s));
        }
        return result;
    }
}
