package seltevo.billing.server.reports.mobile;

import java.util.LinkedHashMap;

/**
 * A parameter of a mobile report as the reportsList answer shows it: id, type (1 date, 2 single choice,
 * 4 multiple choice, 5 flag), title, default value and, for a choice, its values (id to title).
 */
public class MobileParamType
{
	private String id;
	private int type;
	private String title;
	private String defaultInstance;
	/**
	 * Only the choice types carry values; the four-argument constructor leaves this null. The
	 * map's insertion order is the order in which the choices are shown.
	 */
	private LinkedHashMap<Integer, String> values;
	
	public MobileParamType(String id, int type, String title, String defaultInstance)
	{
		this(id, type, title, defaultInstance, null);
	}
	
	public MobileParamType(String id, int type, String title, String defaultInstance, LinkedHashMap<Integer, String> values)
	{
		this.id = id;
		this.type = type;
		this.title = title;
		this.defaultInstance = defaultInstance;
		this.values = values;
	}
	
	public String getId()
	{
		return id;
	}
	public int getType()
	{
		return type;
	}
	public String getTitle()
	{
		return title;
	}
	public String getDefaultInstance()
	{
		return defaultInstance;
	}
	public LinkedHashMap<Integer, String> getValues()
	{
		return values;
	}
}
