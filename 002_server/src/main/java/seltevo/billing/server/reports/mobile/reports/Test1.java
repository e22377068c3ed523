/*
 * Supplies a histogram of payment sums from contract_payment for a mobile report screen.
 * getReportType declares the date and by-day parameters, and getOptions declares a toolbar choice
 * named period. getData reads both, builds one grouped query and turns each result row into a
 * Slice holding a date label, a colour and the summed amount. When a period value is present it
 * replaces the entered dates with a window ending now, so the toolbar choice overrides the form
 * dates.
 */
package seltevo.billing.server.reports.mobile.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.mobile.MobileParamType;
import seltevo.billing.server.reports.mobile.MobileReport;
import seltevo.billing.server.reports.mobile.MobileReportType;
import seltevo.billing.server.reports.mobile.Slice;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Пополнения счета по дням, гистрограмма
 */
/**
 * @bgbilling.report public
 */
public class Test1 extends MobileReport {
	@Override
	public MobileReportType getReportType(Connection con)
	{
		// The three names here are the keys getData reads back, and the last argument of each is
		// its default, given as text.
		List<MobileParamType> list= new ArrayList<MobileParamType>();
		list.add(new MobileParamType("flag1", 5, "По дням", "false"));
		list.add(new MobileParamType("Date1", 1, "От даты", "01.09.2014"));
		list.add(new MobileParamType("Date2", 1, "До даты", "07.09.2014"));
		
		return new MobileReportType("Приходы( гистограмма )", list);
	}

	/**
	 * Данные графика: для каждого столбца метка, цвет и значение.
	 */
	@Override
	public List<Object> getData() throws BGIllegalArgumentException {
		// установим тип графика, гистограмма
		grafType = HistogramChartType;
		
		try {			
			// сами параметры
			boolean flag1 = getBooleanParameter("flag1",false);// По дням
			Date date1 = getDateParameter("Date1", new Date());	// От даты		
			Date date2 = getDateParameter("Date2", new Date());	// до даты
			if(date1==null || (date2==null && TimeUtils.dateBefore(date1, date2)))
				throw new BGIllegalArgumentException();
			
			//  main sql
			StringBuilder query = new StringBuilder(
					"SELECT SUM(summa), DATE_FORMAT(dt, '");
			
			// устанавливаем период
			// обязательно w,m,q,y !!!			
			String periodParam = getParameter("period", "w");
			
			String format = "";					
			// When a period is given, the entered dates and the flag are replaced. For "m" the
			// window starts one month before now and ends now, with one bar per day labelled
			// day.month.year.
			if(periodParam != null){
				
				// устанавливаем период							
				java.util.Calendar time = java.util.Calendar.getInstance();
				
				// по дням всегда
				flag1 = true;
				
				// собсна даты
				switch(periodParam){
				case "w": 
					time.add(Calendar.DAY_OF_YEAR, -7);
					format = "%d.%m";
					break; // week
				case "m": 
					time.add(Calendar.MONTH, -1);
					format = "%d.%m.%y";
					break; // month
				case "q": 
					time.add(Calendar.MONTH, -3);
					format = "%d.%m.%y";
					break; // quarter
				// Year is the only choice that clears the by-day flag. Grouping then stops at year
				// and month, so each bar covers a whole month labelled month.year.
				case "y": 	
					flag1 = false;
					time.add(Calendar.YEAR, -1);
					format = "%m.%Y";
					break; // year
				}	
				
				// финальный
				query.append(format);
				date1 = time.getTime();
				date2 = new Date();
				
			}else{
				// Without a period, the by-day flag alone picks the label format and, further
				// down, whether DAY(dt) joins the grouping.
				query.append(flag1? "%d.%m": "%m %Y");				
			}

			// The start bound is inclusive (dt>=?) and the end bound exclusive (dt<?).
			query.append(
					"'), COUNT(id) " +
					"FROM contract_payment WHERE dt>=? AND dt<? GROUP BY YEAR(dt),MONTH(dt)");
			// The DAY grouping has to match the label format. With daily labels but no DAY group,
			// one bar would stand for a whole month.
			query.append((flag1?",DAY(dt)":""));
			query.append(" ORDER BY dt ASC");
			
			PreparedStatement ps = con.prepareStatement(query.toString());					
									
			ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
			ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));						
			
			ArrayList<Object> dataList = new ArrayList<Object>();			
			
			ResultSet rs = ps.executeQuery();
			// In the quarter view the bars alternate colours because count is tested before it is
			// increased. Rows 1, 3 and 5 take getColor(0), and rows 2 and 4 take getColor(5).
			int count = 1;
			while(rs.next()){							
				Color col;
				if(periodParam.equals("q"))
				{ // разные цвета
					if (count++%2 == 1)
						col = getColor(0);
					else
						col = getColor(5);
					
				}else{ // постоянный цвет						
					col = getColor();
				}
				// Column 2 is the DATE_FORMAT label and column 1 is the sum. The COUNT(id) in
				// column 3 is not read.
				dataList.add(new Slice(rs.getString(2), col, rs.getDouble(1)));
			}						
			
			return dataList;			

		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		// A SQL failure is only printed, and the caller then gets null instead of a list.
		return null;
	}

	/**
	 * доп параметры  
	 */
	@Override
	public Map<String, Object> getOptions()
	{
		HashMap<String, Object> res = new HashMap<String, Object>();
		
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("id", "period");
		// values and titles are matched by position, so w pairs with Неделя and y with Год. Each
		// value has to be one of the cases handled in getData.
		p.put("values", "w,m,q,y");
		p.put("titles", "Неделя,Месяц,Квартал,Год");		
		res.put("dataToolbar", p);
		
		return res;
	}
}
