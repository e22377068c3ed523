/*
 * Builds one plugin's runtime view at construction. Settings come from the config text. From the
 * plugin.xml under the server package on the classpath it builds a map of point interface name to
 * implementation instance, the extension elements by point name, and resource strings by key.
 * Implementations come from a no-argument constructor and are cached in a static map by class
 * name, so a reload or a second plugin naming the same class reuses the object. A missing
 * plugin.xml leaves all maps empty, and an error is logged, keeping whatever was read before it.
 */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.XMLUtils;

/**
 * A running plugin: an enabled installed_modules row of type plugin, its plugin_config settings and the
 * plugin.xml of its server package, which names its invokeable points
 * ({@code <invokeable point="interface" class="implementation"/>}) and its extensions
 * ({@code <extension point="name">...</extension>}).
 */
public class BGPluginServer {
    private static final Logger log = Logger.getLogger(BGPluginServer.class);
    /** one instance of each point class, kept over reloads, so that a plugin's points share its state */
    private static final Map<String, Object> instances = new ConcurrentHashMap<String, Object>();

    private final BGInstalledModule module;
    private final Preferences setup;
    private final Map<String, Object> points = new HashMap<String, Object>();
    private final Map<String, List<BGPlugInElement>> extensions = new HashMap<String, List<BGPlugInElement>>();
    private final Map<String, String> resources = new HashMap<String, String>();

    public BGPluginServer(BGInstalledModule module, String config) {
        this.module = module;
        this.setup = new ModuleSetup(config);
        // String.valueOf turns a null package into the text "null"; package a.b.c gives
        // /a/b/c/plugin.xml, an absolute classpath resource.
        String path = "/" + String.valueOf(module.getPackageServer()).replace('.', '/') + "/plugin.xml";
        try (InputStream in = BGPluginServer.class.getResourceAsStream(path)) {
            if (in != null) {
                Document doc = XMLUtils.parseDocument(in);
                for (Element e : XMLUtils.selectElements(doc, "/plugin/invokeable")) {
                    // The cache is keyed by implementation class name, not by plugin, so the same
                    // class named twice gets one shared object.
                    Object point = instances.get(e.getAttribute("class"));
                    if (point == null) {
                        point = Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
                        instances.put(e.getAttribute("class"), point);
                    }
                    // Keyed by the point attribute, which getInvokeablePoint matches against
                    // Class.getName(), so it must be the fully qualified interface name.
                    points.put(e.getAttribute("point"), point);
                }
                for (Element e : XMLUtils.selectElements(doc, "/plugin/extension")) {
                    // Several extensions for the same point keep their document order.
                    extensions.computeIfAbsent(e.getAttribute("point"), k -> new ArrayList<BGPlugInElement>())
                        .add(new BGPlugInElement(this, e));
                }
                for (Element e : XMLUtils.selectElements(doc, "/plugin/resource")) {
                    // A repeated key keeps the last text.
                    resources.put(e.getAttribute("key"), e.getTextContent());
                }
            }
        } catch (Exception e) {
            log.error("Can't read " + path, e);
        }
    }

    /**
     * The plugin's id: its installed module name, the prefix of its reports.
     */
    public String getId() {
        return module.getName();
    }

    public String getName() {
        return module.getTitle();
    }

    public BGInstalledModule getInstalledModule() {
        return module;
    }

    public Preferences getSetup() {
        return setup;
    }

    public String getResourceString(String key) {
        // An unknown key returns the key itself, e.g. a missing "title" gives "title".
        return resources.getOrDefault(key, key);
    }

    public Object getInvokeablePoint(Class<?> type) {
        return points.get(type.getName());
    }

    /**
     * An unknown point gives a fresh empty list, so adding to the result never changes the
     * plugin's map.
     */
    List<BGPlugInElement> getExtensions(String point) {
        return extensions.getOrDefault(point, new ArrayList<BGPlugInElement>());
    }
}
