/*
 * A list-select panel of register categories. setData sends the RegisterCategoryList action to the
 * module named ru.seltevo.bgbilling.plugins.crm. When checkStatus accepts the reply, it fills the
 * list from the reply's list node. putParams puts getListValues() under paramName1, which the
 * two-argument constructor sets to "registerCategories".
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.util.Map;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class RFRegisterCategoryList extends BGControlPanelListSelect implements Params, SetData
{
    private String paramName1;

    public RFRegisterCategoryList(String paramName1, String desc, int mid)
    {
        this.paramName1 = paramName1;
        this.setBorder(new BGTitleBorder(" " + desc + " "));
    }

    public RFRegisterCategoryList(String desc, int mid)
    {
        this.paramName1 = "registerCategories";
        this.setBorder(new BGTitleBorder(" " + desc + " "));
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, getListValues());
    }

    @Override
    public void setData(ReportParams_Default d)
    {
        Request request = new Request();
        request.setModule("ru.seltevo.bgbilling.plugins.crm");
        request.setAction("RegisterCategoryList");
        Document doc = d.getDocument(request);
        // On a rejected reply the list keeps its previous entries, and putParams sends those.
        if (ClientUtils.checkStatus(doc))
            ClientUtils.buildList(this.getList(), XMLUtils.getNode(doc, "list"));
    }
}
