/*
 * Carries one object parameter's id and title, filled by ParamManager from rows of object_param of
 * one type.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * A parameter of contract objects (table object_param).
 */
public class ObjectParam {
    private int id;
    private String title;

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
}
