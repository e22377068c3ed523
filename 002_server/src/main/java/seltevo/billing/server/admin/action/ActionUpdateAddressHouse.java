/*
 * Creates a new house or edits an existing one from request parameters. A combined houseAndFrac
 * string is split into leading digits (house number) and the rest (fraction); explicit house and
 * frac parameters override those parts. getHouseId then rejects the request when a different house
 * already has the same street, number and fraction. An id of zero or less inserts through
 * AddressManager.addHouse and reports the id in an "address" element; any other id updates through
 * updateHouse, commits, and then calls AddressUtils.onUpdateHouse.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressHouse;
import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.admin.bean.AddressUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionUpdateAddressHouse extends ActionDirectoryBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int houseNumber = -1;
		String houseFrac = "";

		String houseAndFrac = getParameter("houseAndFrac", null);
		// Example: "12/3" gives digits "12" and houseFrac "/3", so the house is 12. "A5" stops at
		// once, leaving digits empty, so the house falls back to 0 and houseFrac is "A5".
		if( houseAndFrac != null )
		{
			StringBuilder digits = new StringBuilder();
			for( int i=0; i<houseAndFrac.length(); i++ )
			{
				char ch = houseAndFrac.charAt(i);
				if( Character.isDigit(ch) )
				{
					digits.append(ch);
				}
				else
				{
					houseFrac = houseAndFrac.substring(i);
					break;
				}
			}
			houseNumber = Utils.parseInt(digits.toString(), 0);
		}
		
		String id = getParameter("id");
		int streetId = getIntParameter("streetid", -1);
		int areaId = getIntParameter("areaid", -1);
		int quarterId = getIntParameter("quarterid", -1);
		// Without both houseAndFrac and house, house stays -1 and the check below rejects the
		// request.
		int house = getIntParameter("house", houseNumber);
		String boxIndex = getParameter("box_index", "");
		int amount = getIntParameter("amount", 0);
		String frac = getParameter("frac", houseFrac);
		String comment = getParameter("comment", "");
		String podRange = getParameter("pod", "");

		Date date = getDateParameter("dt");

		// amount defaults to 0, so only an explicit -1 fails here.
		if( id == null || streetId == -1 || house == -1 || amount == -1 )
		{
			throw new BGIllegalArgumentException();
		}

		int houseId = getHouseId(streetId, house, frac);

		// A match that is the house being edited passes. Any other match is a duplicate, and for a
		// new house every match is one.
		if( houseId > 0 && Utils.parseInt(id) != houseId )
		{
			throw new BGMessageException("Дом уже имеется");
		}

		AddressHouse addressHouse = new AddressHouse();
		// A non-numeric id becomes -1 and takes the insert branch below.
		addressHouse.setId(Utils.parseInt(id, -1));
		addressHouse.setAreaId(areaId);
		addressHouse.setQuarterId(quarterId);
		addressHouse.setStreetId(streetId);
		addressHouse.setHouse(house);
		addressHouse.setFrac(frac);
		addressHouse.setBoxIndex(boxIndex);
		addressHouse.setAmount(amount);
		addressHouse.setComment(comment);
		addressHouse.setDate(date);
		addressHouse.setPodRange(podRange);
		
		if(addressHouse.getId() <= 0)
		{
			new AddressManager(con, setup).addHouse(addressHouse);
			
			// The reply carries the id held by addressHouse after addHouse returns.
			createElement(rootNode, "address").setAttribute("hid", String.valueOf(addressHouse.getId()));
		}
		else
		{
			new AddressManager(con, setup).updateHouse(addressHouse);
			// the recompute reads the house on its own connection
			con.commit();
	
			AddressUtils.onUpdateHouse(setup, addressHouse.getId());
		}
	}
	
	/**
	 * Returns the id of the first address_house row with this street, number and fraction, or 0
	 * when there is none.
	 */
	private int getHouseId( int streetid, int house, String frac ) throws SQLException
	{
		int index = 1;
		int houseId = 0;
		
		StringBuffer query = new StringBuffer();
		query.append("SELECT id FROM address_house WHERE streetid=? AND house=?");

		// A fraction such as "/3" also matches a stored "3", so both spellings count as the same
		// house.
		if( frac.startsWith("/") )
		{
			query.append(" AND ( frac=? OR frac=? )");
		}
		else
		{
			query.append(" AND frac=? ");
		}

		PreparedStatement ps = con.prepareStatement( query.toString() );
		
		// The bind order must follow the placeholders: street, house, frac, and then the fraction
		// without its slash only when the extra placeholder was added.
		ps.setInt( index++, streetid );
		ps.setInt( index++, house );
		ps.setString( index++, frac );
		
		if( frac.startsWith("/") )
		{
			ps.setString( index++, frac.substring(1) );
		}
		
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			houseId = rs.getInt(1);
		}
		rs.close();
		ps.close();
		
		return houseId;
	}
}
