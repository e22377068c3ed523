/*
 * Holds an id and a title; toString returns the title alone, so an object whose title is null
 * prints as null.
 */
package ru.seltevo.common.model;

public class IdTitle implements java.io.Serializable {
    private int id;
    private String title;

    public IdTitle() {
    }

    public IdTitle(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
