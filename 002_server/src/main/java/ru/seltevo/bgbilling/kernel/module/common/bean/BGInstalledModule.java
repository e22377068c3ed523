/*
 * Mutable bean holding one installed_modules row, filled column by column by ModuleManager's row
 * mapper and read by the plugin manager and BGModule.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * An installed module or plugin (table installed_modules).
 */
public class BGInstalledModule {
    private int id;
    private String name;
    private String title;
    private String version;
    /**
     * Matched as exact text against the filter of ModuleManager.getInstalledModules, such as
     * "plugin".
     */
    private String type;
    /**
     * BGPluginManagerServer.init builds running plugins only from rows where this is true; a NULL
     * column reads as false.
     */
    private boolean enabled;
    /**
     * Dotted server package; BGPluginServer turns it into the classpath folder of plugin.xml, e.g.
     * a.b becomes /a/b/plugin.xml.
     */
    private String packageServer;
    private String packageClient;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPackageServer() {
        return packageServer;
    }

    public void setPackageServer(String packageServer) {
        this.packageServer = packageServer;
    }

    public String getPackageClient() {
        return packageClient;
    }

    public void setPackageClient(String packageClient) {
        this.packageClient = packageClient;
    }
}
