/*
 * Tests the admin actions over the address directory, a tree of country, city, area, street,
 * quarter and house rows, by inserting rows through sql, calling an action through call and
 * checking the returned XML through text and size, or the tables through select. Most tests start
 * from directory(), which builds one fresh chain of the six rows; several actions pick the kind of
 * row by a numeric mode, and the tests pin that mapping as 5 city, 6 area, 7 street, 8 quarter and
 * 20 country. awaitAddress covers the one check where the result comes from a background update
 * rather than from the call itself.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class AddressDirectoryTest extends ServerTestBase {
    /**
     * JUnit builds a new instance for each test, so every test gets its own suffix, and lookups by
     * title or substring match only the rows that test inserted.
     */
    private final String n = String.valueOf(System.nanoTime());

    /** the ids of a new country, city (pos 2), area, street (index 123456), quarter and a house 7б on the street */
    private int[] directory() throws Exception {
        // The tests treat what sql returns for an INSERT as the new row's id, and the array below
        // is indexed the same way throughout.
        int country = sql("INSERT INTO address_country SET title=?", "Country" + n);
        int city = sql("INSERT INTO address_city SET title=?, country_id=?, pos=2", "City" + n, country);
        int area = sql("INSERT INTO address_area SET title=?, cityid=?", "Area" + n, city);
        int street = sql("INSERT INTO address_street SET title=?, cityid=?, p_index='123456'", "Street" + n, city);
        int quarter = sql("INSERT INTO address_quarter SET title=?, cityid=?", "Quarter" + n, city);
        // The house is stored as the number 7 plus the fraction 'б'; editors and searches show
        // them joined as 7б, and its own box_index differs from the street's p_index, so checks
        // can tell which index an action used.
        int house = sql("INSERT INTO address_house SET streetid=?, areaid=?, quarterid=?, house=7, frac='б', box_index='654321',"
            + " amount=40, comment=?, dt='2024-02-01'", street, area, quarter, "c" + n);
        return new int[]{country, city, area, street, quarter, house};
    }

    private static String address(int cid, int pid) throws Exception {
        return select("SELECT address FROM contract_parameter_type_2 WHERE cid=? AND pid=?", cid, pid);
    }

    /** waits for the address the background update computes */
    private static void awaitAddress(int cid, int pid, String expected) throws Exception {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds in all, and stops as soon as
        // the stored address matches.
        for (int i = 0; i < 100 && !expected.equals(address(cid, pid)); i++) {
            Thread.sleep(100);
        }
        // The final assert runs even after a timeout, so a failure reports the last address
        // actually stored instead of just a timeout.
        assertEquals(expected, address(cid, pid));
    }

    @Test
    public void addressDirectoryListsEachMode() throws Exception {
        int[] d = directory();
        String city = "" + d[1];
        Document cities = ok(call("admin", "GetAddressDirectory", "mode", "5"));
        assertEquals("City" + n, text(cities, "/data/directory/item[@id='" + city + "']/@title"));
        // For a city row the columns f1 to f4 are pos, city title, country title and country id;
        // joining them with '|' checks all four in one assert.
        assertEquals("2|City" + n + "|Country" + n + "|" + d[0], text(cities, "/data/table/data/row[@f0='" + city + "']/@f1") + "|"
            + text(cities, "/data/table/data/row[@f0='" + city + "']/@f2") + "|" + text(cities, "/data/table/data/row[@f0='" + city + "']/@f3")
            + "|" + text(cities, "/data/table/data/row[@f0='" + city + "']/@f4"));
        // Modes 6, 7 and 8 are filtered by the city parameter, so only the one area, street or
        // quarter of the fresh city is listed.
        Document areas = ok(call("admin", "GetAddressDirectory", "mode", "6", "city", city));
        assertEquals(1, size(areas, "/data/directory/item"));
        assertEquals("Area" + n + "|City" + n, text(areas, "/data/directory/item/@title") + "|" + text(areas, "/data/directory/item/@city_name"));
        Document streets = ok(call("admin", "GetAddressDirectory", "mode", "7", "city", city));
        assertEquals(d[3] + "|Street" + n + "|123456|" + city, text(streets, "/data/directory/item/@id") + "|"
            + text(streets, "/data/directory/item/@title") + "|" + text(streets, "/data/directory/item/@index") + "|"
            + text(streets, "/data/directory/item/@cityid"));
        Document quarters = ok(call("admin", "GetAddressDirectory", "mode", "8", "city", city));
        assertEquals(1, size(quarters, "/data/directory/item"));
        assertEquals(d[4] + "|Quarter" + n, text(quarters, "/data/directory/item/@id") + "|" + text(quarters, "/data/directory/item/@title"));
        // Mode 20 lists no directory items here, because countries are served by GetAddressCountry
        // instead.
        assertEquals(0, size(ok(call("admin", "GetAddressDirectory", "mode", "20")), "/data/directory/item"));
    }

    @Test
    public void addressCountryListsTheCountries() throws Exception {
        int[] d = directory();
        Document countries = ok(call("admin", "GetAddressCountry", "mode", "20"));
        assertEquals("Country" + n, text(countries, "/data/country/item[@id='" + d[0] + "']/@title"));
        assertEquals("Country" + n, text(countries, "/data/table/data/row[@f0='" + d[0] + "']/@f1"));
    }

    @Test
    public void countryEditorShowsTheCountry() throws Exception {
        int[] d = directory();
        assertEquals("Country" + n, text(ok(call("admin", "CountryEditor", "mode", "20", "id", "" + d[0])), "/data/data/param/@title"));
    }

    @Test
    public void cityEditorShowsTheCityAndItsExtraParameters() throws Exception {
        int[] d = directory();
        // Two extra parameters are stored for the city: k2 and x.
        sql("INSERT INTO address_config (table_id, record_id, `key`, value) VALUES ('address_city', ?, 'k2', 'v2'), ('address_city', ?, 'x', 'y')",
            d[1], d[1]);
        Document editor = ok(call("admin", "CityEditor", "mode", "5", "id", "" + d[1], "addressType", "test"));
        assertEquals("City" + n, text(editor, "/data/data/param/@title"));
        // The declared keys for address type "test" come from configuration and not from the
        // stored rows; k1 is listed with its title even though the city has no value for it.
        assertEquals("Первый", text(editor, "/data/data/params/item[@id='k1']/@title"));
        assertEquals(2, size(editor, "/data/data/params/item"));
        assertEquals("v2", text(editor, "/data/table/data/row[@id='k2']/@param_value"));
        // Only one of the two stored rows is shown, so the stored key x, which is not one of the
        // two declared keys, is left out of the table.
        assertEquals(1, size(editor, "/data/table/data/row"));
    }

    @Test
    public void areaEditorShowsTheArea() throws Exception {
        int[] d = directory();
        assertEquals("Area" + n, text(ok(call("admin", "AreaEditor", "mode", "6", "id", "" + d[2])), "/data/data/param/@title"));
        // the item comes from the table of the mode, as its extra values do
        assertEquals("Quarter" + n, text(ok(call("admin", "AreaEditor", "mode", "8", "id", "" + d[4])), "/data/data/param/@title"));
    }

    @Test
    public void streetEditorShowsTheStreet() throws Exception {
        int[] d = directory();
        assertEquals("Street" + n, text(ok(call("admin", "StreetEditor", "mode", "7", "id", "" + d[3])), "/data/data/param/@title"));
        // Mode 3 names no directory kind, and the editor answers with a message status instead of
        // a document.
        assertEquals("message", status(call("admin", "StreetEditor", "mode", "3", "id", "" + d[3])));
    }

    @Test
    public void quarterEditorShowsTheQuarter() throws Exception {
        int[] d = directory();
        assertEquals("Quarter" + n, text(ok(call("admin", "QuarterEditor", "mode", "8", "id", "" + d[4])), "/data/data/param/@title"));
    }

    @Test
    public void houseEditorShowsTheHouseAndTheDirectory() throws Exception {
        int[] d = directory();
        Document editor = ok(call("admin", "HouseEditor", "id", "" + d[5]));
        String param = "/data/data/param/";
        // The stored house 7 and fraction 'б' come back joined as the title, the ids of city, area
        // and quarter are resolved through the street, and the stored date is shown day first with
        // dots.
        assertEquals("7б|c" + n + "|" + d[1] + "|" + d[2] + "|" + d[4] + "|654321|40|01.02.2024", text(editor, param + "@title") + "|"
            + text(editor, param + "@comment") + "|" + text(editor, param + "@cityId") + "|" + text(editor, param + "@areaId") + "|"
            + text(editor, param + "@quarterId") + "|" + text(editor, param + "@boxIndex") + "|" + text(editor, param + "@amount") + "|"
            + text(editor, param + "@date"));
        // The editor also lists the streets with their city, so the street dropdown can be
        // filtered by city.
        assertEquals("" + d[1], text(editor, "/data/street/item[@id='" + d[3] + "']/@cityid"));
    }

    @Test
    public void updateAddressDirectoryAddsAndEditsEachKind() throws Exception {
        // The config text is split on CRLF into key=value lines, each cut at its first '=': k2=a=b
        // keeps "a=b" and k3= stores an empty value, so the values ordered by key join to
        // "v1|a=b|".
        ok(call("admin", "UpdateAddressDirectory", "mode", "20", "title", "Country" + n, "config", "k1=v1\r\nk2=a=b\r\nk3="));
        String country = select("SELECT id FROM address_country WHERE title=?", "Country" + n);
        assertEquals("v1|a=b|", select("SELECT GROUP_CONCAT(value ORDER BY `key` SEPARATOR '|') FROM address_config"
            + " WHERE table_id='address_country' AND record_id=?", country));
        ok(call("admin", "UpdateAddressDirectory", "mode", "5", "title", "City" + n, "countryId", country, "pos", "2"));
        String city = select("SELECT id FROM address_city WHERE title=?", "City" + n);
        assertEquals(country + "|2", select("SELECT CONCAT(country_id, '|', pos) FROM address_city WHERE id=?", city));
        String[] modes = {"6", "7", "8"}, tables = {"address_area", "address_street", "address_quarter"};
        for (int i = 0; i < modes.length; i++) {
            // Area, street and quarter take the same parameter names; without id the call inserts
            // and with id it edits, all under the given city.
            ok(call("admin", "UpdateAddressDirectory", "mode", modes[i], "title", "Item" + n, "cityid", city, "index", "123456", "gid", "3"));
            String id = select("SELECT id FROM " + tables[i] + " WHERE title=?", "Item" + n);
            assertEquals(city, select("SELECT cityid FROM " + tables[i] + " WHERE id=?", id));
            ok(call("admin", "UpdateAddressDirectory", "mode", modes[i], "id", id, "title", "Edited" + n, "cityid", city, "index", "654321"));
            assertEquals("Edited" + n, select("SELECT title FROM " + tables[i] + " WHERE id=?", id));
        }
        // Of the three kinds only the street keeps the index, in p_index, and the edit replaced
        // 123456 with 654321.
        assertEquals("654321", select("SELECT p_index FROM address_street WHERE title=?", "Edited" + n));
        ok(call("admin", "UpdateAddressDirectory", "mode", "20", "id", country, "title", "New" + n));
        assertEquals("New" + n, select("SELECT title FROM address_country WHERE id=?", country));
        // A city with no title and a mode naming no kind are both refused with a message status.
        assertEquals("message", status(call("admin", "UpdateAddressDirectory", "mode", "5")));
        assertEquals("message", status(call("admin", "UpdateAddressDirectory", "mode", "3", "title", "x")));
    }

    @Test
    public void updateAddressHouseAddsEditsAndRefusesADuplicate() throws Exception {
        int[] d = directory();
        String street = "" + d[3];
        // houseAndFrac "12/3" is split into house 12 and fraction "/3", the day-first dt is stored
        // as an SQL date, and the new house's id comes back in the hid attribute.
        String house = text(ok(call("admin", "UpdateAddressHouse", "id", "0", "streetid", street, "areaid", "" + d[2], "quarterid", "" + d[4],
            "houseAndFrac", "12/3", "box_index", "1", "amount", "40", "dt", "01.02.2024")), "/data/address/@hid");
        String row = "SELECT CONCAT_WS('|', streetid, areaid, quarterid, house, frac, box_index, amount, dt) FROM address_house WHERE id=?";
        assertEquals(street + "|" + d[2] + "|" + d[4] + "|12|/3|1|40|2024-02-01", select(row, house));
        // The duplicate check applies to a new house given as separate house and frac, matching
        // the 7б that directory() created on the same street.
        assertEquals("Дом уже имеется", text(call("admin", "UpdateAddressHouse", "id", "0", "streetid", street, "house", "7", "frac", "б"), "/data"));
        // An edit that would turn this house into 7б on the same street is refused the same way.
        assertEquals("Дом уже имеется", text(call("admin", "UpdateAddressHouse", "id", house, "streetid", street, "houseAndFrac", "7б"), "/data"));
        ok(call("admin", "UpdateAddressHouse", "id", house, "streetid", street, "areaid", "" + d[2], "houseAndFrac", "12а", "comment", "c"));
        // The edit sent no quarterid, box_index, amount or dt, and they became -1, an empty index,
        // 0 and NULL; CONCAT_WS skips the NULL date, which is why the row has seven parts instead
        // of eight.
        assertEquals(street + "|" + d[2] + "|-1|12|а||0", select(row, house));
        // Without a street the call fails with an error rather than a message.
        assertEquals("error", status(call("admin", "UpdateAddressHouse", "id", "0", "houseAndFrac", "5")));
    }

    @Test
    public void deleteAddressDirectoryRefusesWhileHousesUseTheItem() throws Exception {
        int[] d = directory();
        // Each kind is tried while the house still exists, the street first; the city and the
        // country are refused as well, because the chain below them still reaches the house.
        for (String mode : new String[]{"7", "6", "8", "5", "20"}) {
            // Picks the id of the directory() row that belongs to the mode.
            int id = mode.equals("5") ? d[1] : mode.equals("20") ? d[0] : d[mode.equals("6") ? 2 : mode.equals("7") ? 3 : 4];
            // The mode is the assert's message, so a failure names the kind that was not refused.
            assertEquals(mode, "message", status(call("admin", "DeleteAddressDirectory", "mode", mode, "id", "" + id)));
        }
        sql("DELETE FROM address_house WHERE id=?", d[5]);
        ok(call("admin", "DeleteAddressDirectory", "mode", "7", "id", "" + d[3]));
        ok(call("admin", "DeleteAddressDirectory", "mode", "6", "id", "" + d[2]));
        ok(call("admin", "DeleteAddressDirectory", "mode", "8", "id", "" + d[4]));
        // Deleting the street, area and quarter leaves the city in place; the fourth count of 1
        // shows the city survives its children being removed.
        assertEquals("0|0|0|1", select("SELECT CONCAT((SELECT COUNT(*) FROM address_street WHERE id=?), '|', (SELECT COUNT(*) FROM address_area"
            + " WHERE id=?), '|', (SELECT COUNT(*) FROM address_quarter WHERE id=?), '|', (SELECT COUNT(*) FROM address_city WHERE id=?))",
            d[3], d[2], d[4], d[1]));

        // a city goes with its areas, streets, quarters and, flagged new, its extra parameters
        int[] e = directory();
        sql("DELETE FROM address_house WHERE id=?", e[5]);
        sql("INSERT INTO address_config (table_id, record_id, `key`, value) VALUES ('address_city', ?, 'k1', 'v')", e[1]);
        // Deleting a city with flag=new removes the city, its areas, streets and quarters, and its
        // address_config rows, so the summed count below is 0.
        ok(call("admin", "DeleteAddressDirectory", "mode", "5", "id", "" + e[1], "flag", "new"));
        assertEquals("0", select("SELECT (SELECT COUNT(*) FROM address_city WHERE id=?) + (SELECT COUNT(*) FROM address_area WHERE cityid=?)"
            + " + (SELECT COUNT(*) FROM address_street WHERE cityid=?) + (SELECT COUNT(*) FROM address_quarter WHERE cityid=?)"
            + " + (SELECT COUNT(*) FROM address_config WHERE table_id='address_city' AND record_id=?)", e[1], e[1], e[1], e[1], e[1]));
        // A delete without an id is an error.
        assertEquals("error", status(call("admin", "DeleteAddressDirectory", "mode", "7")));
    }

    @Test
    public void deleteAddressCountryRefusesWhileACityIsInIt() throws Exception {
        int[] d = directory();
        // The country is refused while its city still points at it.
        assertEquals("message", status(call("admin", "DeleteAddressCountry", "id", "" + d[0])));
        // Setting country_id to 0 detaches the city, which is the only thing holding the country.
        sql("UPDATE address_city SET country_id=0 WHERE id=?", d[1]);
        ok(call("admin", "DeleteAddressCountry", "id", "" + d[0], "flag", "new"));
        assertEquals("0", select("SELECT COUNT(*) FROM address_country WHERE id=?", d[0]));
    }

    @Test
    public void deleteAddressHouseRefusesWhileAnAddressUsesIt() throws Exception {
        int[] d = directory();
        // The negated house id gives an address row with a cid unique to this test, tied to the
        // house through hid.
        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid) VALUES (?, 1, ?)", -d[5], d[5]);
        assertEquals("message", status(call("admin", "DeleteAddressHouse", "id", "" + d[5])));
        sql("DELETE FROM contract_parameter_type_2 WHERE hid=?", d[5]);
        ok(call("admin", "DeleteAddressHouse", "id", "" + d[5]));
        assertEquals("0", select("SELECT COUNT(*) FROM address_house WHERE id=?", d[5]));
    }

    @Test
    public void updateAddressExtraParamsStoresAValue() throws Exception {
        int[] d = directory();
        String city = "" + d[1];
        Document updated = ok(call("admin", "UpdateAddressExtraParams", "key", "k1", "mode", "5", "recordId", city,
            "addressType", "test", "flag", "", "value", "v1"));
        // The answer lists the city's extra parameters, with the stored value next to the title
        // the declared key k1 carries.
        assertEquals("v1|Первый", text(updated, "/data/table/data/row[@id='k1']/@param_value") + "|"
            + text(updated, "/data/table/data/row[@id='k1']/@param_title"));
        assertEquals("v1", select("SELECT value FROM address_config WHERE table_id='address_city' AND record_id=? AND `key`='k1'", d[1]));
        // For address type house with flag=new and no value, the key is still stored, with an
        // empty value.
        ok(call("admin", "UpdateAddressExtraParams", "key", "entrance", "recordId", "" + d[5], "addressType", "house", "flag", "new"));
        assertEquals("", select("SELECT value FROM address_config WHERE table_id='address_house' AND record_id=? AND `key`='entrance'", d[5]));
        // Without mode and value the call fails with an error.
        assertEquals("error", status(call("admin", "UpdateAddressExtraParams", "key", "k1", "recordId", city, "addressType", "test", "flag", "")));
        // flag and addressType are optional
        ok(call("admin", "UpdateAddressExtraParams", "key", "k2", "mode", "5", "recordId", city, "value", "v2"));
        assertEquals("v2", select("SELECT value FROM address_config WHERE table_id='address_city' AND record_id=? AND `key`='k2'", d[1]));
    }

    @Test
    public void deleteAddressExtraParamsDropsOneKey() throws Exception {
        int[] d = directory();
        sql("INSERT INTO address_config (table_id, record_id, `key`, value) VALUES ('address_city', ?, 'k1', 'v1'), ('address_city', ?, 'k2', 'v2')",
            d[1], d[1]);
        Document deleted = ok(call("admin", "DeleteAddressExtraParams", "key", "k1", "mode", "5", "recordId", "" + d[1], "addressType", "test"));
        assertEquals("k2", text(deleted, "/data/table/data/row/@id"));
        assertEquals(1, size(deleted, "/data/table/data/row"));
        assertEquals("k2", select("SELECT GROUP_CONCAT(`key`) FROM address_config WHERE table_id='address_city' AND record_id=?", d[1]));
    }

    @Test
    public void addressAreaFindsTheAreaByName() throws Exception {
        directory();
        // The name is matched as a substring, so "rea" plus the suffix finds "Area" plus the
        // suffix; allRecord counts the matches.
        Document areas = ok(call("admin", "GetAddressArea", "areaname", "rea" + n));
        assertEquals("Area" + n + "|City" + n, text(areas, "/data/table/data/row/@f1") + "|" + text(areas, "/data/table/data/row/@f2"));
        assertEquals("1", text(areas, "/data/table/@allRecord"));
    }

    @Test
    public void addressQuarterFindsTheQuarterOfACity() throws Exception {
        int[] d = directory();
        // qname is matched as a substring within the given city.
        assertEquals("Quarter" + n, text(ok(call("admin", "GetAddressQuarter", "qname", n, "cityid", "" + d[1])), "/data/table/data/row/@f1"));
    }

    @Test
    public void addressStreetPagesTheStreetsOrTheCities() throws Exception {
        int[] d = directory();
        // A second street whose title starts with the first street's title, so both match the same
        // name.
        sql("INSERT INTO address_street SET title=?, cityid=?", "Street" + n + "b", d[1]);
        Document first = ok(call("admin", "GetAddressStreet", "stname", "Street" + n, "pageSize", "1"));
        // With pageSize 1, recordCount still counts both matches while the page holds one row; the
        // first page has the shorter title and the second page the longer one.
        assertEquals("2", text(first, "/data/table/@recordCount"));
        assertEquals(1, size(first, "/data/table/data/row"));
        assertEquals("Street" + n + "|City" + n + "|123456", text(first, "/data/table/data/row/@f1") + "|"
            + text(first, "/data/table/data/row/@f2") + "|" + text(first, "/data/table/data/row/@f4"));
        Document second = ok(call("admin", "GetAddressStreet", "stname", "Street" + n, "pageSize", "1", "pageIndex", "2"));
        assertEquals(1, size(second, "/data/table/data/row"));
        assertEquals("Street" + n + "b", text(second, "/data/table/data/row/@f1"));
        // stname "*" combined with city_title lists the streets of the named city, and f2 carries
        // the city title.
        assertEquals("City" + n, text(call("admin", "GetAddressStreet", "stname", "*", "city_title", "City" + n), "/data/table/data/row/@f2"));
    }

    @Test
    public void streetsBySubstringNameTheirCity() throws Exception {
        directory();
        assertEquals("City" + n, text(ok(call("admin", "GetStreetsBySubstring", "streetSubstring", "eet" + n)), "/data/streetList/street/@cityTitle"));
    }

    @Test
    public void searchAddressDirectoryFindsInEachMode() throws Exception {
        int[] d = directory();
        String row = "/data/directory/table/data/row";
        assertEquals("" + d[0], text(call("admin", "SearchAddressDirectory", "mode", "country", "searchCountry", "Country" + n), row + "/@id"));
        assertEquals("Country" + n, text(call("admin", "SearchAddressDirectory", "mode", "city", "searchCity", "City" + n,
            "searchCityMode", "start"), row + "/@country_title"));
        // The "end" search mode matches title endings, and the titles end in the numeric suffix,
        // so "City" finds nothing.
        assertNull(text(call("admin", "SearchAddressDirectory", "mode", "city", "searchCity", "City", "searchCityMode", "end"), row + "/@id"));
        assertEquals("" + d[3], text(call("admin", "SearchAddressDirectory", "mode", "street", "searchStreet", n, "cityId", "" + d[1]), row + "/@id"));
        assertEquals("" + d[4], text(call("admin", "SearchAddressDirectory", "mode", "Quarter ", "searchQuarter", n), row + "/@id"));
        assertEquals("" + d[0], text(call("admin", "SearchAddressDirectory", "mode", "area", "searchArea", n), row + "/@country_id"));
        // House search works within a street; the row names the house's area and its country.
        Document houses = ok(call("admin", "SearchAddressDirectory", "mode", "house", "streetId", "" + d[3], "searchHouse", "7б", "submode", "2"));
        assertEquals("Area" + n + "|Country" + n, text(houses, row + "/@item_title") + "|" + text(houses, row + "/@country_title"));
        // A search with no mode is answered with a message.
        assertEquals("message", status(call("admin", "SearchAddressDirectory")));
    }

    @Test
    public void filterAddressHouseListsTheHousesOfAStreet() throws Exception {
        int[] d = directory();
        // The house filter "7" matches the stored 7б; f6 is the joined house, f3 the area and f4
        // the quarter.
        Document filtered = ok(call("admin", "FilterAddressHouse", "streetid", "" + d[3], "house", "7"));
        assertEquals("7б|Area" + n + "|Quarter" + n, text(filtered, "/data/table/data/row/@f6") + "|"
            + text(filtered, "/data/table/data/row/@f3") + "|" + text(filtered, "/data/table/data/row/@f4"));
        assertEquals("1", text(filtered, "/data/table/@allRecord"));
    }

    @Test
    public void filterHouseFindsByStreetOrCity() throws Exception {
        int[] d = directory();
        // "7Б" in upper case still finds the house stored with a lower-case 'б', and the item
        // title is the street followed by the house.
        assertEquals("Street" + n + ", 7б", text(ok(call("admin", "FilterHouse", "street", "" + d[3], "house_frac", "7Б")), "/data/list/item/@title"));
        assertEquals("" + d[5], text(call("admin", "FilterHouse", "city", "" + d[1], "house_frac", "7б"), "/data/list/item/@id"));
        // A house number that does not exist in the city gives no item.
        assertNull(text(call("admin", "FilterHouse", "city", "" + d[1], "house_frac", "8"), "/data/list/item/@id"));
    }

    @Test
    public void houseInfoFormatsTheAddress() throws Exception {
        int[] d = directory();
        Document info = ok(call("admin", "GetHouseInfo", "houseid", "" + d[5], "flat", "5", "pid", "3"));
        assertEquals("Street" + n, text(info, "/data/table/data/row/@f5"));
        // The formatted address begins with the house's own box_index, 654321, not the street's
        // 123456, followed by city, area, quarter, street, house and flat, all joined with ", ".
        assertEquals("654321, City" + n + ", Area" + n + ", Quarter" + n + ", Street" + n + ", д. 7б, кв. 5",
            text(info, "/data/format_address/@address"));
    }

    @Test
    public void houseIndexIsTheStreetsIndex() throws Exception {
        int[] d = directory();
        assertEquals("123456", text(ok(call("admin", "GetHouseIndex", "street_id", "" + d[3])), "/data/index/@value"));
        // Without street_id the index attribute is present but empty.
        assertEquals("", text(call("admin", "GetHouseIndex"), "/data/index/@value"));
    }

    @Test
    public void areaOfAHouseByStreetAndNumber() throws Exception {
        int[] d = directory();
        // Given a street and a joined house number, the action resolves the house id and names its
        // area and quarter.
        Document area = ok(call("admin", "GetArea", "streetid", "" + d[3], "houseAndFrac", "7б"));
        assertEquals(d[5] + "|Area" + n + "|Quarter" + n, text(area, "/data/address/@hid") + "|" + text(area, "/data/address/@area") + "|"
            + text(area, "/data/address/@quarter"));
    }

    @Test
    public void addressInfoListsTheDirectory() throws Exception {
        int[] d = directory();
        Document info = ok(call("admin", "GetAddressInfo"));
        assertEquals("" + d[3], text(info, "/data/street/item[@title='Street" + n + "']/@id"));
        assertEquals("" + d[1], text(info, "/data/city/item[@title='City" + n + "']/@id"));
    }

    @Test
    public void addressCustomInitListsTheAddressParameters() throws Exception {
        int pid = sql("INSERT INTO contract_parameters_pref SET pt=2, title=?", "Address" + n);
        int other = sql("INSERT INTO contract_parameters_pref SET pt=1, title=?", "Text" + n);
        int opid = sql("INSERT INTO object_param SET type=4, title=?", "ObjectAddress" + n);
        // Only contract parameters of type 2 and object parameters of type 4 count as address
        // parameters.
        Document init = ok(call("admin", "AddressCustomInit"));
        assertEquals("Address" + n, text(init, "/data/params/contract_address/item[@id='" + pid + "']/@title"));
        // The type 1 contract parameter is left out of contract_address.
        assertEquals(0, size(init, "/data/params/contract_address/item[@id='" + other + "']"));
        assertEquals("ObjectAddress" + n, text(init, "/data/params/object_address/item[@id='" + opid + "']/@title"));
    }

    @Test
    public void addressCustomEditorListsOwnAddressesOfContractsAndObjects() throws Exception {
        int cid = sql("INSERT INTO contract SET title=?", "Contract" + n);
        int pid = sql("INSERT INTO contract_parameters_pref SET pt=2, title=?", "Address" + n);
        int opid = sql("INSERT INTO object_param SET type=4, title=?", "ObjectAddress" + n);
        int oid = sql("INSERT INTO object SET cid=?, title=?", cid, "Object" + n);
        // A contract address with hid 0 and an object address with hid -1 are addresses not tied
        // to a directory house, which this editor lists.
        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid, address, comment) VALUES (?, ?, 0, ?, 'c')", cid, pid, "Own" + n);
        sql("INSERT INTO object_param_value_address (object_id, param_id, hid, address) VALUES (?, ?, -1, ?)", oid, opid, "Obj" + n);
        Document own = ok(call("admin", "AddressCustomEditor", "pid", "" + pid, "whoseParam", "contract"));
        assertEquals("Own" + n + "|Contract" + n, text(own, "/data/table/data/row[@contractId='" + cid + "']/@address") + "|"
            + text(own, "/data/table/data/row/@title"));
        // recordCount 1 shows the contract's single address of this parameter.
        assertEquals("1", text(own, "/data/table/@recordCount"));
        assertEquals("Object" + n, text(call("admin", "AddressCustomEditor", "pid", "" + opid, "whoseParam", "object"),
            "/data/table/data/row[@objectId='" + oid + "']/@title"));
    }

    @Test
    public void deleteAddressParameterDropsTheContractsAddress() throws Exception {
        int cid = sql("INSERT INTO contract SET title=?", "Contract" + n);
        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid, address) VALUES (?, 1, 0, 'a'), (?, 2, 0, 'b')", cid, cid);
        ok(call("admin", "DeleteAddressParameter", "cid", "" + cid, "pid", "1"));
        assertNull(address(cid, 1));
        // The delete removes only the given parameter's address and keeps the contract's other
        // address.
        assertEquals("b", address(cid, 2));
    }

    @Test
    public void anEditOfTheDirectoryRecomputesTheAddresses() throws Exception {
        int[] d = directory();
        int cid = sql("INSERT INTO contract SET title=?", "Contract" + n);
        int pid = sql("INSERT INTO contract_parameters_pref SET pt=2, title=?", "Address" + n);
        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid, flat, address) VALUES (?, ?, ?, '5', 'old')", cid, pid, d[5]);
        // The expected address pieces in format order; each loop pass replaces one title, and the
        // last piece changes only when the house is edited.
        String[] parts = {"654321", "City" + n, "Area" + n, "Quarter" + n, "Street" + n, "д. 7б, кв. 5"};
        // Modes and ids run in the same order as parts[1] to parts[4]: city, area, quarter,
        // street.
        String[] modes = {"5", "6", "8", "7"};
        int[] ids = {d[1], d[2], d[4], d[3]};
        for (int i = 0; i < modes.length; i++) {
            parts[i + 1] = "New" + i + n;
            // Edits only the title; the stored contract address is then recomputed in the
            // background, which is why the check polls.
            ok(call("admin", "UpdateAddressDirectory", "mode", modes[i], "id", "" + ids[i], "title", parts[i + 1], "cityid", "" + d[1]));
            awaitAddress(cid, pid, String.join(", ", parts));
        }
        // Editing the house number to 9 with the same box_index rebuilds only the house piece of
        // the address.
        ok(call("admin", "UpdateAddressHouse", "id", "" + d[5], "streetid", "" + d[3], "areaid", "" + d[2], "quarterid", "" + d[4],
            "houseAndFrac", "9", "box_index", "654321"));
        parts[5] = "д. 9, кв. 5";
        awaitAddress(cid, pid, String.join(", ", parts));
    }

    @Test
    public void checkHouseAnswersAPublicPage() throws Exception {
        int[] d = directory();
        // The public check goes through a raw POST to /executer with a pub. action and returns
        // HTML rather than the admin XML.
        String page = new String(post("/executer", form("module", "admin", "action", "pub.CheckHouse", "street", "" + d[3],
            "house", "7", "frac", "б")), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Street" + n) && page.contains("Дом подключен"));
        page = new String(post("/executer", form("module", "admin", "action", "pub.CheckHouse", "street", "" + d[3], "house", "8")),
            StandardCharsets.UTF_8);
        // A house number missing from the street still returns an HTML page, with the
        // not-connected text in it.
        assertTrue(page, page.contains("<html>") && page.contains("Дом не подключен"));
    }
}
