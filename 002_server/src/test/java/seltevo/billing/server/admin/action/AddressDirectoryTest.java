package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.ServerTestBase;

public class AddressDirectoryTest extends ServerTestBase {
    private final String n = String.valueOf(System.nanoTime());

    /** the ids of a new country, city, area, street, quarter and a house 7б on the street */
    private int[] directory() throws Exception {
        ok(call("admin", "UpdateAddressDirectory", "mode", "20", "title", "Country" + n));
        String country = text(call("admin", "GetAddressCountry", "mode", "20"), "/data/country/item[@title='Country" + n + "']/@id");
        ok(call("admin", "UpdateAddressDirectory", "mode", "5", "title", "City" + n, "countryId", country, "pos", "2"));
        Document cities = call("admin", "GetAddressDirectory", "mode", "5");
        String city = text(cities, "/data/directory/item[@title='City" + n + "']/@id");
        assertEquals("Country" + n, text(cities, "/data/table/data/row[@f0='" + city + "']/@f3"));
        ok(call("admin", "UpdateAddressDirectory", "mode", "6", "title", "Area" + n, "cityid", city));
        ok(call("admin", "UpdateAddressDirectory", "mode", "7", "title", "Street" + n, "cityid", city, "index", "123456"));
        ok(call("admin", "UpdateAddressDirectory", "mode", "8", "title", "Quarter" + n, "cityid", city));
        String area = text(call("admin", "GetAddressDirectory", "mode", "6", "city", city), "/data/directory/item/@id");
        Document streets = call("admin", "GetAddressDirectory", "mode", "7", "city", city);
        assertEquals("123456", text(streets, "/data/directory/item/@index"));
        String street = text(streets, "/data/directory/item/@id");
        String quarter = text(call("admin", "GetAddressDirectory", "mode", "8", "city", city), "/data/directory/item/@id");
        String house = text(ok(call("admin", "UpdateAddressHouse", "id", "0", "streetid", street, "areaid", area, "quarterid", quarter,
            "houseAndFrac", "7б", "box_index", "654321", "amount", "40", "dt", "01.02.2024")), "/data/address/@hid");
        return new int[]{Integer.parseInt(country), Integer.parseInt(city), Integer.parseInt(area), Integer.parseInt(street),
            Integer.parseInt(quarter), Integer.parseInt(house)};
    }

    private static String address(int cid, int pid) throws Exception {
        return select("SELECT address FROM contract_parameter_type_2 WHERE cid=? AND pid=?", cid, pid);
    }

    /** waits for the address the background update computes */
    private static void awaitAddress(int cid, int pid, String expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(address(cid, pid)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, address(cid, pid));
    }

    @Test
    public void directoryItemsAreEditedAndRefuseDeletionWhileUsed() throws Exception {
        int[] d = directory();
        String city = String.valueOf(d[1]), street = String.valueOf(d[3]), house = String.valueOf(d[5]);
        assertEquals("Country" + n, text(ok(call("admin", "CountryEditor", "mode", "20", "id", "" + d[0])), "/data/data/param/@title"));
        assertEquals("City" + n, text(call("admin", "CityEditor", "mode", "5", "id", city), "/data/data/param/@title"));
        assertEquals("Area" + n, text(call("admin", "AreaEditor", "mode", "6", "id", "" + d[2]), "/data/data/param/@title"));
        assertEquals("Street" + n, text(call("admin", "StreetEditor", "mode", "7", "id", street), "/data/data/param/@title"));
        assertEquals("Quarter" + n, text(call("admin", "QuarterEditor", "mode", "8", "id", "" + d[4]), "/data/data/param/@title"));
        assertEquals("message", status(call("admin", "StreetEditor", "mode", "3", "id", street)));

        assertEquals("Дом уже имеется", text(call("admin", "UpdateAddressHouse", "id", "0", "streetid", street, "house", "7", "frac", "б"), "/data"));
        ok(call("admin", "UpdateAddressHouse", "id", house, "streetid", street, "areaid", "" + d[2], "houseAndFrac", "7б", "comment", "c" + n));
        Document editor = ok(call("admin", "HouseEditor", "id", house));
        assertEquals("7б", text(editor, "/data/data/param/@title"));
        assertEquals("c" + n, text(editor, "/data/data/param/@comment"));
        assertEquals(city, text(editor, "/data/data/param/@cityId"));
        assertEquals(city, text(editor, "/data/street/item[@id='" + street + "']/@cityid"));

        assertEquals("message", status(call("admin", "DeleteAddressDirectory", "mode", "7", "id", street)));
        assertEquals("message", status(call("admin", "DeleteAddressDirectory", "mode", "5", "id", city)));
        assertEquals("message", status(call("admin", "DeleteAddressDirectory", "mode", "20", "id", "" + d[0])));
        assertEquals("message", status(call("admin", "DeleteAddressCountry", "id", "" + d[0])));
        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid) VALUES (?, 1, ?)", -d[5], d[5]);
        assertEquals("message", status(call("admin", "DeleteAddressHouse", "id", house)));
        sql("DELETE FROM contract_parameter_type_2 WHERE hid=?", d[5]);
        ok(call("admin", "DeleteAddressHouse", "id", house));

