/*
 * Builds an XML list of the reports available for one module, taken from .rep.xml files in the
 * local reports folder and from dynamic classes whose resource extension is rep.xml. doAction
 * fills the reports field through addReportFolder and addReportDyn, and both pass each file to
 * addReportDoc. It then sorts the collected entries by title and writes each one as an item
 * element under a reports element. Each item carries the report's attributes plus a deep copy of
 * its root element, imported into the response document.
 */
package seltevo.billing.server.reports.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ActionConType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

@ActionConType(2)
public class ActionGetReports extends ActionBase
{
    /**
     * Filled by addReportDoc in the order reports are found; doAction sorts it in place before
     * output, so folder and dynamic entries end up mixed together by title.
     */
    private List<Report> reports = new ArrayList<>();

    @Override
    public void doAction() throws SQLException, BGException
    {
        Element reportsElement = createElement( rootNode, "reports" );

        // A relative path, resolved against the process working directory; if it is missing or is
        // not a directory, the folder step is skipped and only dynamic reports are listed.
        File folder = new File( "reports/" );

        if( folder.exists() && folder.isDirectory() )
        {
            // Only files whose name starts with the requested module and "_" are taken (so "voice"
            // does not take "voiceip_"); the same prefix filters the dynamic reports below.
            addReportFolder( folder, getParameter( "report_module" ) + "_" );
        }

        // Runs whether or not the folder exists, so a report whose name appears in both sources is
        // added twice, once per source.
        addReportDyn( getParameter( "report_module" ) + "_" );

        Collections.sort( reports, new Comparator<Report>()
        {
            @Override
            public int compare( final Report o1, final Report o2 )
            {
                // Plain String.compareTo, so the order is case-sensitive and goes by UTF-16 code
                // unit; titles are non-blank because addReportDoc keeps only such reports.
                return o1.title.compareTo( o2.title );
            }
        } );

        for( Report report : reports )
        {
            Element item = createElement( reportsElement, "item" );
            item.setAttribute( "id", report.id );
            item.setAttribute( "title", report.title );
            item.setAttribute( "params_class", report.params_class );
            item.setAttribute( "report_class", report.report_class );
            item.setAttribute( "report_doc_url", report.report_doc_url );
            item.setAttribute( "type", report.type );
            // importNode with deep=true is required because reportElement belongs to the parsed
            // report document; appending it directly to a node of another document raises a DOM
            // wrong-document error.
            item.appendChild( rootNode.getOwnerDocument().importNode( report.reportElement, true ) );
        }
    }

    private void addReportFolder( final File folder, final String module ) throws BGException
    {
        FileFilter infFilter = new FileFilter()
        {
            @Override
            public boolean accept( File pathname )
            {
                // The suffix is tested on the full path and the module prefix on the bare file
                // name, so the folder part of the path never affects the prefix match.
                return (pathname.isFile() && pathname.getPath().endsWith( ".rep.xml" ) && pathname.getName().startsWith( module ));
            }
        };

        for( File f : folder.listFiles( infFilter ) )
        {
            String name = f.getName();
            // strip the ".rep.xml" suffix
            name = name.substring( 0, name.length() - 8 );

            addReportDoc( name, f );
        }
    }

    private void addReportDoc( String name, File f ) throws BGException
    {
        Document doc = null;
        try
        {
            // Any parse or I/O failure is wrapped in BGException with the report name, so one
            // broken file aborts the whole listing instead of being skipped.
            doc = XMLUtils.parseDocument( new FileInputStream( f ) );
        }
        catch( Exception e )
        {
            throw new BGException( "Ошибка при парсинге отчета " + name, e );
        }

        // Covers the case where parseDocument returns null without throwing.
        if( doc == null )
            throw new BGException( "Ошибка при парсинге отчета " + name );

        Element reportElement = doc.getDocumentElement();
        // Documents whose root has no title, or only a blank one, are left out of the list without
        // any error.
        if( Utils.notBlankString( reportElement.getAttribute( "title" ) ) )
        {
            Report report = new Report();
            report.id = name;
            report.title = reportElement.getAttribute( "title" );
            // A missing params_class falls back to the default parameter class name; the other
            // attributes become empty strings when absent, since DOM getAttribute returns "" for a
            // missing attribute.
            report.params_class = XMLUtils.getAttribute( reportElement, "params_class", "seltevo.billing.module.services.reports.ReportParams_Default" );
            report.report_class = reportElement.getAttribute( "report_class" );
            report.report_doc_url = reportElement.getAttribute( "doc_url" );
            report.type = reportElement.getAttribute( "type" );
            report.reportElement = reportElement;

            reports.add( report );
        }
    }

    /**
     * Loads all dynamic classes through the DAO on the action's connection and keeps those whose
     * resource extension is exactly "rep.xml" and whose simple name starts with the module prefix;
     * that simple name becomes the report id.
     */
    private void addReportDyn( final String module ) throws BGException
    {
        DynamicCodeDao dcd = new DynamicCodeDao( con );

        for( DynamicClass clazz : dcd.getDynamicClasses() )
        {
            if( "rep.xml".equals( clazz.getResourceExt() ) && clazz.getResourceSimpleName().startsWith( module ) )
                addReportDoc( clazz.getResourceSimpleName(), DynamicCodeDao.getClassFile( clazz.getClassName() ) );
        }
    }

    /**
     * One report entry; its string fields map one-to-one onto item attributes, and reportElement
     * holds the parsed root for embedding.
     */
    private class Report
    {
        public String id;

        public String title;

        public String params_class;

        public String report_class;

        public String report_doc_url;

        public String type;

        public Element reportElement;
    }
}
