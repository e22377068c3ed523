package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box whose separators are shown as headings and can't be selected.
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

    public BGComboBox()
    {
        setModel(new DefaultComboBoxModel<E>()
        {
            @Override
            public void setSelectedItem(Object item)
            {
                if (!(item instanceof Separator))
                {
                    super.setSelectedItem(item);
                }
            }
        });
        setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                boolean separator = value instanceof Separator;
                Component c = super.getListCellRendererComponent(list, value, index, isSelected && !separator, cellHasFocus && !separator);
                if (separator)
                {
                    c.setFont(c.getFont().deriveFont(Font.BOLD));
                    c.setEnabled(false);
                }
                return c;
            }
        });
    }
}
