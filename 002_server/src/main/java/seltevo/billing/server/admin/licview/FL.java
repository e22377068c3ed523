package seltevo.billing.server.admin.licview;

import java.util.Calendar;

/**
 * лицензия модуля
 *
 */
class FL
{
	private Calendar _toDate;
	private int _contrCol;

	public FL( Calendar toDate , int col )
	{
		_toDate = toDate;
		_contrCol = col;
	}

	/**
	 * проверка на то, что текущая дата до  даты окончания действия лицензии
	 */
	public boolean isValid( Calendar date )
	{
		// Strictly before: on the end date itself the licence no longer counts.
		return date.before( _toDate );
	}

	public int getCol()
	{
		return _contrCol;
	}

	public Calendar getCalendar()
	{
		return _toDate;
	}
}
