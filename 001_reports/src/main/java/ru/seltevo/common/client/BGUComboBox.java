package ru.seltevo.common.client;

import java.util.List;

import javax.swing.JComboBox;

/**
 * A combo box of beans of one type, shown by their toString.
 */
public class BGUComboBox<T> extends JComboBox<T>
{
    public BGUComboBox(Class<T> type)
    {
    }

    /**
     * All items are replaced. A null list leaves the box empty.
     */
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
