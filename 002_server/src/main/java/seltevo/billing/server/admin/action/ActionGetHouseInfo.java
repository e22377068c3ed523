/*
 * Returns details for one house, selected by house id and paged by the request's Page. The house
 * is joined to its street, city, area and quarter. Each result row becomes a table row with
 * columns f0 to f13. An AddressStruct is built from the row together with the flat, room, pod and
 * floor taken from the request. Extra house parameters named in the "address.house" setup key are
 * written next. Then, if pid is above zero, the struct is passed to the inherited
 * getFormatAddressTable.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.admin.bean.AddressStruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Получение информации о доме
 */
public class ActionGetHouseInfo extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        // houseid defaults to 0 when the request does not supply it.
        int houseid = getIntParameter("houseid", 0);
        String flat = getParameter("flat", null);
        String room = getParameter("room", null);
        String pod = getParameter("pod", null);
        String floor = getParameter("floor", null);
        int pid = getIntParameter("pid", -1);
        boolean isObject = getBooleanParameter("isObject", false);

        Page page = getPage();
        
        // This empty struct is what getFormatAddressTable receives when the query returns no row.
        AddressStruct addressStruct = new AddressStruct();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        StringBuffer query = new StringBuffer();
        query.append("SELECT house.id, city.title AS city, area.title AS area, quarter.title AS quarter, street.title AS street, ");
        query.append("house.house AS house, house.frac, house.amount, house.box_index, house.dt, house.comment, city.id, ");
        query.append("house.areaid, house.quarterid, house.streetid, house.pod_diapazon AS pod FROM address_house AS house ");
        query.append("LEFT JOIN address_street AS street ON house.streetid=street.id ");
        query.append("LEFT JOIN address_city AS city ON street.cityid=city.id ");
        query.append("LEFT JOIN address_area AS area ON house.areaid=area.id ");
        query.append("LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id WHERE house.id=?");
        // The two LIMIT placeholders take the page's first record number as the offset and its
        // size as the row count; the ORDER BY only matters when the WHERE matches more than one
        // row.
        query.append(" ORDER BY city, area, quarter, street, house, frac LIMIT ?, ?");

        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(1, houseid);
        ps.setInt(2, page.getPageFirstRecordNumber());
        ps.setInt(3, page.getPageSize());

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            Element row = createElement(data, "row");
            row.setAttribute("f0", rs.getString("id"));
            row.setAttribute("f1", rs.getString("box_index"));
            row.setAttribute("f2", rs.getString("city"));
            String title = rs.getString("area");
            if (title == null)
            	title = "Не указан";
            row.setAttribute("f3", title);
            title = rs.getString("quarter");
            if (title == null)
            	title = "Не указан";
            row.setAttribute("f4", title);
            row.setAttribute("f5", rs.getString("street"));
            int houseNumber = rs.getInt("house");
            // A house number of zero or below is dropped and only the fraction is shown: house 12
            // with frac "A" gives "12A", and house 0 with frac "/1" gives "/1".
            row.setAttribute("f6", (houseNumber > 0 ? String.valueOf(houseNumber) : "") + rs.getString("frac"));
            row.setAttribute("f7", rs.getString("amount"));
            row.setAttribute("f8", TimeUtils.formatDate(rs.getDate("dt")));
            row.setAttribute("f9", rs.getString("comment"));
            // The qualified label "city.id" picks the city id rather than house.id, because the
            // select list has two columns named id.
            row.setAttribute("f10", rs.getString("city.id"));
            row.setAttribute("f11", rs.getString("areaid"));
            row.setAttribute("f12", rs.getString("quarterid"));
            row.setAttribute("f13", rs.getString("streetid"));
            // The struct is rebuilt for each row, so when several rows come back the last one is
            // the one passed on.
            addressStruct = getAddressStruct(rs, flat, room, floor, pod);
        }
        rs.close();
        ps.close();

        // Дополнительные параметры
        String setupKey = "address.house";
        // Utils.toList turns the setup value under "address.house" into parameter names; each
        // name's title is read from "address.house.<name>.title", so a name "porch" reads
        // "address.house.porch.title".
        List<String> paramList = Utils.toList(setup.get(setupKey, null));
        AddressManager addressManager = new AddressManager(con, setup);
        Map<String,String> paramMap = addressManager.getAddressParams("address_house", houseid);
        
        Element extraParams = createElement(rootNode, "extraParams");
        // Parameters are written in the order of the setup list, and only those with a non-null
        // value stored for this house.
        for (String name : paramList)
            if (paramMap.get(name) != null) {
                Element param = createElement(extraParams, "param");
                param.setAttribute("param_title", setup.get(setupKey + "." + name + ".title", null));
                param.setAttribute("param_value", paramMap.get(name));
            }
        
        // rs was already closed after the loop; under JDBC, closing a ResultSet that is already
        // closed has no effect.
        rs.close();
        
        // The default pid of -1 skips the formatted address table.
        if(pid > 0)getFormatAddressTable(addressStruct, pid, null, isObject);
    }
    
    /**
     * Copies the address columns from the current row of rs into a new struct and adds flat, room,
     * pod and floor only when they are non-null and non-empty, so blank request values leave those
     * fields at the struct's defaults. The house is stored as the text of getInt, so a null house
     * column becomes "0". An SQLException is printed, not rethrown, and the fields set up to that
     * point are returned.
     */
    private AddressStruct getAddressStruct(ResultSet rs, String flat, String room, String floor, String pod){
    	AddressStruct result = new AddressStruct();
    	
    	try {
			result.setIndex(rs.getString("box_index"));
			result.setCity(rs.getString("city"));
    		result.setArea(rs.getString("area"));
    		result.setQuarter(rs.getString("quarter"));
    		result.setStreet(rs.getString("street"));
    		result.setHouse(String.valueOf(rs.getInt("house")));
    		result.setFrac(rs.getString("frac"));
    		
    		if ((flat != null) && (!flat.equals("")))
    			result.setFlat(flat);
    		if ((room != null) && (!room.equals("")))
    			result.setRoom(room);
    		if ((pod != null) && (!pod.equals("")))
    			result.setPod(pod);
    		if ((floor != null) && (!floor.equals("")))
    			result.setFloor(floor);
    		
    		result.setComment(rs.getString("comment"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
    }
}
