package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * A device of the inventory: T its type, D the devices below it (children null for a leaf).
 */
public class Device<T extends DeviceType, D extends Device<?, ?>> extends IdTitle {
    /**
     * Stored as passed, not copied, so later changes to the caller's list show here. Null for a
     * leaf.
     */
    private List<D> children;

    public List<D> getChildren() {
        return children;
    }

    public void setChildren(List<D> children) {
        this.children = children;
    }
}
