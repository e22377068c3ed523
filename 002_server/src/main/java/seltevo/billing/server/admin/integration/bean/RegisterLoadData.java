/*
 * Carries one register load's input (date, title, file bytes) plus public counters, a running
 * total starting at zero and a log buffer.
 */
package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Date;

public class RegisterLoadData
{
	public Date date;
	public String title;
	public byte[] file;

	public StringBuilder loadLog = new StringBuilder(1000);
	public int lineCount;
	public int okCount;
	public int commentCount;
	public int errorCount;
	public BigDecimal summa = BigDecimal.ZERO;
}
