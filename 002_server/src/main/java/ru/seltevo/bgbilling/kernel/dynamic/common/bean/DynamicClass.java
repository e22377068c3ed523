package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * A class or a resource of the dynamic code store. A resource is named {@code <package>.<name>:<ext>}
 * (e.g. {@code custom.reports.custom_list:rep.xml}), a class by its full name.
 */
public class DynamicClass {
    private final String className;

    public DynamicClass(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * "rep.xml" for {@code custom.reports.custom_list:rep.xml}, null for a class.
     */
    public String getResourceExt() {
        // Only the first colon splits, so everything after it is the extension.
        int pos = className.indexOf(':');
        return pos < 0 ? null : className.substring(pos + 1);
    }

    private String getName() {
        int pos = className.indexOf(':');
        return pos < 0 ? className : className.substring(0, pos);
    }

    /**
     * "custom_list" for {@code custom.reports.custom_list:rep.xml}.
     */
    public String getResourceSimpleName() {
        String name = getName();
        // Without a dot the whole name is returned, because lastIndexOf gives -1. A class a.b.C
        // gives C.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * "custom.reports" for {@code custom.reports.custom_list:rep.xml}.
     */
    public String getResourcePackageName() {
        String name = getName();
        int pos = name.lastIndexOf('.');
        // Gives an empty string, not null, for a name with no dot.
        return pos < 0 ? "" : name.substring(0, pos);
    }
}
