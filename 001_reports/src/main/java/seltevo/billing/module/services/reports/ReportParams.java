/*
 * Base for report parameter panels: a subclass fills _reportParams in putReportParams and may
 * block generation by returning a message from checkParams, and getParams returns everything under
 * a report_ prefix.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.common.BGPanel;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class ReportParams extends BGPanel
{
	protected Map<String, Object> _reportParams = new HashMap<String, Object>();
	protected int reportMid;
	
    public void setReportMid(int reportMid)
    {
        this.reportMid = reportMid;
    }
    
    /**
     * Rebuilds the map on every call: it is cleared, filled by the subclass and given mid from
     * setReportMid, so the keys gr and date come out as report_gr, report_date and report_mid.
     */
    public Map<String, Object> getParams()
    {
    	// параметры отчета передаются с префиксом report_
    	Map<String, Object> result = new HashMap<String, Object>();
    	_reportParams.clear();
    	putReportParams();
    	_reportParams.put("mid", reportMid);
    	for (Map.Entry<String, Object> me: _reportParams.entrySet())
    	{
    		result.put("report_"+me.getKey(), me.getValue());
    	}
    	return result;
    }
	
    protected abstract void putReportParams();
    
    public String checkParams()
    {
    	return null;
    }

    protected void setReportInfo(Element e)
    {
    	
    }
}
