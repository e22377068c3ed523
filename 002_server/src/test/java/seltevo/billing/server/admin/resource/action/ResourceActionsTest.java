package seltevo.billing.server.admin.resource.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ServerTestBase;

public class ResourceActionsTest extends ServerTestBase {
    private static final String M = "admin.resource";
    /** the IP and the number (phone) module of the schema */
    private static String mid, phone;
    private static String run;
    private static int cid;

    @BeforeClass
    public static void prepare() throws Exception {
        mid = select("SELECT MIN(id) FROM module WHERE name='ipn'");
        phone = select("SELECT MIN(id) FROM module WHERE name='phone'");
        run = String.valueOf(System.nanoTime());
        cid = sql("INSERT INTO contract (title, comment) VALUES (?, 'Кузнецов')", "R" + run);
    }

    /** an action of the IP module, or of the number module for number actions */
    private static Document res(String action, String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "mid";
        all[1] = action.contains("Number") ? phone : mid;
        System.arraycopy(params, 0, all, 2, params.length);
        return ServerTestBase.call(M, action, all);
    }

    /** a new category of the kind (Number or IP) and its id */
    private static String category(String kind, String title, String parent) throws Exception {
        ok(res(kind + "ResourceCategoryUpdate", "id", "0", "parent_id", parent, "title", title, "comment", "строка 1\nстрока 2"));
        return text(ok(res(kind + "ResourceCategoryTable")), "//item[@title='" + title + "']/@id");
    }

    private static List<String> values(Document doc, String xpath, String attribute) {
        List<String> result = new ArrayList<String>();
        for (Element e : XMLUtils.selectElements(doc, xpath)) {
            result.add(e.getAttribute(attribute));
        }
        return result;
    }

    @Test
    public void categoriesAreCreatedNestedReadAndEdited() throws Exception {
        for (String kind : new String[]{"Number", "IP"}) {
            String parent = category(kind, "родитель " + run, "0");
            String child = category(kind, "дочерняя " + run, parent);
            Document tree = ok(res(kind + "ResourceCategoryTable"));
            assertEquals(child, text(tree, "/data/item[@id='" + parent + "']/item/@id"));

            ok(res(kind + "ResourceCategoryUpdate", "id", child, "title", "новая " + run, "comment", "c"));
            Document got = ok(res(kind + "ResourceCategoryGet", "id", child));
            assertEquals("новая " + run, text(got, "/data/category/@title"));
            assertEquals("c", text(got, "/data/category/comment/row"));
            assertEquals(2, XMLUtils.selectElements(ok(res(kind + "ResourceCategoryGet", "id", parent)), "//comment/row").size());
            assertEquals(null, text(ok(res(kind + "ResourceCategoryGet", "id", "999999")), "/data/category/@id"));
            assertEquals("error", status(ServerTestBase.call(M, kind + "ResourceCategoryTable")));
        }
    }

