/*
 * Tests the admin.resource actions for number and IP resources on a running server: categories,
 * adding resources, per-status tables, use history, free lists, deletion, period and category
 * changes, and synchronization of uses. The server starts once per class, and the lowest ipn and
 * phone module ids are read for all tests. Before each test a new contract is made, titled R plus
 * a nanosecond stamp, so titles and category names stay unique. Fixtures are built through the
 * actions themselves. Use rows are then inserted straight into the module's use table so that
 * statuses, histories and refusals can be checked. IP tests work in a 512-address block above
 * every stored range, so earlier data cannot overlap.
 */
package seltevo.billing.server.admin.resource.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ServerTestBase;

public class ResourceActionsTest extends ServerTestBase {
    /**
     * Module name that every action call is sent to.
     */
    private static final String M = "admin.resource";
    /** the IP and the number (phone) module of the schema */
    private static String mid, phone;
    /** this test's own contract R... */
    private String run;
    /**
     * Id of the contract that contract() inserts; numberUse and ipUse write it into use rows, and
     * the history and busy checks expect it back.
     */
    private int cid;

    /**
     * Runs once per class: the server is started first, then the two module ids are read; MIN(id)
     * picks the lowest id when several modules share a name.
     */
    @BeforeClass
    public static void prepare() throws Exception {
        startServer();
        mid = select("SELECT MIN(id) FROM module WHERE name='ipn'");
        phone = select("SELECT MIN(id) FROM module WHERE name='phone'");
    }

    /**
     * Runs before each test; the nanoTime stamp keeps lookups by title limited to this test's own
     * categories and contract.
     */
    @Before
    public void contract() throws Exception {
        run = String.valueOf(System.nanoTime());
        // The comment 'Кузнецов' is what the reserved-table and history checks expect as the
        // contract comment; the int that sql returns is kept as the contract id.
        cid = sql("INSERT INTO contract (title, comment) VALUES (?, 'Кузнецов')", "R" + run);
    }

    /** an action of the IP module, or of the number module for number actions */
    private static Document res(String action, String... params) throws Exception {
        // Puts the module id pair first, then the caller's pairs; for example
        // res("NumberResourceTable", "category_id", "5") sends mid=phone, category_id=5.
        String[] all = new String[params.length + 2];
        all[0] = "mid";
        // Any action whose name contains "Number" goes to the phone module, including
        // FreeNumberResourceList and NumberResourceCategory*. Every other action goes to the ipn
        // module, SynchronizeResources among them.
        all[1] = action.contains("Number") ? phone : mid;
        System.arraycopy(params, 0, all, 2, params.length);
        return call(M, action, all);
    }

    /** a new category of the kind (Number or IP) and its id */
    private static String category(String kind, String title, String parent) throws Exception {
        // Id 0 asks for a new category; the two-line comment is what categoryGet later reads back
        // as two rows.
        ok(res(kind + "ResourceCategoryUpdate", "id", "0", "parent_id", parent, "title", title, "comment", "строка 1\nстрока 2"));
        // The id is found by the unique title; the // search also finds a category nested under a
        // parent.
        return text(ok(res(kind + "ResourceCategoryTable")), "//item[@title='" + title + "']/@id");
    }

    /**
     * Collects one attribute of every matching element in document order, and gives an empty list
     * when nothing matches.
     */
    private static List<String> values(Document doc, String xpath, String attribute) {
        List<String> result = new ArrayList<String>();
        for (Element e : XMLUtils.selectElements(doc, xpath)) {
            result.add(e.getAttribute(attribute));
        }
        return result;
    }

    /**
     * Joins the numbers of the returned rows with commas, so no rows give "", as the lastuse check
     * on 01.06 expects.
     */
    private static String numberTable(String cat, String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "category_id";
        all[1] = cat;
        System.arraycopy(params, 0, all, 2, params.length);
        return String.join(",", values(ok(res("NumberResourceTable", all)), "//row", "number"));
    }

