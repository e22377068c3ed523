/*
 * Produces the single report named by the report_id request parameter and streams it directly into
 * the HTTP response. getReport looks for the report's .rep.xml config first among dynamic classes
 * and then in the reports folder, and parses it. It then picks the BGReport implementation: the
 * class named by the report_class attribute, BGCSVReport for type "java", or Report_Default
 * otherwise. addParams hands the report every request parameter that begins with "report_", with
 * that prefix removed. doAction then sets the content type from the report, fills the output
 * stream and closes it.
 */
package seltevo.billing.server.reports.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.reports.BGCSVReport;
import seltevo.billing.server.reports.BGReport;
import seltevo.billing.server.reports.Report_Default;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

@ActionConType(2)
public class ActionReport extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException, IOException
    {
        String id = getParameter( "report_id" );

        BGReport report = null;

        try
        {
            log.debug( "Generate report with id=" + id );

            // Any failure to find or build the report is only logged; the action then returns
            // without writing anything to the response.
            report = getReport( id );
        }
        catch( Exception ex )
        {
            log.error( "error get report", ex );
            return;
        }

        if( report != null )
        {
            HttpServletResponse response = getResponse();
            try
            {
                // The content type is set before the stream is written, because headers go out
                // with the first committed bytes.
                response.setContentType( report.getContentType() );
                OutputStream out = response.getOutputStream();
                report.fillReportToStream( out );
                out.flush();
                out.close();
            }
            catch( Exception ex )
            {
                // On a fill failure the stack trace is written into the same response body; if the
                // report had already written part of its output, the trace follows that partial
                // output.
                response.setContentType( "error" );
                OutputStream out = response.getOutputStream();

                PrintStream ps = new PrintStream( out );
                ex.printStackTrace( ps );

                out.flush();
                out.close();
                log.error( "error fill report to stream", ex );
            }
        }
    }

    private BGReport getReport( final String id ) throws BGException
    {
        BGReport report = null;

        File cfg = null;
        DynamicClass cfg_clazz = null;
        Document doc = null;
        boolean outsideFolder = false;

        try
        {
            DynamicCodeDao dcd = new DynamicCodeDao( con );

            for( DynamicClass clazz : dcd.getDynamicClasses() )
            {
                // Dynamic classes take precedence: the first one whose extension is "rep.xml" and
                // whose simple name equals the id exactly is used, and its DynamicClass is kept
                // for init.
                if( "rep.xml".equals( clazz.getResourceExt() ) && id.equals( clazz.getResourceSimpleName() ) )
                {
                    cfg = DynamicCodeDao.getClassFile( clazz.getClassName() );
                    cfg_clazz = clazz;
                    break;
                }
            }

            if( cfg == null )
            {
                // The folder is searched only when no dynamic class matched; getReportFile returns
                // null for an id that resolves outside the reports folder, and that null sets
                // outsideFolder.
                cfg = getReportFile( id );
                outsideFolder = cfg == null;
            }

            // A folder path that passes the containment check but does not exist leaves doc null
            // without an error.
            if( cfg != null && cfg.exists() )
                doc = XMLUtils.parseDocument( new FileInputStream( cfg ) );
        }
        catch( Exception e )
        {
            // Lookup and parse exceptions are printed and swallowed, so execution continues with
            // whatever cfg and doc were set before the failure.
            e.printStackTrace();
        }

        // Only the outside-folder case becomes "report not found"; a missing or unparsable file
        // falls through to class selection with doc null.
        if( outsideFolder )
            throw new BGException( "Отчет не найден: " + id );

        // The XPath takes the report_class attribute of any report element in the document; a
        // blank result selects one of the built-in report types below.
        String report_class = XMLUtils.selectText( doc, "//report/@report_class" );

        if( !Utils.isBlankString( report_class ) )
        {
            log.debug( "Class=" + report_class );
            report = Utils.newInstance( report_class, BGReport.class );
            // A report created from its class name receives only the slave connection and module
            // setup, not the id or the config file.
            report.init( conSlave, moduleSetup );
        }
        else
        {
            boolean isJavaReport = false;
            if( doc != null )
            {
                Element element = XMLUtils.selectElement( doc, "//report" );
                isJavaReport = (element != null && "java".equals( element.getAttribute( "type" ) ));
            }
            if( isJavaReport )
                report = new BGCSVReport( conSlave );
            else
                report = new Report_Default();

            // Built-in reports receive the id, the config file and, for a dynamic report, its
            // DynamicClass; cfg_clazz stays null for folder reports.
            report.init( conSlave, moduleSetup, id, cfg, cfg_clazz );
        }

        addParams( report );

        return report;
    }

    /**
     * Both paths are canonicalized so that "..", "." and symbolic links are resolved before the
     * prefix test. For example, id "../x" gives reports/../x.rep.xml, which resolves beside the
     * folder rather than under it, so the result is null. Path.startsWith compares whole name
     * elements, so a sibling folder named "reports2" does not count as inside "reports".
     */
    private static File getReportFile( final String id ) throws IOException
    {
        File file = new File( "reports/" + id + ".rep.xml" );
        File folder = new File( "reports/" ).getCanonicalFile();
        return file.getCanonicalFile().toPath().startsWith( folder.toPath() ) ? file : null;
    }

    private void addParams( BGReport report )
    {
        HashMap<String, String> reportParams = new HashMap<String, String>();
        Map<String, String[]> params = request.getParameterMap();
        for( String paramName : params.keySet() )
        {
            if( paramName.startsWith( "report_" ) )
            {
                // 7 is the length of "report_", so "report_date1" is passed on as "date1" and
                // report_id itself as "id"; getParameter keeps only the first value of a repeated
                // parameter.
                reportParams.put( paramName.substring( 7 ), request.getParameter( paramName ) );
            }
        }
        report.setParams( reportParams );
    }
}
