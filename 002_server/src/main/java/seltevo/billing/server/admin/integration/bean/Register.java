/*
 * Holds one register as a mutable bean: its type, id, date and title; whether and when it was
 * processed; the figures from loading it (load time, line and error counts, total sum, log text);
 * and the title of the pattern used.
 */
package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class Register
{
	/**
	 * Values for registerType; ActionBase falls back to CHARGE_REGISTER when the request carries
	 * no regtype.
	 */
	public static final int PAYMENT_REGISTER = 0;
	public static final int CHARGE_REGISTER = 1;

	private int registerType;
	private int id;
	/**
	 * RegisterItemManager derives the monthly item table from this date, so changing it changes
	 * which table the register's rows are read from, written to and deleted from.
	 */
	private Date date;
	private String title;

	/**
	 * A new register starts unprocessed with a null processTime until a caller sets both.
	 */
	private boolean processed = false;
	private Calendar processTime;

	private Calendar loadTime;
	private int stringsCount;
	private int errorCount;
	/**
	 * summ starts at zero and loadLog as an empty string, so a register that has loaded nothing
	 * reads as zero and empty rather than null.
	 */
	private BigDecimal summ = BigDecimal.ZERO;
	private String loadLog = "";

	private String patternTitle;

	public int getRegisterType()
	{
		return registerType;
	}

	public void setRegisterType(int registerType)
	{
		this.registerType = registerType;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * getID and setID are older aliases that read and write the same id field as getId and setId.
	 */
	@Deprecated
	public int getID()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	@Deprecated
	public void setID(int id)
	{
		this.id = id;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}

	public Calendar getProcessTime()
	{
		return processTime;
	}

	public void setProcessTime(Calendar processTime)
	{
		this.processTime = processTime;
	}

	public Calendar getLoadTime()
	{
		return loadTime;
	}

	public void setLoadTime(Calendar loadTime)
	{
		this.loadTime = loadTime;
	}

	public int getStringsCount()
	{
		return stringsCount;
	}

	public void setStringsCount(int stringsCount)
	{
		this.stringsCount = stringsCount;
	}

	public int getErrorCount()
	{
		return errorCount;
	}

	public void setErrorCount(int errorCount)
	{
		this.errorCount = errorCount;
	}

	public BigDecimal getSumm()
	{
		return summ;
	}

	public void setSumm(BigDecimal summ)
	{
		this.summ = summ;
	}

	public String getLoadLog()
	{
		return loadLog;
	}

	public void setLoadLog(String loadLog)
	{
		this.loadLog = loadLog;
	}

	public String getPatternTitle()
	{
		return patternTitle;
	}

	public void setPatternTitle(String patternTitle)
	{
		this.patternTitle = patternTitle;
	}
}
