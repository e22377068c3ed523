/*
 * Keeps string settings in insertion order; subclasses fill the map, and the typed getters parse
 * values through Utils, returning the default when a key is missing or its value does not parse.
 */
package ru.seltevo.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * String key-value settings with typed reads.
 */
public class ParameterMap {
    /**
     * A LinkedHashMap, so entrySet and sub keep load order; putting an existing key again replaces
     * its value but keeps its first position.
     */
    protected final Map<String, String> data = new LinkedHashMap<String, String>();

    public String get(String key) {
        return data.get(key);
    }

    public String get(String key, String def) {
        String value = data.get(key);
        return value != null ? value : def;
    }

    public int getInt(String key, int def) {
        // Example: "12 " gives 12, while "abc" or an out-of-range number gives def.
        return Utils.parseInt(get(key), def);
    }

    public long getLong(String key, long def) {
        return Utils.parseLong(get(key), def);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = get(key);
        if (Utils.isBlankString(value)) {
            return def;
        }
        value = value.trim();
        // Only "1", "true" and "yes" (case-insensitive) are true; any other non-blank value, such
        // as "on", gives false rather than def.
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    /**
     * Keys that start with the prefix, with the prefix cut off.
     */
    public ParameterMap sub(String prefix) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                // Example: with prefix "db.", the key "db.url" becomes "url". An empty prefix
                // copies every entry.
                result.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        // The result is a copy, so changing it does not touch this map.
        return new DefaultParameterMap(result);
    }

    public Set<Map.Entry<String, String>> entrySet() {
        // A live view: removing through it changes this map.
        return data.entrySet();
    }

    public static class DefaultParameterMap extends ParameterMap {
        public DefaultParameterMap(Map<String, String> map) {
            data.putAll(map);
        }
    }
}
