/*
 * Shows ListItem beans in a list whose renderer draws each one as a check box, so the checked
 * state lives in the items and not in the list selection. A mouse click flips the clicked item's
 * flag and repaints, and getListValues joins the id attributes of the checked items. Callers fill
 * the list through getList.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * A list of items with check boxes: a click checks or unchecks an item, the values are the
 * ids of the checked items.
 */
public class BGControlPanelListSelect extends BGPanel
{
    private final JList<ListItem> list = new JList<ListItem>(new DefaultListModel<ListItem>());

    public BGControlPanelListSelect()
    {
        // Eight visible rows unless a count is given.
        this(8);
    }

    public BGControlPanelListSelect(int rows)
    {
        setLayout(new BorderLayout());
        list.setVisibleRowCount(rows);
        list.setCellRenderer(new ListCellRenderer<ListItem>()
        {
            // One check box is reused for every cell; each call sets its text, state and colours
            // afresh, so nothing carries over from the previous cell.
            private final JCheckBox box = new JCheckBox();

            @Override
            public Component getListCellRendererComponent(JList<? extends ListItem> l, ListItem value, int index, boolean isSelected, boolean cellHasFocus)
            {
                box.setText(value == null ? "" : value.getText());
                box.setSelected(value != null && value.isChecked());
                box.setBackground(isSelected ? l.getSelectionBackground() : l.getBackground());
                box.setForeground(isSelected ? l.getSelectionForeground() : l.getForeground());
                return box;
            }
        });
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // locationToIndex gives the nearest row even for a click below the last item, so
                // such a click toggles the last item; it gives -1 only for an empty list.
                toggle(list.locationToIndex(e.getPoint()));
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    private void toggle(int index)
    {
        if (index >= 0)
        {
            ListItem item = list.getModel().getElementAt(index);
            // The model fires no event when the flag changes, so the repaint is what shows the new
            // check mark.
            item.setChecked(!item.isChecked());
            list.repaint();
        }
    }

    public JList<ListItem> getList()
    {
        return list;
    }

    /**
     * The "id" values of the checked items, comma separated; "" when none is checked.
     */
    public String getListValues()
    {
        StringBuilder result = new StringBuilder();
        ListModel<ListItem> model = list.getModel();
        for (int i = 0; i < model.getSize(); i++)
        {
            ListItem item = model.getElementAt(i);
            if (item.isChecked())
            {
                // With the items of ids 3 and 7 checked the result is "3,7"; a comma goes before
                // every id but the first.
                result.append(result.length() > 0 ? "," : "").append(item.getAttribute("id"));
            }
        }
        return result.toString();
    }

    public String getValue()
    {
        return getListValues();
    }
}
