/*
 * A list-select panel of dealers. setData sends CardReportInfo to the card module with the mid
 * value and key "cardReport". When checkStatus accepts the reply, it fills the list from the
 * reply's dealers node. putParams puts getListValues() under paramName1, which the two-argument
 * constructor sets to "dealers".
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

public class RFDealers extends BGControlPanelListSelect implements Params, SetData
{
    private String paramName1;
    private int mid;

    public RFDealers(String paramName1, String desc, int mid)
    {
        this.paramName1 = paramName1;
        this.setBorder(new BGTitleBorder(" " + desc + " "));
        this.mid = mid;
    }

    public RFDealers(String desc, int mid)
    {
        this.paramName1 = "dealers";
        this.setBorder(new BGTitleBorder(" " + desc + " "));
        this.mid = mid;
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, getListValues());
    }

    /**
     * заполнение списка дилеров
     * @param d
     */
    @Override
    public void setData(ReportParams_Default d)
    {
        Request request = new Request();
        request.setModule("card");
        request.setAction("CardReportInfo");
        request.setAttribute("mid", mid);
        request.setAttribute("key", "cardReport");

        Document doc = d.getDocument(request);
        // If checkStatus rejects the reply the list is not rebuilt, and putParams sends whatever
        // entries it already holds.
        if (ClientUtils.checkStatus(doc))
            ClientUtils.buildList(this.getList(), XMLUtils.getNode(doc, "dealers"));
    }
}
