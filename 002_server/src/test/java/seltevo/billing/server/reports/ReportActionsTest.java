/*
 * Tests the reports module's actions GetModules, GetReports, Report, GetListFromSql and
 * GetModulesAndServicesTree by calling them as the client does and reading the XML answers by
 * XPath. Tests that need modules insert them through module() or a direct insert passed to undo(),
 * so the base class deletes them after the test and republishes the modules-changed event. Before
 * calling an action, a test publishes ModulesChangedEvent itself so that the server sees the
 * modules it just inserted.
 */
package seltevo.billing.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.common.XMLUtils;

/**
 * The actions of the reports module that the client asks before it runs a report.
 */
public class ReportActionsTest extends ReportTestBase {

    @Test
    public void getModulesListsKernelCustomAndTheModulesAndPluginsThatHaveReports() throws Exception {
        // The nanoTime suffix gives a name that no installed module has yet, so module() inserts a
        // fresh installed_modules row that undo() can delete afterwards.
        String name = "mod" + System.nanoTime();
        int mid = module(name, "");
        // a module whose name only begins the reports of another has none
        module(name.substring(0, name.length() - 1), "");
        sql("INSERT INTO dynamic_code (class_name) VALUES (?)", "custom.reports." + name + "_list:rep.xml");
        // The plugin row is inserted directly with type 'plugin', and sql returns its id, which
        // undo() needs to delete it.
        undo("DELETE FROM installed_modules WHERE id=?",
            sql("INSERT INTO installed_modules (name, title, type) VALUES (?, 't', 'plugin')", "plug" + name));
        sql("INSERT INTO dynamic_code (class_name) VALUES (?)", "custom.reports.plug" + name + "_list:rep.xml");
        EventProcessor.getInstance().publish(new ModulesChangedEvent(0));

        Document doc = ok(call("reports", "GetModules"));
        List<Element> items = XMLUtils.selectElements(doc, "/data/items/*");
        // The expected order is a separator first, then kernel with mid 0, then custom.
        assertEquals("separator", items.get(0).getNodeName());
        assertEquals("kernel:0", items.get(1).getAttribute("module") + ":" + items.get(1).getAttribute("mid"));
        assertEquals("custom", items.get(2).getAttribute("module"));
        assertEquals(String.valueOf(mid), text(doc, "/data/items/item[@module='" + name + "']/@mid"));
        assertNull(text(doc, "/data/items/item[@module='" + name.substring(0, name.length() - 1) + "']/@mid"));
        assertEquals("t", text(doc, "/data/items/item[@module='plug" + name + "']/@title"));
        assertEquals("CRM", text(doc, "/data/items/item[@module='ru.seltevo.bgbilling.plugins.crm']/@title"));
        // The fixture database holds these module instances as mids 2 to 7 in this order, and [1]
        // takes the first item of each name.
        String[] modules = {"card", "dialup", "ipn", "phone", "voice", "voiceip"};
        for (int i = 0; i < modules.length; i++) {
            assertEquals(String.valueOf(i + 2), text(doc, "/data/items/item[@module='" + modules[i] + "'][1]/@mid"));
        }
        // The plugin must be listed after a separator with this title.
        assertEquals("Плагины", text(doc, "/data/items/item[@module='plug" + name + "']/preceding-sibling::separator[1]/@title"));
    }

    @Test
    public void getReportsListsTheDescriptorsOfAModuleWithTheirForm() throws Exception {
        Document doc = ok(call("reports", "GetReports", "report_module", "custom"));
        List<Element> items = XMLUtils.selectElements(doc, "/data/reports/item");
        // Each title must compare at most equal to the next one by String.compareTo, so the list
        // is sorted ascending by character code.
        for (int i = 1; i < items.size(); i++) {
            assertTrue(items.get(i - 1).getAttribute("title").compareTo(items.get(i).getAttribute("title")) <= 0);
        }
        assertEquals("seltevo.billing.module.services.reports.ReportParams_Default",
            text(doc, "/data/reports/item[@id='custom_sql']/@params_class"));
        assertEquals("date1", text(doc, "/data/reports/item[@id='custom_sql']/report/period/@name1"));
        assertEquals("java", text(doc, "/data/reports/item[@id='custom_csv']/@type"));
        assertEquals("mask", text(doc, "/data/reports/item[@id='custom_dyn_list']/report/textField/@name"));

        doc = ok(call("reports", "GetReports", "report_module", "kernel"));
        assertEquals("seltevo.billing.server.reports.Report_Payment",
            text(doc, "/data/reports/item[@id='kernel_contract_payment']/@report_class"));
        // The custom descriptor must not appear in the kernel list.
        assertNull(text(doc, "/data/reports/item[@id='custom_sql']/@id"));

        doc = ok(call("reports", "GetReports", "report_module", "voice"));
        assertEquals("voice_jiguli_1", text(doc, "/data/reports/item/@id"));
        assertEquals(1, size(doc, "/data/reports/item"));
    }