    @Test
    public void numbersAreAddedListedByStatusUsedDeletedAndMoved() throws Exception {
        String cat = category("Number", "номера " + run, "0");
        long base = 7000000000L + Long.parseLong(run) % 1000000000L / 10 * 10;
        String n1 = String.valueOf(base), n2 = String.valueOf(base + 1), n3 = String.valueOf(base + 2), n4 = String.valueOf(base + 3);
        ok(res("NumberResourceAdd", "category_id", cat, "date", "01.01.2026", "numbers", n1 + ", " + n2 + "-" + n4));
        assertEquals("message", status(res("NumberResourceAdd", "category_id", cat, "date", "01.05.2026", "numbers", n3)));
        assertEquals("message", status(res("NumberResourceAdd", "category_id", cat, "date", "01.05.2026", "numbers", "5-10")));
        Document all = ok(res("NumberResourceTable", "category_id", cat, "status", "all"));
        assertEquals(List.of(n1, n2, n3, n4), values(all, "//row", "number"));
        assertEquals("01.01.2026 - ", text(all, "//row[1]/@period"));
        String id1 = text(all, "//row[@number='" + n1 + "']/@id"), id3 = text(all, "//row[@number='" + n3 + "']/@id");

        // the uses come unlinked; SynchronizeResources of the number module links them to their numbers
        String use = "INSERT INTO number_resource_use_" + phone + " (resource_id, number, cid, date_reserve, reserve_comment, date1, date2)"
            + " VALUES (0, ?, ?, ?, ?, ?, ?)";
        sql(use, n1, cid, null, "", "2026-02-01", null);
        sql(use, n2, cid, "2026-11-01", "бронь", "2027-01-01", null);
        sql(use, n3, cid, null, "", "2026-02-01", "2026-06-30");
        ok(ServerTestBase.call(M, "SynchronizeResources", "mid", phone));
        assertEquals(id3, select("SELECT resource_id FROM number_resource_use_" + phone + " WHERE number=?", n3));

        String[][] statuses = {{"free", n3 + "," + n4}, {"free_reserve", n2 + "," + n3 + "," + n4}, {"busy", n1},
            {"busy_reserve", n1 + "," + n2}, {"reserved", n2}, {"lastuse", n3}};
        for (String[] s : statuses) {
            Document doc = ok(res("NumberResourceTable", "category_id", cat, "status", s[0], "on_date", "01.12.2026"));
            assertEquals(s[0], s[1], String.join(",", values(doc, "//row", "number")));
        }
        Document reserved = ok(res("NumberResourceTable", "category_id", cat, "status", "reserved", "on_date", "01.12.2026"));
        assertEquals("R" + run + "|Кузнецов|01.11.2026|бронь", text(reserved, "//row/@title") + "|" + text(reserved, "//row/@comment")
            + "|" + text(reserved, "//row/@dateReserve") + "|" + text(reserved, "//row/@reserveComment"));
        assertEquals("", String.join(",", values(ok(res("NumberResourceTable", "category_id", cat, "status", "lastuse",
            "on_date", "01.06.2026")), "//row", "number")));
        assertEquals(n2 + "," + n3, String.join(",", values(ok(res("NumberResourceTable", "category_id", cat, "status", "all",
            "from_number", n2, "to_number", n3)), "//row", "number")));

        Document free = ok(res("FreeNumberResourceList", "category_id", cat, "date", "01.12.2026"));
        assertEquals(n3 + "," + n4, String.join(",", values(free, "/data/list/item", "id")));

        Document history = ok(res("NumberResourceUseHistory", "resource_id", id1));
        assertEquals(cid + "|R" + run + "|Кузнецов|01.02.2026 - ", text(history, "//row/@cid") + "|" + text(history, "//row/@contract")
            + "|" + text(history, "//row/@contract_comment") + "|" + text(history, "//row/@period"));

        assertEquals("message", status(res("NumberResourceDelete", "id", id1)));
        ok(res("NumberResourceDelete", "id", text(all, "//row[4]/@id")));
        assertEquals(3, XMLUtils.selectElements(ok(res("NumberResourceTable", "category_id", cat, "status", "all")), "//row").size());

        assertEquals("message", status(res("NumberResourcePeriodChange", "ids", id1 + "," + id3, "date1", "01.03.2026")));
        assertEquals("message", status(res("NumberResourcePeriodChange", "ids", id1, "date1", "01.01.2026", "date2", "31.12.2026")));
        ok(res("NumberResourcePeriodChange", "ids", id3, "date1", "01.01.2026", "date2", "31.12.2026"));
        assertEquals("01.01.2026 - 31.12.2026", text(ok(res("NumberResourceTable", "category_id", cat, "status", "all")),
            "//row[@id='" + id3 + "']/@period"));
    }

