/*
 * Tests that each report parameter panel builds exactly the expected request parameters from its
 * defaults or from a value set in the test. Every test runs its body through edt, inherited from
 * ClientTestBase. The test builds a panel, sometimes fills a list field with pick or changes a
 * control found with get, then calls params. params initialises the panel, sets the report mid and
 * checks the whole key set before returning the map for value checks.
 */
package seltevo.billing.module.services.reports;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.junit.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.card.ReportParams_Card;
import seltevo.billing.module.services.reports.ipn.ReportParams_Telekey_1;
import seltevo.billing.module.services.reports.phone.ReportParams_Dect_1;

public class ReportParamsTest extends ClientTestBase {
    /**
     * Formatted once, with the same BGControlPanelDate formatter the panels' date values are
     * compared against.
     */
    private static final String TODAY = BGControlPanelDate.format(new GregorianCalendar());

    /** the panel's parameters, checked to be exactly these keys and the report mid */
    private static Map<String, Object> params(ReportParams panel, String... keys) {
        // The panel is initialised before its mid is set and before getParams reads it, so panels
        // with fields filled during init report those too.
        panel.init("reports", 1);
        panel.setReportMid(7);
        Map<String, Object> result = panel.getParams();
        // A TreeSet on both sides makes the comparison ignore order. Each expected key gets the
        // "report_" prefix, so "gr" is checked as "report_gr".
        TreeSet<String> expected = new TreeSet<String>();
        expected.add("report_mid");
        for (String key : keys) {
            expected.add("report_" + key);
        }
        // The failure message is the panel's class name, which tells which of the panels sent too
        // many or too few keys.
        assertEquals(panel.getClass().getName(), expected, new TreeSet<String>(result.keySet()));
        // The boxed Integer 7 must equal the stored value, so the panel has to put the mid as an
        // Integer.
        assertEquals(7, result.get("report_mid"));
        return result;
    }

    /** puts a checked item of that id into the panel's list field */
    @SuppressWarnings("unchecked")
    private static void pick(ReportParams panel, String list, String id) throws Exception {
        // The item is created checked (true), so the panel counts it as selected. Its label is
        // only "i" plus the id.
        ListItem item = new ListItem("i" + id, true);
        // The panels send this id attribute: picking id "3" in groupsPanel makes report_gr equal
        // "3".
        item.setAttribute("id", id);
        ((DefaultListModel<ListItem>) ((BGControlPanelListSelect) get(panel, list)).getList().getModel()).addElement(item);
    }

    /**
     * Today's date moved to day 1 of the month, the default date the Account panel sends.
     */
    private static String firstOfMonth() {
        Calendar first = new GregorianCalendar();
        first.set(Calendar.DAY_OF_MONTH, 1);
        return BGControlPanelDate.format(first);
    }

    @Test
    public void accountSendsMonthAndGroups() throws Exception {
        edt(() -> {
            ReportParams_Account panel = new ReportParams_Account();
            pick(panel, "groupsPanel", "3");
            Map<String, Object> p = params(panel, "date", "gr");
            assertEquals("3", p.get("report_gr"));
            assertEquals(firstOfMonth(), p.get("report_date"));
        });
    }

    @Test
    public void accountDetailSendsPersonType() throws Exception {
        edt(() -> {
            ReportParams_AccountDetail panel = new ReportParams_AccountDetail();
            ((JComboBox<?>) get(panel, "fcCombo")).setSelectedIndex(2);
            // Selecting the third entry (index 2) of fcCombo makes the panel send "1" as
            // report_fc.
            assertEquals("1", params(panel, "date", "gr", "fc").get("report_fc"));
        });
    }

    @Test
    public void paymentSendsItsDefaults() throws Exception {
        edt(() -> {
            Map<String, Object> p = params(new ReportParams_Payment(), "date1", "date2", "mask", "fc", "sort1", "sort2", "pt",
                "users", "gr", "group_mode");
            Calendar yesterday = new GregorianCalendar();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals(BGControlPanelDate.format(yesterday), p.get("report_date1"));
            assertEquals(TODAY, p.get("report_date2"));
            // With nothing changed, the payment panel sends "-1" for fc and "or" for group_mode,
            // and date1 is yesterday.
            assertEquals("-1", p.get("report_fc"));
            assertEquals("or", p.get("report_group_mode"));
        });
    }

    @Test
    public void problemSendsExecutors() throws Exception {
        edt(() -> {
            ReportParams_Problem panel = new ReportParams_Problem();
            pick(panel, "executorPanel", "5");
            Map<String, Object> p = params(panel, "date1", "date2", "group", "category", "executor");
            assertEquals("5", p.get("report_executor"));
            // No category was picked, so the panel sends an empty string rather than dropping the
            // key.
            assertEquals("", p.get("report_category"));
        });
    }

    @Test
    public void tariffSendsDateAndPlans() throws Exception {
        edt(() -> {
            ReportParams_Tariff panel = new ReportParams_Tariff();
            pick(panel, "tariffs", "9");
            Map<String, Object> p = params(panel, "date", "tariffs");
            assertEquals(TODAY, p.get("report_date"));
            assertEquals("9", p.get("report_tariffs"));
        });
    }

    @Test
    public void dialupTrafficSendsTheHoursMode() throws Exception {
        edt(() -> {
            // Named in full because the dialup and ipn packages each have a ReportParams_Traffic
            // class.
            ReportParams panel = new seltevo.billing.module.services.reports.dialup.ReportParams_Traffic();
            ((JRadioButton) get(panel, "hourRB")).doClick();
            assertEquals("2", params(panel, "date1", "date2", "hour1", "hour2", "sids", "gr", "mode").get("report_mode"));
        });
    }

    @Test
    public void ipnTrafficSendsGroups() throws Exception {
        edt(() -> {
            ReportParams panel = new seltevo.billing.module.services.reports.ipn.ReportParams_Traffic();
            pick(panel, "groupsPanel", "4");
            assertEquals("4", params(panel, "date1", "date2", "hour1", "hour2", "gr").get("report_gr"));
        });
    }

    @Test
    public void telekeySendsTheUnit() throws Exception {
        // With nothing changed, the Telekey panel sends unit "1".
        edt(() -> assertEquals("1", params(new ReportParams_Telekey_1(), "date", "unit", "services").get("report_unit")));
    }

    @Test
    public void dectSendsServices() throws Exception {
        edt(() -> {
            ReportParams_Dect_1 panel = new ReportParams_Dect_1();
            pick(panel, "servicePanel", "6");
            assertEquals("6", params(panel, "date1", "date2", "hour1", "hour2", "gr", "sids").get("report_sids"));
        });
    }

    @Test
    public void cardSendsDealers() throws Exception {
        edt(() -> {
            ReportParams_Card panel = new ReportParams_Card();
            pick(panel, "dealersPanel", "8");
            Map<String, Object> p = params(panel, "date1", "date2", "summa_from", "summa_to", "services", "dealer");
            assertEquals("8", p.get("report_dealer"));
            // No service was picked, so report_services is sent as an empty string.
            assertEquals("", p.get("report_services"));
        });
    }
}
