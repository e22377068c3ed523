package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

/**
 * An extension that a plugin declares for a point: the element of its plugin.xml.
 */
public class BGPlugInElement {
    /**
     * Typed Object; TaskCache casts it to BGPluginServer.
     */
    private final Object plugin;
    private final Element element;

    public BGPlugInElement(Object plugin, Element element) {
        this.plugin = plugin;
        this.element = element;
    }

    public Object getPlugin() {
        return plugin;
    }

    public Element getElement() {
        return element;
    }
}
