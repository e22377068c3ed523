/*
 * Holds a mobile report's title and parameter list. MobileReport.getDataWithDefaultParameters
 * reads this list to seed each parameter's default, and a null list seeds none.
 */
package seltevo.billing.server.reports.mobile;

import java.util.List;

public class MobileReportType
{
	protected String title;
	protected List<MobileParamType> listParam;
	public String className;
	
	public MobileReportType(String title, List<MobileParamType> listParam)
	{
		this.title = title;
		this.listParam = listParam;
	}
	
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public List<MobileParamType> getListParam()
	{
		return listParam;
	}
	public void setListParam(List<MobileParamType> listParam)
	{
		this.listParam = listParam;
	}
}
