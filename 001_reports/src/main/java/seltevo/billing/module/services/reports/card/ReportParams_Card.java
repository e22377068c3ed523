/*
 * Collects the parameters of a card report: a period, a sum range, and selections from a services
 * list and a dealers list. setData fills both lists from server replies to requests sent with
 * reportMid. putReportParams copies the current choices into _reportParams as strings, and
 * checkParams requires only that both dates be set. The constructor lays out the controls and then
 * sets a default period.
 */
package seltevo.billing.module.services.reports.card;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Card extends ReportParams {
   
   protected StringWriter sw = null;
   
   BGTitleBorder bGTitleBorder2 = new BGTitleBorder();
   BGTitleBorder bGTitleBorder3 = new BGTitleBorder();
   JTextField fromSumma = new JTextField();
   JLabel jLabel2 = new JLabel();
   BGControlPanelListSelect services_BGCP = new BGControlPanelListSelect();
   JPanel jPanel6 = new JPanel();
   BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
   JLabel jLabel1 = new JLabel();
   GridBagLayout gridBagLayout7 = new GridBagLayout();
   JTabbedPane jTabbedPane1 = new JTabbedPane();
   JTextField toSumma = new JTextField();
   JPanel jPanel1 = new JPanel();
   BGControlPanelListSelect dealersPanel = new BGControlPanelListSelect();
   GridBagLayout gridBagLayout2 = new GridBagLayout();
   ButtonGroup buttonGroup1 = new ButtonGroup();


   public ReportParams_Card() {
      try {
         jbInit();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // The end date is set from the current time, and the calendar is then moved back one day for
      // the start date.
      Calendar cl = new GregorianCalendar();
      periodPanel.setDateCalendar2(cl);
      cl.add(GregorianCalendar.DAY_OF_MONTH, -1);
      periodPanel.setDateCalendar1(cl);
   }

   /**
    * Builds the layout: the period panel on row 0, the sum range (label, from field, label, to
    * field) on row 1, and the tabbed services and dealers lists on row 2, which alone takes the
    * extra space.
    */
   private void jbInit() throws Exception {
      toSumma.setHorizontalAlignment(SwingConstants.CENTER);
      toSumma.setText("");
      toSumma.setPreferredSize(new Dimension(63, 25));
      toSumma.setMinimumSize(new Dimension(63, 24));
      jLabel1.setText("с");
      periodPanel.setBorder(bGTitleBorder3);
      jPanel6.setBorder(bGTitleBorder2);
      jPanel6.setLayout(gridBagLayout7);
      jLabel2.setText("по");
      fromSumma.setHorizontalAlignment(SwingConstants.CENTER);
      fromSumma.setText("");
      fromSumma.setPreferredSize(new Dimension(63, 25));
      fromSumma.setMinimumSize(new Dimension(63, 24));
      this.setLayout(new GridBagLayout());
      bGTitleBorder2.setTitle(" Сумма ");
      bGTitleBorder3.setTitle(" Период ");
      jPanel1.setLayout(gridBagLayout2);
      jPanel6.add(fromSumma, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
      jPanel6.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
      jPanel6.add(jLabel2, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
      jPanel6.add(toSumma, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
      this.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      this.add(jTabbedPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      jTabbedPane1.add(services_BGCP, "Услуги");
      jTabbedPane1.add(jPanel1,  "Дилеры");
      jPanel1.add(dealersPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      this.add(jPanel6, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
   }

   /**
    * The dealer list is requested before the service list. Each list is filled only when the
    * status check on its reply passes; otherwise it keeps its current items.
    */
   @Override
   public void setData() {
      // устанавливаем список услуг
      Request request = new Request();
      request.setModule("service");
      request.setAction("GetServiceList");
      request.setModuleId(reportMid);

      buildDealerList();

      Document doc = getDocument(request);
      if (ClientUtils.checkStatus(doc))    {
         ClientUtils.buildList(services_BGCP.getList(), XMLUtils.getNode(doc, "services"));
      }
      
   }

   protected void buildDealerList() {
      Request request = new Request();
      request.setModule("card");
      request.setAction("CardReportInfo");
      request.setModuleId(reportMid);
      request.setAttribute("key", "cardReport");
      // The request asks for type 1 under the key "cardReport", and the reply's "dealers" node
      // fills the dealers list.
      int type = 1;
      request.setAttribute("type", String.valueOf(type));

      Document doc = getDocument(request);
      if (ClientUtils.checkStatus(doc))    {
         ClientUtils.buildList(dealersPanel.getList(), XMLUtils.getNode(doc, "dealers"));
      }
   }

   /**
    * Values go in as text without checks, so the sums may be empty or non-numeric. The dealers and
    * sums are trimmed, while the services string is passed on as returned.
    */
   @Override
   protected void putReportParams() {
      String dealers = dealersPanel.getListValues().trim();
      _reportParams.put("dealer", dealers);
      _reportParams.put("services", services_BGCP.getListValues());
      _reportParams.put("summa_from",  fromSumma.getText().trim());
      _reportParams.put("summa_to",  toSumma.getText().trim());
      _reportParams.put("date1",  periodPanel.getDateString1());
      _reportParams.put("date2",  periodPanel.getDateString2());
   }

   /**
    * Returns null when both period dates are set, otherwise an error message; the sums and list
    * selections are not checked here.
    */
   @Override
   public String checkParams() {
      String result = null;
      if(periodPanel.getDateCalendar1() == null || periodPanel.getDateCalendar2() == null) {
         result = "Не указана одна из дат!";
      }
      return result;
   }
}
