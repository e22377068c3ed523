package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * A panel of a module's context whose components jbInit builds once, when the panel is first shown in a
 * window (after the subclass's fields are set).
 */
public class BGUPanel extends AbstractBGUPanel
{
    private ClientContext context;
    private boolean built;

    public BGUPanel()
    {
        this(new BorderLayout(), null);
    }

    public BGUPanel(LayoutManager layout, ClientContext context)
    {
        setLayout(layout);
        this.context = context;
    }

    protected void jbInit() throws Exception
    {
    }

    /**
     * jbInit runs only on the first addNotify. Removing and re-adding the panel does not rebuild
     * it. built is set before the call, so a failing jbInit is reported once and not retried.
     */
    @Override
    public void addNotify()
    {
        if (!built)
        {
            built = true;
            try
            {
                jbInit();
            }
            catch (Exception e)
            {
                getContext().processException(e);
            }
        }
        super.addNotify();
    }

    /**
     * A panel made without a context gets one with module id 0.
     */
    public ClientContext getContext()
    {
        if (context == null)
        {
            context = new ClientContext(null, 0, -1, "");
        }
        return context;
    }
}
