package seltevo.billing.module.common;

import seltevo.billing.module.admin.TransferManager;

import javax.swing.JPanel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * A panel of a module: it knows its module and module id and calls the server through the client's login.
 */
public class BGPanel extends JPanel
{
    protected String module;
    protected int mid;
    private ClientContext context;

    public void init(String module, int mid)
    {
        this.module = module;
        this.mid = mid;
        // Reset so the next getContext call builds a context for the new module and mid.
        context = null;
    }

    /**
     * Loads the panel's data from the server; nothing here.
     */
    public void setData()
    {
    }

    public Document getDocument(Request request)
    {
        return TransferManager.getDocument(request);
    }

    public int getModuleId()
    {
        return mid;
    }

    public ClientContext getContext()
    {
        // Built on the first call from module and mid as they are then; init clears it.
        if (context == null)
        {
            context = new ClientContext(module, mid, -1, "");
        }
        return context;
    }

    public void openContract(int cid)
    {
        BGClient.openContract(cid);
    }
}
