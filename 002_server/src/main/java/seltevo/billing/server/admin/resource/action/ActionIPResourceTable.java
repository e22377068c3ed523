/*
 * Streams a table of IP resource ranges for a category as XML straight to the response output
 * stream, rather than adding elements under rootNode. The status parameter picks which
 * IPNResourceManager iterator supplies the rows, and the request gives either a from/to pair or a
 * net/mask pair. Each range becomes one row with its id, formatted period, both addresses
 * converted from long to text, and its item id.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionIPResourceTable extends ActionBase {
    
    public void doAction() throws SQLException, BGException {
        
        int categoryId = getIntParameter("category_id", -1);
        
        Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
        
        String status = getParameter("status");
        
        String fromNumber = getParameter("range1");
        String toNumber = getParameter("range2");
        
        String net = getParameter("net");
        String mask = getParameter("mask");

        // a given net switches the range to net/mask form
        boolean maskMode = net!=null;
        
        long ip1;
        long ip2;
        // Any non-null net selects mask mode, even an empty one. In mask mode ip1 holds the parsed
        // net and ip2 the parsed mask; otherwise they hold range1 and range2. Each value is parsed
        // with 0 given as the default.
        if(maskMode) {
            ip1 = Utils.parseLong(net, 0);
            ip2 = Utils.parseLong(mask, 0);
        } else {
            ip1 = Utils.parseLong(fromNumber, 0);
            ip2 = Utils.parseLong(toNumber, 0);
        }

        // category_id defaults to -1, so a missing category is rejected while category 0 passes;
        // mid must be positive and status non-blank.
        if(categoryId>=0 && mid > 0 && !Utils.isBlankString(status)) {
            
            IPNResourceManager resourceManager = new IPNResourceManager(con, mid);
            
            Iterable<IPResourceRange> resourceList = null;
            
            // "free" ignores the address filter and passes only category and date. "busy" uses
            // date and addresses. Any other status value, including an unknown one, lists the
            // category's ranges by address filter with no date.
            if(status.equals("free")) {
                resourceList = resourceManager.getFreeResourceIterator(categoryId, onDate);
            } else if(status.equals("busy")) {
                resourceList = resourceManager.getBusyResourceIterator(categoryId, onDate, ip1, ip2, maskMode);
            } else {
                resourceList = resourceManager.getResourceIterator(categoryId, ip1, ip2, maskMode);
            }
            
            try {
                request.setAttribute("contentType", "binary");
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                // The writer writes UTF-8 directly to the servlet output stream, so each row goes
                // out as the iterator yields it instead of being collected first.
                XMLStreamWriter w = factory.createXMLStreamWriter( response.getOutputStream(), "UTF-8" );
                
                w.writeStartDocument("UTF-8", "1.0");
                // Output nests data (status="ok") > table > data > row elements; the three
                // writeEndElement calls after the loop close them in reverse order.
                w.writeStartElement("data");
                w.writeAttribute("status","ok");
                w.writeStartElement("table");
                w.writeStartElement("data");
                
                for(IPResourceRange resource : resourceList) {
                    w.writeStartElement("row");
                    w.writeAttribute("id", String.valueOf(resource.getId()));
                    w.writeAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
                    w.writeAttribute("ip1", IPUtils.convertLongIpToString(resource.getIp1()));
                    w.writeAttribute("ip2", IPUtils.convertLongIpToString(resource.getIp2()));
                    w.writeAttribute("item_id", String.valueOf(resource.getItemId()));
                    w.writeEndElement();
                }
                w.writeEndElement();
                w.writeEndElement();
                w.writeEndElement();
                w.writeEndDocument();
                // Buffered output is flushed to the response here; the writer itself is not
                // closed.
                w.flush();
            } catch (XMLStreamException e) {
                if (!(e.getCause() instanceof IOException))
                    e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
