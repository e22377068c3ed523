/*
 * Creates JasperReports query executers chosen by the dataset's query language. "bgbs" text runs
 * as a BeanShell script and "javascript" through a javax.script engine; both produce a
 * ReportFiller that fills a ReportResult. "sql" goes to the stock JDBC executer, and "xpath"
 * builds an XML data source over a DOM document. Each choice reads the module id "mid" from the
 * report parameters map, and that id selects the module preferences. Script executers use a pooled
 * connection when a Setup exists, else the report's REPORT_CONNECTION, and release it in close();
 * parameters a script puts in the result are copied back into the report parameters map.
 */
package seltevo.billing.server.admin.reports;

import bsh.Interpreter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactory;
import net.sf.jasperreports.engine.util.DefaultFormatFactory;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class BGBSQueryExecuterFactory implements JRQueryExecuterFactory
{
    public static class FormatFactory extends DefaultFormatFactory
    {
        /**
         * Number formats built here use '.' as the decimal separator whatever locale is passed;
         * grouping and other symbols still come from the default locale of DecimalFormatSymbols.
         */
        @Override
        public NumberFormat createNumberFormat(String pattern, Locale locale)
        {
            if (pattern != null && pattern.length() > 0)
            {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setDecimalSeparator('.');
                return new DecimalFormat(pattern, dfs);
            }
            // A null or empty pattern gives no format at all rather than the superclass default.
            return null;
        }
    }

    /**
     * Runs the query text as a BeanShell script. Subclasses replace only process(), so the
     * JavaScript and XPath executers share the connection release in close() and the result
     * merging in createDatasource().
     */
    private class BGBSQueryExecuter implements JRQueryExecuter
    {
        protected final Setup setup;
        protected final Preferences moduleSetup;
        protected final int mid;

        protected final JRDataset dataset;
        protected final JRQuery query;
        protected final Map<String, Object> reportParametersMap;

        /**
         * Set by process() and released by close(); it stays null if process() fails before
         * obtaining a connection.
         */
        protected Connection con;

        public BGBSQueryExecuter(Setup setup, Preferences moduleSetup, int mid, JRDataset dataset, JRQuery query, Map<String, Object> reportParametersMap)
        {
            this.setup = setup;
            this.moduleSetup = moduleSetup;
            this.mid = mid;
            this.dataset = dataset;
            this.query = query;
            this.reportParametersMap = reportParametersMap;
        }

        @Override
        public boolean cancelQuery() throws JRException
        {
            return true;
        }

        @Override
        public void close()
        {
            if (con != null)
                ServerUtils.closeConnection(con);
        }

        @Override
        public JRDataSource createDatasource() throws JRException
        {
            // The result carries the module id. The filter gets an empty writable filter map, so
            // its lookups fall back to the module preferences until a script sets values.
            final BGReportTemplate.ReportResult result = new BGReportTemplate.ReportResult(mid);
            final BGReportFilter filter = new BGReportFilter(new HashMap<String, String>(), moduleSetup, reportParametersMap, dataset);
            result.params = new HashMap<>();
            process(dataset, result, filter);
            // Defaults let a script that sets nothing yield an empty data source instead of null.
            if (result.params == null)
                result.params = new HashMap<>();
            if (result.dataSource == null)
                result.dataSource = new BGMapCollectionDataSource(null);
            // Script-produced values become report parameters here; keys that already exist in the
            // report parameters map are overwritten.
            reportParametersMap.putAll(result.params);
            return result.dataSource;
        }

        protected void process(JRDataset dataset, BGReportTemplate.ReportResult result, BGReportFilter filter) throws JRException
        {
            try 
            {
                // With a server Setup a connection is taken from its pool; otherwise the
                // connection passed in the report's REPORT_CONNECTION parameter is used.
                if(setup != null)
                {
                    con = setup.getDBConnectionFromPool();
                }
                else
                {
                    con = (Connection)reportParametersMap.get("REPORT_CONNECTION");
                }

                Interpreter interpreter = new Interpreter();
                // The server's BeanShell commands are imported before evaluation, so the query
                // text can call them by name.
                interpreter.getNameSpace().importCommands("/ru/seltevo/bgbilling/kernel/script/server/bsh/commands");
                interpreter.eval(query.getText());

                // The evaluated script must define the ReportFiller methods; getInterface binds
                // the interpreter's namespace to that interface.
                BGReportTemplate.ReportFiller filler = (BGReportTemplate.ReportFiller)interpreter.getInterface(BGReportTemplate.ReportFiller.class);

                filler.fillReport(con, filter, result);
                
            } 
            catch(Exception e)
            {
                // Any failure, whether from the script or the connection, reaches the filling
                // engine as a JRException.
                throw new JRException(e);
            }
        }
    }

    /**
     * Same flow, with the query text evaluated by the JVM's "js" script engine. getEngineByName
     * returns null when no such engine is installed, and the resulting exception ends up as a
     * JRException from the catch.
     */
    private class JSQueryExecuter extends BGBSQueryExecuter
    {
        public JSQueryExecuter(Setup setup, Preferences moduleSetup, int mid, JRDataset dataset, JRQuery query, Map<String, Object> reportParametersMap)
        {
            super(setup, moduleSetup, mid, dataset, query, reportParametersMap);
        }

        @Override
        protected void process(JRDataset dataset, BGReportTemplate.ReportResult result, BGReportFilter filter) throws JRException
        {
            try 
            {
                con = setup != null ? setup.getDBConnectionFromPool() : (Connection)reportParametersMap.get("REPORT_CONNECTION");
                ScriptEngineManager sem = new ScriptEngineManager();
                ScriptEngine se = sem.getEngineByName ("js");
                se.eval(query.getText());
                BGReportTemplate.ReportFiller filler = ((Invocable)se).getInterface(BGReportTemplate.ReportFiller.class);
                filler.fillReport(con, filter, result);
            } 
            catch(Exception e)
            {
                throw new JRException(e);
            }
        }
    }

    /**
     * Evaluates the query text as an XPath expression over a DOM document. The factory passes null
     * here, so the document is looked up in the report parameter "doc" and then "document".
     */
    private class XPathQueryExecuter extends BGBSQueryExecuter
    {
        private Document doc;

        public XPathQueryExecuter(
            Setup setup, Preferences moduleSetup, int mid, JRDataset dataset, JRQuery query,
            Map<String, Object> reportParametersMap, Document doc)
        {
            super(setup, moduleSetup, mid, dataset, query, reportParametersMap);
            this.doc = doc;
        }

        @Override
        protected void process(JRDataset dataset, BGReportTemplate.ReportResult result, BGReportFilter filter)
        {
            try 
            {
                if (doc == null)
                {
                    Object docParam = filter.getReportParametersMap().get("doc");
                    if (docParam instanceof Document)
                        doc = (Document)docParam;
                    else
                    {
                        docParam = filter.getReportParametersMap().get("document");
                        if (docParam instanceof Document)
                            doc = (Document)docParam;
                    }
                }
                new BGXmlDataSource(doc, "");
                // When no document is found nothing is set, and createDatasource falls back to an
                // empty data source.
                if (doc != null)
                {
                    BGXmlDataSource ds = new BGXmlDataSource(doc, query.getText(), dataset.getFields());
                    result.setDataSource(ds);
                    // The document and the data source are also returned under "_document" and
                    // "_xpath", which createDatasource copies into the report parameters.
                    result.params.put("_document", doc);
                    result.params.put("_xpath", ds);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to the JasperReports JDBC executer with the report's parameters. close() also
     * closes the REPORT_CONNECTION connection after the superclass has released its own resources.
     */
    private class SQLQueryExecuter extends JRJdbcQueryExecuter
    {
        public SQLQueryExecuter(Setup setup, Preferences moduleSetup, JRDataset dataset, Map<?, ?> parameters)
        {
            super(DefaultJasperReportsContext.getInstance(), dataset, (Map)parameters);
        }

        @Override
        public void close()
        {
            super.close();
            final Connection con = (Connection)getParameterValue(JRParameter.REPORT_CONNECTION);
            if (con != null)
                ServerUtils.closeConnection(con);
        }
    }
    
    /**
     * Parameter classes accepted by supportsQueryParameterType, matched by exact fully qualified
     * name.
     */
    private static final String[] queryParameterClassNames =
        {
            Object.class.getName(),
            Boolean.class.getName(),
            Byte.class.getName(),
            Double.class.getName(),
            Float.class.getName(),
            Integer.class.getName(),
            Long.class.getName(),
            Short.class.getName(),
            BigDecimal.class.getName(),
            String.class.getName(),
            Date.class.getName(),
            Timestamp.class.getName(),
            Time.class.getName(),
        };
    
    static {
        // binarySearch needs sorted input, so the names are sorted once when the class loads.
        Arrays.sort(queryParameterClassNames);
    }

    @Override
    public JRQueryExecuter createQueryExecuter(JRDataset dataSet, Map parameters) throws JRException
    {
        // The REPORT_PARAMETERS_MAP fill parameter holds the map of all report parameters. The
        // script executers read from this same map and add to it.
        final JRValueParameter reportParametersMapFP = (JRFillParameter)parameters.get(JRParameter.REPORT_PARAMETERS_MAP);
        final Map<String, Object> reportParametersMap = (Map<String, Object>)reportParametersMapFP.getValue();
        final Object midParam = reportParametersMap.get("mid");
        // "mid" is parsed from its string form, with 0 as the default when it is missing.
        final int mid = Utils.parseInt(midParam == null ? null : midParam.toString(), 0);
        final JRQuery query = dataSet.getQuery();
        final String language = query != null ? query.getLanguage() : null;
        final Setup setup = Setup.getSetup();
        Preferences moduleSetup = setup != null ? setup.getModuleSetup(mid) : null;
        // When no module-specific preferences exist, the global Setup itself serves as the
        // preferences.
        if (moduleSetup == null)
            moduleSetup = setup;
        // Language names match ignoring case. A missing query, a missing language or any other
        // language falls through to an executer whose data source has no rows.
        if (language != null)
        {
            if ("bgbs".equalsIgnoreCase(language))
                return new BGBSQueryExecuter(setup, moduleSetup, mid, dataSet, query, reportParametersMap);
            else if ("javascript".equalsIgnoreCase(language))
                return new JSQueryExecuter(setup, moduleSetup, mid, dataSet, query, reportParametersMap);
            else if ("sql".equalsIgnoreCase(language))
                return new SQLQueryExecuter(setup, moduleSetup, dataSet, parameters);
            else if ("xpath".equalsIgnoreCase(language))
                return new XPathQueryExecuter(setup, moduleSetup, mid, dataSet, query, reportParametersMap, null);
        }
        return new JRQueryExecuter()
        {
            @Override
            public boolean cancelQuery() throws JRException
            {
                return true;
            }

            @Override
            public void close()
            {
            }

            @Override
            public JRDataSource createDatasource() throws JRException
            {
                return new BGMapCollectionDataSource(null);
            }
        };
    }

    @Override
    public Object[] getBuiltinParameters()
    {
        // No extra built-in parameters are declared for these languages.
        return new Object[0];
    }

    @Override
    public boolean supportsQueryParameterType(String className)
    {
        // Only names in the sorted list match; for example "java.lang.Integer" is found, but "int"
        // is not.
        return Arrays.binarySearch(queryParameterClassNames, className) >= 0;
    }
}
