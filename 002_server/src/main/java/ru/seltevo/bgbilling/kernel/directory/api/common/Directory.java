package ru.seltevo.bgbilling.kernel.directory.api.common;

import ru.seltevo.bgbilling.common.BGException;

/**
 * A directory of items by id.
 */
public interface Directory<T> {
    /**
     * The item, or null when there is none with that id.
     */
    T get(int id) throws BGException;
}