    /** a new number category with four numbers of 01.01.2026 on: the category and the numbers */
    private String[] numbers() throws Exception {
        // Categories are made under parent "0", the top level.
        String cat = category("Number", "номера " + run, "0");
        // Rounds the clock part down to a multiple of ten, so base to base+3 share a ten; e.g. a
        // remainder of 123456789 gives 12345678*10 = 123456780, so base is 7123456780.
        long base = 7000000000L + System.nanoTime() % 1000000000L / 10 * 10;
        // One single number and one range of three are added together, giving four numbers valid
        // from 01.01.2026.
        ok(res("NumberResourceAdd", "category_id", cat, "date", "01.01.2026", "numbers", base + ", " + (base + 1) + "-" + (base + 3)));
        // Index 0 is the category; indexes 1 to 4 are the numbers in ascending order.
        return new String[]{cat, String.valueOf(base), String.valueOf(base + 1), String.valueOf(base + 2), String.valueOf(base + 3)};
    }

    private static String numberId(String cat, String number) throws Exception {
        // Status "all" lists the number whatever its use, so its id can be read even after a use
        // row points at it.
        return text(ok(res("NumberResourceTable", "category_id", cat, "status", "all")), "//row[@number='" + number + "']/@id");
    }

    /** a use of the number by this test's contract, linked to the resource (0: unlinked) */
    private void numberUse(String resourceId, String number, String reserve, String reserveComment, String date1, String date2) throws Exception {
        // The table name carries the phone module id; dates are ISO strings, and a null reserve
        // date or date2 means none.
        sql("INSERT INTO number_resource_use_" + phone + " (resource_id, number, cid, date_reserve, reserve_comment, date1, date2)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?)", resourceId, number, cid, reserve, reserveComment, date1, date2);
    }

    /** the first address of a free block of 512 above every range of the IP module */
    private static long ipBase() throws Exception {
        try {
            // The result is a multiple of 512 strictly above the highest ip2 and at least
            // 10.0.2.0. For example, a max ip2 of 167772360 gives 167772360/512 = 327680, then +1,
            // then *512 = 167772672. That leaves room for the /24 at base and the extra ranges up
            // to base+271.
            return (Long.parseLong(select("SELECT GREATEST(COALESCE(MAX(ip2), 0), ?) FROM ip_resource_" + mid, 10L << 24)) / 512 + 1) * 512;
        } catch (SQLException e) {
            return 10L << 24;
        }
    }

    private static String ip(long ip) {
        // Gives the dotted form the tables return, so expected addresses compare as strings.
        return IPUtils.convertLongIpToString(ip);
    }

    /** a new IP category with the net base/24 of 01.01.2026 on, and the range's id */
    private String[] ipNet(long base) throws Exception {
        String cat = category("IP", "сети " + run, "0");
        // The net is given as base+5 with mask 24. The add test expects ip1 = base and ip2 =
        // base+255, so the stored range is the whole aligned /24.
        ok(res("IPResourceAdd", "category_id", cat, "date", "01.01.2026", "net", String.valueOf(base + 5), "mask", "24"));
        // The new category holds just this one range, so the single row's id is the range id.
        return new String[]{cat, text(ok(res("IPResourceTable", "category_id", cat, "status", "all")), "//row/@id")};
    }

    /** a use of base+16..base+31 from 01.02.2026 by item 77 of this test's contract, linked to the resource (0: unlinked) */
    private void ipUse(String resourceId, long base) throws Exception {
        // base+16 to base+31 is a /28 inside the /24. It has no date2, so it stays open, and item
        // 77 is checked in the busy table.
        sql("INSERT INTO ip_resource_use_" + mid + " (resource_id, item_id, cid, ip1, ip2, date1) VALUES (?, 77, ?, ?, ?, '2026-02-01')",
            resourceId, cid, base + 16, base + 31);
    }

    @Test
    public void categoryTableNestsTheSubcategories() throws Exception {
        // Each check runs once for the number categories and once for the IP categories.
        for (String kind : new String[]{"Number", "IP"}) {
            String parent = category(kind, "родитель " + run, "0");
            String child = category(kind, "дочерняя " + run, parent);
            // The absolute path /data/item/item only matches if the child sits inside the parent,
            // not at the top level.
            assertEquals(child, text(ok(res(kind + "ResourceCategoryTable")), "/data/item[@id='" + parent + "']/item/@id"));
            // call is used instead of res, so no mid is sent, and the reply status is "error".
            assertEquals("error", status(call(M, kind + "ResourceCategoryTable")));
        }
    }

