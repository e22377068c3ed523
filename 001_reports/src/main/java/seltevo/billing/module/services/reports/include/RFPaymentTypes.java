/*
 * A check tree of payment types whose checked codes are put under paramName1, which is
 * "paymentTypes" for the two-argument constructor. setData requests the admin module's
 * ListDirectory action with mode 1. When the reply passes checkStatus, it builds the tree from the
 * reply's directory nodes. Before that, the tree shows what setDefaultTree set up with the label
 * "Все типы".
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class RFPaymentTypes extends JPanel implements Params, SetData
{
    private String paramName1;
    private ModTreeNode treeTopNode;
    private CheckTree tree;

    public RFPaymentTypes(String paramName1, String desc, int mid)
    {
        this.treeTopNode = new ModTreeNode();
        this.tree = new CheckTree(this.treeTopNode);
        setLayout(new GridBagLayout());
        this.paramName1 = paramName1;
        this.setBorder(new BGTitleBorder(" " + desc + " "));
        // The scroll pane has weight 1 in both directions and fills BOTH, so the tree takes all
        // the panel's extra space.
        add(new JScrollPane(this.tree), new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.tree.setDefaultTree("Все типы");
    }

    public RFPaymentTypes(String desc, int mid)
    {
        this("paymentTypes", desc, mid);
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, this.tree.getCodes(true));
    }

    @Override
    public void setData(ReportParams_Default d)
    {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("ListDirectory");
        request.setAttribute("mode", 1);
        Document doc = d.getDocument(request);
        if (ClientUtils.checkStatus(doc))
            this.tree.setTreeFromDocument(doc, "//directory");
    }
}
