/*
 * Fills the Jasper template named by id straight from the connection, passing the request params
 * and module setup through a BGReportFilter. If no template is found, a message is printed and
 * nothing is written.
 */
package seltevo.billing.server.reports;

import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;

import java.io.OutputStream;

import net.sf.jasperreports.engine.JasperReport;

/**
 * Формирование отчета в Jasper по шаблону с именем id. 
 */
public class Report_Default extends BGJasperReport
{   
    @Override
    public void fillReportToStream( OutputStream out ) throws Exception
    {
        try {
            JasperReport report = getJasperReport( id );
            
            if( report == null ) {
                System.out.println( "Reports: Can't find report template with name " + id  + "!!!");
                return;
            }
                    
            BGReportTemplate.fillReportToStream( report, new BGReportFilter( _params, moduleSetup ), con, out );
        }
        catch( Exception ex ) {
            throw ex;
        }
    }
}