    @Test
    public void reportRunsADescriptorOfTheDynamicCodeStoreWithItsTemplate() throws Exception {
        String title = title(contract("dyn", 0));
        Reply reply = report("report_id", "custom_dyn_list", "report_mask", title);
        // print() yields one line per text element. The greedy (?s) pattern removes everything up
        // to the last "title\n", so "...title\ndyn123\n" leaves "dyn123\n", which is only the row
        // the mask selected.
        assertEquals(title + "\n", reply.print().replaceAll("(?s)^.*title\n", ""));
    }

    @Test
    public void getListFromSqlAnswersIdAndTitleOfEachRowOfADescriptorsQueryOnly() throws Exception {
        String title = "t" + System.nanoTime();
        int id = sql("INSERT INTO report_contractbase_dumps (title) VALUES (?)", title);
        Document doc = ok(call("reports", "GetListFromSql", "sql", "SELECT id, title FROM report_contractbase_dumps ORDER BY id DESC"));
        assertEquals(String.valueOf(id), text(doc, "/data/items/item[@title='" + title + "']/@id"));
        // A query on another table is rejected, and so is a blank one, while the same SELECT on
        // report_contractbase_dumps is answered.
        assertEquals("error", status(call("reports", "GetListFromSql", "sql", "SELECT id, title FROM tariff_plan")));
        assertEquals("error", status(call("reports", "GetListFromSql", "sql", " ")));
    }

    @Test
    public void getModulesAndServicesTreeFoldsTheServicesOfAModule() throws Exception {
        // Module names and service titles are Cyrillic, so the XML and the sorting are checked
        // with non-ASCII text.
        int mid1 = module("Дерево", "");
        int mid2 = module("Без папок", "");
        int s1 = sql("INSERT INTO service (title, mid) VALUES ('Б', ?)", mid1);
        int s2 = sql("INSERT INTO service (title, mid) VALUES ('В', ?)", mid1);
        sql("INSERT INTO service (title, mid) VALUES ('Я', ?)", mid2);
        sql("INSERT INTO service (title, mid) VALUES ('А', ?)", mid2);
        EventProcessor.getInstance().publish(new ModulesChangedEvent(0));

        // The nodeContent folds the services of mid1 only. The nested folder holds s2 by its id,
        // and the folder with items='other' receives every service of the module not placed
        // elsewhere, here s1.
        Document doc = ok(call("reports", "GetModulesAndServicesTree", "nodeContent", "<module name='m'><service_set mid='" + mid1
            + "'><folder title='Папка'><folder title='Вложенная' items='" + s2 + "'/></folder><folder title='Прочие' items='other'/>"
            + "</service_set></module>"));
        String m1 = "/data/modules/module[@id='" + mid1 + "']";
        assertEquals("Дерево", text(doc, m1 + "/@title"));
        assertEquals(String.valueOf(s2), text(doc, m1 + "/folder[@title='Папка']/folder[@title='Вложенная']/service/@id"));
        assertEquals(String.valueOf(s1), text(doc, m1 + "/folder[@title='Прочие']/service/@id"));
        // mid2 has no folder layout, so its services are listed flat and sorted by title: А comes
        // before Я even though Я was inserted first.
        assertEquals("А", text(doc, "/data/modules/module[@id='" + mid2 + "']/service[1]/@title"));
        assertEquals("Я", text(doc, "/data/modules/module[@id='" + mid2 + "']/service[2]/@title"));
    }
}
