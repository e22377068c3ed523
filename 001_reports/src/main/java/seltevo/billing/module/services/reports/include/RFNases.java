/*
 * A list-select panel filled from the call module's NASList action for the stored mid value, using
 * the reply's nas_list node when checkStatus accepts it. putParams sends getListValues() under
 * paramName1, which the two-argument constructor sets to "nases".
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

public class RFNases extends BGControlPanelListSelect implements Params, SetData
{
    private String paramName1;
    private int mid;

    public RFNases(String paramName1, String desc, int mid)
    {
        this.paramName1 = paramName1;
        this.setBorder(new BGTitleBorder(" " + desc + " "));
        this.mid = mid;
    }

    public RFNases(String desc, int mid)
    {
        this.paramName1 = "nases";
        this.setBorder(new BGTitleBorder(" " + desc + " "));
        this.mid = mid;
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
        request.setModule("call");
        request.setAction("NASList");
        request.setAttribute("mid", mid);
        Document doc = d.getDocument(request);
        // If checkStatus rejects the reply the list is not rebuilt and keeps its previous entries.
        if (ClientUtils.checkStatus(doc))
            ClientUtils.buildList(this.getList(), XMLUtils.getNode(doc, "nas_list"));
    }
}
