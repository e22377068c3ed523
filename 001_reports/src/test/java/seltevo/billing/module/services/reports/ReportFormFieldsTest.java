/*
 * Builds ReportParams_Default forms from small XML report descriptors and checks, tag by tag, that
 * each field fills itself from the server and what getParams sends once items are checked or
 * selected. Each tag name reaches the parameter map under report_ plus that name. Rows are seeded
 * with titles made unique by System.nanoTime, and the helpers tick list items or tree nodes by
 * their visible text and return the ids they carry, so each assertion compares a sent value with
 * the id the insert returned. Rows whose ids are a scarce bit mask are deleted in finally, and the
 * port test restores the admin login it changes.
 */
package seltevo.billing.module.services.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.plugins.cashcheck.common.CashcheckService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.client.device.DevicePanel;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.services.reports.include.BGHidingPanel;
import seltevo.billing.module.services.reports.include.RFAddress;
import seltevo.billing.module.services.reports.include.RFChargeTypes;
import seltevo.billing.module.services.reports.include.RFCheckedList;
import seltevo.billing.module.services.reports.include.RFCombo;
import seltevo.billing.module.services.reports.include.RFContract;
import seltevo.billing.module.services.reports.include.RFDealers;
import seltevo.billing.module.services.reports.include.RFList;
import seltevo.billing.module.services.reports.include.RFListParams;
import seltevo.billing.module.services.reports.include.RFModule;
import seltevo.billing.module.services.reports.include.RFNases;
import seltevo.billing.module.services.reports.include.RFPaymentTypes;
import seltevo.billing.module.services.reports.include.RFServices;
import seltevo.billing.module.services.reports.include.RFTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.include.RFCashcheckKkmList;
import seltevo.billing.module.services.reports.include.RFContractGroups;
import seltevo.billing.module.services.reports.include.RFRegisterCategoryList;
import seltevo.billing.module.services.reports.include.RFRegisterExecutors;
import seltevo.billing.module.services.reports.include.RFRegisterGroups;
import seltevo.billing.module.services.reports.include.RFRegisterTaskType;
import seltevo.billing.module.services.reports.include.RFTariffGroups;
import seltevo.billing.module.services.reports.include.RFTariffOptions;
import seltevo.billing.module.services.reports.include.RFTariffPlan;
import seltevo.billing.module.services.reports.include.RFUsers;

/**
 * The tags of the ReportParams_Default form that fill their fields from the server.
 */
public class ReportFormFieldsTest extends ClientTestBase {
    /**
     * setData runs last, after the module id and the descriptor are set; the tags are wrapped in
     * item and report elements because setReportInfo is given the document's root item element.
     */
    private static ReportParams_Default form(int reportMid, String tags) throws Exception {
        ReportParams_Default panel = new ReportParams_Default();
        panel.init("reports", 1);
        panel.setReportMid(reportMid);
        panel.setReportInfo(XMLUtils.parseDocument(new ByteArrayInputStream(
            ("<item><report>" + tags + "</report></item>").getBytes("UTF-8"))).getDocumentElement());
        panel.setData();
        return panel;
    }