    @Test
    public void categoryUpdateAddsAndEditsACategory() throws Exception {
        for (String kind : new String[]{"Number", "IP"}) {
            String id = category(kind, "новая " + run, "0");
            // Editing passes the existing id and no parent_id; the two-line comment is replaced by
            // the single line "c".
            ok(res(kind + "ResourceCategoryUpdate", "id", id, "title", "правка " + run, "comment", "c"));
            Document got = ok(res(kind + "ResourceCategoryGet", "id", id));
            assertEquals("правка " + run + "|c", text(got, "/data/category/@title") + "|" + text(got, "/data/category/comment/row"));
        }
    }

    @Test
    public void categoryGetReadsTheTitleAndTheCommentLines() throws Exception {
        for (String kind : new String[]{"Number", "IP"}) {
            Document got = ok(res(kind + "ResourceCategoryGet", "id", category(kind, "чтение " + run, "0")));
            assertEquals("чтение " + run, text(got, "/data/category/@title"));
            assertEquals("строка 1|строка 2", text(got, "//comment/row[1]") + "|" + text(got, "//comment/row[2]"));
            // An id with no category still gives an ok reply, but without a category id.
            assertEquals(null, text(ok(res(kind + "ResourceCategoryGet", "id", "999999")), "/data/category/@id"));
        }
    }

    @Test
    public void numberResourceAddAddsNumbersAndRangesOnceADate() throws Exception {
        String[] n = numbers();
        Document all = ok(res("NumberResourceTable", "category_id", n[0], "status", "all"));
        assertEquals(List.of(n[1], n[2], n[3], n[4]), values(all, "//row", "number"));
        // A period with no end prints as the start date followed by " - ".
        assertEquals("01.01.2026 - ", text(all, "//row[1]/@period"));
        // Adding a number already present, or the range "5-10", gives a "message" status; the next
        // line confirms the table still has four rows.
        assertEquals("message", status(res("NumberResourceAdd", "category_id", n[0], "date", "01.05.2026", "numbers", n[3])));
        assertEquals("message", status(res("NumberResourceAdd", "category_id", n[0], "date", "01.05.2026", "numbers", "5-10")));
        assertEquals(4, size(ok(res("NumberResourceTable", "category_id", n[0], "status", "all")), "//row"));
        // Numbers written with a leading zero are stored as new numbers and listed after the first
        // four.
        ok(res("NumberResourceAdd", "category_id", n[0], "date", "01.01.2026", "numbers", "0" + n[1] + "-0" + n[2]));
        assertTrue(numberTable(n[0], "status", "all").endsWith(",0" + n[1] + ",0" + n[2]));
    }

    @Test
    public void numberResourceTableListsTheNumbersOfEachStatus() throws Exception {
        String[] n = numbers();
        numberUse(numberId(n[0], n[1]), n[1], null, "", "2026-02-01", null);
        numberUse(numberId(n[0], n[2]), n[2], "2026-11-01", "бронь", "2027-01-01", null);
        numberUse(numberId(n[0], n[3]), n[3], null, "", "2026-02-01", "2026-06-30");
        // On 01.12.2026 n1's open use makes it busy and n2's reserve from 01.11 makes it reserved,
        // though its use starts only in 2027. n3's use ended 30.06, so it is free and lastuse, and
        // n4 is free. free_reserve and busy_reserve join the reserved number to the free or the
        // busy ones.
        String[][] statuses = {{"free", n[3] + "," + n[4]}, {"free_reserve", n[2] + "," + n[3] + "," + n[4]}, {"busy", n[1]},
            {"busy_reserve", n[1] + "," + n[2]}, {"reserved", n[2]}, {"lastuse", n[3]}};
        for (String[] s : statuses) {
            // The status name is the failure message, so a failing status is named.
            assertEquals(s[0], s[1], numberTable(n[0], "status", s[0], "on_date", "01.12.2026"));
        }
        Document reserved = ok(res("NumberResourceTable", "category_id", n[0], "status", "reserved", "on_date", "01.12.2026"));
        // The reserved row carries the contract title, the contract comment, the reserve date as
        // dd.MM.yyyy and the reserve comment.
        assertEquals("R" + run + "|Кузнецов|01.11.2026|бронь", text(reserved, "//row/@title") + "|" + text(reserved, "//row/@comment")
            + "|" + text(reserved, "//row/@dateReserve") + "|" + text(reserved, "//row/@reserveComment"));
        // On 01.06 n3's use, which ends 30.06, still runs, so no number counts as last used.
        assertEquals("", numberTable(n[0], "status", "lastuse", "on_date", "01.06.2026"));
        // from_number and to_number bound the list on both ends, inclusive.
        assertEquals(n[2] + "," + n[3], numberTable(n[0], "status", "all", "from_number", n[2], "to_number", n[3]));
    }

