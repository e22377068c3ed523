package seltevo.billing.module.common;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box whose separators are headings that can't be selected.
 */
public class BGComboBox<E> extends JComboBox<E>
{
    /**
     * A heading between groups of items.
     */
    public static class Separator extends ComboBoxItem
    {
        public Separator(String title)
        {
            super(null, title);
        }
    }

    /**
     * A separator is never selected: a step of the arrow keys onto one goes on to the next item the same way, any
     * other choice of one is ignored (no event).
     */
    @Override
    public void setSelectedItem(Object item)
    {
        // step is the distance from the current selection. For example, with item 2 selected, the
        // down arrow onto a separator at 3 gives step 1 and moves on to 4. A click on it from 0
        // gives step 3 and is ignored. Stepping past either end finds null and changes nothing.
        int index = ((DefaultComboBoxModel<?>) getModel()).getIndexOf(item), step = index - getSelectedIndex();
        Object next = item;
        while (next instanceof Separator && Math.abs(step) == 1)
        {
            next = getItemAt(index += step);
        }
        if (!(next instanceof Separator) && (next != null || item == null))
        {
            super.setSelectedItem(next);
        }
    }
}
