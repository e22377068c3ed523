/*
 * Holds one entry of a check list: its text, shown through toString, a checked flag and named
 * attributes.
 */
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of a check list: its text, whether it is checked and named values ("id" is the value sent).
 */
public class ListItem
{
    private String text;
    private boolean checked;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public ListItem()
    {
        // Both shorter constructors give an unchecked item, and this one also gives it empty text.
        this("", false);
    }

    public ListItem(String text)
    {
        this(text, false);
    }

    public ListItem(String text, boolean checked)
    {
        this.text = text;
        this.checked = checked;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public boolean isChecked()
    {
        return checked;
    }

    /**
     * The flag is a plain field and nothing is notified of the change, so a list that shows the
     * item must be repainted to show it.
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public void setAttribute(String name, Object value)
    {
        // A later value under the same name replaces the earlier one; getAttribute gives null for
        // a name that was never set.
        attributes.put(name, value);
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