    @Test
    public void ipRangesAreAddedListedUsedSynchronizedAndMoved() throws Exception {
        String cat = category("IP", "сети " + run, "0"), cat2 = category("IP", "другие " + run, "0");
        long base = (10L << 24) + Long.parseLong(run) / 1000 % 32768 * 512;
        String net = IPUtils.convertLongIpToString(base);
        ok(res("IPResourceAdd", "category_id", cat, "date", "01.01.2026", "net", String.valueOf(base + 5), "mask", "24"));
        Document overlap = res("IPResourceAdd", "category_id", cat, "date", "01.05.2026", "range1", String.valueOf(base + 10),
            "range2", String.valueOf(base + 20));
        assertTrue(text(overlap, "/data"), "error".equals(status(overlap)) && text(overlap, "/data").contains("пересекаются"));
        ok(res("IPResourceAdd", "category_id", cat, "date", "01.01.2026", "range1", String.valueOf(base + 256), "range2", String.valueOf(base + 263)));

        Document all = ok(res("IPResourceTable", "category_id", cat, "status", "all"));
        assertEquals(List.of(net, IPUtils.convertLongIpToString(base + 256)), values(all, "//row", "ip1"));
        assertEquals(IPUtils.convertLongIpToString(base + 255), text(all, "//row[1]/@ip2"));
        String id1 = text(all, "//row[1]/@id"), id2 = text(all, "//row[2]/@id");
        assertEquals(id1, text(ok(res("IPResourceTable", "category_id", cat, "status", "all", "net", String.valueOf(base), "mask", "25")), "//row/@id"));

        sql("INSERT INTO ip_resource_use_" + mid + " (resource_id, item_id, cid, ip1, ip2, date1) VALUES (0, 77, ?, ?, ?, '2026-02-01')",
            cid, base + 16, base + 31);
        ok(res("SynchronizeResources"));
        Document busy = ok(res("IPResourceTable", "category_id", cat, "status", "busy", "on_date", "01.12.2026"));
        assertEquals(id1 + "|77|" + IPUtils.convertLongIpToString(base + 16), text(busy, "//row/@id") + "|" + text(busy, "//row/@item_id")
            + "|" + text(busy, "//row/@ip1"));
        Document free = ok(res("IPResourceTable", "category_id", cat, "status", "free", "on_date", "01.12.2026"));
        assertEquals(List.of(net, IPUtils.convertLongIpToString(base + 32), IPUtils.convertLongIpToString(base + 256)), values(free, "//row", "ip1"));
        assertEquals(IPUtils.convertLongIpToString(base + 15), text(free, "//row[1]/@ip2"));

        Document history = ok(res("IPResourceUseHistory", "resource_id", id1));
        assertEquals(cid + "|R" + run + "|" + IPUtils.convertLongIpToString(base + 16) + "-" + IPUtils.convertLongIpToString(base + 31),
            text(history, "//row/@cid") + "|" + text(history, "//row/@contract") + "|" + text(history, "//row/@ip_range"));

        Document ranges = ok(res("FreeIPResourceList", "category_id", cat, "date", "01.12.2026", "rangeSize", "8"));
        assertEquals(List.of(net, IPUtils.convertLongIpToString(base + 32), IPUtils.convertLongIpToString(base + 256)),
            values(ranges, "//item", "hostMin"));
        assertEquals(IPUtils.convertLongIpToString(base + 7), text(ranges, "//item[1]/@hostMax"));
        Document subnets = ok(res("FreeIPResourceList", "category_id", cat, "date", "01.12.2026", "mask", "28"));
        assertEquals(15, XMLUtils.selectElements(subnets, "//item").size());
        assertEquals(IPUtils.convertLongIpToString(base + 32) + "|255.255.255.240|" + IPUtils.convertLongIpToString(base + 46),
            text(subnets, "//item[2]/@net") + "|" + text(subnets, "//item[2]/@netmask") + "|" + text(subnets, "//item[2]/@hostMax"));

        assertEquals("message", status(res("IPResourceDelete", "id", id1)));
        ok(res("IPResourceDelete", "id", id2));
        assertEquals("message", status(res("IPResourcePeriodChange", "ids", id1, "date1", "01.03.2026")));
        ok(res("IPResourcePeriodChange", "ids", id1, "date1", "01.01.2025"));
        ok(res("IPResourceCategoryChange", "ids", id1, "category_id", cat2));
        Document moved = ok(res("IPResourceTable", "category_id", cat2, "status", "all"));
        assertEquals(id1 + "|01.01.2025 - ", text(moved, "//row/@id") + "|" + text(moved, "//row/@period"));
        assertEquals(0, XMLUtils.selectElements(ok(res("IPResourceTable", "category_id", cat, "status", "all")), "//row").size());
        ok(res("IPResourceAdd", "category_id", cat, "date", "01.01.2026", "net", String.valueOf(base + 270), "mask", "31"));
        Document pair = ok(res("IPResourceTable", "category_id", cat, "status", "all"));
        assertEquals(IPUtils.convertLongIpToString(base + 270) + "-" + IPUtils.convertLongIpToString(base + 271),
            text(pair, "//row/@ip1") + "-" + text(pair, "//row/@ip2"));

        assertEquals("message", status(ServerTestBase.call(M, "SynchronizeResources", "mid", "1")));
    }
}
