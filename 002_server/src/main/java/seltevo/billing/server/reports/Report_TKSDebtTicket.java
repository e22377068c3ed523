/*
 * Sets the report identifier for the base class; its fill method does nothing.
 */
package seltevo.billing.server.reports;

import java.io.OutputStream;

public class Report_TKSDebtTicket extends BGJasperReport
{
	public Report_TKSDebtTicket()
	{
		super();

		id = "kernel_tks_debt_ticket";
	}

	@Override
	public void fillReportToStream(OutputStream out)
	{
	}
}
