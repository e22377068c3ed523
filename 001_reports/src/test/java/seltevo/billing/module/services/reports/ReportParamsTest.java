package seltevo.billing.module.services.reports;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.DefaultListModel;

import org.junit.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.card.ReportParams_Card;
import seltevo.billing.module.services.reports.ipn.ReportParams_Telekey_1;
import seltevo.billing.module.services.reports.phone.ReportParams_Dect_1;

public class ReportParamsTest extends ClientTestBase {
    private static final String TODAY = BGControlPanelDate.format(new GregorianCalendar());

    private static Map<String, Object> params(ReportParams panel, String... keys) {
        panel.init("reports", 1);
        panel.setReportMid(7);
        Map<String, Object> result = panel.getParams();
        TreeSet<String> expected = new TreeSet<String>();
        expected.add("report_mid");
        for (String key : keys) {
            expected.add("report_" + key);
        }
        assertEquals(panel.getClass().getName(), expected, new TreeSet<String>(result.keySet()));
        assertEquals(7, result.get("report_mid"));
        return result;
    }

    @Test
    public void panelsSendTheKeysTheirReportsRead() throws Exception {
        edt(() -> {
            ReportParams_Account account = new ReportParams_Account();
            ListItem group = new ListItem("g", true);
            group.setAttribute("id", "3");
            ((DefaultListModel<ListItem>) find(account, BGControlPanelListSelect.class).getList().getModel()).addElement(group);
            Calendar first = new GregorianCalendar();
            first.set(Calendar.DAY_OF_MONTH, 1);
            Map<String, Object> p = params(account, "date", "gr");
            assertEquals("3", p.get("report_gr"));
            assertEquals(BGControlPanelDate.format(first), p.get("report_date"));

            params(new ReportParams_AccountDetail(), "date", "gr", "fc");
            p = params(new ReportParams_Payment(), "date1", "date2", "mask", "fc", "sort1", "sort2", "pt", "users", "gr", "group_mode");
            Calendar yesterday = new GregorianCalendar();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals(BGControlPanelDate.format(yesterday), p.get("report_date1"));
            assertEquals(TODAY, p.get("report_date2"));
            assertEquals("-1", p.get("report_fc"));
            assertEquals("or", p.get("report_group_mode"));
            params(new ReportParams_Problem(), "date1", "date2", "group", "category", "executor");
            assertEquals(TODAY, params(new ReportParams_Tariff(), "date", "tariffs").get("report_date"));
            params(new seltevo.billing.module.services.reports.dialup.ReportParams_Traffic(), "date1", "date2", "hour1", "hour2", "sids", "gr", "mode");
            params(new seltevo.billing.module.services.reports.ipn.ReportParams_Traffic(), "date1", "date2", "hour1", "hour2", "gr");
            assertEquals("1", params(new ReportParams_Telekey_1(), "date", "unit", "services").get("report_unit"));
            params(new ReportParams_Dect_1(), "date1", "date2", "hour1", "hour2", "gr", "sids");

            params(new ReportParams_Card(), "date1", "date2", "summa_from", "summa_to", "services", "dealer");
        });
    }

    @Test
    public void defaultPanelBuildsItsFormFromTheDescriptor() throws Exception {
        Element item = XMLUtils.parseDocument(new java.io.ByteArrayInputStream((
            "<item><report>"
            + "<date name='d' title='Дата' default='today'/>"
            + "<period name1='p1' name2='p2' default1='first_day_of_month' default2='yesterday'/>"
            + "<textField name='t' title='Текст' textBefore='до'/>"
            + "<combo name='c' title='Выбор'><item id='5' title='пять'/></combo>"
            + "<hide title='Ещё'><hours name1='h1' name2='h2'/><monthAndDays name1='m1' name2='m2' title='Дни'/></hide>"
            + "</report></item>").getBytes("UTF-8"))).getDocumentElement();
        edt(() -> {
            ReportParams_Default panel = new ReportParams_Default();
            panel.init("reports", 1);
            panel.setReportMid(7);
            panel.setReportInfo(item);
            panel.setData();
            Map<String, Object> p = params(panel, "d", "p1", "p2", "t", "c", "h1", "h2", "m1", "m2");
            assertEquals(TODAY, p.get("report_d"));
            Calendar first = new GregorianCalendar();
            first.set(Calendar.DAY_OF_MONTH, 1);
            assertEquals(BGControlPanelDate.format(first), p.get("report_p1"));
            assertEquals("5", p.get("report_c"));
            assertEquals("", p.get("report_t"));
            assertEquals(0, p.get("report_h1"));
            assertEquals(23, p.get("report_h2"));
        });
    }
}
