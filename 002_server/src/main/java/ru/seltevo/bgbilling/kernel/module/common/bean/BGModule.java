/*
 * Mutable bean for one module instance, filled by ModuleManager.getModules from a module row
 * joined by name with installed_modules.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * A module instance (table module) and the installed module it runs.
 */
public class BGModule {
    private int id;
    private String name;
    private String title;
    /**
     * Stays null when no installed_modules row has the instance's name, because the join is a LEFT
     * JOIN.
     */
    private BGInstalledModule installedModule;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BGInstalledModule getInstalledModule() {
        return installedModule;
    }

    public void setInstalledModule(BGInstalledModule installedModule) {
        this.installedModule = installedModule;
    }
}
