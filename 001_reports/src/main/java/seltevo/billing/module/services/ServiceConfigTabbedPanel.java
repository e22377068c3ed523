package seltevo.billing.module.services;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.BGClient;

/**
 * A tab of a module's service: a panel that also takes binary replies.
 */
public class ServiceConfigTabbedPanel extends BGPanel
{
    /**
     * The raw reply; a failed call's text is shown in a dialog and the source is an error one. No request (the
     * panel refused its parameters) gives no source.
     */
    public TransferData.HTTPDataSource getDataSource(Request request)
    {
        // Callers must check for null before isError.
        if (request == null)
        {
            return null;
        }
        TransferData.HTTPDataSource source = TransferManager.getDataSource(request);
        if (source.isError())
        {
            // The dialog is modal and blocks until closed. The error source is still returned, so
            // callers check isError.
            JOptionPane.showMessageDialog(BGClient.getFrame(), source.getErrorText(), "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
        return source;
    }
}
