/*
 * A check tree of modules and services whose checked codes go under paramName1. setData asks the
 * reports module, addressed by the stored mid, for GetModulesAndServicesTree, passing the
 * serialized node content given to the constructor. When checkStatus accepts the reply, it builds
 * the tree from the reply's modules nodes. The request goes through TransferManager rather than
 * through the ReportParams_Default argument. Until setData succeeds, the tree shows what
 * setDefaultTree set up with the label "Все модули".
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.admin.TransferManager;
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

public class RFModule extends JPanel implements Params, SetData
{
    private String paramName1;
    private ModTreeNode treeTopNode;
    private CheckTree tree;
    private String nodeContent;
    /**
     * Starts at -1 and is always overwritten by the constructor.
     */
    private int mid = -1;

    public RFModule(int mid, String name, String title, String serializedNodeContent)
    {
        this.treeTopNode = new ModTreeNode();
        this.tree = new CheckTree(this.treeTopNode);
        setLayout(new GridBagLayout());
        // The name argument, not title, is used as the report parameter key.
        this.paramName1 = name;
        this.setBorder(new BGTitleBorder(title));
        add(new JScrollPane(this.tree), new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.tree.setDefaultTree("Все модули");
        nodeContent = serializedNodeContent;
        this.mid = mid;
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, this.tree.getCodes(true));
    }

    /**
     * ФОрмирование услуг и модулей
     *
     * @param d
     */
    @Override
    public void setData(ReportParams_Default d)
    {
        Request request = new Request();
        request.setModule("reports");
        request.setModuleId(mid);
        request.setAction("GetModulesAndServicesTree");
        // The serialized node content is passed to the server unchanged.
        request.setAttribute("nodeContent", nodeContent);
        Document doc = TransferManager.getDocument(request);
        // On a rejected reply the tree keeps its current content.
        if (ClientUtils.checkStatus(doc))
            this.tree.setTreeFromDocument(doc, "//modules");
    }
}
