/*
 * Charge-type filter built on a check tree filled from the admin directory list; putParams stores
 * the tree's getCodes(true) result under a single parameter name.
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

public class RFChargeTypes extends JPanel implements Params, SetData
{
    private String paramName1;
    private ModTreeNode treeTopNode = new ModTreeNode();
    /**
     * The tree shows a default root labelled "Все типы" until setData replaces it with the
     * directory contents.
     */
    private CheckTree tree = new CheckTree(treeTopNode);
    
    /**
     * paramName1 - имя параметра
     * desc - заголовок поля
     */
    public RFChargeTypes(String paramName1, String desc, int mid)
    {
        super();
        
        setLayout(new GridBagLayout());
        
        this.paramName1 = paramName1;
        
        setBorder(new BGTitleBorder(" "+desc+" "));
        
        this.add(new JScrollPane(tree), new GridBagConstraints(
                0,0,1,1, 1,1,
                GridBagConstraints.CENTER,GridBagConstraints.BOTH,
                new Insets(0,5,5,5),
                0,0));        
        
        tree.setDefaultTree("Все типы");
    }
    
    /**
     * Uses the fixed key chargeTypes and sets only the border; no layout is set and the tree is
     * not placed in the panel, while putParams and setData still work on the tree.
     */
    public RFChargeTypes(String desc, int mid)
    {
        super();
        
        this.paramName1 = "chargeTypes";
        
        setBorder(new BGTitleBorder(" "+desc+" "));        
    }    

    public void putParams(Map<String, Object> params)
    {
        params.put(paramName1, tree.getCodes(true));
    }

    public void setData(ReportParams_Default d)
    {
        Request request = new Request();

        request.setModule("admin");
        request.setAction("ListDirectory");
        // Uses mode 0 of ListDirectory. The tree is rebuilt from every directory element found
        // anywhere in the reply, and it stays as it is when the status check fails.
        request.setAttribute("mode", 0);

        Document doc = d.getDocument(request);

        if (ClientUtils.checkStatus(doc))
        {
            tree.setTreeFromDocument(doc, "//directory");
        }
    }
}