    /** checks the item of that title and returns its id; null when the list has none */
    private static String check(JList<ListItem> list, String title) {
        // Stops at the first item whose text matches and sets its checked flag directly on the
        // model item; the id attribute is returned as a string, so a missing attribute would come
        // back as the text null.
        ListModel<ListItem> model = list.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            if (title.equals(model.getElementAt(i).getText())) {
                model.getElementAt(i).setChecked(true);
                return String.valueOf(model.getElementAt(i).getAttribute("id"));
            }
        }
        return null;
    }

    /** checks the tree's node of that title; false when there is none */
    private static boolean checkNode(CheckTree tree, String title) {
        // The preorder walk starts at the root itself, and the first node whose user object equals
        // the title is checked.
        for (java.util.Enumeration<?> e = ((ModTreeNode) tree.getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
            ModTreeNode node = (ModTreeNode) e.nextElement();
            if (title.equals(node.getUserObject())) {
                node.setChecked(true);
                return true;
            }
        }
        return false;
    }

    private static String check(BGControlPanelListSelect list, String title) {
        return check(list.getList(), title);
    }

    /** selects the item of that title */
    private static void select(JComboBox<?> combo, String title) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (title.equals(combo.getItemAt(i).toString())) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        fail(title);
    }

    @Test
    public void dateTagsSendTheirDates() throws Exception {
        edt(() -> {
            // The two date fields default to today, the period to the first of the month and
            // yesterday, the month field to its first day and the hours to the range 0 to 23.
            Map<String, Object> p = form(7, "<date name='d' title='Дата' default='today'/>"
                + "<period name1='p1' name2='p2' default1='first_day_of_month' default2='yesterday'/>"
                + "<hours name1='h1' name2='h2'/><month name='mo' title='Месяц'/>"
                + "<monthAndDays name1='m1' name2='m2' title='Дни'/>").getParams();
            Calendar day = new GregorianCalendar();
            assertEquals(BGControlPanelDate.format(day), p.get("report_d"));
            // Going back one day from the first of a month rolls into the previous month, which is
            // what yesterday is expected to send.
            day.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals(BGControlPanelDate.format(day), p.get("report_p2"));
            day = new GregorianCalendar();
            day.set(Calendar.DAY_OF_MONTH, 1);
            String first = BGControlPanelDate.format(day);
            assertEquals(first, p.get("report_p1"));
            assertEquals(first, p.get("report_mo"));
            assertEquals(first, p.get("report_m1"));
            // getActualMaximum gives the month's real length, so in a non-leap February the last
            // day sent is the 28th.
            day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
            assertEquals(BGControlPanelDate.format(day), p.get("report_m2"));
            assertEquals(0, p.get("report_h1"));
            // The hours are sent as integers, not as strings.
            assertEquals(23, p.get("report_h2"));
        });
    }

    @Test
    public void textTagsInAHiddenSectionSendTheirValues() throws Exception {
        edt(() -> {
            // Every field sits inside a hide section, which still sends its values while folded
            // away.
            ReportParams_Default panel = form(7, "<hide title='Ещё'><textField name='t' title='Текст' textBefore='до'/>"
                + "<contracts name='cs'/><combo name='c' title='Выбор'><item id='5' title='пять'/><item id='6' title='шесть'/></combo></hide>");
            BGHidingPanel hide = find(panel, BGHidingPanel.class);
            find(find(hide, RFTextField.class), BGTextField.class).setText("abc");
            find(find(hide, RFContract.class), BGTextField.class).setText("12,5");
            RFCombo combo = find(hide, RFCombo.class);
            // Before any selection the combo sends the id of its first item, 5; after choosing
            // index 1 it sends 6.
            assertEquals("5", panel.getParams().get("report_c"));
            combo.getCombo().setSelectedIndex(1);
            Map<String, Object> p = panel.getParams();
            assertEquals("abc", p.get("report_t"));
            // The contracts field sends its text exactly as typed, commas included.
            assertEquals("12,5", p.get("report_cs"));
            assertEquals("6", p.get("report_c"));
        });
    }

    @Test
    public void scrolledFormScrollsFiltersTallerThanItsHeight() throws Exception {
        edt(() -> {
            // Only the descriptor is set: with scroll on, a height of 20 puts the fields in a
            // scroll pane, whose view's preferred height above 20 shows the two fields are taller
            // than the visible area.
            ReportParams_Default panel = new ReportParams_Default();
            panel.setReportInfo(XMLUtils.parseDocument(new ByteArrayInputStream(("<item><report scroll='1' height='20'>"
                + "<textField name='a' title='А'/><textField name='b' title='Б'/></report></item>").getBytes("UTF-8"))).getDocumentElement());
            assertTrue(find(panel, JScrollPane.class).getViewport().getView().getPreferredSize().height > 20);
        });
    }

    @Test
    public void sqlListTagsFillFromTheirQueries() throws Exception {
        // the server runs only the queries of descriptors: this one of kernel_contract_contract_base
        String sql = "SELECT id, title FROM report_contractbase_dumps ORDER BY id DESC";
        String t = "d" + System.nanoTime();
        // The inserted row has the highest id, so with ORDER BY id DESC it heads each list and is
        // the combo's default item.
        String id = String.valueOf(sql("INSERT INTO report_contractbase_dumps (title) VALUES (?)", t));
        edt(() -> {
            ReportParams_Default panel = form(7, "<combo name='cb' title='Тариф' sql=\"" + sql + "\"/>"
                + "<list name='ls' title='Список' tabbed='1' sql=\"" + sql + "\"><item id='0' title='нет'/></list>"
                + "<checkedList name='cl' title='Отметки' tabbed='1' sql=\"" + sql + "\"/>");
            RFList list = find(panel, RFList.class);
            // The list's own item from the tag, нет, comes before the rows of the query.
            assertEquals("нет", list.getList().getList().getModel().getElementAt(0).getText());
            assertEquals(id, check(list.getList(), t));
            assertEquals(id, check(find(panel, RFCheckedList.class), t));
            Map<String, Object> p = panel.getParams();
            // Nothing was selected in the combo, yet it sends the new id, because its first item,
            // the newest row, is the default.
            assertEquals(id, p.get("report_cb"));
            assertEquals(id, p.get("report_ls"));
            assertEquals(id, p.get("report_cl"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void contractGroupsListGroupsInUseAndSendTheMode() throws Exception {
        String t = "t" + System.nanoTime();
        // two contract group bits no one uses: one in use, one switched off
        int group = group("g" + t, 1);
        int off = group("off" + t, 0);
        try {
            edt(() -> {
                ReportParams_Default panel = form(7, "<contractGroups name='gr' select_name='mode' title='Группы'/>");
                BGControlPanelListSelect groups = find(find(panel, RFContractGroups.class), BGControlPanelListSelect.class);
                assertEquals(String.valueOf(group), check(groups, "g" + t));
                // The switched-off group is not listed, so check finds nothing.
                assertEquals(null, check(groups, "off" + t));
                Map<String, Object> p = panel.getParams();
                assertEquals(String.valueOf(group), p.get("report_gr"));
                // With no choice made the mode parameter sends or.
                assertEquals("or", p.get("report_mode"));
            });
        } finally {
            // Deleted in finally so the group ids, bits of a mask, are freed even when an
            // assertion fails.
            sql("DELETE FROM contract_group WHERE id IN (?, ?)", group, off);
        }
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void tariffTagsFillAndSend() throws Exception {
        String t = "t" + System.nanoTime();
        String plan = String.valueOf(sql("INSERT INTO tariff_plan (title) VALUES (?)", "p" + t));
        String tariffGroup = String.valueOf(sql("INSERT INTO tariff_group (title) VALUES (?)", "tg" + t));
        String option = String.valueOf(sql("INSERT INTO tariff_option (title) VALUES (?)", "o" + t));
        edt(() -> {
            ReportParams_Default panel = form(7, "<tariffs name='tp' title='Тарифы'/><tariffGroups name='tg' title='Группы тарифов'/>"
                + "<tariffOptions name='to' title='Опции'/>");
            assertEquals(plan, check(find(panel, RFTariffPlan.class), "p" + t));
            assertEquals(tariffGroup, check(find(panel, RFTariffGroups.class), "tg" + t));
            assertEquals(option, check(find(panel, RFTariffOptions.class), "o" + t));
            Map<String, Object> p = panel.getParams();
            assertEquals(plan, p.get("report_tp"));
            assertEquals(tariffGroup, p.get("report_tg"));
            assertEquals(option, p.get("report_to"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void usersTagListsUsersAndOnlyActiveOnesWhenTicked() throws Exception {
        String t = "u" + System.nanoTime();
        // The seeded user is inserted with status 1.
        String user = String.valueOf(sql("INSERT INTO user (login, name, status) VALUES (?, ?, 1)", t, t));
        edt(() -> {
            ReportParams_Default panel = form(7, "<users name='us' title='Пользователи'/>");
            RFUsers users = find(panel, RFUsers.class);
            assertEquals(user, check(find(users, BGControlPanelListSelect.class), t));
            // After the tick the list is refilled: the seeded user is gone while the
            // administrator, id 1, stays, and the earlier check on the seeded user is lost with
            // it, so only 1 is sent.
            find(users, JCheckBox.class).doClick();
            assertEquals(null, check(find(users, BGControlPanelListSelect.class), t));
            assertEquals("1", check(find(users, BGControlPanelListSelect.class), "Администратор"));
            assertEquals("1", panel.getParams().get("report_us"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void crmTagsFillAndSend() throws Exception {
        String t = "t" + System.nanoTime();
        String group = String.valueOf(sql("INSERT INTO register_group (title) VALUES (?)", "g" + t));
        String executor = String.valueOf(sql("INSERT INTO register_executor (title) VALUES (?)", "e" + t));
        String category = String.valueOf(sql("INSERT INTO register_category (title) VALUES (?)", "c" + t));
        String type = String.valueOf(sql("INSERT INTO register_task_type (title) VALUES (?)", "k" + t));
        edt(() -> {
            ReportParams_Default panel = form(7, "<registerGroups name='g' title='Группы'/>"
                + "<registerExecutors name='e' title='Исполнители' blank='1'/>"
                + "<registerCategories name='c' title='Категории'/><registerTaskType name='k' title='Типы'/>");
            assertEquals(group, check(find(panel, RFRegisterGroups.class), "g" + t));
            RFRegisterExecutors executors = find(panel, RFRegisterExecutors.class);
            // blank='1' puts a Без исполнителя item at the top with id -1.
            assertEquals("Без исполнителя", executors.getList().getModel().getElementAt(0).getText());
            assertEquals("-1", check(executors, "Без исполнителя"));
            assertEquals(executor, check(executors, "e" + t));
            assertEquals(category, check(find(panel, RFRegisterCategoryList.class), "c" + t));
            assertEquals(type, check(find(panel, RFRegisterTaskType.class), "k" + t));
            Map<String, Object> p = panel.getParams();
            assertEquals(group, p.get("report_g"));
            // Checked ids are joined by commas in list order, so the blank item's -1 comes before
            // the seeded executor.
            assertEquals("-1," + executor, p.get("report_e"));
            assertEquals(category, p.get("report_c"));
            assertEquals(type, p.get("report_k"));
            // by their default keys the two lists write apart
            RFRegisterTaskType types = new RFRegisterTaskType("Типы", 7);
            types.setData(panel);
            check(types, "k" + t);
            types.putParams(p);
            new RFRegisterExecutors("Исполнители", 7, null).putParams(p);
            assertEquals(type, p.get("registerTaskType"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void moduleListTagsFillAndSend() throws Exception {
        String t = "t" + System.nanoTime();
        // The dealer and NAS table suffixes match the module ids of the forms that list them:
        // dealers on the form for module 2 and NAS on the form for module 3.
        String service = String.valueOf(sql("INSERT INTO service (mid, title) VALUES (2, ?)", t));
        String dealer = String.valueOf(sql("INSERT INTO card_dealer_2 (title) VALUES (?)", t));
        String nas = String.valueOf(sql("INSERT INTO nas_3 (identifier) VALUES (?)", t));
        edt(() -> {
            ReportParams_Default card = form(2, "<services name='sv' title='Услуги'/><dealers name='dl' title='Дилеры'/>");
            assertEquals(service, check(find(card, RFServices.class), t));
            assertEquals(dealer, check(find(card, RFDealers.class), t));
            ReportParams_Default dialup = form(3, "<nases name='ns' title='NAS'/>");
            assertEquals(nas, check(find(dialup, RFNases.class), t));
            Map<String, Object> p = card.getParams();
            assertEquals(service, p.get("report_sv"));
            assertEquals(dealer, p.get("report_dl"));
            assertEquals(nas, dialup.getParams().get("report_ns"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void directoryTreeTagsFillAndSend() throws Exception {
        String t = "t" + System.nanoTime();
        // Type 1 makes a folder; the payment type hangs under it through up.
        int folder = sql("INSERT INTO contract_payment_types (title, type) VALUES (?, 1)", "f" + t);
        int payment = sql("INSERT INTO contract_payment_types (title, up) VALUES (?, ?)", "p" + t, folder);
        int charge = sql("INSERT INTO contract_charge_types (title) VALUES (?)", "c" + t);
        // A payback charge type is not offered in the charge tree, as checkNode returning false
        // shows.
        sql("INSERT INTO contract_charge_types (title, payback) VALUES (?, 1)", "back" + t);
        edt(() -> {
            ReportParams_Default panel = form(7, "<paymentTypes name='pt' title='Платежи'/><chargeTypes name='ct' title='Расходы'/>");
            assertTrue(checkNode(find(find(panel, RFPaymentTypes.class), CheckTree.class), "f" + t));
            CheckTree charges = find(find(panel, RFChargeTypes.class), CheckTree.class);
            assertTrue(checkNode(charges, "c" + t));
            assertFalse(checkNode(charges, "back" + t));
            Map<String, Object> p = panel.getParams();
            // Checking only the folder sends the id of the payment type beneath it.
            assertEquals(String.valueOf(payment), p.get("report_pt"));
            assertEquals(String.valueOf(charge), p.get("report_ct"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void addressSendsCityStreetAreaQuarterAndHouse() throws Exception {
        String t = "t" + System.nanoTime();
        int city = sql("INSERT INTO address_city (title) VALUES (?)", "c" + t);
        // Street, area and quarter all belong to the new city, so the city must be selected first
        // for their combos to offer them.
        int street = sql("INSERT INTO address_street (title, cityid) VALUES (?, ?)", "s" + t, city);
        int area = sql("INSERT INTO address_area (title, cityid) VALUES (?, ?)", "a" + t, city);
        int quarter = sql("INSERT INTO address_quarter (title, cityid) VALUES (?, ?)", "q" + t, city);
        edt(() -> {
            ReportParams_Default panel = form(7, "<address title='Адрес' cityName='city' streetName='street'"
                + " areaName='area' quarterName='quarter' houseName='house'/>");
            RFAddress address = find(panel, RFAddress.class);
            JComboBox<?> cities = (JComboBox<?>) get(address, "city");
            // The city combo starts on its any item, Любой.
            assertEquals("Любой", cities.getSelectedItem().toString());
            select(cities, "c" + t);
            select((JComboBox<?>) get(address, "street"), "s" + t);
            select((JComboBox<?>) get(address, "area"), "a" + t);
            select((JComboBox<?>) get(address, "quarter"), "q" + t);
            ((BGTextField) get(address, "house")).setText("7а");
            Map<String, Object> p = panel.getParams();
            assertEquals(String.valueOf(city), p.get("report_city"));
            assertEquals(String.valueOf(street), p.get("report_street"));
            assertEquals(String.valueOf(area), p.get("report_area"));
            assertEquals(String.valueOf(quarter), p.get("report_quarter"));
            assertEquals("7а", p.get("report_house"));
            // back to "any" city: its street list holds "any" only, not the last city's streets
            cities.setSelectedIndex(0);
            assertEquals(1, ((JComboBox<?>) get(address, "street")).getItemCount());
            assertEquals("-1", String.valueOf(panel.getParams().get("report_street")));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void listParamsSendsTheParameterAndItsValues() throws Exception {
        String t = "t" + System.nanoTime();
        // pt 7 makes a parameter with a list of values; the value row is tied to it by pid.
        int pid = sql("INSERT INTO contract_parameters_pref (pt, title) VALUES (7, ?)", "l" + t);
        int value = sql("INSERT INTO contract_parameter_type_7_values (pid, title) VALUES (?, ?)", pid, "v" + t);
        edt(() -> {
            ReportParams_Default panel = form(7, "<listParams name='lp' title='Параметр'/>");
            RFListParams params = find(panel, RFListParams.class);
            // Selecting the parameter fills the value list below it, which is why the value is
            // checked only after this step.
            select(find(params, JComboBox.class), "l" + t);
            assertEquals(String.valueOf(value), check(find(params, BGControlPanelListSelect.class), "v" + t));
            Map<String, Object> p = panel.getParams();
            // The parameter and its checked values go out under two keys built from the tag name,
            // with _pid and _values appended.
            assertEquals(String.valueOf(pid), p.get("report_lp_pid"));
            assertEquals(String.valueOf(value), p.get("report_lp_values"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void moduleTagSendsTheCheckedServices() throws Exception {
        String t = "t" + System.nanoTime();
        int service = sql("INSERT INTO service (mid, title) VALUES (2, ?)", "s" + t);
        edt(() -> {
            // The folder with items='other' collects services of module 2 that no other folder
            // names, which is where the new service appears.
            ReportParams_Default panel = form(7,
                "<module name='sv' title='Услуги'><service_set mid='2'><folder title='Все' items='other'/></service_set></module>");
            assertTrue(checkNode(find(find(panel, RFModule.class), CheckTree.class), "s" + t));
            assertEquals(String.valueOf(service), panel.getParams().get("report_sv"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void cashcheckKkmListsRegistratorsAndSendsTheChosenOne() throws Exception {
        String t = "k" + System.nanoTime();
        int kkm = sql("INSERT INTO cashcheck_registrator (title) VALUES (?)", t);
        edt(() -> {
            ReportParams_Default panel = form(7, "<cashcheckKKM name='kkm' title='ККМ'/>");
            JComboBox<?> combo = find(find(panel, RFCashcheckKkmList.class), JComboBox.class);
            // The first item has id 0 and is selected from the start, so 0 is sent as an integer
            // until another registrator is chosen.
            assertEquals(0, ((IdTitle) combo.getSelectedItem()).getId());
            assertEquals(0, panel.getParams().get("report_kkm"));
            select(combo, t);
            assertEquals(kkm, panel.getParams().get("report_kkm"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void portCallsOnlyItsServicesMethodsAndGetsTheServersText() throws Exception {
        // A method the service does not expose is answered with a message status and the text
        // Метод недоступен followed by its name.
        Document refused = call("ru.seltevo.bgbilling.plugins.cashcheck", "CashcheckService", "method", "doAction");
        assertEquals("message", status(refused));
        assertEquals("Метод недоступен: doAction", text(refused, "/data"));
        // A wrong password turns the port call into a BGException with the authorization error;
        // the admin login is restored in finally because the server settings are static and shared
        // by later tests.
        TransferManager.setServer(url, "admin", "wrong");
        try {
            new ClientContext("reports", 7, -1, "").getPort(CashcheckService.class).registratorList();
            fail();
        } catch (BGException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Ошибка авторизации"));
        } finally {
            TransferManager.setServer(url, "admin", "admin");
        }
    }

    @Test
    public void inetDevicesSendTheLeavesChosenInTheDialog() throws Exception {
        String t = "t" + System.nanoTime();
        // A parent device with two child ports; selecting the parent in the dialog is expected to
        // send the ids of both ports.
        int parent = sql("INSERT INTO inet_device_8 (title) VALUES (?)", "s" + t);
        int port1 = sql("INSERT INTO inet_device_8 (parentId, title) VALUES (?, ?)", parent, t + "1");
        int port2 = sql("INSERT INTO inet_device_8 (parentId, title) VALUES (?, ?)", parent, t + "2");
        try {
            // Set before the button is clicked: the base listener hands this dialog, which is
            // neither a message nor a file chooser, to the handler through the event queue, and
            // records a failure text if the handler throws.
            dialogHandler = dialog -> {
                JTree tree = find(dialog, DevicePanel.class).getTree();
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                for (int i = 0; i < root.getChildCount(); i++) {
                    if (("s" + t).equals(root.getChildAt(i).toString())) {
                        tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
                    }
                }
                find(dialog, JButton.class, b -> "Выбрать".equals(b.getText())).doClick();
            };
            edt(() -> {
                ReportParams_Default panel = form(7, "<inetDevices name='dev' title='Устройства' mid='8'/>");
                // The form is put in a packed frame before the device dialog is opened from its
                // button.
                JFrame frame = new JFrame();
                frame.add(panel);
                frame.pack();
                find(panel, JButton.class, b -> "Выбрать устройства".equals(b.getText())).doClick();
                // The chosen leaves are sent as their ids joined by a comma, first port first.
                assertEquals(port1 + "," + port2, panel.getParams().get("report_dev"));
                frame.dispose();
            });
        } finally {
            // Reset so later dialogs are not answered by this handler.
            dialogHandler = null;
        }
        // An empty list also shows the handler did not throw, since its failures would be recorded
        // here.
        assertEquals("[]", takeDialogs().toString());
    }
}
