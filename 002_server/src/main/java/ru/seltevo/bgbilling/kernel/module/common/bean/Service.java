package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A service of a module (table service).
 */
public class Service extends IdTitle {
    /**
     * The mid column of table service for this row.
     */
    private int moduleId;

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }
}
