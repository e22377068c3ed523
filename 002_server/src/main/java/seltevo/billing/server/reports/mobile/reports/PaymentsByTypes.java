/*
 * Builds a pie-chart report of payment sums per payment type over a date range. getReportType sets
 * the default range to the two days up to today and adds a switch for folding small types
 * together. getData sums contract_payment by type and makes one slice per type. When the switch is
 * on, it moves every slice under 1% of the total into a single "Другие" slice.
 */
package seltevo.billing.server.reports.mobile.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.mobile.MobileParamType;
import seltevo.billing.server.reports.mobile.MobileReport;
import seltevo.billing.server.reports.mobile.MobileReportType;
import seltevo.billing.server.reports.mobile.Slice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class PaymentsByTypes extends MobileReport {

	/**
	 * These parameter keys are declared by getReportType and read back by getData.
	 */
	private String PDateFrom="d1";
	private String PDateTo="d2";
	private String PShow="f1";

	@Override
	public MobileReportType getReportType(Connection con) {
		List<MobileParamType> list=new ArrayList<MobileParamType>();
		Calendar calendar = Calendar.getInstance();
		// The clone keeps today before calendar moves back two days, so the default range starts
		// two days ago and ends today.
		Calendar now = (Calendar)calendar.clone();
		calendar.add(Calendar.DAY_OF_YEAR,-2);
		list.add(new MobileParamType(PDateFrom,1,"От даты", TimeUtils.format(calendar, "dd.MM.yyyy")));
		list.add(new MobileParamType(PDateTo,1,"До даты", TimeUtils.format(now, "dd.MM.yyyy")));

		list.add(new MobileParamType(PShow,5,"Не выдовать < 1%","true"));

		return new MobileReportType("Приходы по типам",list);
	}

	@Override
	public List<Object> getData() throws BGIllegalArgumentException{
		this.grafType = PieChartType;
		ArrayList<Object> list= new ArrayList<Object>();
		// Both bounds are inclusive. The LEFT JOIN keeps payments whose type has no row in
		// contract_payment_types, and those arrive with a null title.
		String query="SELECT SUM(summa),pt.title FROM contract_payment AS cp LEFT JOIN contract_payment_types AS pt ON cp.pt=pt.id " +
				"WHERE cp.dt>=? AND cp.dt<=? GROUP BY pt";
		Date now = new Date();
		Date dateFrom = getDateParameter(PDateFrom, now);
		Date dateTo = getDateParameter(PDateTo, now);
		try {
			PreparedStatement ps = con.prepareStatement( query );
			ps.setDate(1, TimeUtils.convertDateToSqlDate( dateFrom ));
			ps.setDate(2, TimeUtils.convertDateToSqlDate( dateTo ));
			ResultSet rs = ps.executeQuery();
			double sum=0;
			// The total is accumulated only when folding is on, because it is used only for the
			// percentage test below.
			boolean flag1 = getBooleanParameter(PShow);
			while (rs.next()) {
				if (flag1) { sum += rs.getDouble(1); }
				list.add(new Slice(rs.getString(2),getColor(),rs.getDouble(1)));
			}
			// With folding off, every type is returned as its own slice in query order.
			if (!flag1) return list;

			ArrayList<Object> result=new ArrayList<Object>();
			double other=0;
			Slice slice;
			for (Object obj : list) {
				slice = (Slice)obj;
				// Example: sums 500, 495 and 5 give a total of 1000. The 5 is 0.5% and goes into
				// other, while the other two stay as slices.
				if (slice.getCount()/sum< 0.01) {// меньше 1%
					other += slice.getCount();
				} else result.add(slice);
			}
			// The "Другие" slice is added only when the folded amount itself exceeds 1%. In the
			// example, 5/1000 is 0.005, so that amount is dropped from the chart entirely.
			if (other>0 && other/sum>0.01)
				result.add(new Slice("Другие",getColor(),other));
			return result;
		} catch( SQLException e ) {
			// On a database error the slices read so far are returned unfolded.
			e.printStackTrace();
			return list;
		}
	}
	/**
	 * Описание дополнительных опций построения графика - легенда, соответствие точек осям и тп.
	 */
	@Override
	public Map<String, Object> getOptions() {
		return null;
	}
}
