/*
 * Serves a collection of maps as a rewindable JasperReports data source, where each map is one row
 * keyed by field name. A null collection acts as empty, so next() returns false at once.
 */
package seltevo.billing.server.admin.reports;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

public final class BGMapCollectionDataSource implements JRRewindableDataSource
{
    private Iterator<Map<String, Object>> iter;
    private Collection<Map<String, Object>> list;
    private Map<String, Object> current;

    public BGMapCollectionDataSource(final Collection<Map<String, Object>> list)
    {
        this.list = list;
        if (this.list == null)
            this.list = Collections.emptyList();
        this.iter = this.list.iterator();
    }
    
    @Override
    public void moveFirst() throws JRException
    {
        // Rewinding creates a fresh iterator, so the same collection is walked again from its
        // start.
        this.iter = list.iterator();
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException
    {
        // A field whose name is absent from the current row yields null.
        return current.get(jrField.getName());
    }

    @Override
    public boolean next() throws JRException
    {
        if(iter.hasNext())
        {
            current = iter.next();
            return true;
        }
        return false;
    }
}
