/*
 * Pairs the object of a combo box entry with the title the combo shows through toString, plus
 * named values attached to the entry.
 */
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of a combo box: its object, its title (shown) and named values.
 */
public class ComboBoxItem
{
    private final Object object;
    private final String title;
    /**
     * Holds one value per key: a later put replaces the earlier value, and get gives null for a
     * key that was never put.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    public ComboBoxItem(Object object, String title)
    {
        this.object = object;
        this.title = title;
    }

    public Object getObject()
    {
        return object;
    }

    public void put(String key, Object value)
    {
        values.put(key, value);
    }

    public Object get(String key)
    {
        return values.get(key);
    }

    @Override
    public String toString()
    {
        return title;
    }
}
