package ru.seltevo.common.model;

/**
 * An item of a list: an id and a title.
 */
public interface ListItem {
    int getId();

    String getTitle();
}