        ok(call("admin", "DeleteAddressDirectory", "mode", "5", "id", city, "flag", "new"));
        assertNull(text(call("admin", "GetAddressDirectory", "mode", "7", "city", city), "/data/directory/item/@id"));
        ok(call("admin", "DeleteAddressCountry", "id", "" + d[0], "flag", "new"));
        assertNull(text(call("admin", "GetAddressCountry", "mode", "20"), "/data/country/item[@id='" + d[0] + "']/@id"));
    }

    @Test
    public void extraParametersFollowTheSetupKeys() throws Exception {
        String type = "test";
        int[] d = directory();
        String city = String.valueOf(d[1]);

        Document updated = ok(call("admin", "UpdateAddressExtraParams", "key", "k1", "mode", "5", "recordId", city,
            "addressType", type, "flag", "", "value", "v1"));
        assertEquals("v1", text(updated, "/data/table/data/row[@id='k1']/@param_value"));
        assertEquals("Первый", text(updated, "/data/table/data/row[@id='k1']/@param_title"));
        ok(call("admin", "UpdateAddressDirectory", "mode", "5", "id", city, "title", "City" + n, "config", "k2=v2\r\nk3=v3"));
        Document editor = ok(call("admin", "CityEditor", "mode", "5", "id", city, "addressType", type));
        assertEquals(2, XMLUtils.selectElements(editor, "/data/data/params/item").size());
        assertEquals("v2", text(editor, "/data/table/data/row[@id='k2']/@param_value"));
        assertEquals(2, XMLUtils.selectElements(editor, "/data/table/data/row").size());

        Document deleted = ok(call("admin", "DeleteAddressExtraParams", "key", "k1", "mode", "5", "recordId", city, "addressType", type));
        assertEquals("k2", text(deleted, "/data/table/data/row/@id"));
        ok(call("admin", "UpdateAddressExtraParams", "key", "entrance", "recordId", "" + d[5], "addressType", "house", "flag", "new"));
        assertEquals("", text(call("admin", "HouseEditor", "id", "" + d[5], "addressType", "house"), "/data/table/data/row[@id='entrance']/@param_value"));
        assertEquals("error", status(call("admin", "UpdateAddressExtraParams", "key", "k1", "recordId", city, "addressType", type, "flag", "")));
    }

    @Test
    public void findActionsFindTheHouseAndItsItems() throws Exception {
        int[] d = directory();
        String city = String.valueOf(d[1]), street = String.valueOf(d[3]), house = String.valueOf(d[5]);
        Document areas = ok(call("admin", "GetAddressArea", "areaname", "rea" + n));
        assertEquals("City" + n, text(areas, "/data/table/data/row/@f2"));
        assertEquals("1", text(areas, "/data/table/@allRecord"));
        assertEquals("Quarter" + n, text(call("admin", "GetAddressQuarter", "qname", n, "cityid", city), "/data/table/data/row/@f1"));
        Document streets = ok(call("admin", "GetAddressStreet", "stname", "Street" + n, "pageSize", "5"));
        assertEquals("123456", text(streets, "/data/table/data/row/@f4"));
        assertEquals("1", text(streets, "/data/table/@recordCount"));
        assertEquals("City" + n, text(call("admin", "GetAddressStreet", "stname", "*", "city_title", "City" + n), "/data/table/data/row/@f2"));
        assertEquals("City" + n, text(call("admin", "GetStreetsBySubstring", "streetSubstring", "eet" + n), "/data/streetList/street/@cityTitle"));

        String row = "/data/directory/table/data/row";
        assertEquals("" + d[0], text(call("admin", "SearchAddressDirectory", "mode", "country", "searchCountry", "Country" + n), row + "/@id"));
        assertEquals("Country" + n, text(call("admin", "SearchAddressDirectory", "mode", "city", "searchCity", "City" + n,
            "searchCityMode", "start"), row + "/@country_title"));
        assertNull(text(call("admin", "SearchAddressDirectory", "mode", "city", "searchCity", "City", "searchCityMode", "end"), row + "/@id"));
        assertEquals(street, text(call("admin", "SearchAddressDirectory", "mode", "street", "searchStreet", n, "cityId", city), row + "/@id"));
        assertEquals("" + d[4], text(call("admin", "SearchAddressDirectory", "mode", "Quarter ", "searchQuarter", n), row + "/@id"));
        assertEquals("" + d[0], text(call("admin", "SearchAddressDirectory", "mode", "area", "searchArea", n), row + "/@country_id"));
        Document houses = ok(call("admin", "SearchAddressDirectory", "mode", "house", "streetId", street, "searchHouse", "7б", "submode", "2"));
        assertEquals("Area" + n, text(houses, row + "/@item_title"));
        assertEquals("Country" + n, text(houses, row + "/@country_title"));
        assertEquals("message", status(call("admin", "SearchAddressDirectory")));

        Document filtered = ok(call("admin", "FilterAddressHouse", "streetid", street, "house", "7"));
        assertEquals("7б", text(filtered, "/data/table/data/row/@f6"));
        assertEquals("Area" + n, text(filtered, "/data/table/data/row/@f3"));
        assertEquals("Quarter" + n, text(filtered, "/data/table/data/row/@f4"));
        assertEquals("1", text(filtered, "/data/table/@allRecord"));
        assertEquals("Street" + n + ", 7б", text(call("admin", "FilterHouse", "street", street, "house_frac", "7Б"), "/data/list/item/@title"));
        assertNull(text(call("admin", "FilterHouse", "city", city, "house_frac", "8"), "/data/list/item/@id"));

        Document info = ok(call("admin", "GetHouseInfo", "houseid", house, "flat", "5", "pid", "3"));
        assertEquals("Street" + n, text(info, "/data/table/data/row/@f5"));
        assertEquals("654321, City" + n + ", Area" + n + ", Quarter" + n + ", Street" + n + ", д. 7б, кв. 5", text(info, "/data/format_address/@address"));
        assertEquals("123456", text(call("admin", "GetHouseIndex", "street_id", street), "/data/index/@value"));
        assertEquals("", text(call("admin", "GetHouseIndex"), "/data/index/@value"));
        Document area = ok(call("admin", "GetArea", "streetid", street, "houseAndFrac", "7б"));
        assertEquals(house, text(area, "/data/address/@hid"));
        assertEquals("Area" + n, text(area, "/data/address/@area"));
        assertEquals("Quarter" + n, text(area, "/data/address/@quarter"));
        assertEquals(street, text(call("admin", "GetAddressInfo"), "/data/street/item[@title='Street" + n + "']/@id"));
    }

    @Test
    public void contractAddressesAreListedDeletedAndRecomputedOnAnEdit() throws Exception {
        int[] d = directory();
        int cid = sql("INSERT INTO contract SET title=?", "Contract" + n);
        int pid = sql("INSERT INTO contract_parameters_pref SET pt=2, title=?", "Address" + n);
        int opid = sql("INSERT INTO object_param SET type=4, title=?", "ObjectAddress" + n);
        int oid = sql("INSERT INTO object SET cid=?, title=?", cid, "Object" + n);
        Document init = ok(call("admin", "AddressCustomInit"));
        assertEquals("Address" + n, text(init, "/data/params/contract_address/item[@id='" + pid + "']/@title"));
        assertEquals("ObjectAddress" + n, text(init, "/data/params/object_address/item[@id='" + opid + "']/@title"));

        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid, address, comment) VALUES (?, ?, 0, ?, 'c')", cid, pid, "Own" + n);
        sql("INSERT INTO object_param_value_address (object_id, param_id, hid, address) VALUES (?, ?, -1, ?)", oid, opid, "Obj" + n);
        Document own = ok(call("admin", "AddressCustomEditor", "pid", "" + pid, "whoseParam", "contract"));
        assertEquals("Own" + n, text(own, "/data/table/data/row[@contractId='" + cid + "']/@address"));
        assertEquals("Contract" + n, text(own, "/data/table/data/row/@title"));
        assertEquals("1", text(own, "/data/table/@recordCount"));
        assertEquals("Object" + n, text(call("admin", "AddressCustomEditor", "pid", "" + opid, "whoseParam", "object"),
            "/data/table/data/row[@objectId='" + oid + "']/@title"));
        ok(call("admin", "DeleteAddressParameter", "cid", "" + cid, "pid", "" + pid));
        assertNull(address(cid, pid));

        // each edit of the city, the area, the quarter, the street and the house recomputes the address
        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid, flat, address) VALUES (?, ?, ?, '5', 'old')", cid, pid, d[5]);
        String[] parts = {"654321", "City" + n, "Area" + n, "Quarter" + n, "Street" + n, "д. 7б, кв. 5"};
        String[] modes = {"5", "6", "8", "7"};
        int[] ids = {d[1], d[2], d[4], d[3]};
        for (int e = 0; e < modes.length; e++) {
            parts[e + 1] = "New" + e + n;
            ok(call("admin", "UpdateAddressDirectory", "mode", modes[e], "id", "" + ids[e], "title", parts[e + 1], "cityid", "" + d[1]));
            awaitAddress(cid, pid, String.join(", ", parts));
        }
        ok(call("admin", "UpdateAddressHouse", "id", "" + d[5], "streetid", "" + d[3], "areaid", "" + d[2], "quarterid", "" + d[4],
            "houseAndFrac", "9", "box_index", "654321"));
        parts[5] = "д. 9, кв. 5";
        awaitAddress(cid, pid, String.join(", ", parts));
    }

    @Test
    public void checkHouseAnswersAPublicPage() throws Exception {
        int[] d = directory();
        String page = new String(post("/executer", form("module", "admin", "action", "pub.CheckHouse", "street", "" + d[3],
            "house", "7", "frac", "б")), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Street" + n) && page.contains("Дом подключен"));
        page = new String(post("/executer", form("module", "admin", "action", "pub.CheckHouse", "street", "" + d[3], "house", "8")),
            StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<html>") && page.contains("Дом не подключен"));
    }
}
