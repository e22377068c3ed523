package ru.seltevo.common.client;

import java.util.List;

import javax.swing.JComboBox;

/**
 * A combo box of beans of one type, shown by their toString.
 */
public class BGUComboBox<T> extends JComboBox<T>
{
    private final Class<T> type;

    public BGUComboBox(Class<T> type)
    {
        this.type = type;
    }

    public Class<T> getType()
    {
        return type;
    }

    public void setData(List<T> list)
    {
        removeAllItems();
        if (list != null)
        {
            for (T item : list)
            {
                addItem(item);
            }
        }
    }
}
