package seltevo.billing.server.admin.licview;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * каждый модуль может иметь список лицензий
 */
class ModuleFL
{
	private List<FL> _licenses = new ArrayList<FL>();

	public void addLicense( FL lic )
	{
		_licenses.add( lic );
	}

	/**
	 * проверка на то, что текущая дата до  даты окончания действия не просроченных лицензяизий
	 */
	public boolean hasValidLicense()
	{
		// True if any one licence is unexpired.
		boolean result = false;
		Calendar now = new GregorianCalendar();
		for ( FL lic : _licenses )
		{
			if ( lic.isValid( now ) )
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * возвращение максимально разрешенного количества договоров для действуюбщих лицензий
	 */
	public int getCompetentContractCount()
	{
		// Sums the limits of unexpired licences only, e.g. 100 and 50 give 150.
		int cnt = 0;
		GregorianCalendar now = new GregorianCalendar();
		for ( FL lic : _licenses )
		{
			if ( lic.isValid( now ) )
				cnt += lic.getCol();
		}
		return cnt;
	}
	
	/**
	 * поиск даты  окончания лицензии для модуля
	 */
	Calendar getAvailDate()
	{
		// Latest end date, expired licences included, or null if there are none. It is returned as
		// a copy, so callers cannot change the stored date.
		Calendar result = null;
		for ( FL lic : _licenses )
		{
			Calendar c = lic.getCalendar();
			
			if ( result == null || result.before( c ) )
			{
				result = Calendar.getInstance();
				result.setTimeInMillis( c.getTimeInMillis() );
			}
		}
		return result;
	}
}
