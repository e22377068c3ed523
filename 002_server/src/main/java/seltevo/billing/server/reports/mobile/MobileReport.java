package seltevo.billing.server.reports.mobile;

import java.awt.Color;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Base for mobile reports; parameters come from the request first, then from defaults set by
 * getDataWithDefaultParameters.
 */
public abstract class MobileReport
{
	protected Connection con;
	private HttpServletRequest request;
	private Map<String, String> map;
	protected int grafType;
	private int numColor;
	
	/**
	 * Shared by all instances and filled lazily on first getColor call.
	 */
	private static List<Color> colorList;
	
	public static final int LinearChartType = 1;// Точечный график
	public static final int PieChartType = 2;// Круговой график
	public static final int HistogramChartType = 3;// Гистограмма
	public static final int TableType = 4;// Таблица
	
	public void init(Connection con, HttpServletRequest request)
	{
		this.con = con;
		this.request = request;
	}
	
	public abstract MobileReportType getReportType(Connection con);
	
	public abstract List<Object> getData() throws BGIllegalArgumentException;
	
	/**
	 * Fills defaults from the report type's parameter list, then builds data; request values still
	 * take precedence in getParameter.
	 */
	public Object getDataWithDefaultParameters() throws BGIllegalArgumentException
	{
		MobileReportType repType = getReportType(con);
		map = new HashMap<String, String>();
		
		if(repType.getListParam() != null)
		{
			for(MobileParamType paramType : repType.getListParam())
			{
				map.put(paramType.getId(), paramType.getDefaultInstance());
			}
		}
		
		return getData();
	}
	
	public abstract Map<String, Object> getOptions();
	
	public int getTypeGraf()
	{
		return grafType;
	}
	
	/**
	 * Getting parameter which is used in report settings or request
	 * @param name Name of parameter
	 */
	protected final String getParameter(String name)
	{
		return getParameter(name, null);
	}
	
	/**
	 * Getting parameter which is used in report settings or request
	 * @param name Name of parameter
	 * @param defaultValue Default value of parameter
	 */
	protected String getParameter(String name, String defaultValue)
	{
		String value = request.getParameter(name);
		
		// The map is only set after getDataWithDefaultParameters, so before that only the request
		// and defaultValue apply.
		if (map != null && value == null)
		{
			value = map.get(name);
		}
		
		if (value == null)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Getting boolean parameter which is used in report settings or request
	 * @param name Name of parameter
	 */
	protected final boolean getBooleanParameter(String name)
	{
		return getBooleanParameter(name, false);
	}
	
	/**
	 * Getting boolean parameter which is used in report settings or request
	 * @param name Name of parameter
	 * @param defaultValue Default value of parameter
	 */
	protected final boolean getBooleanParameter(String name, boolean defaultValue)
	{
		// The parameter can only flip the default: with default true only 0/FALSE/NO count, with
		// default false only 1/TRUE/YES. A missing parameter throws on toUpperCase and keeps the
		// default.
		boolean value = defaultValue;
		try
		{
			String v = getParameter(name).toUpperCase();
			if (defaultValue == true && ("0".equals(v) || "FALSE".equals(v) || "NO".equals(v)))
			{
				value = false;
			}
			else if (defaultValue == false && ("1".equals(v) || "TRUE".equals(v) || "YES".equals(v)))
			{
				value = true;
			}
		}
		catch (Exception ex)
		{
		}
		return value;
	}
	
	/**
	 * Getting date parameter which is used in report settings or request
	 * @param name Name of parameter
	 */
	protected final Date getDateParameter(String name)
	{
		return getDateParameter(name, null);
	}
	
	/**
	 * Getting date parameter which is used in report settings or request
	 * @param name Name of parameter
	 * @param defaultValue Default value of parameter
	 */
	protected final Date getDateParameter(String name, Date defaultValue)
	{
		return getDateParameter(name, "dd.MM.yyyy", defaultValue);
	}
	
	/**
	 * Getting date parameter which is used in report settings or request
	 * @param name Name of parameter
	 * @param pattern Pattern of date
	 * @param defaultValue Default value of parameter
	 */
	protected final Date getDateParameter(String name, String pattern, Date defaultValue)
	{
		Date outDate = defaultValue;
		String inDate = getParameter(name);
		// "00.00.0000" is treated as empty, and a string that fails to parse returns defaultValue.
		if(inDate != null && !"".equals(inDate) && ! "00.00.0000".equals(inDate))
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				outDate = new Date(format.parse(inDate).getTime());
			}
			catch (Exception e) {}
		}
		return outDate;
	}
	
	/**
	 * Get a color from a list of standard colors
	 */
	protected Color getColor()
	{
		// Each call on the instance moves to the next color, starting at index 0.
		return getColor(numColor++);
	}
	
	/**
	 * Get a color from a list of standard colors
	 * @param number number of color in the list
	 */
	protected Color getColor(int number)
	{
		if(colorList == null)
		{
			colorList = new ArrayList<Color>();
			
			colorList.add(new Color(101, 214, 86));
	    	colorList.add(new Color(237, 2, 11));
	    	colorList.add(new Color(64, 120, 211));
	    	colorList.add(new Color(255, 202, 43));
	    	colorList.add(new Color(238, 47, 127));
	    	colorList.add(new Color(127, 176, 5));
	    	colorList.add(new Color(244, 101, 40));
	    	colorList.add(new Color(255, 169, 206));
	    	colorList.add(new Color(80, 168, 227));
	    	colorList.add(new Color(204, 255, 0));
	    	colorList.add(new Color(173, 222, 250));
	    	colorList.add(new Color(124, 20, 77));
	    	colorList.add(new Color(108, 92, 50));
		}
		
		// Indices outside the 13 fixed colors get a random color, so they differ between calls;
		// each channel is 0 to 254.
		if(colorList.size()-1 >= number && number >= 0)
			return colorList.get(number);
		else
		{
			Random rand = new Random();
			return new Color(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
		}
	}
}