    @Test
    public void numberResourceUseHistoryListsTheUsesOfANumber() throws Exception {
        String[] n = numbers();
        String id = numberId(n[0], n[1]);
        numberUse(id, n[1], null, "", "2026-02-01", null);
        Document history = ok(res("NumberResourceUseHistory", "resource_id", id));
        // The use's open end shows as "01.02.2026 - ".
        assertEquals(cid + "|R" + run + "|Кузнецов|01.02.2026 - ", text(history, "//row/@cid") + "|" + text(history, "//row/@contract")
            + "|" + text(history, "//row/@contract_comment") + "|" + text(history, "//row/@period"));
    }

    @Test
    public void freeNumberResourceListLeavesOutBusyAndReservedNumbers() throws Exception {
        String[] n = numbers();
        numberUse(numberId(n[0], n[1]), n[1], null, "", "2026-02-01", null);
        numberUse(numberId(n[0], n[2]), n[2], "2026-11-01", "бронь", "2027-01-01", null);
        Document free = ok(res("FreeNumberResourceList", "category_id", n[0], "date", "01.12.2026"));
        // n1 is left out because it is busy, and n2 because it is reserved, even though its use
        // starts after the date.
        assertEquals(n[3] + "," + n[4], String.join(",", values(free, "/data/list/item", "id")));
    }

    @Test
    public void numberResourceDeleteIsRefusedOnceUsed() throws Exception {
        String[] n = numbers();
        String used = numberId(n[0], n[1]);
        numberUse(used, n[1], null, "", "2026-02-01", null);
        // n1 has a use row, so deleting it gives a "message" status; n4 has none and is deleted.
        assertEquals("message", status(res("NumberResourceDelete", "id", used)));
        ok(res("NumberResourceDelete", "id", numberId(n[0], n[4])));
        assertEquals(n[1] + "," + n[2] + "," + n[3], numberTable(n[0], "status", "all"));
    }

    @Test
    public void numberResourcePeriodChangeKeepsTheUsesInside() throws Exception {
        String[] n = numbers();
        String id1 = numberId(n[0], n[1]), id3 = numberId(n[0], n[3]);
        numberUse(id1, n[1], null, "", "2026-02-01", null);
        // Moving the start to 01.03 is refused for the pair because id1's use starts 01.02.
        assertEquals("message", status(res("NumberResourcePeriodChange", "ids", id1 + "," + id3, "date1", "01.03.2026")));
        // An end of 31.12.2026 is refused for id1 because its use has no end; id3 has no use, so
        // the same change passes.
        assertEquals("message", status(res("NumberResourcePeriodChange", "ids", id1, "date1", "01.01.2026", "date2", "31.12.2026")));
        ok(res("NumberResourcePeriodChange", "ids", id3, "date1", "01.01.2026", "date2", "31.12.2026"));
        Document all = ok(res("NumberResourceTable", "category_id", n[0], "status", "all"));
        assertEquals("01.01.2026 - |01.01.2026 - 31.12.2026", text(all, "//row[@id='" + id1 + "']/@period") + "|"
            + text(all, "//row[@id='" + id3 + "']/@period"));
    }

