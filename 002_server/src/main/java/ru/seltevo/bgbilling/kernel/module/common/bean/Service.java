package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * A service of a module (table service).
 */
public class Service {
    private int id;
    private String title;
    private int moduleId;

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

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }
}
