/*
 * Runs a SQL query passed as the sql parameter and returns its rows as item elements whose id and
 * title come from the first two columns, but only when the text matches the fixed module look-up
 * or an sql attribute in a report descriptor. isReportQuery gathers descriptors from the reports
 * folder and from dynamic code resources with the rep.xml extension and compares by exact string.
 */
package seltevo.billing.server.reports.action;

import seltevo.billing.server.ActionBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetListFromSql extends ActionBase
{
    @Override
    public void doAction() throws BGException
    {
        String sql = getParameter("sql", null);

        // Blank text, or text not found in any descriptor, is rejected before any statement is
        // created.
        if ( Utils.isBlankString( sql ) || !isReportQuery( sql ) )
            throw new BGIllegalArgumentException();

        try
        {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery( sql );
            Element items = createElement( rootNode, "items" );
    
            while ( rs.next() )
            {
                Element item = createElement( items, "item" );
                // Column 1 becomes id and column 2 title, so the query must return at least two
                // columns.
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
            }
    
            rs.close();
            st.close();
        } catch ( SQLException e )
        {
            // SQL errors are wrapped into BGException with the cause kept.
            throw new BGException( "Ошибка выполнения запроса", e );
        }
    }

    /**
     * Only the client's look-up of the reports module and the queries named by the sql attributes of the
     * report descriptors (folder reports/ and the dynamic code) are run.
     */
    private boolean isReportQuery( String sql ) throws BGException
    {
        // Matching is exact; extra whitespace or different case leaves the query unmatched.
        if ( sql.equals( "SELECT id, title FROM module WHERE name='reports'" ) )
            return true;
        // listFiles returns null when the folder is missing, which becomes an empty array here.
        File[] folder = new File( "reports/" ).listFiles( ( dir, name ) -> name.endsWith( ".rep.xml" ) );
        List<File> files = new ArrayList<File>( Arrays.asList( folder != null ? folder : new File[0] ) );
        for ( DynamicClass clazz : new DynamicCodeDao( con ).getDynamicClasses() )
        {
            if ( "rep.xml".equals( clazz.getResourceExt() ) && DynamicCodeDao.getClassFile( clazz.getClassName() ).isFile() )
                files.add( DynamicCodeDao.getClassFile( clazz.getClassName() ) );
        }
        for ( File f : files )
        {
            try ( InputStream in = new FileInputStream( f ) )
            {
                // Every element at any depth with an sql attribute is checked; the first exact
                // match ends the search.
                for ( Element e : XMLUtils.selectElements( XMLUtils.parseDocument( in ), "//*[@sql]" ) )
                {
                    if ( sql.equals( e.getAttribute( "sql" ) ) )
                        return true;
                }
            }
            catch ( IOException e )
            {
                // A descriptor that cannot be read aborts the check with a BGException naming the
                // file.
                throw new BGException( "Ошибка при парсинге отчета " + f.getName(), e );
            }
        }
        return false;
    }
}