    @Test
    public void synchronizeResourcesLinksTheUsesOfAModule() throws Exception {
        String[] n = numbers();
        // Resource id "0" makes this use unlinked until the synchronization.
        numberUse("0", n[3], null, "", "2026-02-01", "2026-06-30");
        ok(call(M, "SynchronizeResources", "mid", phone));
        // After synchronizing the phone module, the use points at n3's resource id.
        assertEquals(numberId(n[0], n[3]), select("SELECT resource_id FROM number_resource_use_" + phone + " WHERE number=?", n[3]));

        long base = ipBase();
        String[] net = ipNet(base);
        ipUse("0", base);
        // The action name has no "Number", so res sends the ipn module id.
        ok(res("SynchronizeResources"));
        assertEquals(net[1], select("SELECT resource_id FROM ip_resource_use_" + mid + " WHERE cid=?", cid));

        // Module id 1 is answered with a "message" status.
        assertEquals("message", status(call(M, "SynchronizeResources", "mid", "1")));
    }

    @Test
    public void ipResourceAddAddsNetsAndRangesThatDoNotOverlap() throws Exception {
        long base = ipBase();
        String cat = ipNet(base)[0];
        Document overlap = res("IPResourceAdd", "category_id", cat, "date", "01.05.2026", "range1", String.valueOf(base + 10),
            "range2", String.valueOf(base + 20));
        // A range of base+10 to base+20 lies inside the /24, so the reply is an error whose text
        // contains "пересекаются"; that text is the assertion's message.
        assertTrue(text(overlap, "/data"), "error".equals(status(overlap)) && text(overlap, "/data").contains("пересекаются"));
        // base+256 to base+263 starts right after the /24 ends, so it is accepted.
        ok(res("IPResourceAdd", "category_id", cat, "date", "01.01.2026", "range1", String.valueOf(base + 256), "range2", String.valueOf(base + 263)));
        // A /31 at base+270 is stored as base+270 to base+271.
        ok(res("IPResourceAdd", "category_id", cat, "date", "01.01.2026", "net", String.valueOf(base + 270), "mask", "31"));
        Document all = ok(res("IPResourceTable", "category_id", cat, "status", "all"));
        // Rows come in ip1 order: the /24, the range, then the /31.
        assertEquals(List.of(ip(base), ip(base + 256), ip(base + 270)), values(all, "//row", "ip1"));
        assertEquals(List.of(ip(base + 255), ip(base + 263), ip(base + 271)), values(all, "//row", "ip2"));
        assertEquals("01.01.2026 - ", text(all, "//row[1]/@period"));
    }

    @Test
    public void ipResourceTableListsTheRangesOfEachStatus() throws Exception {
        long base = ipBase();
        String[] net = ipNet(base);
        ok(res("IPResourceAdd", "category_id", net[0], "date", "01.01.2026", "range1", String.valueOf(base + 256), "range2", String.valueOf(base + 263)));
        ipUse(net[1], base);
        // A /25 filter at base, covering base to base+127, still returns the /24 range.
        assertEquals(net[1], text(ok(res("IPResourceTable", "category_id", net[0], "status", "all", "net", String.valueOf(base), "mask", "25")), "//row/@id"));
        Document busy = ok(res("IPResourceTable", "category_id", net[0], "status", "busy", "on_date", "01.12.2026"));
        assertEquals(net[1] + "|77|" + ip(base + 16), text(busy, "//row/@id") + "|" + text(busy, "//row/@item_id") + "|" + text(busy, "//row/@ip1"));
        // On 01.12.2026 the free rows are base to base+15, base+32 to base+255 and the whole range
        // from base+256, since the used slice base+16 to base+31 is cut out.
        Document free = ok(res("IPResourceTable", "category_id", net[0], "status", "free", "on_date", "01.12.2026"));
        assertEquals(List.of(ip(base), ip(base + 32), ip(base + 256)), values(free, "//row", "ip1"));
        assertEquals(ip(base + 15), text(free, "//row[1]/@ip2"));
    }

