/*
 * Shows a semicolon-separated report in a paged table and saves it to disk. showReport reads the
 * whole CSV stream into values and takes the first row as headers. It then calls showData, which
 * rebuilds the table's columns and rows for the page selected in pagePanel; page changes from
 * pagePanel call showData again. Header text controls layout: a leading "#" hides a column and a
 * "##N" suffix fixes its width. The save button writes every row, header included, as plain CSV,
 * zipped CSV or cp1251 CSV, and a double click on a row opens the contract whose id is in the
 * "#cid" or "cid" column.
 */
package seltevo.billing.module.services.reports;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.table.BGTable;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class ViewReportPanel extends BGPanel {
   protected BGTable table = new BGTable();   
   private BGControlPanelPages pagePanel = null;
   /**
    * Every parsed report row, header row at index 0, so data rows start at index 1; null until
    * showReport runs.
    */
   private List<String[]> values = null;
   private String[] headers = null;
   private JScrollPane scrollPane = null;
  
   
   public ViewReportPanel(BGReportsPanel parent) {
      this.setLayout(new GridBagLayout());
      
      BGButton saveBtn = new BGButton();
      saveBtn.setIcon(ClientUtils.getIcon("save.png"));
      saveBtn.setActionCommand("save");
      saveBtn.setText("");
      saveBtn.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            controlPanel_actionPerformed(e);
         }
      });
      
      pagePanel = new BGControlPanelPages();
      pagePanel.init();
      pagePanel.setKey(getClass().getName());
      // Only property names beginning with "to" redraw the page; other property changes from the
      // page panel are ignored.
      pagePanel.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
           String propertyName = e.getPropertyName();
           if(propertyName != null && propertyName.startsWith("to")) {
              showData();
           }
        }
     });
      
      JPanel viewPanel = new JPanel(new BorderLayout());
      
      viewPanel.add(scrollPane = new JScrollPane(table), BorderLayout.CENTER);
         
      add(saveBtn, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      add(pagePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      add(viewPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));  
      
      setData();
            
      table.addMouseListener(new MouseAdapter(){
         @Override
         public void mouseClicked(MouseEvent e){
            if(e.getClickCount() == 2){
               if(table.getSelectedRow() > -1) {
                  // The hidden "#cid" column is tried first; a missing or non-numeric value parses
                  // to 0, and then the "cid" column is tried. A contract opens only when the id is
                  // positive.
                  int rowcid = Utils.parseInt(table.getColumnValueString(table.getSelectedRow(), "#cid"), 0);
                  if(rowcid<=0)
                     rowcid = Utils.parseInt(table.getColumnValueString(table.getSelectedRow(), "cid"), 0);
                  if(rowcid > 0)
                     openContract(rowcid);
               }
            }
         }
      });
   }
   
  private void controlPanel_actionPerformed(ActionEvent e) {
      String actionCommand = e.getActionCommand();
   
      if("save".equals(actionCommand)){
         BGFileChooser fc = new BGFileChooser(this);
         // The default filters are removed so the chooser offers only the three formats added
         // below, zip first.
         FileFilter[] filters = fc.getChoosableFileFilters();
         if(filters != null){
           for(int i = 0; i < filters.length; i++)
            fc.removeChoosableFileFilter(filters[i]);
         }      
         
         BGFileFilter csvFilter = new BGFileFilter("csv", "CSV File");
         BGFileFilter csvZipFilter = new BGFileFilter("zip", "CSV/ZIP");
         BGFileFilter csvCp1251Filter = new BGFileFilter("csv", "CSV File(cp1251)");
         
         fc.addChoosableFileFilter(csvZipFilter);
         fc.addChoosableFileFilter(csvFilter);
         fc.addChoosableFileFilter(csvCp1251Filter);
         
         if(fc.showSaveDialog(BGClient.getFrame()) == JFileChooser.APPROVE_OPTION){
            try {
               String path = fc.getSelectedFile().getAbsolutePath();
               FileOutputStream fos = null;
               // Both CSV filters use the extension "csv", so the branch is picked by which filter
               // object was selected, not by the file name. This branch writes through a
               // PrintWriter on the stream, so the text uses the platform default charset.
               if(csvFilter.equals(fc.getFileFilter())) {
                  if(!path.endsWith(".csv") && ! path.endsWith(".CSV"))
                     path+=".csv";
                  fos = new FileOutputStream(path);
                  CSVWriter writer = new CSVWriter(new PrintWriter(fos),';');
                  writer.writeAll(values);
                  writer.flush();
                  
               } else if (csvZipFilter.equals(fc.getFileFilter())) {
                  // The entry name is the chosen name with ".zip" removed. "report.zip" and
                  // "report" both give the entry "report.csv" inside "report.zip", while
                  // "REPORT.ZIP" keeps its suffix and gives the entry "REPORT.ZIP.csv".
                  String csvFileName = fc.getSelectedFile().getName();
                  csvFileName = csvFileName.replace(".zip", "");
                  
                  if(!path.endsWith(".zip") && ! path.endsWith(".ZIP"))
                     path+=".zip";
                  fos = new FileOutputStream(path);
                  ZipOutputStream zipOutput = new ZipOutputStream(fos);
                  zipOutput.putNextEntry(new ZipEntry(csvFileName + ".csv"));

                  CSVWriter writer = new CSVWriter(new PrintWriter(zipOutput), ';');
                  writer.writeAll(values);
                  writer.flush();
                  
                  zipOutput.closeEntry();
                  zipOutput.flush();
                  zipOutput.close();
                  
               } else if (csvCp1251Filter.equals(fc.getFileFilter())) {
                  if(!path.endsWith(".csv") && ! path.endsWith(".CSV"))
                     path+=".csv";
                  fos = new FileOutputStream(path);
                  // The CSV text is built in memory first and then written to the file in one step
                  // through a writer encoded as cp1251.
                  StringWriter stringWriter = new StringWriter();
                  CSVWriter writer = new CSVWriter(new PrintWriter(stringWriter), ';');
                  
                  writer.writeAll(values);
                  writer.flush();
                  PrintWriter printWriter = new PrintWriter(path, "cp1251");
                  printWriter.print(stringWriter.getBuffer().toString());
                  printWriter.close();
               }
               fos.flush();
               fos.close();

               // Shown only when no step above threw; any failure is printed to the error stream
               // instead.
               JOptionPane.showMessageDialog(this, "Файл сохранен");
            } catch(Exception ex) {
               ex.printStackTrace();
            }
         }
      } else if("do".equals(actionCommand)){
         JOptionPane.showMessageDialog(this,"do");
      }
   }
   
   public void showReport(InputStream input) throws IOException {
      // Clearing headers first means an empty report leaves it null and returns before the table
      // is touched.
      headers = null;
      values = new CSVReader(new InputStreamReader(input, "UTF-8"), ';', '\"', '\\').readAll();
     
      if(values.size() == 0) 
         return;
      
      pagePanel.setPageIndex(1);  
      pagePanel.setPageCount((values.size()-1)/(pagePanel.getPageSize()+1));
      headers = values.get(0);   
      
      showData();
   }
   
   private void showData() {
      
      // Pages count data rows only (size minus the header), rounded up. With page size 10, 25 rows
      // give 24/10+1 = 3 pages since 24%10 = 4. 21 rows give 3, cut to 2 because 20%10 = 0, and a
      // header-only report gives 0. Page size must be non-zero.
      int pageCount = ((values.size()-1) / pagePanel.getPageSize()) +1;
      
      if(((values.size()-1) % pagePanel.getPageSize()) == 0) {
         pageCount--;
      }
      
      pagePanel.setPageCount(pageCount);         
      table.removeColumns();
      table.removeRows();
       
      // winWidth starts at the viewport width and loses each fixed "##N" width. hidenCount counts
      // hidden and fixed-width columns, so only the remaining columns share what is left. A "#"
      // column is counted as hidden before its "##" suffix is looked at.
      int winWidth = scrollPane.getViewport().getWidth();
      int i;
      int hidenCount = 0;
      for(i=0;i<headers.length;i++){
         String headerTitle = headers[i];
         if(headerTitle.startsWith("#")){
            hidenCount++;
         }else{
            int idx = -1;
            int preferedwidth;
            if((idx=headerTitle.indexOf("##"))>-1 && (preferedwidth=Utils.parseInt(headerTitle.substring(idx+2),-1))>0){
               winWidth-=preferedwidth;
               hidenCount++;
            }
         }
         
      }
      
      boolean beAdd = false;
      // Example: viewport 801 with headers "#cid", "Name", "Sum##100", "Date" gives winWidth =
      // 701, hidenCount = 2 and default = 701/2 = 350. The first visible column, "Name", also gets
      // the remainder 701 - 700 = 1 and is 351 wide. If every column is hidden or fixed, the
      // default is 10.
      int defaultPreferedWidth = (headers.length == hidenCount)?10:winWidth/(headers.length-hidenCount);
      for(i=0;i<headers.length;i++){
         boolean visible = true;
         String headerTitle = headers[i];
         if(headerTitle.startsWith("#")){
            visible = false;
         }
         int idx = -1;
         int preferedwidth = -1;
         if((idx=headerTitle.indexOf("##"))>-1){               
            preferedwidth = Utils.parseInt(headerTitle.substring(idx+2),-1);
            headerTitle = headerTitle.substring(0,idx);
         }
         // The "##" suffix is always cut from the title. A zero, negative or unparsable width falls
         // back to the shared width.
         int columnWidth = preferedwidth>0?preferedwidth:defaultPreferedWidth;
         
         if(!beAdd && visible && ((headers.length - hidenCount) > 0)){
            columnWidth+=winWidth-(defaultPreferedWidth*(headers.length - hidenCount));
            beAdd = true;
         }
         
         // Hidden columns are still added, with zero widths, so their cells stay readable by key,
         // as the double-click handler does for "#cid".
         int[] widths = visible?new int[] {10,columnWidth,scrollPane.getViewport().getWidth()}:new int[] {0,0,0};
         // The raw header is the column key and the stripped text is the title; the row maps below
         // use the same raw keys.
         table.addColumn(headers[i],headerTitle,widths,false);  
      }     
      
      String [][] page = getCurrentPage();
      for(i = 0; i < page.length;i++) {
         String[] line = page[i];
         
         Map<String, String> row = new HashMap<String, String>();
         // Cells match headers by position; a short row leaves later columns empty, cells past
         // the last header are dropped.
         for(int j = 0;j<line.length && j<headers.length;j++)
            row.put(headers[j], line[j]);
         table.addRow(row);
      }   
   }
   
   private String[][] getCurrentPage() {
      int pageIndex = pagePanel.getPageIndex();
      int pageSize = pagePanel.getPageSize();

      // Index 0 is the header, so page p starts at (p-1)*pageSize+1. With 25 rows and size 10,
      // page 2 covers indexes 11..20 and page 3 covers 21..24, because end is clamped to
      // values.size().
      int start = ((pageIndex -1)*pageSize)+1;
      int end =  ((start + pageSize) >= values.size()) ? values.size() :  start + pageSize;
     
      String[][] result = new String[end-start][headers.length];
      
      for(int i = start, j = 0; i< end; i++,j++) {
         // Each slot is replaced by the parsed row itself, so a row's length is that of its CSV
         // line, not headers.length.
         result[j] = values.get(i);
      }
      return result;
   }   
}
