package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.Server;

import bsh.Interpreter;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

public class BGReportTemplate {
  private static final Map<Object, JasperReport> reports = Collections.synchronizedMap(new HashMap<Object, JasperReport>());
  private static final Map<Object, Constructor<? extends ReportFiller>> javaConstructorsCache = new ConcurrentHashMap<Object, Constructor<? extends ReportFiller>>();
  private static final Map<Integer, String> months = new HashMap<Integer, String>();
  private static URI contextURI;

  /**
   * Maps a month index to its name. It is passed to every report as the _months parameter.
   */
  static
  {
    for(int i = 0; i < TimeUtils.monthNames.length; i++)
    {
      months.put(i, TimeUtils.monthNames[i]);
    }
    contextURI = new File(".").toURI().normalize();
  }

  public interface ReportFiller {
    public void fillReport(Connection con, BGReportFilter filter, ReportResult result) throws Exception;
  }

  /**
   * Carries what a filler produces: the data source, the report parameters, and the module id used
   * for module table names.
   */
  public static class ReportResult
  {
    protected JRDataSource dataSource;
    protected Map<String, Object> params;
    protected int mid;

    public ReportResult(int mid, JRDataSource dataSource, Map<String, Object> params)
    {
      this.dataSource = dataSource;
      this.params = params;
      this.mid = mid;
    }

    public ReportResult(int mid)
    {
      this.mid = mid;
    }

    public void setDataSource(JRDataSource dataSource)
    {
      this.dataSource = dataSource;
    }

    public void setMid(int mid)
    {
      this.mid = mid;
    }

    public void setDataSource(Collection<Map<String, Object>> dataSource)
    {
      this.dataSource = new BGMapCollectionDataSource(dataSource);
    }

    public void setDataSource(ResultSet dataSource)
    {
      this.dataSource = new BGRSDataSource(dataSource);
    }

    public void setParams(Map<String, Object> params)
    {
      this.params = params;
    }

    /**
     * Unlike the sql query language, this puts $(name) values directly into the returned text
     * instead of ? marks.
     */
    public String sql(String sql, BGReportFilter filter)
    {
      return BGReportTemplate.parseQuery(sql, filter, mid, null);
    }

    public JRDataSource createDataSource(final ResultSet dataSource)
    {
      return new BGRSDataSource(dataSource);
    }

    public JRDataSource createDataSource(final Collection<Map<String, Object>> dataSource)
    {
      return new BGMapCollectionDataSource(dataSource);
    }

    public int getMid()
    {
      return mid;
    }

    public Map<String, Object> getParams()
    {
      return params;
    }
  }

  public static JasperReport getJasperReport(URL url) {
      return getJasperReport(Server.getSetupData(), url);
  }

  public static JasperReport getJasperReport(URI uri) {
      ParameterMap setup = Setup.getSetup();
      // Without a setup, empty defaults are used, so caching and the PDF font defaults stay on.
      if (setup == null) {
          setup = BGReportTemplate.emptySetup;
      }
      return getJasperReport(setup, uri);
  }

  public static JasperReport getJasperReport(ParameterMap setup, URI uri) {
      try {
          // A relative URI is resolved against the working directory, which is captured once when
          // the class loads.
          if (!uri.isAbsolute()) {
              uri = contextURI.resolve(uri);
          }

          return getJasperReport(setup, uri.toURL());
      } catch (final MalformedURLException e) {
          e.printStackTrace();
          return null;
      }
  }

  public static JasperReport getJasperReport(ParameterMap setup, URL url) {
      JasperReport result;
      // Caching is on unless reports.cache is exactly "0". Cached reports are keyed by URL. A
      // failed compile stores null, so the next call for that URL compiles again.
      if (!"0".equals(setup.get("reports.cache", "1"))) {
          result = reports.get(url);
          if (result == null) {
              reports.put(url, result = newJasperReport(setup, url));
          }
      } else {
          result = newJasperReport(setup, url);
      }
      return result;
  }

  private static JasperReport newJasperReport(ParameterMap setup, URL url) {
      try {
          final JasperDesign design = JRXmlLoader.load(url.openStream());

          // Fonts must be changed before compiling, because the compiled report is built from the
          // design as it is at that point.
          prepareJasperDesign(setup, design);

          return JasperCompileManager.compileReport(design);
      } catch (Exception e) {
          e.printStackTrace();
          return null;
      }
  }

