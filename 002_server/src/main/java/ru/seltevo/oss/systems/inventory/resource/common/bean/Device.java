package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

/**
 * A device of the inventory: T its type, D the devices below it (children null for a leaf).
 */
public class Device<T extends DeviceType, D extends Device<?, ?>> {
    private int id;
    private String title;
    private List<D> children;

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

    public List<D> getChildren() {
        return children;
    }

    public void setChildren(List<D> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return title;
    }
}