    @Test
    public void ipResourceUseHistoryListsTheUsesOfARange() throws Exception {
        long base = ipBase();
        String id = ipNet(base)[1];
        ipUse(id, base);
        Document history = ok(res("IPResourceUseHistory", "resource_id", id));
        assertEquals(cid + "|R" + run + "|" + ip(base + 16) + "-" + ip(base + 31),
            text(history, "//row/@cid") + "|" + text(history, "//row/@contract") + "|" + text(history, "//row/@ip_range"));
    }

    @Test
    public void freeIPResourceListGivesRangesOfASizeAndSubnetsOfAMask() throws Exception {
        long base = ipBase();
        String[] net = ipNet(base);
        ipUse(net[1], base);
        // With rangeSize 8, items start at base and base+32, on either side of the used slice, and
        // the first ends at base+7.
        Document ranges = ok(res("FreeIPResourceList", "category_id", net[0], "date", "01.12.2026", "rangeSize", "8"));
        assertEquals(List.of(ip(base), ip(base + 32)), values(ranges, "//item", "hostMin"));
        assertEquals(ip(base + 7), text(ranges, "//item[1]/@hostMax"));
        // With mask 28 the free parts base to base+15 and base+32 to base+255 give 1 + 224/16 = 15
        // subnets. The second subnet starts at base+32, and its hostMax is base+46.
        Document subnets = ok(res("FreeIPResourceList", "category_id", net[0], "date", "01.12.2026", "mask", "28"));
        assertEquals(15, size(subnets, "//item"));
        assertEquals(ip(base + 32) + "|255.255.255.240|" + ip(base + 46),
            text(subnets, "//item[2]/@net") + "|" + text(subnets, "//item[2]/@netmask") + "|" + text(subnets, "//item[2]/@hostMax"));
    }

    @Test
    public void ipResourceDeleteIsRefusedOnceUsed() throws Exception {
        long base = ipBase();
        String[] net = ipNet(base);
        ipUse(net[1], base);
        ok(res("IPResourceAdd", "category_id", net[0], "date", "01.01.2026", "range1", String.valueOf(base + 256), "range2", String.valueOf(base + 263)));
        // The /24 has a use, so deleting it gives a "message" status; the unused second row, the
        // extra range, is deleted.
        assertEquals("message", status(res("IPResourceDelete", "id", net[1])));
        ok(res("IPResourceDelete", "id", text(ok(res("IPResourceTable", "category_id", net[0], "status", "all")), "//row[2]/@id")));
        assertEquals(List.of(net[1]), values(ok(res("IPResourceTable", "category_id", net[0], "status", "all")), "//row", "id"));
    }

    @Test
    public void ipResourcePeriodChangeKeepsTheUsesInside() throws Exception {
        long base = ipBase();
        String[] net = ipNet(base);
        ipUse(net[1], base);
        // A start of 01.03 is refused because the use starts 01.02, and an end of 31.12.2027 is
        // refused because the use has no end.
        assertEquals("message", status(res("IPResourcePeriodChange", "ids", net[1], "date1", "01.03.2026")));
        assertEquals("message", status(res("IPResourcePeriodChange", "ids", net[1], "date1", "01.01.2025", "date2", "31.12.2027")));
        // An earlier start with no date2 is accepted, and the period stays open.
        ok(res("IPResourcePeriodChange", "ids", net[1], "date1", "01.01.2025"));
        assertEquals("01.01.2025 - ", text(ok(res("IPResourceTable", "category_id", net[0], "status", "all")), "//row/@period"));
    }

    @Test
    public void ipResourceCategoryChangeMovesTheRanges() throws Exception {
        String[] net = ipNet(ipBase());
        String cat2 = category("IP", "другие " + run, "0");
        // Moves the range to a second category; the old category is then empty.
        ok(res("IPResourceCategoryChange", "ids", net[1], "category_id", cat2));
        assertEquals(net[1], text(ok(res("IPResourceTable", "category_id", cat2, "status", "all")), "//row/@id"));
        assertEquals(0, size(ok(res("IPResourceTable", "category_id", net[0], "status", "all")), "//row"));
    }
}
