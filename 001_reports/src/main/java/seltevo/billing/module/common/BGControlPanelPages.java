package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Pages of a list: first, previous, next, last and the page size. A change of page fires a property change
 * whose name starts with "to" (toFirst, toPrev, toNext, toLast, toSize); page indexes start at 1.
 */
public class BGControlPanelPages extends JPanel
{
    private final JLabel label = new JLabel();
    private final JComboBox<Integer> size = new JComboBox<Integer>(new Integer[]{25, 50, 100, 500});
    private int pageIndex = 1;
    private int pageCount = 0;

    /**
     * Builds the bar. Calling it a second time adds a second set of buttons and a second size
     * listener.
     */
    public void init()
    {
        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
        add(button("<<", "toFirst"));
        add(button("<", "toPrev"));
        add(label);
        add(button(">", "toNext"));
        add(button(">>", "toLast"));
        add(size);
        size.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A new page size moves every page boundary, so paging restarts at page 1.
                go("toSize", 1);
            }
        });
        showPage();
    }

    private JButton button(String text, final String command)
    {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // For example, on page 3 of 5, toPrev gives 2, toNext 4 and toLast 5. The clamp
                // keeps the index in 1..pageCount, and 1 when pageCount is 0.
                int index = "toFirst".equals(command) ? 1 : "toPrev".equals(command) ? pageIndex - 1
                    : "toNext".equals(command) ? pageIndex + 1 : pageCount;
                go(command, Math.max(1, Math.min(index, pageCount)));
            }
        });
        return button;
    }

    private void go(String command, int index)
    {
        int old = pageIndex;
        pageIndex = index;
        showPage();
        // The new value is -1 so the event fires even when the index is unchanged (for example
        // "<<" on page 1), because firePropertyChange skips equal values. Listeners read
        // getPageIndex.
        firePropertyChange(command, old, -1);
    }

    private void showPage()
    {
        label.setText(" " + pageIndex + " / " + pageCount + " ");
    }

    /**
     * The name of the list paged (ViewReportPanel gives its class); nothing is kept under it.
     */
    public void setKey(String key)
    {
    }

    /**
     * Only updates the label; no property change is fired.
     */
    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
        showPage();
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
        showPage();
    }

    public int getPageSize()
    {
        // Always one of 25, 50, 100 or 500.
        return (Integer)size.getSelectedItem();
    }
}
