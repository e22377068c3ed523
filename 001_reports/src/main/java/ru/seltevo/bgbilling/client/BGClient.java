package ru.seltevo.bgbilling.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.BGReportsPanel;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * The client: {@code BGClient url user password [mid]} logs in to the server at url and opens the main frame
 * with the Reports tab; mid is the id of the module named "reports" unless given.
 */
public class BGClient
{
    /**
     * Both stay null until start succeeds: openContract does nothing before then, and dialogs open
     * without a parent frame.
     */
    private static JFrame frame;
    private static JTabbedPane tabs;

    public static JFrame getFrame()
    {
        return frame;
    }

    public static JTabbedPane getTabs()
    {
        return tabs;
    }

    public static void main(final String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("BGClient url user password [mid]");
            return;
        }
        // The frame is built on the event dispatch thread, and main waits until start returns.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                start(args[0].replaceAll("/$", ""), args[1], args[2], args.length > 3 ? Utils.parseInt(args[3], -1) : -1);
            }
        });
    }

    /**
     * False when the server refuses the login; its text is shown in a dialog.
     */
    public static boolean start(String url, String user, String pswd, int mid)
    {
        // The server is set before any request. The UserList reply serves as the login check: a
        // refused login shows its text and returns before any frame exists.
        TransferManager.setServer(url, user, pswd);
        Request request = new Request();
        request.setModule("admin");
        request.setAction("UserList");
        if (!ClientUtils.checkStatus(TransferManager.getDocument(request)))
        {
            return false;
        }
        // The looked-up id is 0 when the module is not found, so this branch never passes a
        // negative id on.
        if (mid < 0)
        {
            mid = getReportsModuleId();
        }
        frame = new JFrame("Отчёты: " + user + "@" + url);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tabs = new JTabbedPane();
        frame.getContentPane().add(tabs, BorderLayout.CENTER);

        // init comes before setData, so the data is loaded for module "reports" with this mid.
        BGReportsPanel reports = new BGReportsPanel();
        reports.init("reports", mid);
        reports.setData();
        tabs.addTab("Отчёты", reports);

        frame.setSize(1100, 750);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return true;
    }

    /**
     * The id of the first row named "reports". It is 0 when the reply fails (checkStatus has shown
     * its dialog), has no row or has a non-numeric id.
     */
    private static int getReportsModuleId()
    {
        Request request = new Request();
        request.setModule("reports");
        request.setAction("GetListFromSql");
        request.setAttribute("sql", "SELECT id, title FROM module WHERE name='reports'");
        Document doc = TransferManager.getDocument(request);
        Element item = ClientUtils.checkStatus(doc) ? XMLUtils.selectElement(doc, "/data/items/item") : null;
        return item == null ? 0 : Utils.parseInt(item.getAttribute("id"), 0);
    }

    /**
     * The contract editor belongs to the contract module, which this client does not hold: the tab of the
     * contract only names it.
     */
    public static void openContract(int cid)
    {
        if (tabs == null)
        {
            return;
        }
        // The title is the tab's key: a second call with the same cid selects the existing tab
        // instead of adding one.
        String title = "Договор " + cid;
        int index = tabs.indexOfTab(title);
        if (index < 0)
        {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel("Договор id=" + cid + ": редактор договоров входит в модуль договоров", JLabel.CENTER));
            tabs.addTab(title, panel);
            // addTab appends, so the new tab is the last one.
            index = tabs.getTabCount() - 1;
        }
        tabs.setSelectedIndex(index);
    }
}
