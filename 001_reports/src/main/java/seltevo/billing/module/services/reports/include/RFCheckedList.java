/*
 * Checkbox list whose items come from an SQL query run through the report panel; putParams sends
 * getListValues() under the given name.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.util.Map;

import javax.swing.DefaultListModel;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Список с отметками для отчетов, заполняемый по SQL-запросу
*/
public class RFCheckedList extends BGControlPanelListSelect implements Params, SetData
{
    private String paramName1;
    private String sql;

    /**
     * name is used as the parameter key and title as the border text.
     */
    public RFCheckedList(String name, String title, String sql)
    {
        super();
        paramName1 = name;
        this.sql = sql;
        setBorder(new BGTitleBorder(title));        
    }
    
    public void putParams(Map<String, Object> params)
    {
        params.put(paramName1, getListValues());
    }
    
    public void setData(ReportParams_Default d)
    {
        // With a blank query, no request is made and the list stays as it is.
        if(Utils.notBlankString(sql))
        {
            ListItem li;
            for(Element it : d.getItemElementsFromSql(sql))
            {
                // Each row element gives the item text from its title attribute and its id from
                // the id attribute. Items start unchecked and are appended to the model, so a
                // second call adds the rows again.
                li = new ListItem(it.getAttribute("title"), false);
                li.setAttribute("id", it.getAttribute("id"));
                ((DefaultListModel<ListItem>)getList().getModel()).addElement(li);            
            }
        }
    }
}
