/*
 * Loads, once and at construction, the set of numbers from the per-module number_resource table
 * that are active on a given date and belong to the listed categories. containsNumber then only
 * looks numbers up in that set. If the category list is blank or malformed, or the table is
 * missing, the set stays empty and every check returns false.
 */
package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class NumberResourceAuditor
{
	private Set<Long> resourceSet;
	
	public NumberResourceAuditor( Connection con, int mid, Date dt, String categories ) throws SQLException
	{
		resourceSet = new HashSet<Long>();
		
		String tableName = "number_resource_" + mid;
		
		// список категорий подставляется в запрос, поэтому допускаются только числа через запятую
		if( Utils.notBlankString( categories ) && categories.matches( "\\s*\\d+(\\s*,\\s*\\d+)*\\s*" )
			&& ServerUtils.tableExists( con, tableName ) )
		{	
			try
			{
				// A row counts when date1 is on or before dt and date2 is either null or on or
				// after dt, so both placeholders receive the same date.
				String query = "SELECT number FROM " + tableName +
					             " WHERE date1<=? AND (date2 IS NULL OR ?<=date2) AND category_id IN (" + categories + ")";
				PreparedStatement ps = con.prepareStatement( query );
				
				ps.setDate( 1, TimeUtils.convertDateToSqlDate( dt ) );
				ps.setDate( 2, TimeUtils.convertDateToSqlDate( dt ) );
				
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					// Numbers are kept as parsed longs, so containsNumber compares numeric values
					// rather than the stored strings.
					resourceSet.add( Utils.parseLong( rs.getString( 1 ) ) );
				}
				
				rs.close();
				
				ps.close();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean containsNumber( String number )
	{
		boolean result = false;
		
		long value = Utils.parseLong( number, -1 );
		
		// Unparseable input maps to -1, and zero also fails this test, so both return false
		// without a lookup.
		if( value > 0 )
			result = resourceSet.contains( value );
		
		return result;
	}
}