  public static void prepareJasperDesign(ParameterMap setup, final JasperDesign design) {
      // Runs unless reports.pdf.setdefault is set to something other than "1". The font and
      // encoding default to JasperReports' own default PDF properties when setup does not give
      // them.
      if ("1".equals(setup.get("reports.pdf.setdefault", "1"))) {
          // установим один PDF-шрифт для всех элементов
          final String pdfEncoding = setup.get("reports.pdf.default.encoding", JRPropertiesUtil.getInstance(DefaultJasperReportsContext.getInstance()).getProperty("net.sf.jasperreports.default.pdf.encoding"));
          final String pdfFont = setup.get("reports.pdf.default.font", JRPropertiesUtil.getInstance(DefaultJasperReportsContext.getInstance()).getProperty("net.sf.jasperreports.default.pdf.font.name"));

          prepareJasperDesign(design.getBackground(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getColumnFooter(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getColumnHeader(), pdfEncoding, pdfFont);

          final JRGroup[] groups = design.getGroups();
          if (groups != null) {
              for (final JRGroup group : groups) {
                  prepareJasperDesign(group.getGroupHeaderSection(), pdfEncoding, pdfFont);
                  prepareJasperDesign(group.getGroupFooterSection(), pdfEncoding, pdfFont);
              }
          }

          prepareJasperDesign(design.getDetailSection(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getLastPageFooter(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getPageFooter(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getPageHeader(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getSummary(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getTitle(), pdfEncoding, pdfFont);
          prepareJasperDesign(design.getNoData(), pdfEncoding, pdfFont);
      }
  }

  private static void prepareJasperDesign(JRSection section, final String pdfEncoding, final String pdfFont) {
      if (section != null) {
          final JRBand[] bands = section.getBands();
          if (bands != null) {
              for (final JRBand band : bands) {
                  prepareJasperDesign(band, pdfEncoding, pdfFont);
              }
          }
      }
  }

  private static void prepareJasperDesign(final JRBand band, final String pdfEncoding, final String pdfFont) {
      if (band != null) {
          for (final JRElement e : band.getElements()) {
              if (e instanceof JRFont) {
                  final JRFont ff = (JRFont) e;
                  if (!ff.isPdfEmbedded()) {
                      // Font elements that are already PDF-embedded, directly or through their
                      // style, keep their own settings. Only the others get the configured font
                      // and encoding.
                      if ((ff.getStyle() == null) || !Boolean.TRUE.equals(ff.getStyle().isPdfEmbedded())) {
                          ff.setPdfEmbedded(true);
                          ff.setPdfFontName(pdfFont);
                          ff.setPdfEncoding(pdfEncoding);
                      }
                  }
              }
          }
      }
  }

  /**
   * Writes the filled JasperPrint in serialized form, not an exported document. A JRException is
   * wrapped in a plain Exception. Other exceptions pass through unchanged.
   */
  public static void fillReportToStream(JasperReport report, BGReportFilter filter, Connection con, Document doc, OutputStream out) throws Exception
  {
    try
    {
      final ReportResult result = processReport(report, filter, con, doc);
      JasperFillManager.fillReportToStream(report, out, result.params, result.dataSource);
    }
    catch(JRException e)
    {
      throw new Exception(e);
    }
    catch(Exception ex)
    {
      throw ex;
    }
  }

  public static void fillReportToPdfStream(JasperReport report, BGReportFilter filter, Connection con, Document doc, OutputStream out) throws Exception
  {
    try
    {
      final ReportResult result = processReport(report, filter, con, doc);
      final JasperPrint print = JasperFillManager.fillReport(report, result.params, result.dataSource);
      JasperExportManager.exportReportToPdfStream(print, out);
    }
    catch( JRException e )
    {
      throw new Exception(e);
    }
    catch(Exception ex)
    {
      throw ex;
    }
  }

  public static void fillReportToXlsStream(JasperReport report, BGReportFilter filter, Connection con, Document doc, OutputStream out) throws Exception
  {
    try
    {
      final ReportResult result = processReport(report, filter, con, doc);
      final JasperPrint print = JasperFillManager.fillReport(report, result.params, result.dataSource);
      final JRXlsExporter exporter = new JRXlsExporter();
      exporter.setParameter(JRExporterParameter.JASPER_PRINT,print);
      exporter.setParameter(JRExporterParameter.OUTPUT_STREAM,out);
      // All pages go onto one sheet instead of one sheet per page.
      exporter.setParameter(JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
      exporter.exportReport();
    }
    catch( JRException e )
    {
      throw new Exception(e);
    }
    catch(Exception ex)
    {
      throw ex;
    }
  }

  /**
   * Each report is filled separately with the same filter, connection and document. The prints are
   * then exported in list order into a single PDF.
   */
  public static void fillReportToPdfStream(List<JasperReport> reports, BGReportFilter filter, Connection con, Document doc, OutputStream out) throws Exception
  {
    try
    {
      final List<JasperPrint> prints = new ArrayList<JasperPrint>();
      for(JasperReport report : reports)
      {
        final ReportResult result = processReport(report, filter, con, doc);
        prints.add(JasperFillManager.fillReport(report, result.params, result.dataSource));
      }

      final JRPdfExporter exporter = new JRPdfExporter();
      exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, prints);
      exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
      exporter.exportReport();
    }
    catch( JRException e )
    {
      throw new Exception(e);
    }
    catch(Exception ex)
    {
      throw ex;
    }
  }

  public static void fillReportToStream(JasperReport report, BGReportFilter filter, Connection con, OutputStream out) throws Exception
  {
    fillReportToStream(report, filter, con, null, out);
  }

  private static ReportResult processReport(JasperReport report, BGReportFilter filter, Connection con, Document doc) throws Exception
  {
    // Without a "mid" filter parameter, -1 is passed on to module table names.
    final int mid = filter.getIntParam("mid", -1);

    if(report == null)
    {
      System.out.println("Reports: "+"Report is null!!!");
      return null;
    }

    final JRQuery query = report.getQuery();

    final ReportResult result = processQuery(report, report.getFields(), filter, query, con, doc, mid); 

    // These are added after the filler has run, so they replace any entries a filler put under the
    // same names.
    result.params.put("_filter", filter);
    result.params.put("_months", months);

    return result;
  }

  private static ReportResult processQuery(JasperReport report, JRField[] fields, BGReportFilter filter, JRQuery query, Connection con, Document doc, int mid) throws Exception 
  {
    final ReportResult result = new ReportResult(mid);
    result.params = new HashMap<String, Object>();
    result.params.put("_document", doc);
    result.params.put("_fields",fields);

    // The language is compared case-insensitively. An unknown language, or xpath without a
    // document, leaves only the defaults set at the end.
    if(query != null)
    {
      if("bgbs".equalsIgnoreCase(query.getLanguage()))
      {
        // A BeanShell script must define fillReport(con, filter, result). It is called with this
        // method's result object, which the script fills.
        final Interpreter i = new Interpreter();
        i.getNameSpace().importCommands("/ru/seltevo/bgbilling/kernel/script/server/bsh/commands");
        i.eval(query.getText());
        i.getNameSpace().getGlobal(i).invokeMethod("fillReport", new Object[] { con, filter, result });
      }
      else if("java".equalsIgnoreCase(query.getLanguage()))
      {
        final BGReportConf conf = (BGReportConf) Server.getSetupData().getConfig(0, BGReportConf.class);
        Constructor<? extends ReportFiller> c = null;
        // The compiled class's constructor is looked up by the query text only when conf.cache is
        // set. The evaluated script object must implement ReportFiller and have a no-argument
        // constructor.
        if(conf.cache)
        {
          c = javaConstructorsCache.get(query.getText());
        }
        if(c == null)
        {
          final ScriptEngine e = new ScriptEngineManager().getEngineByName("java");
          final Object obj = e.eval(query.getText());
          final Class<? extends ReportFiller> clazz = obj.getClass().asSubclass(ReportFiller.class);
          c = clazz.getDeclaredConstructor();
          c.setAccessible(true);
          javaConstructorsCache.put(query.getText(), c);
        }

        final ReportFiller filler = c.newInstance();
        filler.fillReport(con, filter, result);
      }
      else if("javascript".equalsIgnoreCase(query.getLanguage()))
      {
        final ScriptEngine e = new ScriptEngineManager().getEngineByName("js");
        e.eval(query.getText());
        // The script must define a global fillReport function. It is reached through the
        // ReportFiller interface.
        final ReportFiller filler = ((Invocable) e).getInterface(ReportFiller.class);
        filler.fillReport(con, filter, result);
      }
      else if("sql".equalsIgnoreCase(query.getLanguage()))
      {
        String q = query.getText();
        final List<String> values = new ArrayList<String>();
        // Filter values are bound as strings through ? parameters instead of being written into
        // the SQL text.
        q = parseQuery(q, filter, mid, values);
        final PreparedStatement ps = con.prepareStatement(q);
        for(int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
        final ResultSet rs = ps.executeQuery();
        result.setDataSource(new BGRSDataSource(rs));
      }
      else if("xpath".equalsIgnoreCase(query.getLanguage()) && doc != null)
      {
        final BGXmlDataSource ds = new BGXmlDataSource(doc, query.getText(), fields);
        result.setDataSource(ds);
        result.params.put("_xpath", ds);
      }
    }

    // A filler may have replaced params or left no data source. Filling always gets a non-null map
    // and a data source, which is empty when nothing was set.
    if(result.params == null) result.params = new HashMap<String, Object>();
    if(result.dataSource == null) result.dataSource = new BGMapCollectionDataSource(null);

    return result;
  }

  /** With values given, each $(name) becomes a ? and its value (or "") is added to them. */
  private static String parseQuery(String q, BGReportFilter f, int mid, List<String> values) {
    // Each replaceFirst returns a new string, so the matcher is rebuilt on it after every
    // substitution. A placeholder whose calendar parameter is missing is removed, leaving nothing
    // in its place. For example, $mm(date1) with date1 in March becomes "03", and $yy(date1)
    // becomes the four-digit year.
    Matcher m = patMM.matcher(q);
    while(m.find())
    {
      final String name = m.group(1);
      final Calendar c = f.getCalendarParam(name);
      if(c != null) {
        final SimpleDateFormat mm = new SimpleDateFormat("MM");
        q = m.replaceFirst(mm.format(c.getTime()));
      }
      else q = m.replaceFirst("");
      m = patMM.matcher(q);
    }
    m = patYY.matcher(q);
    while(m.find()) {
      final String name = m.group(1);
      final Calendar c = f.getCalendarParam(name);
      if(c != null) {
        final SimpleDateFormat yy = new SimpleDateFormat("yyyy");
        q = m.replaceFirst(yy.format(c.getTime()));
      }
      else q = m.replaceFirst("");
      m = patYY.matcher(q);
    }
    // The first name is passed to ServerUtils with the date and the module id (mid). The second
    // name picks the filter's calendar parameter.
    m = patModuleMonth.matcher(q);
    while(m.find())
    {
      final String name = m.group(1);
      final Calendar c = f.getCalendarParam(m.group(2));
      if(c != null) {
        q = m.replaceFirst(ServerUtils.getModuleMonthTableName(name, c.getTime(), mid));
      }
      else q = m.replaceFirst("");

      m = patModuleMonth.matcher(q);
    }
    m = patMonth.matcher(q);
    while(m.find())
    {
      final String name = m.group(1);
      final Calendar c = f.getCalendarParam(m.group(2));
      if(c != null){
        q = m.replaceFirst(ServerUtils.getMonthTableName(name, c.getTime()));
      }
      else q = m.replaceFirst("");

      m = patMonth.matcher(q);
    }
    m = patDate.matcher(q);
    while(m.find())
    {
      final Calendar c = f.getCalendarParam(m.group(1));
      if(c != null)
        q = m.replaceFirst(TimeUtils.convertCalendarToSqlDate(c).toString());
      else q = m.replaceFirst("");
      m = patDate.matcher(q);
    }

    m = patTime.matcher(q);
    while(m.find())
    {
      final Calendar c = f.getCalendarParam(m.group(1));
      if(c != null)
        q = m.replaceFirst(TimeUtils.convertCalendarToTimestamp(c).toString());
      else q = m.replaceFirst("");
      m = patTime.matcher(q);
    }

    // Runs last, after every other placeholder, and always rewrites the leftmost $(name) first. So
    // with a values list, values are added in the same left-to-right order as the ? marks, which
    // matches JDBC parameter indexes 1..n. Without a list, the value is put into the text
    // directly, and quoteReplacement keeps any $ or \ in it literal.
    m = patDollar.matcher(q);
    while(m.find())
    {
      final String c = f.getStringParam(m.group(1));
      if(values != null)
      {
        values.add(c != null ? c : "");
        q = m.replaceFirst("?");
      }
      else if(c != null)
        q = m.replaceFirst(Matcher.quoteReplacement(c));
      else q = m.replaceFirst("");
      m = patDollar.matcher(q);
    }

    return q;
  }

  final private static ParameterMap emptySetup = new ParameterMap.DefaultParameterMap(Collections.emptyMap());
  final private static Pattern patMM = Pattern.compile("\\$mm\\(\\s*(\\w+)\\s*\\)");
  final private static Pattern patYY = Pattern.compile("\\$yy\\(\\s*(\\w+)\\s*\\)");
  final private static Pattern patModuleMonth = Pattern.compile("\\$module_month_table\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)");
  final private static Pattern patMonth = Pattern.compile("\\$month_table\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)");
  final private static Pattern patDate = Pattern.compile("\\$date\\(\\s*(\\w+)\\s*\\)");
  final private static Pattern patTime = Pattern.compile("\\$time\\(\\s*(\\w+)\\s*\\)");
  final private static Pattern patDollar = Pattern.compile("\\$\\(\\s*([\\w\\.]+)\\s*\\)");

}
